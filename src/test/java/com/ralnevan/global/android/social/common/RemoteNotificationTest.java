/*
 * Tests the remote notification setting and sending against the stub server, with the test user
 * logged in. enabled() writes the setting and reads it back. The send tests check both the SDK's
 * answer and what the server stored for user 1002.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class RemoteNotificationTest extends LoggedInGame {

  private void enabled(boolean on) {
    // Each call is awaited before the next, so the read sees the value just written.
    RemoteNotification.setRemoteNotificationsEnabled(on, (s, e) -> put(s, e, s));
    assertEquals(SimpleAPIStatus.success, await());
    RemoteNotification.getRemoteNotificationsEnabled(this::put);
    assertEquals(on, await());
  }

  @Test
  public void enableReadBackDisable() {
    enabled(true);
    enabled(false);
  }

  @Test
  public void sendPayloadToUserAndReadAnswer() throws Exception {
    RemoteNotificationPayload payload = new RemoteNotificationPayload();
    payload.setMessage("Your turn");
    payload.putExtra("match", "42");
    RemoteNotification.send("1002", payload, this::put);
    RemoteNotificationResponse answer = (RemoteNotificationResponse) await();
    assertEquals("Your turn", answer.getPayload().getMessage());
    JSONObject stored = GameHost.server().user("1002").getJSONArray("notifications").getJSONObject(0);
    // The response id equals the id the server gave the stored notification, and the extras are
    // stored under payload.extras.
    assertEquals(stored.getString("id"), answer.getResponseId());
    assertEquals("42", stored.getJSONObject("payload").getJSONObject("extras").getString("match"));
  }

  @Test
  public void emptyMessageOrUnpairedExtrasAreInvalidData() {
    // A payload with no message is refused as INVALID_DATA.
    RemoteNotification.send("1002", new RemoteNotificationPayload(), this::put);
    await();
    assertEquals(ErrorMap.INVALID_DATA.getCode(), error.getCode());
    // Two extra keys against one value are refused the same way.
    RemoteNotification.__private.sendRemoteNotification("1002", "hi", 1, null, null, null, null,
        Arrays.asList("a", "b"), Collections.singletonList("x"), this::put);
    await();
    assertEquals(ErrorMap.INVALID_DATA.getCode(), error.getCode());
    // Neither refused send left anything on the server: user 1002 has no notifications field at
    // all.
    assertEquals(false, GameHost.server().user("1002").has("notifications"));
  }
}
