/*
 * Represents a system notice with a title, text, optional link, alert and web-view flags and a
 * display count. It is converted from and to JSON under matching keys. fromJSON defaults missing
 * values to empty text, false flags and one display.
 */
package com.ralnevan.us.android.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage extends BaseMessage implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Starts at 1 for an instance made with new, matching the default fromJSON uses when the key is
   * missing.
   */
  int timesToDisplay = 1;
  String linkUrl;
  boolean useWebView;

  public static SystemMessage fromJSON(JSONObject msg) {
    SystemMessage sysMsg = new SystemMessage();
    sysMsg.title = msg.optString("title", "");
    sysMsg.text = msg.optString("text", "");
    // The one-argument optString returns "" for a missing "url", so linkUrl is empty rather than
    // null after parsing.
    sysMsg.linkUrl = msg.optString("url");
    sysMsg.useAlert = msg.optBoolean("alert", false);
    sysMsg.useWebView = msg.optBoolean("web_view", false);
    sysMsg.timesToDisplay = msg.optInt("times_to_display", 1);
    return sysMsg;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject msg = new JSONObject();
    try {
      msg.put("title", title);
      msg.put("text", text);
      msg.put("url", linkUrl);
      msg.put("alert", useAlert);
      msg.put("web_view", useWebView);
      msg.put("times_to_display", timesToDisplay);
    } catch (JSONException e) {
      throw new RuntimeException("JSON error while converting system message to json", e);
    }
    return msg;
  }

  public int getTimesToDisplay() {
    return timesToDisplay;
  }

  public String getLinkUrl() {
    return linkUrl;
  }

  public boolean useWebVeiw() {
    return useWebView;
  }
}
