/*
 * Checks that events given to the SDK's event reporter reach the game server with the session id,
 * user id, nickname and app key filled in. It also checks that a report made while the server is
 * unreachable is kept, and that it is delivered once a server is bound again on the same ports.
 * The second test drives the resend by calling the dispatcher by hand instead of waiting.
 */
package com.ralnevan.android.analytics.internal;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.test.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class EventReporterSessionFactoryTest {

  @Test
  public void reportedEventReachesTheRouteForTheSessionAndUser() throws Exception {
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    Ralnevan.__private.getEventReporter()
        .report(new AnalyticsEvent("levelUp", new JSONObject().put("level", 4)));
    // The report is sent asynchronously, so the test polls the server's recorded "levelUp" events
    // rather than reading them straight after report returns.
    GameHost.await("levelUp at the stand-in", () -> !GameHost.events("levelUp").isEmpty());
    JSONObject event = GameHost.events("levelUp").get(0);
    assertEquals(4, event.getJSONObject("data").getInt("level"));
    assertEquals(Ralnevan.__private.getAnalyticsSessionId(), event.getString("sessionId"));
    // 1001 is the id the server gives alice; the other tests here also expect it for the current
    // user after this login.
    assertEquals(1001, event.getLong("userId"));
    assertEquals("alice", event.getString("nickname"));
    assertEquals("stub-app-key", event.getString("appKey"));
  }

  @Test
  public void reportMadeWhileTheServerIsDownArrivesAfterRetry() throws Exception {
    GameHost.startGame();
    StubServer down = GameHost.server();
    int port = down.getPort();
    int httpPort = down.getHttpPort();
    // Both ports are read before stopping so that the server bound later takes the same ones, and
    // the reporter's address stays valid.
    down.stop();
    Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("offline", 1));
    // A WARN log under this tag is taken as the sign that the failed report was kept; only then is
    // the server brought back.
    GameHost.await("the report kept", () -> ShadowLog.getLogsForTag("EventReporterSessionFactory")
        .stream().anyMatch(log -> log.type == Log.WARN));

    StubServer up = GameHost.bind(port, httpPort);
    try {
      // each call resends what is kept; a resend that fails again is kept again
      GameHost.await("the kept report at the server", () -> {
        try {
          // The checked exception of retryFailedRequests is rethrown as an AssertionError, because
          // the await condition cannot throw checked exceptions.
          Ralnevan.__private.getEventReporterSessionFactory().getDispatcher().retryFailedRequests();
        } catch (Exception e) {
          throw new AssertionError(e);
        }
        return !GameHost.events(up, "offline").isEmpty();
      });
      assertEquals(1, GameHost.events(up, "offline").get(0).getJSONObject("data").getInt("value"));
    } finally {
      // Stopping in finally frees the bound ports even when the wait or the assertion fails.
      up.stop();
    }
  }
}
