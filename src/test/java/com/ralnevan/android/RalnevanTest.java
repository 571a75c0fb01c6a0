/*
 * Drives the legacy Ralnevan facade against the GameHost test server and checks that it reaches
 * the global SDK. Login runs through the web view screen: openLogin registers a listener, shows
 * the dialog and reports the page loaded, and close sends the array the page would return, whose
 * first item selects complete, cancel or error. After each test the server is stopped so its ports
 * are freed. The last test checks the enum lookups without any server.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.TunnelPage;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class RalnevanTest {

  /** Opens the login screen with showLoginDialog and loads its page; returns the listener. */
  private static Answer<Ralnevan.PlatformListener> openLogin(Activity game) throws Exception {
    // The listener is added before the dialog opens so no callback is missed.
    Answer<Ralnevan.PlatformListener> heard = new Answer<>(Ralnevan.PlatformListener.class);
    Ralnevan.addPlatformListener(heard.callback);
    Ralnevan.showLoginDialog();
    GameHost.started(game, RalnevanWebViewActivity.class);
    // The screen counts as ready only after the page reports documentLoaded.
    TunnelPage.send("[{\"interface\":\"JSUIWindow\",\"method\":\"documentLoaded\"}]");
    return heard;
  }

  /** The page closes the screen, returning this array to the SDK; returns the listener's call. */
  private static String close(Answer<Ralnevan.PlatformListener> heard, String array) throws Exception {
    TunnelPage.send("[{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\",\"parameterValues\":[" + array + "]}]");
    // Waits for a listener method to run and returns its name.
    return heard.await();
  }

  @After
  public void freePorts() {
    GameHost.stopServer();
  }

  @Test
  public void initializeAndLifecycleReachTheGlobalSdk() throws Exception {
    GameHost.startLegacyGame(Ralnevan.ServerMode.SANDBOX);
    assertTrue(Ralnevan.isInitialized());
    assertEquals(com.ralnevan.global.android.ServerMode.SANDBOX,
        com.ralnevan.global.android.Ralnevan.getInstance().getServerMode());
    Ralnevan.onPause();
    Ralnevan.onResume();
    Ralnevan.onStop();
    Ralnevan.onRestart();
    // initialize started the game's analytics once, onRestart starts it again
    GameHost.await("lifecycle events", () -> !GameHost.events("activityPause").isEmpty()
        && !GameHost.events("activityResume").isEmpty() && !GameHost.events("activityStop").isEmpty()
        && GameHost.events("activityStart").size() > 1);
  }

  @Test
  public void loginDialogTellsListenersTheUserIdAndLogoutLogsOut() throws Exception {
    Activity game = GameHost.startLegacyGame(Ralnevan.ServerMode.PRODUCTION).get();
    Answer<Ralnevan.PlatformListener> heard = openLogin(game);
    TunnelPage.send("[{\"interface\":\"Auth\",\"method\":\"loginWithUsernameAndPassword\",\"functions\":[2],"
        + "\"parameterValues\":[\"alice\",\"alice-pass\",\"cb1\"]}]");
    // Closing waits until the session exists, so the listener sees the logged-in user's id.
    GameHost.await("login", () -> com.ralnevan.global.android.Ralnevan.__private.isLoggedIn());
    assertEquals("onLoginComplete", close(heard, "[\"0\"]"));
    // Listener argument 0 is the user id as a string.
    assertEquals("1001", heard.arg(0));
    assertTrue(com.ralnevan.global.android.Ralnevan.__private.isLoggedIn());
    Answer<Ralnevan.OnLogoutComplete> logout = new Answer<>(Ralnevan.OnLogoutComplete.class);
    Ralnevan.showLogoutDialog(logout.callback);
    assertEquals("onSuccess", logout.method());
    assertFalse(com.ralnevan.global.android.Ralnevan.__private.isLoggedIn());
  }

  @Test
  public void loginDialogCancelAndErrorReachListeners() throws Exception {
    Activity game = GameHost.startLegacyGame(Ralnevan.ServerMode.SANDBOX).get();
    // A first item of "2" means cancel; "1" means error, followed by the error's code and text.
    assertEquals("onLoginCancel", close(openLogin(game), "[\"2\"]"));
    // A second login screen opens on the same game after the cancelled one.
    Answer<Ralnevan.PlatformListener> error = openLogin(game);
    assertEquals("onLoginError", close(error, "[\"1\",\"100\",\"Wrong password\"]"));
    Error e = error.arg(0);
    assertEquals(Arrays.asList(100, "Wrong password"), Arrays.asList(e.getCode(), e.getDescription()));
  }

  @Test
  public void regionServerModeAndMarketCodeMapAsWritten() {
    assertEquals(Ralnevan.Region.US, Ralnevan.Region.fromString("US"));
    assertEquals(Ralnevan.Region.CN, Ralnevan.Region.fromString("CN"));
    assertEquals(Ralnevan.Region.JP, Ralnevan.Region.fromString("us"));
    for (Ralnevan.ServerMode mode : Ralnevan.ServerMode.values()) {
      // Every mode survives a round trip through its int form.
      assertEquals(mode, Ralnevan.ServerMode.fromInt(mode.toInt()));
    }
    // 6 matches no mode and falls back to UNKNOWN.
    assertEquals(Ralnevan.ServerMode.UNKNOWN, Ralnevan.ServerMode.fromInt(6));
    // Surrounding spaces and case are ignored: " AMKT " finds the Google market, whose text form
    // is "amkt".
    assertEquals(Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET, Ralnevan.MarketCode.fromString(" AMKT "));
    // An unmatched name falls back to RALNEVAN.
    assertEquals(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString("other"));
    assertEquals("amkt", Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET.toString());
  }
}
