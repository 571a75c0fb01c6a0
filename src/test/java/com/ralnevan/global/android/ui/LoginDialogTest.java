/*
 * Tests the login dialog both inside the game's activity and inside the SDK's own
 * RalnevanWebViewActivity, driving the page through TunnelPage messages. openInGame stores status
 * and user in result. handler stores the user, "cancel", or "error" with the Error. Each test
 * waits until result[0] is set. The tests also cover the back key, page errors, a missing network,
 * a console error while loading and how a page address takes its cache buster.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.test.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The login dialog, in the game's activity (dialog shard) and in the SDK's own activity. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = TunnelPage.Recorder.class)
public class LoginDialogTest {

  /**
   * Slot 0 holds the status, the user or a marker string, and slot 1 holds the user or the Error,
   * depending on which callback filled them.
   */
  private final Object[] result = new Object[2];

  private final OnLoginResponseHandler handler = new OnLoginResponseHandler() {
    @Override public void onComplete(User user) { result[0] = user; }
    @Override public void onCancel() { result[0] = "cancel"; }
    @Override public void onError(Error error) { result[0] = "error"; result[1] = error; }
  };

  private void openInGame(Activity game) {
    Service.openLoginDialog(game, (status, error, user) -> {
      result[0] = status;
      result[1] = user;
    });
  }

  /** The page logs the user in through the tunnel, then closes the screen with a success. */
  private void loginOnPage() throws Exception {
    TunnelPage.launch();
    // The first load must be the registration page, and the page must be visible before the login
    // call.
    assertTrue(TunnelPage.loaded().get(0).endsWith("/android/3/en/pages/registration.html"));
    assertTrue(TunnelPage.view().isShown());
    // Login must answer 0 in its first slot; dismissing with ["0"] then reports success to the
    // caller.
    assertEquals(0, TunnelPage.call("Auth", "loginWithUsernameAndPassword", "alice", "alice-pass").getInt(0));
    TunnelPage.send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\",\"parameterValues\":[[\"0\"]]}");
    GameHost.await("login result", () -> result[0] != null);
  }

  /** A plain activity of the game that did not register as the host of the SDK's screens. */
  private static Activity hostWithoutEmitter() {
    // With such a host the SDK starts its own activity, which the test then builds from the
    // recorded start intent.
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** The start intent as the system hands it to the new activity: through a parcel. */
  private static Intent delivered(Activity from) {
    Parcel parcel = Parcel.obtain();
    // Parceling the intent and reading it back means the new activity sees only what survives
    // parceling.
    shadowOf(from).getNextStartedActivity().writeToParcel(parcel, 0);
    // The position must go back to 0 after writing, or createFromParcel would read from the end of
    // the data.
    parcel.setDataPosition(0);
    return Intent.CREATOR.createFromParcel(parcel);
  }

  /**
   * The active network as first seen, kept so it can be restored after being turned off.
   */
  private NetworkInfo network;

  private void setNetwork(boolean on) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Captured only on the first call, so turning the network off and back on restores the same
    // info.
    network = network == null ? cm.getActiveNetworkInfo() : network;
    shadowOf(cm).setActiveNetworkInfo(on ? network : null);
  }

  @Test
  public void loginDialogInGameActivity() throws Exception {
    Activity game = GameHost.startGame().get();
    openInGame(game);
    loginOnPage();
    assertEquals(CancelableAPIStatus.success, result[0]);
    assertEquals("1001", ((User) result[1]).getId());
    // Success also hides the page's view.
    assertFalse(TunnelPage.view().isShown());
  }

  @Test
  public void loginDialogInOwnActivity() throws Exception {
    GameHost.startGame();
    Activity host = hostWithoutEmitter();
    Ralnevan.__private.showLoginDialog(host, handler);
    // delivered() turns the start recorded on host into the intent the SDK's activity is built
    // with.
    Activity screen = Robolectric.buildActivity(RalnevanWebViewActivity.class, delivered(host)).setup().get();
    loginOnPage();
    assertEquals("1001", ((User) result[0]).getId());
    // Through the handler the result is the User itself, and the SDK's activity finishes.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void backGoesBackInThePageThenAsksThePageWhichDismisses() throws Exception {
    Activity game = GameHost.startGame().get();
    openInGame(game);
    TunnelPage.launch();
    String page = TunnelPage.loaded().get(0);
    // Two history entries give the WebView a page to go back to.
    shadowOf((WebView) TunnelPage.view()).pushEntryToHistory(page);
    shadowOf((WebView) TunnelPage.view()).pushEntryToHistory(page + "#terms");
    int loads = TunnelPage.loaded().size();
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    TunnelPage.dialog().dispatchKeyEvent(back);
    // The first back goes back once in the history and loads nothing.
    assertEquals(1, shadowOf((WebView) TunnelPage.view()).getGoBackInvocations());
    assertEquals(loads, TunnelPage.loaded().size());
    // With the history used up, the second back loads a call to the page's handleExit(), and the
    // page stays up until it answers.
    TunnelPage.dialog().dispatchKeyEvent(back);
    assertTrue(TunnelPage.loaded().get(loads).contains("handleExit()"));
    assertTrue(TunnelPage.view().isShown());
    // the page's exit (or its cancel button) closes the window
    TunnelPage.send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}");
    GameHost.await("dismiss", () -> result[0] != null);
    // A dismissal from the page reaches the caller as cancel and hides the view.
    assertEquals(CancelableAPIStatus.cancel, result[0]);
    assertFalse(TunnelPage.view().isShown());
  }

  @Test
  public void aPageErrorWithoutACodeReachesTheCallerAsCodeZero() throws Exception {
    Activity game = GameHost.startGame().get();
    Ralnevan.__private.showLoginDialog(game, handler);
    TunnelPage.launch();
    // Returning ["1"] without a code gives the handler an Error with code 0.
    TunnelPage.send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\",\"parameterValues\":[[\"1\"]]}");
    GameHost.await("login error", () -> result[0] != null);
    assertEquals(0, ((Error) result[1]).getCode());
  }

  @Test
  public void withoutNetworkTheCallerGetsNetworkUnavailable() throws Exception {
    Activity game = GameHost.startGame().get();
    setNetwork(false);
    Ralnevan.__private.showLoginDialog(game, handler);
    GameHost.await("result in game", () -> result[0] != null);
    assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), ((Error) result[1]).getCode());

    // the network goes away while the SDK's own activity starts
    result[0] = null;
    setNetwork(true);
    Activity host = hostWithoutEmitter();
    Ralnevan.__private.showLoginDialog(host, handler);
    Intent intent = delivered(host);
    // The network drops after the intent is made but before the activity is created, and create()
    // alone is enough for the activity to answer and finish.
    setNetwork(false);
    Activity screen = Robolectric.buildActivity(RalnevanWebViewActivity.class, intent).create().get();
    GameHost.await("result in own activity", () -> result[0] != null);
    assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), ((Error) result[1]).getCode());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aConsoleErrorWhileThePageLoadsClosesTheScreenWithIt() throws Exception {
    Activity game = GameHost.startGame().get();
    Ralnevan.__private.showLoginDialog(game, handler);
    TunnelPage.load();
    TunnelPage.send("{\"interface\":\"Logger\",\"method\":\"log\",\"message\":\"Router is not defined\",\"error\":true}");
    GameHost.await("result", () -> result[0] != null);
    // Expects the screen to close with code -3 and the logged message as its description.
    assertEquals(-3, ((Error) result[1]).getCode());
    assertEquals("Router is not defined", ((Error) result[1]).getDescription());
  }

  @Test
  public void aPageAddressKeepsItsEscapedCharactersWhenTheCacheBusterIsApplied() {
    // The address holds %20 escapes and a %1$s slot. Applying the cache buster returns true and
    // fills only the slot, leaving the escapes as they were.
    RalnevanWebView.Page terms = new RalnevanWebView.Page("http://app.platform.example/terms%20of%20use?%1$s", false);
    assertTrue(terms.applyCacheBuster("cacheBuster=7"));
    assertEquals("http://app.platform.example/terms%20of%20use?cacheBuster=7", terms.getUrl());
  }
}
