/*
 * Tests the tunnel between the SDK and its web page, with TunnelPage acting as the page. Each test
 * first calls openPage, which starts a game, opens the login dialog over it and finishes the
 * page's load. The test then sends messages as the page would, and checks what comes back. It
 * reads the page's answers as `parameterValues` arrays, shaped as status (0 for success, 1 for
 * failure), then an error object, then results. It also checks the stub server's records, the
 * logs, toasts and started activities. The `closed` slot receives the dialog's status, and the
 * `@After` method uses it to dismiss a page that is still showing.
 */
package com.ralnevan.global.android.ui;

import static com.ralnevan.global.android.ui.TunnelPage.call;
import static com.ralnevan.global.android.ui.TunnelPage.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.test.GameHost;

import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The tunnel: the page's messages reach the SDK's calls and are answered to the page. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = TunnelPage.Recorder.class)
public class MessageDispatcherTest {

  /**
   * Set by openPage; the activity that the SDK's screens are shown over, and the one whose started
   * activities uiGroupActsOnTheScreen inspects.
   */
  private Activity game;
  /**
   * One-slot holder so the dialog's callback lambda can record its status; it stays null until the
   * login dialog reports closing.
   */
  private final Object[] closed = new Object[1];

  /** The game opens the login dialog and its page loads; the page may log alice in. */
  private void openPage(boolean login) throws Exception {
    game = GameHost.startGame().get();
    // The callback stores the dialog's closing status, which closePage and the quit test wait on.
    Service.openLoginDialog(game, (status, error, user) -> closed[0] = status);
    // Waits for the page and reports it fully loaded; messages are sent only after this, as a
    // loaded page would send them.
    TunnelPage.launch();
    if (login) {
      // Status 0 in the answer's first slot means alice is now logged in, which the social, games,
      // bank and UI groups depend on.
      assertEquals(0, call("Auth", "loginWithUsernameAndPassword", "alice", "alice-pass").getInt(0));
    }
  }

