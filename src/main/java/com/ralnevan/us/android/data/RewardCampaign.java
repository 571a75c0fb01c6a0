/*
 * Reads a campaign's uid and list of per-channel codes from JSON, and writes them back as a tunnel
 * string under the same keys, building each code's object through RewardCampaignCode.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.global.android.data.tunnel.TunnelJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An active reward campaign: its uid and its codes, one per share channel.
 */
public class RewardCampaign {
  private String uid = "";
  private List<RewardCampaignCode> codes = new ArrayList<RewardCampaignCode>();

  public final String getUid() {
    return uid;
  }

  public final List<RewardCampaignCode> getCodes() {
    return codes;
  }

  // A missing "codes" array gives no codes; entries that are not objects are skipped.
  public void setFromJson(JSONObject json) {
    uid = json.optString("uid");
    // A fresh list each time, so codes from an earlier call are dropped; a list got earlier from
    // getCodes keeps the old entries.
    codes = new ArrayList<RewardCampaignCode>();
    JSONArray array = json.optJSONArray("codes");
    for (int i = 0; array != null && i < array.length(); i++) {
      // For example, codes [{"channel":"facebook"}, 5] yields one code; the number is skipped.
      if (array.optJSONObject(i) != null) {
        RewardCampaignCode code = new RewardCampaignCode();
        code.setFromJson(array.optJSONObject(i));
        codes.add(code);
      }
    }
  }

  public String toJsonStringForTunnel() {
    JSONObject data = new JSONObject();
    JSONArray array = new JSONArray();
    for (RewardCampaignCode code : codes) {
      array.put(code.toJson());
    }
    try {
      data.put("uid", uid);
      data.put("codes", array);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return TunnelJson.toTunnelString("RewardCampaign", data);
  }
}
