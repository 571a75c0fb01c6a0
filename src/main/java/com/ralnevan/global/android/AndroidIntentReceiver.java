package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.util.Logger;

/**
 * Receiver for capturing intents that are broadcast from various sources within an Android
 * application.
 *
 */

public class AndroidIntentReceiver extends BroadcastReceiver {
  /**
   * Only logs. The one action acted on is the missing-accounts broadcast, which is logged as an
   * error because notification registration cannot proceed without a Google account.
   */
  public void onReceive (Context context, Intent intent) {
    Logger.debug("AndroidIntentReceiver", "Received an intent: " + intent.getAction());
    if (intent.getAction().equals("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"))
    {
      Logger.error("AndroidIntentReceiver", "No Google account has been set up on this device. Can't register for notifications");
    }
  }
}
