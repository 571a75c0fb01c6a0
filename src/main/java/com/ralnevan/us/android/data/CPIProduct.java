/*
 * Carries one install offer as five string fields, filled from a JSON object by setFromJson and
 * written back under the same keys as a tagged tunnel string, so data read from the server or the
 * tunnel round-trips unchanged.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game offered for install (CPI offer). The server and the tunnel use the same keys.
 */
public class CPIProduct implements TunnelTransmittable {
  /**
   * Every field starts as an empty string, so an object never filled still serializes with all
   * five keys present.
   */
  private String offerId = "";
  private String appKey = "";
  private String name = "";
  private String description = "";
  private String iconUrl = "";

  public final String getOfferId() {
    return offerId;
  }

  // A missing key becomes an empty string.
  public void setFromJson(JSONObject json) {
    offerId = json.optString("offer_id");
    appKey = json.optString("app_key");
    name = json.optString("name");
    description = json.optString("description");
    iconUrl = json.optString("icon_url");
  }

  @Override
  public String toJsonStringForTunnel() {
    JSONObject data = new JSONObject();
    try {
      data.put("offer_id", offerId);
      data.put("app_key", appKey);
      data.put("name", name);
      data.put("description", description);
      data.put("icon_url", iconUrl);
    } catch (JSONException e) {
      // JSONException is checked; rethrowing it unchecked keeps the tunnel method free of a throws
      // clause.
      throw new RuntimeException(e);
    }
    return TunnelJson.toTunnelString("CPIProduct", data);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    setFromJson(jsonObject);
  }
}
