package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;

import org.junit.Before;

/**
 * The base of the social API tests: the example game started and alice logged in. A callback
 * hands its answer to put(); await() waits for it and gives its result.
 */
public abstract class LoggedInGame {

  protected Activity host;
  protected SimpleAPIStatus status;
  protected Error error;
  protected Object result;

  @Before
  public void startAndLogIn() throws Exception {
    host = GameHost.startGame().get();
    GameHost.login("alice", "alice-pass");
  }

  protected void put(SimpleAPIStatus status, Error error, Object result) {
    this.error = error;
    this.result = result;
    this.status = status;
  }

  protected Object await() {
    GameHost.await("answer", () -> status != null);
    status = null;
    return result;
  }
}
