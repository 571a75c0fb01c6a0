/*
 * Drives the login page's FacebookInterface through the tunnel: the page logs in, signs in to
 * Facebook, checks the session, reads friends, shares and invites. GameHost.facebookPerson
 * prepares a Facebook account with two friends before the game starts. The test closes the page at
 * the end so the login dialog's callback fires before the account is cleared.
 */
package com.ralnevan.global.android.ui;

import static com.ralnevan.global.android.ui.TunnelPage.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.social.common.FacebookInitActivity;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.test.GameHost;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The page's FacebookInterface: sign-in, session check, friends, share and invite. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = TunnelPage.Recorder.class)
public class FacebookInterfaceTest {

  @Test
  public void pageSignsInReadsFriendsSharesAndInvites() throws Exception {
    GameHost.facebookPerson("fb-1001", "Alice Archer", "alice@example.com",
        Map.of("fb-3", "Zoe Zed", "fb-4", "Yan Yu"), false);
    Activity game = GameHost.startGame().get();
    Object[] closed = new Object[1];
    Service.openLoginDialog(game, (status, error, user) -> closed[0] = status);
    TunnelPage.launch();
    call("Auth", "loginWithUsernameAndPassword", "alice", "alice-pass");
    // Sent as a raw message whose parameterValues name "fb"; the answer comes back under that
    // name, and TunnelPage.answer reads it below.
    TunnelPage.send(new JSONObject().put("interface", "FacebookInterface").put("method", "loginToFacebook")
        .put("functions", new JSONArray().put(0)).put("parameterValues", new JSONArray().put("fb")).toString());
    // The sign-in goes through FacebookInitActivity, started from the game.
    GameHost.started(game, FacebookInitActivity.class);
    GameHost.await("signed in", () -> TunnelPage.answer("fb") != null);
    assertEquals("[0,null]", TunnelPage.answer("fb").getJSONArray("parameterValues").toString());
    assertEquals("[0,true]", call("FacebookInterface", "isSessionValid").toString());
    String friends = call("FacebookInterface", "getFriends", 5, 0).getJSONArray(2).toString();
    // Both friends must be present, and the name that sorts first must come first, whatever order
    // the setup gave.
    assertTrue(friends, friends.indexOf("Yan Yu") > 0 && friends.indexOf("Zoe Zed") > friends.indexOf("Yan Yu"));
    assertEquals("[0,null]", call("FacebookInterface", "showShareDialog").toString());
    assertEquals("[0,null]", call("FacebookInterface", "showInviteDialog", "fb-3").toString());
    // The share and the invite each recorded one viral event.
    assertEquals(2, GameHost.events("viral").size());
    TunnelPage.send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}"); // frees the SDK's screen
    GameHost.await("page closed", () -> closed[0] != null);
    GameHost.facebookPerson(null, null, null, null, false); // the next game has no Facebook session
  }
}
