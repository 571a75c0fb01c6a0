package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reward code of a campaign for one share channel ("global", "facebook", ...), with the text
 * shared along with it.
 */
public class RewardCampaignCode {
  private String channel = "";
  private String code = "";
  private String marketingCopy = "";

  public final String getChannel() {
    return channel;
  }

  public final String getCode() {
    return code;
  }

  public final String getMarketingCopy() {
    return marketingCopy;
  }

  // A missing key becomes an empty string.
  public void setFromJson(JSONObject json) {
    channel = json.optString("channel");
    code = json.optString("code");
    marketingCopy = json.optString("marketing_copy");
  }

  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      data.put("channel", channel);
      data.put("code", code);
      data.put("marketing_copy", marketingCopy);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return data;
  }
}
