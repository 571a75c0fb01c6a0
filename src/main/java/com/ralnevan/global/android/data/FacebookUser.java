/*
 * Holds a user's id, username, name, email and picture, inherited from UserData, and converts them
 * to and from JSON under the keys kept in Field. Both tunnel methods reuse those two conversions,
 * so tunnel reads and writes use the same five keys.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type containing information about a Facebook user.
 */
@PublicAPI
public class FacebookUser extends UserData implements TunnelTransmittable{

  public static enum Field {
    UID ("uid"),
    USERNAME ("username"),
    NAME ("name"),
    EMAIL ("email"),
    PICTURE ("picture"),
    ;

    private String mKey;
    Field(String key) {
      mKey = key;
    }
    public final String getKey() {
      return mKey;
    }
  }
  
  /**
   * Missing keys become empty strings through optString, so a partial object clears the other
   * fields rather than leaving them unchanged.
   */
  public void setFromJson(final JSONObject jsonObject) {
    setUid(jsonObject.optString(Field.UID.getKey()));
    setUsername(jsonObject.optString(Field.USERNAME.getKey()));
    setName(jsonObject.optString(Field.NAME.getKey()));
    setEmail(jsonObject.optString(Field.EMAIL.getKey()));
    setPicture(jsonObject.optString(Field.PICTURE.getKey()));
  }

  public JSONObject toJson() {
    JSONObject rtn = new JSONObject();
    try {
      rtn.put(Field.UID.getKey(), getUid());
      rtn.put(Field.USERNAME.getKey(), getUsername());
      rtn.put(Field.NAME.getKey(), getName());
      rtn.put(Field.EMAIL.getKey(), getEmail());
      rtn.put(Field.PICTURE.getKey(), getPicture());
    } catch (JSONException je) {
      // The JSONException from put is rethrown unchecked, so callers of toJson need no handler.
      throw new RuntimeException(je);
    }
    
    return rtn;
  }
  
  @Override
  public String toJsonStringForTunnel() {
    return TunnelJson.toTunnelString("FacebookUser", toJson());
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    setFromJson(jsonObject);
  }

}
