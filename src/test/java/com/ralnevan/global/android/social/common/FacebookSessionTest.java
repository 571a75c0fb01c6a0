/*
 * Each test sets up the Facebook person the sign-in returns, plus fixed friends and an optional
 * cancel, then starts the game. SDK calls pass their callback arguments to put, which stores them
 * in got. answer waits for got and clears it, so the next call never sees a stale result. With
 * signIn true, answer first expects the flow to have opened FacebookInitActivity. The @After reset
 * leaves no Facebook person for the next test.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.android.Facebook;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookLoginStatus;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;
import com.ralnevan.us.android.data.MBUUser;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Facebook sign-in, registration, linking, friends and dialogs, from the example start against
 * the Facebook stand-in and the stand-in server. Each callback's values land in {@link #got}.
 */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class FacebookSessionTest {

  /**
   * A Facebook id no server account is linked to; logging in with it answers code 117.
   */
  private static final String ERIN = "fb-2001";

  private Activity game;
  /**
   * The last callback's arguments, or null while an answer is pending.
   */
  private Object[] got;

  /** The game starts; its player signs in to Facebook as this person (email: name@example.com). */
  private void start(String id, String name, boolean cancel) throws Exception {
    // The email is the first name lowercased plus a fixed domain. The same three friends are set
    // for every test, and cancel makes sign-in and dialogs cancel.
    GameHost.facebookPerson(id, name, name.split(" ")[0].toLowerCase() + "@example.com",
        Map.of("fb-3", "Zoe Zed", "fb-4", "Yan Yu", "fb-5", "Ann Ash"), cancel);
    game = GameHost.startGame().get();
  }

  /** The next test's game starts with no Facebook session, as a new process. */
  @After
  public void forgetFacebook() throws Exception {
    GameHost.facebookPerson(null, null, null, null, false);
  }

  private void put(Object... values) {
    got = values;
  }

  /** Waits for the next answer; signIn: the flow first opens Facebook's sign-in screen. */
  private Object[] answer(boolean signIn) {
    if (signIn) {
      // Only flows that must still sign in open the sign-in screen; later calls reuse the session.
      GameHost.started(game, FacebookInitActivity.class);
    }
    GameHost.await("answer", () -> got != null);
    Object[] values = got;
    // Cleared so the next answer waits for a fresh callback.
    got = null;
    return values;
  }

  private static int code(Object error) {
    // Fails with ClassCastException if the value is not an Error.
    return ((Error) error).getCode();
  }

  private Object[] login(boolean signIn) {
    Ralnevan.__private.loginToRalnevanWithFacebook((status, error, data, user) -> put(status, error, data, user));
    return answer(signIn);
  }

  private void signIn() {
    FacebookSession.ensureSession(game, (status, error) -> put(status, error));
    // ensureSession must open the sign-in screen and succeed before the calls that need a session.
    assertEquals(SimpleAPIStatus.success, answer(true)[0]);
  }

  private Object[] upgrade(boolean signIn) {
    Ralnevan.__private.upgradeGuestUserWithFacebook("erin", 1, (status, error) -> put(status, error));
    // The same call serves both tests that expect success and tests that expect an error code.
    return answer(signIn);
  }

  private Object valid() {
    FacebookSession.checkSessionValid((status, valid) -> put(status, valid));
    // Returns the callback's second value, the session's validity.
    return answer(false)[1];
  }

  @Test
  public void linkedPlayerLogsInWithFacebook() throws Exception {
    start("fb-1002", "Bob Baker", false);
    assertEquals(RalnevanFacebookLoginStatus.success, login(true)[0]);
    assertEquals("bob", Ralnevan.__private.getSession().getCurrentUser().getNickname());
  }

  @Test
  public void newPlayerRegistersWithFacebookThenLogsIn() throws Exception {
    start(ERIN, "Erin Eve", false);
    Object[] unknown = login(true);
    assertEquals(RalnevanFacebookLoginStatus.newEmailAddress, unknown[0]);
    // No account uses this Facebook id, so the server answers 117 along with the newEmailAddress
    // status.
    assertEquals(117, code(unknown[1]));
    Ralnevan.__private.registerUserWithFacebook("erin", 1, (status, error, user) -> put(status, error, user));
    assertEquals(SimpleAPIStatus.success, answer(false)[0]);
    JSONObject erin = GameHost.server().user("erin");
    assertEquals(ERIN, erin.getJSONObject("social").getString("facebook"));
    assertEquals("Eve", erin.getString("last_name"));
    // Logging in as another account; the next Facebook login must still resolve to the newly
    // registered one, and no sign-in screen opens because the session already exists.
    GameHost.login("alice", "alice-pass");
    assertEquals(RalnevanFacebookLoginStatus.success, login(false)[0]);
    assertEquals("erin", Ralnevan.__private.getSession().getCurrentUser().getNickname());
  }

  @Test
  public void loggedInPlayerLinksFacebook() throws Exception {
    start("fb-1001", "Alice Archer", false);
    GameHost.login("alice", "alice-pass");
    signIn();
    Ralnevan.__private.linkCurrentUserToFacebook((status, error) -> put(status, error));
    assertEquals(SimpleAPIStatus.success, answer(false)[0]);
    assertEquals("fb-1001", GameHost.server().user("alice").getJSONObject("social").getString("facebook"));
  }

  /** The details come with the server's answer for this account: 117, none yet. */
  @Test
  public void readsFacebookUserDetails() throws Exception {
    start(ERIN, "Erin Eve", false);
    Ralnevan.__private.getFacebookUserDetails((status, error, details) -> put(status, error, details));
    Object[] answer = answer(true);
    // Code 117 comes back, yet the Facebook details are still delivered.
    assertEquals(117, code(answer[1]));
    assertEquals("Erin Eve", ((JSONObject) answer[2]).getString("name"));
  }

  @Test
  public void guestUpgradesWithFacebook() throws Exception {
    start(ERIN, "Erin Eve", false);
    GameHost.login("guest1005", "guest-pass");
    assertEquals(SimpleAPIStatus.success, upgrade(true)[0]);
    JSONObject erin = GameHost.server().user("1005");
    assertEquals("erin", erin.getString("gamertag"));
    assertEquals(2, erin.getInt("grade"));
    assertEquals(ERIN, erin.getJSONObject("social").getString("facebook"));
    // The upgrade raises the grade on the server and in the current session alike.
    assertEquals(2, ((MBUUser) Ralnevan.__private.getSession().getCurrentUser()).getGrade());
    assertEquals("erin", Ralnevan.__private.getSession().getCurrentUser().getNickname());
  }

  @Test
  public void readsFacebookFriendsByNamePageByPage() throws Exception {
    start("fb-1001", "Alice Archer", false);
    signIn();
    FacebookSession.getFriends(5, 1, (status, error, friends) -> put(status, error, friends));
    @SuppressWarnings("unchecked")
    List<FacebookUser> friends = (List<FacebookUser>) answer(false)[2];
    assertEquals(2, friends.size());
    assertEquals("fb-4", friends.get(0).getUid());
    assertEquals("Zoe Zed", friends.get(1).getName());
  }

  @Test
  public void sharesAndInvitesWithTheCampaignCode() throws Exception {
    start("fb-1001", "Alice Archer", false);
    GameHost.login("alice", "alice-pass");
    // a dollar sign in the game's name is plain text in the dialogs
    GameHost.server().db().getJSONArray("games").getJSONObject(0).put("name", "Stub Quest $2");
    FacebookSession.showShareDialog(game, (status, error) -> put(status, error));
    assertEquals(CancelableAPIStatus.success, answer(false)[0]);
    assertEquals("Join me in Stub Quest", Facebook.lastDialog().getString("description"));
    assertEquals("Play Stub Quest $2", Facebook.lastDialog().getString("name"));
    FacebookSession.showInviteDialog(game, "fb-3", (status, error) -> put(status, error));
    assertEquals(CancelableAPIStatus.success, answer(false)[0]);
    assertEquals("fb-3", Facebook.lastDialog().getString("to"));
    assertEquals("Stub Quest $2 on Ralnevan", Facebook.lastDialog().getString("caption"));
    // Sharing and inviting each log one viral event, and the first carries the account's campaign
    // code.
    List<JSONObject> events = GameHost.events("viral");
    assertEquals(2, events.size());
    assertTrue(events.toString(), events.get(0).toString().contains("ALICE7FB"));
  }

  @Test
  public void checksAndLogsOutOfFacebookSession() throws Exception {
    start("fb-1002", "Bob Baker", false);
    login(true);
    assertEquals(true, valid());
    // Logging out ends the Facebook session too: validity turns false and the user info clears.
    Service.executeLogout((status, error) -> put(status, error));
    assertEquals(SimpleAPIStatus.success, answer(false)[0]);
    assertEquals(false, valid());
    assertNull(FacebookSession.getUserInfo());
  }

  /** A stored session serves the next start, until Facebook no longer knows its token. */
  @Test
  public void storedSessionLastsUntilFacebookRejectsIt() throws Exception {
    start("fb-1002", "Bob Baker", false);
    login(true);
    GameHost.facebookPerson("fb-1002", "Bob Baker", "bob@example.com", null, false);
    // Facebook still knows the person, so the stored session stays valid after relaunch.
    GameHost.relaunchGame();
    assertEquals(true, valid());
    GameHost.facebookPerson(null, null, null, null, false);
    GameHost.relaunchGame();
    // With no person set, the token is dropped asynchronously, so validity is polled until it
    // reads false.
    GameHost.await("token dropped", () -> Boolean.FALSE.equals(valid()));
  }

  /** 106: the Facebook email belongs to another account; nothing is linked or upgraded. */
  @Test
  public void emailOfAnotherAccountIsRefused() throws Exception {
    start("fb-2002", "Carol Cole", false);
    GameHost.login("guest1005", "guest-pass");
    Object[] taken = login(true);
    // The taken status lists the accounts already using the email.
    assertEquals(RalnevanFacebookLoginStatus.takenEmailAddress, taken[0]);
    assertTrue(String.valueOf(taken[2]), ((List<?>) taken[2]).contains("carol"));
    assertEquals(106, code(upgrade(false)[1]));
    // The refused upgrade leaves the guest account marked lite.
    assertTrue(GameHost.server().user("1005").getBoolean("lite"));
  }

  @Test
  public void cancelledSignInAndDialogsAnswerCancel() throws Exception {
    // With cancel set, login, upgrade and both dialogs all answer with cancel.
    start("fb-1001", "Alice Archer", true);
    GameHost.login("alice", "alice-pass");
    assertEquals(RalnevanFacebookLoginStatus.cancelled, login(true)[0]);
    assertEquals(ErrorMap.FACEBOOK_CANCEL.getCode(), code(upgrade(true)[1]));
    FacebookSession.showShareDialog(game, (status, error) -> put(status, error));
    assertEquals(CancelableAPIStatus.cancel, answer(false)[0]);
    FacebookSession.showInviteDialog(game, "fb-3", (status, error) -> put(status, error));
    assertEquals(CancelableAPIStatus.cancel, answer(false)[0]);
    // A cancelled sign-in leaves no valid session.
    assertEquals(false, valid());
  }
}
