/*
 * Carries an offer prompt with its yes and no button labels, offer id, app key and user id, read
 * from and written to JSON under snake_case keys. fromJSON fills missing keys with empty strings
 * and turns the alert flag on. toJSON writes the same keys back, but not the alert flag or
 * flagged.
 */
package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfferConfirmMessage extends BaseMessage {
  /**
   * Public and not touched by either JSON method, so its value is lost in a round trip.
   */
  public boolean flagged = false;
  /**
   * These stay null on an instance created without fromJSON, except offerId, which starts empty.
   * toJSON then puts null for them.
   */
  String appKey;
  String noButtonLabel;
  String offerId = "";

  String userId;
  String yesButtonLabel;

  @Override
  public final JSONObject toJSON() {
    JSONObject data = new JSONObject();
    try {
      data.put("offer_id", offerId);
      data.put("title", title);
      data.put("text", text);
      data.put("yes_button_label", yesButtonLabel);
      data.put("no_button_label", noButtonLabel);
      data.put("app_key", appKey);
      data.put("user_id", userId);

    } catch (JSONException e) {
      // JSONObject.put only fails on a null key or a non-finite number. This wraps the failure as
      // unchecked, so toJSON declares no checked exception.
      throw new RuntimeException("JSON error while converting  message to json", e);
    }
    return data;
  }

  public static OfferConfirmMessage fromJSON(JSONObject msg) {
    OfferConfirmMessage offerMessage = new OfferConfirmMessage();
    // always use alert for offer confirm messages
    offerMessage.useAlert = true;

    offerMessage.offerId = msg.optString("offer_id", "");
    offerMessage.title = msg.optString("title", "");
    offerMessage.text = msg.optString("text", "");
    offerMessage.yesButtonLabel = msg.optString("yes_button_label", "");
    offerMessage.noButtonLabel = msg.optString("no_button_label", "");
    offerMessage.appKey = msg.optString("app_key", "");
    offerMessage.userId = msg.optString("user_id", "");
    return offerMessage;
  }

  public final String getOfferId() {
    return offerId;
  }

  public final String getYesButtonLabel() {
    return yesButtonLabel;
  }

  public final String getNoButtonLabel() {
    return noButtonLabel;
  }

  // the offered game's app key, which is its game id
  public final String getGameId() {
    return appKey;
  }

}
