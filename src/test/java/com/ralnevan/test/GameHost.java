package com.ralnevan.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.Ralnevan;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
    Field initialized = Ralnevan.__private.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    ((AtomicBoolean) initialized.get(null)).set(false);
    ActivityController<ExampleGameActivity> game =
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
    idle();
    return game;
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

  /** Logs a seed user in through the SDK and waits for the answer. */
  public static void login(String gamertag, String password) {
    final Object[] result = new Object[1];
    Ralnevan.__private.loginWithUsernameAndPassword(gamertag, password,
        (status, error) -> result[0] = status);
    await("login of " + gamertag, () -> result[0] != null);
    await("session user", () -> Ralnevan.__private.getSession().getCurrentUser() != null);
  }
}
