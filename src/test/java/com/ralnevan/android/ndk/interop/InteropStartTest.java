/*
 * Covers the native game's start-up path. Ralnevan_initialize is called from a thread of the
 * game's own and must return only once the SDK is initialized. A login observer added through
 * AuthProxies must receive the login posts until it is removed. The posts are recorded by
 * NativeGame and are checked for the two pointers given when the observer was added.
 */
package com.ralnevan.android.ndk.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.test.GameHost;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.nativegame.NativeGame;

/** The native game's start: initializing from its own thread, and a login observer. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class InteropStartTest {

  /**
   * Keeps the recorded calls of one method, in the order they were recorded.
   */
  static List<NativeGame.Call> calls(String method) {
    return NativeGame.calls().stream().filter(c -> c.method.equals(method))
        .collect(Collectors.toList());
  }

  @Test
  public void initializeFromGameThreadReturnsWhenDone() throws Exception {
    GameHost.startServer();
    // a game host is a support FragmentActivity: the SDK shows its alerts through its fragment manager
    Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // A one-element array lets the game thread hand the version back to the test thread.
    final String[] version = new String[1];
    Thread game = new Thread(() -> {
      RalnevanInterop.Ralnevan_initialize(activity, ServerMode.DEVELOPMENT, "stub-app-key", "2.5-native",
          "example-consumer-key", "example-consumer-secret");
      // Read on the same thread right after the call returns, so the version must already be set
      // when Ralnevan_initialize returns.
      version[0] = Ralnevan.getInstance().getAppVersion();
    });
    game.start();
    // isInitialized is checked only after the game thread has ended.
    GameHost.await("Ralnevan_initialize to return", () -> !game.isAlive());
    assertTrue(Ralnevan.isInitialized());
    assertEquals("2.5-native", version[0]);
    GameHost.login("alice", "alice-pass"); // the SDK so started works against the stand-in
  }

  @Test
  public void loginObserverIsCalledUntilRemoved() throws Exception {
    GameHost.startGame();
    // Cleared after start-up, so only posts from this test's logins are counted.
    NativeGame.clear();
    AuthProxies.MBUserLoginNotification_AddObserver(11, 12, "UserLogin");
    GameHost.login("alice", "alice-pass");
    GameHost.await("login notification", () -> !calls("AuthProxies.MBUserLoginNotification_Post").isEmpty());
    NativeGame.Call call = calls("AuthProxies.MBUserLoginNotification_Post").get(0);
    // A post carries the two pointers given to AddObserver, followed by the Notification.
    assertEquals(Arrays.asList(11L, 12L), Arrays.asList(call.args).subList(0, 2));
    assertTrue(call.args[2] instanceof Notification);

    // The observer is removed by the second pointer it was added with, 12, not by 11.
    AuthProxies.MBUserLoginNotification_RemoveObserver(12);
    AuthProxies.MBUserLoginNotification_AddObserver(21, 22, "UserLogin");
    final Object[] out = new Object[1];
    // The logout's status is awaited before logging in again, so the second login is a fresh one.
    Service.executeLogout((status, error) -> out[0] = status);
    GameHost.await("logout", () -> out[0] != null);
    assertEquals(SimpleAPIStatus.success, out[0]);
    GameHost.login("alice", "alice-pass");
    // the login was posted again: the observer still added got it, the removed one did not
    GameHost.await("second login notification", () -> calls("AuthProxies.MBUserLoginNotification_Post").size() > 1);
    // idle lets any further posts arrive, so the exact count of two would catch a post to the
    // removed observer.
    GameHost.idle();
    List<NativeGame.Call> posts = calls("AuthProxies.MBUserLoginNotification_Post");
    assertEquals(2, posts.size());
    // The second post went to the observer added with 21 and 22.
    assertEquals(Arrays.asList(21L, 22L), Arrays.asList(posts.get(1).args).subList(0, 2));
    // Removed at the end so this observer does not outlive the test.
    AuthProxies.MBUserLoginNotification_RemoveObserver(22);
  }
}
