/*
 * Checks the SDK's guard answers. After the game starts but with no login, calls that need a
 * session answer COMMON_APIINVALID_SESSION. Before initialization, the UI, offer and reward calls
 * answer RALNEVAN_NOT_INITIALIZED. Each callback adds its error code to codes, so the list's order
 * follows the call order and its length counts the answers. Only the balance refresh is awaited.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.test.GameHost;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.ww.android.social.CPIOffers;
import com.ralnevan.ww.android.social.Reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Calls made before initialize, or that need a session when logged out, answer the SDK's own
 * error before they return, without a request.
 */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class SessionCheckTest {

  /**
   * JUnit makes a new instance for each test, so every test starts with an empty list.
   */
  private final List<Integer> codes = new ArrayList<>();

  private void add(Error error) {
    codes.add(error.getCode());
  }

  @Test
  public void loggedOutCallsAnswerInvalidSession() throws Exception {
    // The game is started but nobody logs in, so there is no session.
    GameHost.startGame();
    List<String> ids = Collections.singletonList("1");
    // The board carries no id; the calls are expected to answer before using it.
    GameLeaderboard board = new GameLeaderboard();
    People.getUser("1002", (s, e, u) -> add(e));
    People.getFriends("1001", 5, 1, (s, e, u, start, total) -> add(e));
    People.getFriendsWithGame("1001", 5, 1, (s, e, u, start, total) -> add(e));
    Leaderboard.getLeaderboards(ids, (s, e, r) -> add(e));
    Leaderboard.getScores(board, 5, 1, (s, e, r) -> add(e));
    Leaderboard.updateCurrentUserScore(board, 5, (s, e, r) -> add(e));
    Appdata.getEntries(ids, (s, e, r) -> add(e));
    Appdata.updateEntries(Collections.singletonMap("a", "b"), (s, e, r) -> add(e));
    Blacklist.checkBlacklist("1001", null, 5, 1, (s, e, r, start, count) -> add(e));
    Blacklist.__private.isBlockedUser("1001", "1005", (s, e, r) -> add(e));
    RemoteNotification.getRemoteNotificationsEnabled((s, e, r) -> add(e));
    RemoteNotification.setRemoteNotificationsEnabled(true, (s, e) -> add(e));
    RemoteNotification.send("1002", null, (s, e, r) -> add(e));
    CPIOffers.acceptOffer(new CPIProduct(), (s, e) -> add(e));
    Reward.redeemRewardCode("ALICE7", (s, e, inviter, offerId, text) -> add(e));
    // Fifteen calls above, so fifteen copies: a call that answered with another code, answered
    // late or did not answer at all would break the equality.
    assertEquals(Collections.nCopies(15, ErrorMap.COMMON_APIINVALID_SESSION.getCode()), codes);
    // The server's store has no cpi entry, so acceptOffer made no request.
    assertEquals(false, GameHost.server().db().has("cpi"));

    // the bank asks its server; with no session to log in again with, it answers No Auth Token
    codes.clear();
    Balance.refreshBalance(new Balance.BalanceCallback() {
      public void onBalance(int balance, String currency, String icon) { }
      public void onError(Error error) { add(error); }
    });
    // Unlike the calls above, the bank answers later, so the test waits until an error arrives.
    GameHost.await("bank answer", () -> !codes.isEmpty());
    // The cast unboxes the Integer so the numeric assertEquals compares the two codes.
    assertEquals(ErrorMap.NO_AUTH_TOKEN.getCode(), (int) codes.get(0));
  }

  @Test
  public void callsBeforeInitializeAnswerNotInitialized() throws Exception {
    // The server runs but startGame is never called, so the SDK is not initialized; a plain
    // activity serves as host.
    GameHost.startServer();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Service.openFriendPicker(host, 3, (s, e, picked, invited) -> add(e));
    Service.showCommunityUI(host, (s, e) -> add(e));
    CPIOffers.getProducts((s, e, products) -> add(e));
    CPIOffers.acceptOffer(new CPIProduct(), (s, e) -> add(e));
    Reward.getActiveCampaigns((s, e, campaigns) -> add(e));
    Reward.redeemRewardCode("ALICE7", (s, e, inviter, offerId, text) -> add(e));
    // Six calls give six codes. acceptOffer and redeemRewardCode answer this code here, but the
    // session error in the test above.
    assertEquals(Collections.nCopies(6, ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode()), codes);
  }
}
