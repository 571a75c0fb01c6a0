/*
 * Carries a push notification's message, collapse key, style, icon URL and a string extras map,
 * with sound and badge stored as entries in that map. toJsonObject and fromJSON convert the plain
 * JSON form, while the two tunnel methods use a separate form that spreads extras over parallel
 * key and value lists.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the raw notification payload fields.
 */
@PublicAPI
public class RemoteNotificationPayload implements TunnelTransmittable
{
  private String message;
  private String collapseKey;
  private String style;
  private String iconUrl;
  // sound and badge are kept in the extras map
  private Map<String, String> extras = new HashMap<String, String>();

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getSound() {
    return extras.get("sound");
  }

  public void setSound(String sound) {
    extras.put("sound", sound);
  }

  /**
   * Badge is kept as text, so setBadge(3) stores "3" and this parses it back to 3; no entry gives
   * -1, and a non-numeric entry makes parseInt throw.
   */
  public int getBadge() {
    String s = extras.get("badge");
    return s != null ? Integer.parseInt(s) : -1;
  }

  public void setBadge(int badge) {
    extras.put("badge", (badge + ""));
  }

  public String getCollapseKey() {
    return collapseKey;
  }

  public void setCollapseKey(String collapseKey) {
    this.collapseKey = collapseKey;
  }

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * Returns a new list on each call whose order follows the HashMap, so these keys and the values
   * from getExtrasValues line up only if the map is not changed in between.
   */
  public List<String> getExtrasKeys() {
    return Collections.list(Collections.enumeration(extras.keySet()));
  }

  public List<String> getExtrasValues() {
    return Collections.list(Collections.enumeration(extras.values()));
  }

  public void putExtra(String key, String value) {
    this.extras.put(key, value);
  }

  public void removeExtra(String key) {
    this.extras.remove(key);
  }

  /**
   * Returns the live map, so changes made through it change this payload.
   */
  public Map<String, String> getExtras() {
    return this.extras;
  }
  
  /**
   * Null fields and an empty extras map are left out, and the extras are nested as one object.
   */
  public JSONObject toJsonObject() throws JSONException {      
    JSONObject obj = new JSONObject();
    
    if (extras != null && extras.size() > 0) {
      JSONObject extrasJson = new JSONObject();
      for (Map.Entry<String, String> e: extras.entrySet()) {
        extrasJson.put(e.getKey(), e.getValue());
      }
      obj.put("extras", extrasJson);
    }    
    if (message != null)
      obj.put("message", message);
    if (collapseKey != null)
      obj.put("collapseKey", collapseKey);
    if (style != null)
      obj.put("style", style);
    if (iconUrl != null)
      obj.put("iconUrl", iconUrl);
    
    return obj;
  }  

  /**
   * A null input gives null; any missing field becomes an empty string, and extras values of other
   * JSON types are turned into strings by optString.
   */
  public static RemoteNotificationPayload fromJSON(JSONObject payload) {

    RemoteNotificationPayload result = null; 
    if (payload == null) {
    } else {
      result = new RemoteNotificationPayload();
  
      result.setMessage(payload.optString("message", ""));
      result.setCollapseKey(payload.optString("collapseKey"));
      result.setStyle(payload.optString("style"));
      result.setIconUrl(payload.optString("iconUrl"));
  
      JSONObject extras = payload.optJSONObject("extras");
      if (extras != null) {
        Iterator<String> it = extras.keys();
        while (it.hasNext()) {
          String k = it.next();
          result.putExtra(k, extras.optString(k));
        }
      }
    }
    return result;
  }
  
  @Override
  public String toJsonStringForTunnel() {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("message", message);
    map.put("collapseKey", collapseKey);
    map.put("style", style);
    map.put("iconUrl", iconUrl);
    
    // Written as fixed values; the real sound and badge, if set, reach the other side inside the
    // extras lists.
    map.put("badge", -1);
    map.put("sound", null);
    
    TunnelJson.putExtraLists(extras, map, "extraKeys", "extraValues");
    return TunnelJson.toTunnelString("RemoteNotificationPayload", map);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    this.message = jsonObject.optString("message");
    this.collapseKey = jsonObject.optString("collapseKey");
    this.style = jsonObject.optString("style");
    this.iconUrl = jsonObject.optString("iconUrl");
    // Replaces the whole extras map, so extras put earlier are dropped.
    this.extras = TunnelJson.readExtraMap(jsonObject, "extraKeys", "extraValues");
  }  
}
