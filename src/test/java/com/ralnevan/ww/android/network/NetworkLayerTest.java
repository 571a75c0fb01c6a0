/*
 * Runs People calls through the SDK's network layer against the server that GameHost runs. The
 * handler from handler() stores its User or Error in got[0] and whether it ran on the main looper
 * in got[1], and await() reads got[0] back once set. A missing user and a session whose tokens are
 * removed both arrive in onError, told apart only by their HTTP status.
 */
package com.ralnevan.ww.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler;
import com.ralnevan.test.GameHost;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class NetworkLayerTest {

  /** What the handler got (a User or an Error), and whether it ran on the main thread. */
  private final Object[] got = new Object[2];

  private OnGetUserResponseHandler handler() {
    // Cleared so that await() waits for this call's answer, not for one stored by an earlier call
    // in the same test.
    got[0] = null;
    return new OnGetUserResponseHandler() {
      @Override public void onComplete(User user) { done(user); }
      @Override public void onError(Error error) { done(error); }
      private void done(Object result) {
        got[0] = result;
        got[1] = Looper.myLooper() == Looper.getMainLooper();
      }
    };
  }

  private Object await() {
    GameHost.await("answer", () -> got[0] != null);
    return got[0];
  }

  @Test
  public void signedRequestIsAnsweredForTheTokensUser() throws Exception {
    GameHost.startGame();
    GameHost.login("bob", "bob-pass");
    // the stand-in checks the OAuth 1.0 signature and refuses a wrong one with 401
    People.getCurrentUser(handler());
    assertEquals("1002", ((User) await()).getId());
  }

  @Test
  public void notFoundAndUnauthorizedReachOnFailureLaterOnTheMainThread() throws Exception {
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    People.getUser("9999", handler());
    // Asserted right after getUser returns, so the handler must not be called inside the call
    // itself.
    assertNull("answered before the request was sent", got[0]);
    assertStatus(404, await());
    assertEquals(true, got[1]);

    // the stand-in forgets the session's tokens: @me is refused
    synchronized (GameHost.server()) {
      GameHost.server().db().remove("tokens");
    }
    People.getCurrentUser(handler());
    assertStatus(401, await());
  }

  private static void assertStatus(int status, Object error) {
    // Both statuses share one SDK code, so the status is read from the HttpResponseException set
    // as the error's cause.
    assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), ((Error) error).getCode());
    assertEquals(status, ((HttpResponseException) ((Error) error).getCause()).getStatusCode());
  }
}
