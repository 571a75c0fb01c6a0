package com.ralnevan.ww.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.test.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class SessionTest {

  @Test
  public void reopenedGameRestoresTheSessionFromTheCachedCredentials() throws Exception {
    GameHost.startGame();
    GameHost.login("carol", "carol-pass");
    String oauthToken = Ralnevan.__private.getSession().getCredentials().getOAuthToken();

    GameHost.relaunchGame();
    GameHost.await("restored session", () -> Ralnevan.__private.getSession().getCurrentUser() != null);
    Session session = Ralnevan.__private.getSession();
    assertEquals("1003", session.getCurrentUser().getId());
    assertTrue(session.isLoggedIn());
    // a new login by the cached auth token hands out a new OAuth token
    assertTrue(!oauthToken.equals(session.getCredentials().getOAuthToken()));
  }
}
