/*
 * Holds one score row. It is built from JSON through updateWithJsonObjectFromTunnel, which reads
 * the same keys that toJsonStringForTunnel writes, so a score survives a round trip through the
 * tunnel.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's score on a leaderboard. The JSON names are the fields that Leaderboard asks the
 * server for.
 */
@PublicAPI
public class Score implements TunnelTransmittable {
  private String userId = "";
  private double value;
  private String displayValue = "";
  private int rank;
  private String updated = "";

  /**
   * A missing key becomes "" or 0.
   */
  public Score(JSONObject jsonObject) {
    updateWithJsonObjectFromTunnel(jsonObject);
  }

  @Override
  public String toJsonStringForTunnel() {
    JSONObject rtn = new JSONObject();
    try {
      rtn.put("userId", userId);
      // A NaN or infinite value makes put throw, which is rethrown unchecked.
      rtn.put("value", value);
      rtn.put("displayValue", displayValue);
      rtn.put("rank", rank);
      rtn.put("updated", updated);
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
    return TunnelJson.toTunnelString("Score", rtn);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    userId = jsonObject.optString("userId");
    // Explicit 0, because optDouble's default for a missing key is NaN, which put above rejects.
    value = jsonObject.optDouble("value", 0);
    displayValue = jsonObject.optString("displayValue");
    // A missing rank reads as 0.
    rank = jsonObject.optInt("rank");
    updated = jsonObject.optString("updated");
  }
}
