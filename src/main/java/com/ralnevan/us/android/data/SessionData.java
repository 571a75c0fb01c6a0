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

  /** The connected Facebook account as the login reply gave it. */
  public static class FacebookData {
    public final JSONObject json;

    private FacebookData(JSONObject json) {
      this.json = json;
    }

    public static FacebookData fromJSON(JSONObject json) {
      return new FacebookData(json);
    }
  }
}
