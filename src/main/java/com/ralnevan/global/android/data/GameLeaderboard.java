/*
 * Holds one leaderboard's settings. The same camelCase keys are used for writing and reading, so
 * updateWithJsonObjectFromTunnel serves both the server's JSON, through the JSONObject
 * constructor, and objects coming back through the tunnel. Outside the tunnel string, only the id
 * is exposed.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type containing information about a leaderboard of a game. The JSON names are the
 * fields that Leaderboard asks the server for.
 */
@PublicAPI
public class GameLeaderboard implements TunnelTransmittable {
  private String id = "";
  private String appId = "";
  private String title = "";
  private String unit = "";
  private String scoreFormat = "";
  private int scorePrecision;
  private String iconUrl = "";
  private boolean allowLowerScore;
  private boolean reverse;
  /**
   * Stays 0 when the key is missing, because the reader passes an explicit default.
   */
  private double defaultScore;
  private boolean archived;
  private String published = "";
  private String updated = "";

  public GameLeaderboard() {}

  /**
   * Every field is filled from the given JSON. Missing keys leave "", 0 or false.
   */
  public GameLeaderboard(JSONObject jsonObject) {
    updateWithJsonObjectFromTunnel(jsonObject);
  }

  public String getId() {
    return id;
  }

  @Override
  public String toJsonStringForTunnel() {
    JSONObject rtn = new JSONObject();
    try {
      rtn.put("id", id);
      rtn.put("appId", appId);
      rtn.put("title", title);
      rtn.put("unit", unit);
      rtn.put("scoreFormat", scoreFormat);
      rtn.put("scorePrecision", scorePrecision);
      rtn.put("iconUrl", iconUrl);
      rtn.put("allowLowerScore", allowLowerScore);
      rtn.put("reverse", reverse);
      // JSONObject.put throws JSONException for a NaN or infinite double; it is rethrown unchecked
      // below.
      rtn.put("defaultScore", defaultScore);
      rtn.put("archived", archived);
      rtn.put("published", published);
      rtn.put("updated", updated);
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
    return TunnelJson.toTunnelString("GameLeaderboard", rtn);
  }

  /**
   * Reads the server's and the tunnel's JSON alike; a missing key becomes "", 0 or false.
   */
  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    id = jsonObject.optString("id");
    appId = jsonObject.optString("appId");
    title = jsonObject.optString("title");
    unit = jsonObject.optString("unit");
    scoreFormat = jsonObject.optString("scoreFormat");
    scorePrecision = jsonObject.optInt("scorePrecision");
    iconUrl = jsonObject.optString("iconUrl");
    allowLowerScore = jsonObject.optBoolean("allowLowerScore");
    reverse = jsonObject.optBoolean("reverse");
    // The explicit 0 matters: optDouble without a fallback returns NaN for a missing key, and put
    // would then throw when writing this field back.
    defaultScore = jsonObject.optDouble("defaultScore", 0);
    archived = jsonObject.optBoolean("archived");
    published = jsonObject.optString("published");
    updated = jsonObject.optString("updated");
  }
}
