package com.ralnevan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.MarketBillingService;
import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Starts the game the way a player does: a fresh stand-in server, then the example game activity,
 * which initializes the SDK. The SDK keeps its state in statics that outlive a Robolectric test,
 * so each start clears the "initialized" flag and the SDK sets itself up anew.
 */
public final class GameHost {

  private static StubServer server;

  private GameHost() {
  }

  public static StubServer server() {
    return server;
  }

  public static ActivityController<ExampleGameActivity> startGame() throws Exception {
    newServer(0, 0);
    System.setProperty("example.server", "localhost:" + server.getPort());
    System.setProperty("example.webview", "localhost:" + server.getHttpPort());
    return relaunchGame();
  }

  /** Opens the example game again on the same stand-in server, as a player reopening it. */
  public static ActivityController<ExampleGameActivity> relaunchGame() throws Exception {
    uninitialize();
    ActivityController<ExampleGameActivity> game =
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
    idle();
    return game;
  }

  /**
   * Starts a fresh stand-in server only and points the development server mode at it, as the
   * example game does; the SDK is left uninitialized for a test to initialize its own way.
   */
  public static StubServer startServer() throws Exception {
    newServer(0, 0);
    String host = "localhost:" + server.getPort();
    com.ralnevan.global.android.ServerMode.DEVELOPMENT.setDevelopmentUrls(host, host, host,
        "localhost:" + server.getHttpPort());
    uninitialize();
    return server;
  }

  /**
   * Starts an older game: the stand-in server on the default ports 443 and 80 (the test JVM's
   * hosts file points the fixed SANDBOX and PRODUCTION hosts here), a game activity (a support
   * FragmentActivity, as the SDK's screens need) and the deprecated static API's initialize.
   */
  public static ActivityController<FragmentActivity> startLegacyGame(
      com.ralnevan.android.Ralnevan.ServerMode mode) throws Exception {
    newServer(443, 80);
    endProcess();
    ActivityController<FragmentActivity> game =
        Robolectric.buildActivity(FragmentActivity.class).setup();
    com.ralnevan.android.Ralnevan.initialize(com.ralnevan.android.Ralnevan.Region.US, mode,
        "legacy-consumer-key", "legacy-consumer-secret", ExampleGameActivity.APP_KEY, game.get());
    idle();
    return game;
  }

  /**
   * Plays the end of the game's process, the stand-in server and the app's files staying: the
   * SDK's statics are as a new process has them (not initialized, no social client, no SDK
   * screen claimed as showing, no login listener such as a debit flow's), for a test to restore
   * the SDK through the SDK's own path.
   */
  public static void endProcess() {
    uninitialize();
    Ralnevan.__private.uiVisible.setUIVisible(false);
    Ralnevan.__private.loginInFlight.set(false);
    ((List<?>) ReflectionHelpers.getStaticField(Ralnevan.__private.class, "loginListeners")).clear();
  }

  /**
   * The SDK keeps its start in private statics (no public reset): not initialized, so that it
   * sets itself up anew, and no social client, which keeps the server URL of the start that
   * made it.
   */
  private static void uninitialize() {
    ((AtomicBoolean) ReflectionHelpers.getStaticField(Ralnevan.__private.class, "initialized")).set(false);
    ReflectionHelpers.setStaticField(Ralnevan.__private.class, "socialClient", null);
  }

  /** Stops the last stand-in server and starts a new one on these ports (0: a free one). */
  private static void newServer(int port, int httpPort) throws Exception {
    stopServer();
    server = bind(port, httpPort);
  }

  /**
   * Starts a stand-in server on these ports; a fixed port that another test JVM on this machine
   * holds is tried again for a while.
   */
  public static StubServer bind(int port, int httpPort) throws Exception {
    for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
      try {
        return StubServer.start(port, httpPort);
      } catch (java.net.BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
      }
    }
  }

  /** Stops the stand-in server, freeing its ports (443 and 80 for an older game) for others. */
  public static void stopServer() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /** Runs the main looper until the condition holds; callbacks arrive there from the network. */
  public static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Plays the platform's part in in-app billing: binding the market's billing service (as the
   * SDK's GoogleMarketBillingServiceFactory does) gives the billing stand-in's binder.
   */
  public static void installBillingStandIn() {
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", MarketBillingService.class.getName()),
        Robolectric.setupService(MarketBillingService.class).onBind(null));
  }

  /**
   * Starts the SDK's billing service with each intent that it was started with since the last
   * call (Robolectric only records them), as the platform would; other started services are
   * dropped.
   */
  public static void runStartedBillingServices() {
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      if (RalnevanBillingService.class.getName().equals(
          i.getComponent() == null ? null : i.getComponent().getClassName())) {
        Robolectric.buildService(RalnevanBillingService.class, i).create().startCommand(0, 1);
      }
    }
  }

  /** Logs a seed user in through the SDK and waits for the answer. */
  public static void login(String gamertag, String password) {
    final Object[] result = new Object[1];
    Ralnevan.__private.loginWithUsernameAndPassword(gamertag, password,
        (status, error) -> result[0] = status);
    await("login of " + gamertag, () -> result[0] != null);
    await("session user", () -> Ralnevan.__private.getSession().getCurrentUser() != null);
  }

  /** The analytics events of this name that the stand-in server received, in order. */
  public static List<JSONObject> events(String name) {
    return events(server, name);
  }

  public static List<JSONObject> events(StubServer at, String name) {
    List<JSONObject> found = new ArrayList<>();
    synchronized (at) { // the server adds events while it answers
      JSONArray all = at.db().optJSONArray("events");
      for (int i = 0; all != null && i < all.length(); i++) {
        if (name.equals(all.optJSONObject(i).optString("name"))) {
          found.add(all.optJSONObject(i));
        }
      }
    }
    return found;
  }

  /**
   * Waits for a showing alert dialog whose message has this text, playing the platform's part in
   * billing meanwhile (the bank's alerts after a purchase wait for the billing service's work).
   */
  public static AlertDialog alert(String text) {
    AlertDialog[] found = new AlertDialog[1];
    await("dialog " + text, () -> {
      runStartedBillingServices();
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d instanceof AlertDialog && d.isShowing()
            && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
          found[0] = (AlertDialog) d;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Makes the example game the package's launch activity, as a game's manifest does; gives its name. */
  public static ComponentName gameAsLauncher() {
    ComponentName game = new ComponentName(RuntimeEnvironment.getApplication(), ExampleGameActivity.class);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, launcher);
    return game;
  }

  /** Waits for the screen that the SDK starts from this activity; sets it up as the platform does. */
  public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
    Intent[] intent = new Intent[1];
    await(type.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
    assertEquals(type.getName(), intent[0].getComponent().getClassName());
    return Robolectric.buildActivity(type, intent[0]).setup();
  }

  /**
   * The Facebook stand-in signs this person in from now on (see Facebook.setPerson), and the
   * SDK's Facebook object and profile are gone as in a new process (the stored token stays).
   */
  public static void facebookPerson(String id, String name, String email,
      java.util.Map<String, String> friends, boolean cancel) throws Exception {
    ReflectionHelpers.setStaticField(
        com.ralnevan.global.android.social.common.FacebookSession.class, "facebook", null);
    ReflectionHelpers.setStaticField(
        com.ralnevan.global.android.social.common.FacebookSession.class, "userInfo", null);
    com.facebook.android.Facebook.setPerson(id, name, email, friends, cancel);
  }
}