  /** The page closes itself, so that the next test may open the SDK's screens again. */
  @After
  public void closePage() throws Exception {
    // Skipped when the dialog already reported closing, when no game was started or when the view
    // is hidden, as after the quit test.
    if (closed[0] == null && game != null && TunnelPage.view().isShown()) {
      send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}");
      // Waiting for the dismiss callback keeps the next test from finding the SDK's screen still
      // open.
      GameHost.await("page closed", () -> closed[0] != null);
    }
  }

  /**
   * A model object carrying only an id, such as {"id":"1001"}, as the page passes users and
   * leaderboards.
   */
  private static JSONObject user(String id) throws Exception {
    return new JSONObject().put("id", id);
  }

  /**
   * Turns list parameters into a JSON array, e.g. list("level") gives ["level"].
   */
  private static JSONArray list(Object... values) {
    return new JSONArray(java.util.Arrays.asList(values));
  }

  /**
   * All log lines of the tunnel's tag as one string, so it serves both for contains() checks and
   * as the failure message.
   */
  private static String logged() {
    return ShadowLog.getLogsForTag("MBJSAPITunnel").toString();
  }

  @Test
  public void authGroupAnswersThePage() throws Exception {
    openPage(false);
    // A taken name fails with status 1, error code 70002, and suggested names such as "alice1" in
    // the third slot.
    JSONArray taken = call("Auth", "testRemoteGamername", "alice");
    assertEquals(1, taken.getInt(0));
    assertEquals(70002, taken.getJSONObject(1).getInt("code"));
    assertEquals("alice1", taken.getJSONArray(2).getString(0));
    // "[0,null]" is success with no error and no result values.
    assertEquals("[0,null]", call("Auth", "testRemoteEmailAddress", "erin@example.com").toString());
    assertEquals("[0,null]", call("Auth", "registerUser", "erin", "erin-pass", "erin@example.com", 1).toString());
    // The stub server now holds erin's record with the password that the page sent.
    assertEquals("erin-pass", GameHost.server().user("erin").getString("password"));
    assertEquals(1, call("Auth", "getNumberOfDeviceAssociatedUsers").getJSONObject(2).getInt("count"));
    JSONArray wrong = call("Auth", "loginWithUsernameAndPassword", "erin", "wrong");
    // A wrong password fails with error code 100 in the second slot.
    assertEquals(100, wrong.getJSONObject(1).getInt("code"));
    assertEquals("[0,null]", call("Auth", "forgotPasswordForEmail", "erin@example.com").toString());
    // Splitting on the phrase gives one more piece than there are occurrences, so one more
    // initialization adds exactly one piece.
    int starts = ShadowLog.getLogsForTag("Ralnevan").toString().split("Initializing ralnevan").length;
    // Sent without a callback, so the initialization shows only in the log; the first value is the
    // server mode's ordinal.
    send(new JSONObject().put("interface", "Ralnevan").put("method", "initializeRalnevanWithStandardParameters")
        .put("parameterValues", list(ServerMode.DEVELOPMENT.ordinal(), "stub-app-key", "1.0", "k", "s")).toString());
    assertEquals(starts + 1, ShadowLog.getLogsForTag("Ralnevan").toString().split("Initializing ralnevan").length);
  }

  @Test
  public void socialDataGroupAnswersThePage() throws Exception {
    openPage(true);
    // The object read here reflects the appdata and profile changes made by later calls, so it is
    // checked after each call.
    JSONObject alice = GameHost.server().user("alice");
    assertEquals("alice", call("People", "getCurrentUser").getJSONObject(2).getString("nickname"));
    // Ids 1002 and 1003 resolve to bob and carol on the stub server.
    String users = call("People", "getUsersForIds", list("1002", "1003")).getJSONArray(2).toString();
    assertTrue(users, users.contains("\"nickname\":\"bob\"") && users.contains("\"nickname\":\"carol\""));
    assertEquals(3, call("People", "getFriendsForUser", user("1001"), 10, 0).getJSONArray(2).length());
    // The answer is ignored; the effect is read from alice's stored appdata.
    call("Appdata", "updateEntries", list("level"), list("4"));
    assertEquals("4", alice.getJSONObject("appdata").getString("level"));
    // The answer carries keys and values as two parallel arrays after status and error.
    assertEquals("[0,null,[\"level\"],[\"4\"]]", call("Appdata", "getEntriesForKeys", list("level")).toString());
    call("Appdata", "deleteEntriesForKeys", list("color"));
    assertFalse(alice.getJSONObject("appdata").has("color"));
    JSONArray blocked = call("Blacklist", "fetchBlacklistOfUser", user("1001"), 10, 0);
    assertEquals("1005", blocked.getJSONArray(2).getJSONObject(0).getString("id"));
    // True: 1005 is on 1001's blacklist, as the fetch above showed.
    assertEquals("[0,null,true]", call("Blacklist", "checkBlacklistOfUserForUser", user("1001"), user("1005")).toString());
    assertEquals("[0,null,false]", call("Profanity", "checkProfanity", "oh heck").toString());
    assertEquals("[0,null]", call("RemoteNotification", "setRemoteNotificationsEnabled", true).toString());
    assertEquals("[0,null,true]", call("RemoteNotification", "getRemoteNotificationsEnabled").toString());
    JSONArray sent = call("RemoteNotification", "sendToUserId", "1002", "hi", 1, "", "k", "s", "", list("a"), list("b"));
    assertTrue(sent.getJSONObject(2).getString("payload").contains("\"message\":\"hi\""));
    JSONArray saved = call("UserSettings", "saveAccountProfile", "Alice", "Arrow", "hello");
    // Unlike most calls, the saved profile comes back in the second slot.
    assertEquals("hello", saved.getJSONObject(1).getString("aboutMe"));
    assertEquals("Arrow", alice.getString("last_name"));
  }

  @Test
  public void gamesGroupAnswersThePage() throws Exception {
    openPage(true);
    assertEquals(2, call("Game", "getGames", 10, 0).getJSONArray(2).length());
    assertEquals("Stub Quest", call("Game", "getCurrentGame").getJSONObject(2).getString("name"));
    assertEquals("High Score", call("GameLeaderboard", "getLeaderboardForId", "1").getJSONObject(2).getString("title"));
    assertEquals(2, call("GameLeaderboard", "getAllLeaderboards").getJSONArray(2).length());
    JSONArray best = call("GameLeaderboard", "getScoresForLeaderboard", user("1"), 10, 1).getJSONArray(2);
    assertEquals("1004", best.getJSONObject(0).getString("userId"));
    // The score goes in as a double and is read back from the stored score as the integer 1234.
    call("GameLeaderboard", "updateCurrentUserScoreForLeaderboard", user("1"), 1234.0);
    JSONArray mine = call("GameLeaderboard", "getScoreForLeaderboard", user("1"), user("1001"));
    assertEquals(1234, mine.getJSONObject(2).getInt("value"));
    assertEquals("Other Race", call("CPIProduct", "getProducts").getJSONArray(2).getJSONObject(0).getString("name"));
    assertEquals("spring", call("RewardCampaign", "getActiveCampaigns").getJSONArray(2).getJSONObject(0).getString("uid"));
    // An unknown code fails with status 1.
    assertEquals(1, call("Reward", "redeemRewardCode", "NO-SUCH-CODE").getInt(0));
    assertEquals("B", call("Analytics", "getPlatformDynamicConfiguration").getJSONObject(2)
        .getJSONObject("variants").getString("friend_picker"));
    // No callback here; success shows only as an event recorded by GameHost, which may arrive
    // later, hence the wait.
    send("{\"interface\":\"Analytics\",\"method\":\"reportEvent\",\"parameterValues\":[\"page_event\"]}");
    GameHost.await("event", () -> !GameHost.events("page_event").isEmpty());
  }

  @Test
  public void bankGroupAnswersThePage() throws Exception {
    openPage(true);
    JSONObject sword = call("BankInventory", "getItemForId", "sword").getJSONObject(2);
    assertEquals(120, sword.getInt("price"));
    // the page's item model names the id "itemId"
    String buy = "{\"interface\":\"BankDebit\",\"method\":\"createTransactionForItem\",\"functions\":[3],"
        + "\"parameterValues\":[{\"itemId\":\"sword\",\"price\":120},2,\"from the page\",\"cbBuy\"]}";
    // functions [3] marks the fourth value, "cbBuy", as the callback; the SDK answers only after
    // the purchase is confirmed.
    send(buy);
    // The SDK asks the player to confirm the purchase; pressing the positive button lets the
    // transaction be created.
    GameHost.alert("Buy 2 Sword").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    GameHost.await("created", () -> TunnelPage.answer("cbBuy") != null);
    // The created transaction is the result in the third slot, and it is passed back whole to
    // openTransaction.
    JSONObject created = TunnelPage.answer("cbBuy").getJSONArray("parameterValues").getJSONObject(2);
    JSONObject open = call("BankDebit", "openTransaction", created).getJSONObject(2);
    assertEquals("open", call("BankDebit", "getTransaction", created.getString("id")).getJSONObject(2).getString("state"));
    call("BankDebit", "closeTransaction", open);
    // The balance is read from the server's bank records after the transaction was closed.
    assertEquals(260, GameHost.server().db().getJSONObject("bank").getJSONObject("balances").getInt("1001"));
  }

  @Test
  public void uiGroupActsOnTheScreen() throws Exception {
    openPage(true);
    // once the page has launched, its console errors are only logged
    send("{\"interface\":\"Logger\",\"method\":\"log\",\"message\":\"late error\",\"error\":true}");
    // The page's error reaches the RalnevanWebView log tag.
    assertTrue(ShadowLog.getLogsForTag("RalnevanWebView").toString().contains("late error"));
    send("{\"interface\":\"SocialService\",\"method\":\"showToast\",\"parameterValues\":[\"Saved!\"]}");
    assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    send("{\"interface\":\"JSUIWindow\",\"method\":\"openURL\",\"parameterValues\":[\"http://example.com/help\"]}");
    // openURL starts an activity from the game with the page's URL as its data.
    Intent browser = shadowOf(game).getNextStartedActivity();
    assertEquals("http://example.com/help", browser.getDataString());
    send("{\"interface\":\"JSUIWindow\",\"method\":\"presentTabWithOptions\",\"parameterValues\":[\"ralnevan\",{}]}");
    // The tab reloads the page into the same view, so two page loads have been recorded.
    GameHost.await("page again", () -> TunnelPage.loaded().stream().filter(u -> u.contains("/pages/")).count() == 2);
    // Quitting closes the dialog itself, so closePage finds closed[0] set and does nothing.
    send("{\"interface\":\"JSUIWindow\",\"method\":\"quitApplication\"}");
    GameHost.await("closed", () -> closed[0] != null);
    assertFalse(TunnelPage.view().isShown());
  }

  @Test
  public void pageObservesAndPostsNotifications() throws Exception {
    openPage(false);
    // The page registers observer "obs1" for UserLogin; there is no callback.
    send("{\"interface\":\"Notification\",\"method\":\"registerObserver\",\"parameterValues\":[\"UserLogin\",\"obs1\"]}");
    call("Auth", "loginWithUsernameAndPassword", "alice", "alice-pass");
    // The login's notification is forwarded to the page as postNotification carrying the name and
    // the observer id.
    GameHost.await("postNotification", () -> TunnelPage.loaded().stream().anyMatch(u ->
        u.contains("\"method\":\"postNotification\",\"parameterValues\":[\"UserLogin\",\"obs1\"")));
    Object[] seen = new Object[1];
    // A native observer, to see that the page's post below reaches native observers.
    Observer observer = AuthNotifications.UserLogout.addObserver(note -> seen[0] = note.name());
    send("{\"interface\":\"Notification\",\"method\":\"deregisterObserver\",\"parameterValues\":[\"UserLogin\",\"obs1\"]}");
    // The assertion follows without a wait, so the post is delivered to native observers before
    // send returns.
    send("{\"interface\":\"Notification\",\"method\":\"post\",\"parameterValues\":[\"UserLogout\",{}]}");
    // Removed so that the observer outlives this test in no other.
    AuthNotifications.UserLogout.removeObserver(observer);
    assertEquals("UserLogout", seen[0]);
    // Marks where this view's loads stood, so only loads after the second login are searched.
    int loads = TunnelPage.loaded().size();
    call("Auth", "loginWithUsernameAndPassword", "alice", "alice-pass");
    // After deregistering, a login no longer sends postNotification to the page.
    assertFalse(TunnelPage.loaded().subList(loads, TunnelPage.loaded().size()).toString().contains("postNotification"));
  }

  @Test
  public void malformedMessagesAreLoggedAndSkipped() throws Exception {
    openPage(false);
    // send wraps this as "[not an array]", which is not a JSON array, so the whole batch is
    // refused with a log line.
    send("not an array");
    assertTrue(logged(), logged().contains("Tunnel expected an array of messages!"));
    String valid = "{\"interface\":\"Auth\",\"method\":\"testRemoteEmailAddress\",\"functions\":[1],"
        + "\"parameterValues\":[\"erin@example.com\",\"cbValid\"]}";
    // Items 0 (no interface), 1 (a number) and 2 (an unknown handler) are logged, and the valid
    // item 3 is still answered.
    send("[{\"method\":\"log\"}, 42, {\"interface\":\"Nope\",\"method\":\"x\"}, " + valid + "]");
    GameHost.await("valid message answered", () -> TunnelPage.answer("cbValid") != null);
    assertTrue(logged(), logged().contains("Unable to fetch message 0"));
    assertTrue(logged(), logged().contains("Unable to fetch message 1"));
    assertTrue(logged(), logged().contains("No handler for Nope.x"));
    int loads = TunnelPage.loaded().size();
    // No functions field makes the message fail before dispatch.
    send("{\"interface\":\"Game\",\"method\":\"getGames\",\"parameterValues\":[1,0]}");
    // "ten" cannot be read as howMany.
    send("{\"interface\":\"Game\",\"method\":\"getGames\",\"functions\":[2],\"parameterValues\":[\"ten\",0,\"cb\"]}");
    // A string where the server mode's integer is expected.
    send("{\"interface\":\"Ralnevan\",\"method\":\"initializeRalnevanWithStandardParameters\",\"parameterValues\":[\"x\"]}");
    // 99 is refused as an invalid value.
    send("{\"interface\":\"Ralnevan\",\"method\":\"initializeRalnevanWithStandardParameters\",\"parameterValues\":[99]}");
    // One parameter where registerObserver takes two.
    send("{\"interface\":\"Notification\",\"method\":\"registerObserver\",\"parameterValues\":[\"UserLogin\"]}");
    // An unknown notification name.
    send("{\"interface\":\"Notification\",\"method\":\"registerObserver\",\"parameterValues\":[\"NoSuch\",\"o\"]}");
    // Lets queued work finish before the logs are read.
    GameHost.idle();
    assertTrue(logged(), logged().contains("Failed to get functions from incoming message"));
    assertTrue(logged(), logged().contains("Failed to get parameter howMany"));
    assertTrue(logged(), logged().contains("Expected integer, got java.lang.String"));
    assertTrue(logged(), logged().contains("Invalid value, 99"));
    assertTrue(logged(), logged().contains("registerObserver Invalid number of Parameters"));
    assertTrue(logged(), logged().contains("doesn't exist in native! NoSuch"));
    // each was skipped: the page got nothing but the unblocking after each message
    assertFalse(TunnelPage.loaded().subList(loads, TunnelPage.loaded().size()).toString().contains("incomingMessages"));
  }

  @Test
  public void sdkErrorsAreAnsweredToThePage() throws Exception {
    // No login, so SDK calls that need a user fail.
    openPage(false);
    // not logged in: an error status, without an error object from the SDK
    assertEquals("[1,null,null]", call("People", "getCurrentUser").toString());
    // the login page's own login is in flight, so a logout is refused
    assertEquals(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT.getCode(),
        call("SocialService", "executeLogout").getJSONObject(1).getInt("code"));
    // without a callback function the answer goes to callback "-1"
    send("{\"interface\":\"Auth\",\"method\":\"testRemoteEmailAddress\",\"functions\":[],\"parameterValues\":[\"x@example.com\"]}");
    // The tunnel answers callback "-1" when the message names no callback function.
    GameHost.await("answer to -1", () -> TunnelPage.answer("-1") != null);
  }
}
