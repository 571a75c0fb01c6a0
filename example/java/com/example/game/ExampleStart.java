/*
 * Drives the example game as a JUnit test under the SDK's runner. It starts the game, logs in a
 * user, then waits for the SDK's alert dialog and for analytics events on the server, printing
 * each observation with a fixed prefix.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.test.GameHost;
import com.ralnevan.test.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the stand-in server and the example game under Robolectric, printing what the SDK
 * did. Run it with the README's start command.
 */
@RunWith(SdkTestRunner.class)
public class ExampleStart {

  @Test
  public void start() throws Exception {
    GameHost.startGame();
    say("initialized: " + Ralnevan.isInitialized() + ", SDK version " + Ralnevan.INSTANCE.getSDKVersion()
        + ", server mode " + Ralnevan.INSTANCE.getServerMode());
    Toast toast = ShadowToast.getLatestToast();
    // getLatestToast is null when no toast was shown, which prints "none".
    say("notice shown: " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()));
    GameHost.login("alice", "alice-pass");
    say("session user: " + Ralnevan.__private.getSession().getCurrentUser().getNickname());
    GameHost.await("the SDK's screen after login", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    say("screen opened by the SDK: alert \"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
        + "\": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    // The condition re-reads the events array of the server's data until it holds at least one
    // entry.
    GameHost.await("analytics events", () -> GameHost.server().db().optJSONArray("events").length() > 0);
    org.json.JSONArray events = GameHost.server().db().optJSONArray("events");
    StringBuilder names = new StringBuilder();
    // Each name is prefixed by a space, so events a and b print as " a b" after the colon.
    for (int i = 0; i < events.length(); i++) {
      names.append(' ').append(events.getJSONObject(i).getString("name"));
    }
    say("analytics events received by the server:" + names);
  }

  private static void say(String line) {
    System.out.println("[example] " + line);
  }
}
