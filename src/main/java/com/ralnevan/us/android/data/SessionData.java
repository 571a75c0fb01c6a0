package com.ralnevan.us.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What a login brings back: the user, the system messages to show and the connected Facebook
 * account, which is null when the reply has none.
 */
public class SessionData {
  public MBUUser user;
  public List<SystemMessage> messages = new ArrayList<SystemMessage>();
  public FacebookData facebookData;

  public static class FacebookData {
    public String uid = "";
    public String accessToken = "";

    public static FacebookData fromJSON(JSONObject json) {
      FacebookData data = new FacebookData();
      data.uid = json.optString("uid");
      data.accessToken = json.optString("access_token");
      return data;
    }
  }
}
