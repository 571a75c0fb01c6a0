/*
 * Holds one catalogue game. setFromJson reads the server's snake_case keys, and
 * toJsonStringForTunnel writes the same keys plus the tunnel's type name. Because
 * updateWithJsonObjectFromTunnel reuses setFromJson, a game crosses the tunnel and back unchanged,
 * installed flag included.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type containing information about a game of the catalogue. Its id is the game's app key.
 */
@PublicAPI
public class Game implements TunnelTransmittable {
  /**
   * Before setFromJson, every string is "" and installed is false.
   */
  private String id = "";
  private String name = "";
  private String packageName = "";
  private String pictureUrl = "";
  private boolean installed = false;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  /**
   * There is no getter; the installed flag leaves this object only through the tunnel JSON.
   */
  public void setInstalled(boolean installed) {
    this.installed = installed;
  }

  /**
   * A missing key becomes an empty string or false.
   */
  public void setFromJson(final JSONObject jsonObject) {
    id = jsonObject.optString("app_key");
    name = jsonObject.optString("name");
    packageName = jsonObject.optString("package_name");
    pictureUrl = jsonObject.optString("picture_url");
    installed = jsonObject.optBoolean("installed");
  }

  @Override
  public String toJsonStringForTunnel() {
    JSONObject rtn = new JSONObject();
    try {
      rtn.put("app_key", id);
      rtn.put("name", name);
      rtn.put("package_name", packageName);
      rtn.put("picture_url", pictureUrl);
      rtn.put("installed", installed);
    } catch (JSONException je) {
      // toJsonStringForTunnel declares no checked exception, so a JSONException is rethrown
      // unchecked.
      throw new RuntimeException(je);
    }
    // The object is tagged with the type name "Game" for the tunnel.
    return TunnelJson.toTunnelString("Game", rtn);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    setFromJson(jsonObject);
  }
}
