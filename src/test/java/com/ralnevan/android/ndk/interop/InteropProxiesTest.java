/*
 * Drives each group of native interop proxies the way the game's native side uses them. Every
 * proxy is built with two long pointers and handed to a global API call; the test then finds the
 * NativeGame call recorded for that callback. It checks both pointers, then the status and error,
 * then the results. Arguments are positional: [0] and [1] are the pointers, [2] is the status, [3]
 * is the error, and [4] onward are the results. Helpers close the screens the SDK opens (a started
 * activity, its web page, a dialog) so that their callbacks fire.
 */
package com.ralnevan.android.ndk.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.bank.Transaction.TransactionState;
import com.ralnevan.global.android.bank.TransactionLock;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Blacklist;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.TunnelPage;
import com.ralnevan.global.android.ui.WebViewHelper;
import com.ralnevan.test.GameHost;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.social.Reward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.nativegame.NativeGame;

/**
 * Each group of proxies as the game's native side uses them: a proxy made with two pointers is
 * handed to the global API, and the native callback must get both pointers and the results.
 */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class InteropProxiesTest {

  /**
   * The game's activity: SDK screens are started from it, and the activities it started are read
   * through its shadow.
   */
  private Activity game;

  @Before
  public void start() throws Exception {
    GameHost.endProcess(); // a new game process: no debit flow of an earlier game waits for a login
    game = GameHost.startGame().get();
    GameHost.login("alice", "alice-pass");
    // Cleared after login, so that calls recorded during start-up cannot match the pointers of
    // this test.
    NativeGame.clear();
  }

  /** Waits for the native callback that got pointer p, checks the second one, returns all args. */
  private static Object[] answer(String method, long p) {
    // await only reports whether the call exists, so the call is looked up again; each proxy here
    // is built as (p, p + 1), hence the check on the second pointer.
    GameHost.await(method, () -> find(method, p) != null);
    Object[] args = find(method, p);
    assertEquals(method, p + 1, args[1]);
    return args;
  }

  private static Object[] find(String method, long p) {
    for (NativeGame.Call c : NativeGame.calls()) {
      // Matching on the first pointer tells apart answers of the same method; the first match
      // wins. p is boxed to a Long, so the recorded pointer must be a Long for equals to hold.
      if (c.method.equals(method) && c.args[0].equals(p)) {
        return c.args;
      }
    }
    // null means the callback has not been recorded yet, and answer keeps polling.
    return null;
  }

  /** The answer of a successful call: status (index 2) success, no error. */
  private static Object[] ok(String method, long p) {
    Object[] a = answer(method, p);
    // The status is compared by its string form, so any status type whose value prints as
    // "success" passes; the error is put in the message to show why a call failed.
    assertEquals(method + " " + a[3], "success", a[2].toString());
    assertNull(a[3]);
    return a;
  }

  private static String ids(Object users) {
    // Joins user ids with commas in list order, e.g. users 1003 then 1004 give "1003,1004".
    return ((List<User>) users).stream().map(User::getId).collect(Collectors.joining(","));
  }

  private static String json(Object o) {
    return ((TunnelTransmittable) o).toJsonStringForTunnel();
  }

  /** Closes the activity that the SDK started from the game, as the player leaving it would. */
  private void closeStartedActivity() throws Exception {
    // The SDK may start the screen asynchronously, so the test waits with peek, which leaves the
    // intent queued; getNextStartedActivity then takes it off the queue.
    GameHost.await("a started screen", () -> shadowOf(game).peekNextStartedActivity() != null);
    Intent intent = shadowOf(game).getNextStartedActivity();
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // The started class is built from its own intent and run through setup, pause, stop and
    // destroy, which is what the SDK sees when the player leaves the screen.
    Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy();
  }

  /** The SDK's web page (its script is the server's) closes itself as its cancel button does. */
  private static void pageCancels() throws Exception {
    GameHost.await("the page", () -> TunnelPage.view() != null);
    // Sends the message that the page's cancel button would send through the tunnel.
    TunnelPage.send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}");
  }

  /** Presses back on the SDK's newest dialog once it is on top and back can close it. */
  private static void backOutOfDialog(int before) {
    // A one-element array lets the polling lambda hand the found dialog back.
    Dialog[] top = new Dialog[1];
    GameHost.await("a dialog that back closes", () -> {
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      top[0] = null;
      // Only dialogs shown after the count taken by the caller are looked at; the last one still
      // showing wins, so the newest open dialog is the one backed out of.
      for (Dialog d : shown.subList(before, shown.size())) {
        top[0] = d.isShowing() ? d : top[0];
      }
      // The wait goes on until the dialog is cancelable, because back does not cancel a dialog
      // that is not cancelable.
      return top[0] != null && shadowOf(top[0]).isCancelable();
    });
    top[0].onBackPressed();
  }

  @Test
  public void people() {
    People.getCurrentUser(new PeopleProxies.getCurrentUserCallback_Proxy(1, 2));
    People.getUser("1002", new PeopleProxies.getUserForIdCallback_Proxy(3, 4));
    People.getUsers(Arrays.asList("1003", "1004"), new PeopleProxies.getUsersForIdsCallback_Proxy(5, 6));
    People.getFriends("1001", 2, 2, new PeopleProxies.getFriendsForUserCallback_Proxy(7, 8));
    People.__private.fetchFriendsWithGame(Ralnevan.__private.getSession().getCurrentUser(), 10, 1,
        new PeopleProxies.getFriendsWithGameForUserCallback_Proxy(9, 10));
    assertEquals("1001", ((User) ok("PeopleProxies.getCurrentUserCallback", 1)[4]).getId());
    assertEquals("bob", ((User) ok("PeopleProxies.getUserForIdCallback", 3)[4]).getNickname());
    // the SDK asks for each id apart and lists the users in the order their answers arrive
    List<User> users = (List<User>) ok("PeopleProxies.getUsersForIdsCallback", 5)[4];
    // Sorted by id before comparing, because arrival order is not fixed.
    users.sort(Comparator.comparing(User::getId));
    assertEquals("1003,1004", ids(users));
    Object[] friends = ok("PeopleProxies.getFriendsForUserCallback", 7);
    // The friends query asks with the values 2 and 2 and expects 1003 and 1004.
    assertEquals("1003,1004", ids(friends[4]));
    assertEquals(2, friends[5]);
    assertEquals("1002,1004", ids(ok("PeopleProxies.getFriendsWithGameForUserCallback", 9)[4]));
  }

  @Test
  public void leaderboards() {
    String n = "GameLeaderboardProxies.";
    Leaderboard.getLeaderboard("1", new GameLeaderboardProxies.getLeaderboardForIdCallback_Proxy(1, 2));
    // This board is reused by every later call in the test.
    GameLeaderboard board = (GameLeaderboard) ok(n + "getLeaderboardForIdCallback", 1)[4];
    assertTrue(json(board).contains("High Score"));
    Leaderboard.getLeaderboards(Arrays.asList("1", "2"),
        new GameLeaderboardProxies.getLeaderboardsForIdsCallback_Proxy(3, 4));
    Leaderboard.getAllLeaderboards(new GameLeaderboardProxies.getAllLeaderboardsCallback_Proxy(5, 6));
    Leaderboard.getScores(board, 10, 0, new GameLeaderboardProxies.getScoresForLeaderboardCallback_Proxy(7, 8));
    Leaderboard.getFriendsScores(board, 10, 0,
        new GameLeaderboardProxies.getFriendsScoresForLeaderboardCallback_Proxy(9, 10));
    // Read only after all four calls were made; each answer is found by its own first pointer.
    assertEquals(2, ((List<?>) ok(n + "getLeaderboardsForIdsCallback", 3)[4]).size());
    assertEquals(2, ((List<?>) ok(n + "getAllLeaderboardsCallback", 5)[4]).size());
    assertEquals(3, ((List<?>) ok(n + "getScoresForLeaderboardCallback", 7)[4]).size());
    assertEquals(3, ((List<?>) ok(n + "getFriendsScoresForLeaderboardCallback", 9)[4]).size());

    // From here the calls run one at a time: the read back with getScore and the delete each
    // depend on the update before them.
    Leaderboard.updateCurrentUserScore(board, 3000,
        new GameLeaderboardProxies.updateCurrentUserScoreForLeaderboardCallback_Proxy(11, 12));
    assertTrue(json(ok(n + "updateCurrentUserScoreForLeaderboardCallback", 11)[4]).contains("3000"));
    Leaderboard.getScore(board, Ralnevan.__private.getSession().getCurrentUser(),
        new GameLeaderboardProxies.getScoreForLeaderboardCallback_Proxy(13, 14));
    assertTrue(json(ok(n + "getScoreForLeaderboardCallback", 13)[4]).contains("3000"));
    Leaderboard.deleteCurrentUserScore(board,
        new GameLeaderboardProxies.deleteCurrentUserScoreForLeaderboardCallback_Proxy(15, 16));
    ok(n + "deleteCurrentUserScoreForLeaderboardCallback", 15);
  }

  @Test
  public void appData() throws Exception {
    Appdata.__private.updateEntriesAsLists(Arrays.asList("level", "pet"), Arrays.asList("4", "cat"),
        new AppdataProxies.updateEntriesCallback_Proxy(1, 2));
    ok("AppdataProxies.updateEntriesCallback", 1);
    Appdata.__private.getEntriesAsLists(Arrays.asList("level", "pet"),
        new AppdataProxies.getEntriesForKeysCallback_Proxy(3, 4));
    // Keys and values come back as two lists in step with each other; their order is not assumed,
    // so each value is looked up at its key's index.
    Object[] got = ok("AppdataProxies.getEntriesForKeysCallback", 3);
    List<String> keys = (List<String>) got[4], values = (List<String>) got[5];
    assertEquals("4", values.get(keys.indexOf("level")));
    assertEquals("cat", values.get(keys.indexOf("pet")));
    Appdata.deleteEntries(Arrays.asList("pet"), new AppdataProxies.deleteEntriesForKeysCallback_Proxy(5, 6));
    ok("AppdataProxies.deleteEntriesForKeysCallback", 5);
    // The delete is checked in the server's database, not only through the callback.
    assertFalse(GameHost.server().db().getJSONObject("users").getJSONObject("1001")
        .getJSONObject("appdata").has("pet"));
  }

  @Test
  public void blacklist() {
    Blacklist.__private.isBlockedUser("1001", "1005",
        new BlacklistProxies.checkBlacklistOfUserForUserCallback_Proxy(1, 2));
    Blacklist.__private.checkBlacklistWithUsers("1001", null, 10, 0,
        new BlacklistProxies.fetchBlacklistOfUserCallback_Proxy(3, 4));
    // The boxed result at index 4 is compared with true.
    assertEquals(true, ok("BlacklistProxies.checkBlacklistOfUserForUserCallback", 1)[4]);
    assertEquals("1005", ids(ok("BlacklistProxies.fetchBlacklistOfUserCallback", 3)[4]));
  }

  @Test
  public void remoteNotifications() throws Exception {
    RemoteNotification.setRemoteNotificationsEnabled(true,
        new RemoteNotificationProxies.setRemoteNotificationsEnabledCallback_Proxy(1, 2));
    ok("RemoteNotificationProxies.setRemoteNotificationsEnabledCallback", 1);
    RemoteNotification.getRemoteNotificationsEnabled(
        new RemoteNotificationProxies.getRemoteNotificationsEnabledCallback_Proxy(3, 4));
    assertEquals(true, ok("RemoteNotificationProxies.getRemoteNotificationsEnabledCallback", 3)[4]);
    RemoteNotification.__private.sendRemoteNotification("1002", "hello bob", 1, null, null, null, null,
        new ArrayList<>(), new ArrayList<>(), new RemoteNotificationProxies.sendToUserCallback_Proxy(5, 6));
    RemoteNotificationResponse sent =
        (RemoteNotificationResponse) ok("RemoteNotificationProxies.sendToUserCallback", 5)[4];
    assertNotNull(sent.getId());
    // The server's database for user 1002 is expected to hold exactly one notification after this
    // send.
    assertEquals(1, GameHost.server().db().getJSONObject("users").getJSONObject("1002")
        .getJSONArray("notifications").length());
  }

  @Test
  public void rewards() {
    Reward.redeemRewardCode("BOB7", new RewardProxies.redeemRewardCodeCallback_Proxy(1, 2));
    // Both reward calls are in flight before either answer is awaited.
    Reward.getActiveCampaigns(new RewardCampaignProxies.getActiveCampaignsCallback_Proxy(3, 4));
    Object[] redeemed = ok("RewardProxies.redeemRewardCodeCallback", 1);
    assertEquals("bob", ((User) redeemed[4]).getNickname());
    // The redeem answer carries the user at index 4 and the number 7 at index 5.
    assertEquals(7, redeemed[5]);
    List<RewardCampaign> campaigns = (List<RewardCampaign>) ok("RewardCampaignProxies.getActiveCampaignsCallback", 3)[4];
    assertEquals("spring", campaigns.get(0).getUid());
  }

  @Test
  public void auth() throws Exception {
    WebViewHelper.setWebView(null); // no page of an earlier test
    Ralnevan.__private.executeUserUpgrade(game, new AuthProxies.executeUserUpgradeCallback_Proxy(3, 4));
    pageCancels();
    // answer rather than ok, because a page closed by its cancel button reports cancel instead of
    // success; the pointer check still runs.
    assertEquals(CancelableAPIStatus.cancel, answer("AuthProxies.executeUserUpgradeCallback", 3)[2]);
    Ralnevan.__private.authorizeToken("page-token", new AuthProxies.authorizeTokenCallback_Proxy(1, 2));
    // A successful authorizeToken delivers a non-null result at index 4.
    assertNotNull(ok("AuthProxies.authorizeTokenCallback", 1)[4]);
  }

  @Test
  public void socialService() throws Exception {
    String n = "SocialServiceProxies.";
    Service.executeLogin(game, new SocialServiceProxies.executeLoginCallback_Proxy(1, 2));
    ok(n + "executeLoginCallback", 1);
    Service.__private.executeLoginWithParamLists(game, Arrays.asList("LOGIN_OPTIONALITY"),
        Arrays.asList("optional"), new SocialServiceProxies.executeLoginWithParamsCallback_Proxy(3, 4));
    ok(n + "executeLoginWithParamsCallback", 3);
    // The four numbers are passed to showBalanceButton as given; only its success status is
    // checked.
    Service.__private.showBalanceButton(game, 10, 10, 120, 40,
        new SocialServiceProxies.showBalanceButtonCallback_Proxy(5, 6));
    ok(n + "showBalanceButtonCallback", 5);
    Service.executeLogout(new SocialServiceProxies.executeLogoutCallback_Proxy(13, 14));
    ok(n + "executeLogoutCallback", 13);
  }

  @Test
  public void socialServiceScreens() throws Exception {
    String n = "SocialServiceProxies.";
    Service.openFriendPicker(game, 3, new SocialServiceProxies.openFriendPickerCallback_Proxy(7, 8));
    closeStartedActivity();
    // Closing the picker without a choice reports dismiss, so answer is used instead of ok.
    assertEquals(DismissableAPIStatus.dismiss, answer(n + "openFriendPickerCallback", 7)[2]);
    com.ralnevan.ww.android.social.Service.openPlayerInviter(game,
        new SocialServiceProxies.openPlayerInviterCallback_Proxy(9, 10));
    closeStartedActivity();
    // Leaving the player inviter still reports success.
    ok(n + "openPlayerInviterCallback", 9);
    // The count of dialogs is taken before the bank opens, so backOutOfDialog looks only at
    // dialogs this call shows.
    int dialogs = ShadowDialog.getShownDialogs().size();
    GameHost.installBillingStandIn();
    Service.openBankDialog(game, new SocialServiceProxies.openBankDialogCallback_Proxy(11, 12));
    backOutOfDialog(dialogs);
    // Backing out of the bank dialog still reports success.
    ok(n + "openBankDialogCallback", 11);
  }

  @Test
  public void bankDebitAndInventory() throws Exception {
    String n = "BankDebitProxies.";
    TransactionLock.unlock(); // no debit of an earlier game in flight
    Inventory.getItem("sword", new BankInventoryProxies.getItemForIdCallback_Proxy(1, 2));
    ItemData sword = (ItemData) ok("BankInventoryProxies.getItemForIdCallback", 1)[4];
    assertEquals("Sword", sword.getName());
    Debit.createTransactionForItem(game, sword, 1, "native",
        new BankDebitProxies.createTransactionForItemCallback_Proxy(3, 4));
    // The create call waits for this confirmation alert; the positive button authorizes the sword
    // debit.
    GameHost.alert("Buy Sword for 120 coins?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    String id = ((Transaction) ok(n + "createTransactionForItemCallback", 3)[4]).getId();
    Debit.openTransaction(id, new BankDebitProxies.openTransactionCallback_Proxy(5, 6));
    ok(n + "openTransactionCallback", 5);
    Debit.closeTransaction(id, new BankDebitProxies.closeTransactionCallback_Proxy(7, 8));
    // The debit is closed only after it was opened, and the close reports STATE_CLOSED.
    assertEquals(TransactionState.STATE_CLOSED, ((Transaction) ok(n + "closeTransactionCallback", 7)[4]).getState());
    JSONObject bank = GameHost.server().db().getJSONObject("bank");
    // The balance of user 1001 is read from the server after the close, and it must reflect the
    // sword charge confirmed above.
    assertEquals(380, bank.getJSONObject("balances").getInt("1001"));

    // a potion debit that the game's server made for the player
    bank.getJSONObject("debits").put("7001", new JSONObject("{id:'7001',user:'1001',state:'new',comment:'',"
        + "published:'',updated:'',items:[{quantity:1,item:{id:'potion',name:'Potion',price:40}}]}"));
    Debit.continueTransaction(game, "7001", new BankDebitProxies.continueTransactionCallback_Proxy(9, 10));
    GameHost.alert("Buy Potion for 40 coins?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ok(n + "continueTransactionCallback", 9);
    Debit.getTransaction("7001", new BankDebitProxies.getTransactionCallback_Proxy(11, 12));
    // Confirming the continued debit leaves it authorized on the server, not yet closed.
    assertEquals(TransactionState.STATE_AUTHORIZED, ((Transaction) ok(n + "getTransactionCallback", 11)[4]).getState());
    Debit.cancelTransaction("7001", new BankDebitProxies.cancelTransactionCallback_Proxy(13, 14));
    assertEquals(TransactionState.STATE_CANCELED, ((Transaction) ok(n + "cancelTransactionCallback", 13)[4]).getState());
  }

  @Test
  public void bankPurchaseIsNotSupported() {
    String n = "BankPurchaseProxies.";
    // The arguments do not matter: each purchase call is expected to answer with an error instead
    // of running.
    Purchase.__private.createTransaction(game, null, 1, "", new BankPurchaseProxies.createTransactionCallback_Proxy(1, 2));
    Purchase.__private.continueTransaction(game, null, new BankPurchaseProxies.continueTransactionCallback_Proxy(3, 4));
    Purchase.__private.cancelTransaction(null, new BankPurchaseProxies.cancelTransactionCallback_Proxy(5, 6));
    Purchase.__private.getTransaction("t1", new BankPurchaseProxies.getTransactionCallback_Proxy(7, 8));
    Purchase.__private.closeTransaction(null, "", new BankPurchaseProxies.closeTransactionCallback_Proxy(9, 10));
    String[] calls = {"createTransactionCallback", "continueTransactionCallback", "cancelTransactionCallback",
        "getTransactionCallback", "closeTransactionCallback"};
    for (int i = 0; i < calls.length; i++) {
      // The i-th call was built with pointers (2i + 1, 2i + 2); for example i = 2 gives 5, the
      // cancelTransaction proxy.
      Object[] a = answer(n + calls[i], 2 * i + 1);
      assertEquals("error", a[2].toString());
      // Each answer carries COMMON_APIMETHOD_NOT_SUPPORTED in the error slot and no result.
      assertEquals(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED.getCode(), ((Error) a[3]).getCode());
      assertNull(a[4]);
    }
  }
}
