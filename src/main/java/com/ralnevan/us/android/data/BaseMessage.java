/*
 * Holds the title, body text and alert flag shared by the message types, and each subclass
 * supplies its own JSON conversion.
 */
package com.ralnevan.us.android.data;

import org.json.JSONObject;

public abstract class BaseMessage {
  protected boolean useAlert;
  protected String title = "";
  protected String text = "";

  public String getTitle() {
    return title;
  }

  public String getText() {
    return text;
  }

  public boolean useAlert() {
    return useAlert;
  }

  public abstract JSONObject toJSON();
}
