package com.ralnevan.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.MarketBillingService;
import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    if (server != null) {
      server.stop();
    }
    server = StubServer.start(0);
    System.setProperty("example.server", "localhost:" + server.getPort());
    System.setProperty("example.webview", "localhost:" + server.getHttpPort());
    return relaunchGame();
  }

  /** Opens the example game again on the same stand-in server, as a player reopening it. */
  public static ActivityController<ExampleGameActivity> relaunchGame() throws Exception {
    Field initialized = Ralnevan.__private.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    ((AtomicBoolean) initialized.get(null)).set(false);
    // the social client keeps the server URL of the start that made it
    Field client = Ralnevan.__private.class.getDeclaredField("socialClient");
    client.setAccessible(true);
    client.set(null, null);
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
    if (server != null) {
      server.stop();
    }
    server = StubServer.start(0);
    String host = "localhost:" + server.getPort();
    com.ralnevan.global.android.ServerMode.DEVELOPMENT.setDevelopmentUrls(host, host, host,
        "localhost:" + server.getHttpPort());
    Field initialized = Ralnevan.__private.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    ((AtomicBoolean) initialized.get(null)).set(false);
    Field client = Ralnevan.__private.class.getDeclaredField("socialClient");
    client.setAccessible(true);
    client.set(null, null);
    return server;
  }

  /**
   * Starts an older game: the stand-in server on the default ports 443 and 80 (the test JVM's
   * hosts file points the fixed SANDBOX and PRODUCTION hosts here), a game activity (a support
   * FragmentActivity, as the SDK's screens need) and the deprecated static API's initialize.
   */
  public static ActivityController<FragmentActivity> startLegacyGame(
      com.ralnevan.android.Ralnevan.ServerMode mode) throws Exception {
    stopServer();
    // another test JVM on this machine may hold the two ports for a while
    for (long end = System.currentTimeMillis() + 120000; server == null; ) {
      try {
        server = StubServer.start(443, 80);
      } catch (java.net.BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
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
  public static void endProcess() throws Exception {
    for (String name : new String[] {"initialized", "socialClient"}) {
      Field field = Ralnevan.__private.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, name.equals("initialized") ? new AtomicBoolean(false) : null);
    }
    Ralnevan.__private.uiVisible.setUIVisible(false);
    Ralnevan.__private.loginInFlight.set(false);
    ((java.util.List<?>) ReflectionHelpers.getStaticField(Ralnevan.__private.class, "loginListeners")).clear();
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
}
