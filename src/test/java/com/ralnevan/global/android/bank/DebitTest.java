/*
 * Runs the bank's debit flow against the test server's bank record, playing the player's taps on
 * the confirmation dialogs. Each test starts from a new process and an unlocked TransactionLock,
 * logs alice in and keeps the server's bank object, which it reads and changes directly. buy looks
 * up the item and calls createTransactionForItem, and took stores the answer in got. awaitResult
 * waits for the status and checks it, showing the error when it differs. Tests cover buying,
 * cancelling, too few coins, continuing server-made debits, the lock on a second debit,
 * DebitTransactionActivity and server refusals.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.bank.Transaction.TransactionState;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class DebitTest {

  /**
   * Slots for the last answer: 0 is the status, 1 the error, 2 the transaction. Some tests reuse
   * them for a balance, a broadcast value or a list of ids.
   */
  private final Object[] got = new Object[3];
  private ActivityController<ExampleGameActivity> game;
  private JSONObject bank;

  @Before
  public void start() throws Exception {
    // a new game process: no SDK screen showing and no debit in flight
    GameHost.endProcess();
    // Unlocked by hand so a debit left open by an earlier test cannot block this one with
    // BANK_ERROR_OPEN_TRANSACTION, the error secondDebitWhileOneIsOpenIsLocked shows for a held
    // lock.
    TransactionLock.unlock();
    game = GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    // This is the server's live data: a put here changes what the server answers, and reads see
    // the server's own updates.
    bank = GameHost.server().db().getJSONObject("bank");
  }

  private static void tap(String text, int button) {
    GameHost.alert(text).getButton(button).performClick();
  }

  /** The game looks the item up and buys quantity of it; the result lands in got. */
  private void buy(Activity host, String sku, int quantity) {
    ItemData[] item = new ItemData[1];
    // getItem answers asynchronously, so the found item is caught in an array and awaited.
    Inventory.getItem(sku, (status, error, found) -> item[0] = found);
    GameHost.await("item " + sku, () -> item[0] != null);
    buy(host, item[0], quantity);
  }

  private void buy(Activity host, ItemData item, int quantity) {
    // Cleared first so awaitResult waits for this buy's answer and not an earlier one.
    got[0] = null;
    Debit.createTransactionForItem(host, item, quantity, "from the game", this::took);
  }

  private void took(CancelableAPIStatus status, Error error, Transaction t) {
    got[1] = error;
    got[2] = t;
    // The status is written last because awaitResult waits on got[0], so the error and transaction
    // are already in place when it sees the status.
    got[0] = status;
  }

  private void awaitResult(Object expected) {
    GameHost.await("result", () -> got[0] != null);
    // The error is the failure message, so a wrong status also shows why.
    assertEquals(String.valueOf(got[1]), expected, got[0]);
  }

  private String state(String debitId) throws Exception {
    return bank.getJSONObject("debits").getJSONObject(debitId).getString("state");
  }

  /** A debit that the game's server created for alice, waiting for her to confirm it. */
  private void pendingPotions(String id, int quantity) throws Exception {
    // Written straight into the server's debits as a new debit owned by alice (1001), with one
    // line of potions at 40 coins each.
    bank.getJSONObject("debits").put(id, new JSONObject("{id:'" + id + "',user:'1001',state:'new',comment:'',"
        + "published:'',updated:'',items:[{quantity:" + quantity + ",item:{id:'potion',name:'Potion',price:40}}]}"));
  }

  @Test
  public void readBalance() {
    Balance.refreshBalance(new Balance.BalanceCallback() {
      public void onBalance(int balance, String currency, String icon) { got[0] = balance; }
      public void onError(Error error) { got[0] = error; }
    });
    // Alice starts each test with 500 coins.
    awaitResult(500);
  }

  @Test
  public void buyInGameThenOpenAndClose() throws Exception {
    buy(game.get(), "sword", 2);
    // Two swords at 120 coins make 240. After the debit is closed, 500 − 240 = 260 is broadcast
    // and stored.
    tap("Buy 2 Sword for 240 coins? Your balance is 500 coins.", AlertDialog.BUTTON_POSITIVE);
    awaitResult(CancelableAPIStatus.success);
    Transaction t = (Transaction) got[2];
    assertEquals(TransactionState.STATE_AUTHORIZED, t.getState());
    assertEquals("sword", t.getItems().get(0).getItem().getId());

    LocalBroadcastManager.getInstance(game.get()).registerReceiver(new BroadcastReceiver() {
      public void onReceive(Context c, Intent i) { got[1] = i.getIntExtra(Balance.EXTRA_BALANCE, -1); }
    }, new IntentFilter(Balance.ACTION_BALANCE_UPDATED));
    // Opening and then closing the authorized debit settles it. The close answer replaces got[2]
    // with the closed transaction.
    Debit.openTransaction(t, (Debit.IOpenTransactionCallback) (s, e, open) ->
        Debit.closeTransaction(open, (Debit.ICloseTransactionCallback) (s2, e2, closed) -> got[2] = closed));
    // The receiver registered above copies the local balance broadcast into got[1].
    GameHost.await("balance broadcast", () -> Integer.valueOf(260).equals(got[1]));
    assertEquals(TransactionState.STATE_CLOSED, ((Transaction) got[2]).getState());
    assertEquals(260, bank.getJSONObject("balances").getInt("1001"));
  }

  @Test
  public void cancelInConfirmDialogCancelsOnServer() throws Exception {
    buy(game.get(), "potion", 1);
    tap("Buy Potion for 40 coins?", AlertDialog.BUTTON_NEGATIVE);
    awaitResult(CancelableAPIStatus.cancel);
    // 5001 is the id the server gave the debit this buy created. Cancelling in the dialog cancels
    // that debit on the server.
    assertEquals("canceled", state("5001"));
  }

  @Test
  public void tooFewCoinsAsksForMoreAndOpensBank() throws Exception {
    bank.getJSONObject("balances").put("1001", 100);
    buy(game.get(), "sword", 2);
    tap("This costs 240 coins, and your balance is 100 coins.", AlertDialog.BUTTON_POSITIVE);
    awaitResult(CancelableAPIStatus.cancel);
    // With 100 coins against a price of 240, no debit reaches the server.
    assertEquals(0, bank.getJSONObject("debits").length());

    Activity screen = debitScreen("sword", 2);
    // On a debit screen the negative button of the shortage dialog leads to the bank screen.
    tap("This costs 240 coins", AlertDialog.BUTTON_NEGATIVE);
    GameHost.idle();
    assertEquals(USBankActivity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void continueTransactionById() throws Exception {
    pendingPotions("7001", 1);
    // Continuing a server-made debit by id brings up the same confirmation, and confirming
    // authorizes it.
    continueDebit("7001");
    tap("Buy Potion for 40 coins?", AlertDialog.BUTTON_POSITIVE);
    awaitResult(CancelableAPIStatus.success);
    assertEquals("authorized", state("7001"));
  }

  private void continueDebit(String id) {
    got[0] = null;
    Debit.continueTransaction(game.get(), id, (Debit.IContinueTransactionCallback) this::took);
  }

  @Test
  public void continueWithTooFewCoinsCancelsOnServer() throws Exception {
    pendingPotions("7002", 3);
    bank.getJSONObject("balances").put("1001", 100);
    continueDebit("7002");
    // 3 potions at 40 coins cost 120, more than the balance of 100, so the debit is canceled on
    // the server.
    tap("This costs 120 coins, and your balance is 100 coins.", AlertDialog.BUTTON_POSITIVE);
    awaitResult(CancelableAPIStatus.cancel);
    assertEquals("canceled", state("7002"));
  }

  @Test
  public void getCancelAndListPending() throws Exception {
    pendingPotions("7001", 1);
    Debit.getPendingTransactions((Debit.IGetPendingTransactionsCallback) (s, e, ids) -> got[0] = ids);
    GameHost.await("pending", () -> got[0] != null);
    // The only pending debit is 7001; after it is cancelled the list is empty.
    assertEquals("[7001]", got[0].toString());
    Debit.getTransaction("7001", (Debit.IGetTransactionCallback) (s, e, t) -> got[1] = t);
    GameHost.await("transaction", () -> got[1] != null);
    assertEquals(TransactionState.STATE_NEW, ((Transaction) got[1]).getState());
    assertEquals("Potion", ((Transaction) got[1]).getItems().get(0).getItem().getName());
    Debit.cancelTransaction("7001", (Debit.ICancelTransactionCallback) (s, e, t) -> got[2] = t);
    GameHost.await("cancel", () -> got[2] != null);
    assertEquals(TransactionState.STATE_CANCELED, ((Transaction) got[2]).getState());
    // Reset so the second wait cannot pass on the first list.
    got[0] = null;
    Debit.getPendingTransactions((Debit.IGetPendingTransactionsCallback) (s, e, ids) -> got[0] = ids);
    GameHost.await("pending", () -> got[0] != null);
    assertEquals("[]", got[0].toString());
  }

  @Test
  public void secondDebitWhileOneIsOpenIsLocked() throws Exception {
    buy(game.get(), "potion", 1);
    // Used only to wait until the first debit's dialog is showing, so that debit is open during
    // the next two calls.
    GameHost.alert("Buy Potion");
    Object[] second = new Object[2];
    Debit.createTransactionForItem(game.get(), new ItemData(), 1, "", (s, e, t) -> second[0] = e);
    Debit.continueTransaction(game.get(), "5001", (Debit.IContinueTransactionCallback) (s, e, t) -> second[1] = e);
    // Both calls answer at once with BANK_ERROR_OPEN_TRANSACTION while the first debit is open,
    // which is why no wait is needed.
    assertEquals(ErrorMap.BANK_ERROR_OPEN_TRANSACTION.getCode(), ((Error) second[0]).getCode());
    assertEquals(ErrorMap.BANK_ERROR_OPEN_TRANSACTION.getCode(), ((Error) second[1]).getCode());

    // Cancelling the open debit releases the lock, so a new buy reaches its dialog again.
    tap("Buy Potion", AlertDialog.BUTTON_NEGATIVE);
    awaitResult(CancelableAPIStatus.cancel);
    buy(game.get(), "sword", 1);
    GameHost.alert("Buy Sword");
  }

  /** A game activity without the SDK's emitter buys: the debit runs in its own screen. */
  private Activity debitScreen(String sku, int quantity) {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    buy(host, sku, quantity);
    // The buy starts DebitTransactionActivity from host, and the dialogs run in that screen.
    return GameHost.started(host, DebitTransactionActivity.class).get();
  }

  @Test
  public void buyInDebitTransactionActivity() {
    Activity screen = debitScreen("potion", 1);
    tap("Buy Potion for 40 coins?", AlertDialog.BUTTON_POSITIVE);
    awaitResult(CancelableAPIStatus.success);
    assertEquals(TransactionState.STATE_AUTHORIZED, ((Transaction) got[2]).getState());
    // The screen closes itself once the debit is authorized.
    GameHost.await("screen finished", screen::isFinishing);
  }

  @Test
  public void serverRefusals() throws Exception {
    ItemData unknown = new ItemData();
    unknown.setId("shield");
    // The server does not know the item shield, so the debit ends with an error status.
    buy(game.get(), unknown, 1);
    awaitResult(CancelableAPIStatus.error);

    // the coins are spent elsewhere while the player looks at the dialog
    buy(game.get(), "sword", 1);
    GameHost.alert("Buy Sword");
    // The balance drops to 100 while the dialog is open, so the authorization fails with 402 and
    // the debit is canceled on the server.
    bank.getJSONObject("balances").put("1001", 100);
    tap("Buy Sword", AlertDialog.BUTTON_POSITIVE);
    awaitResult(CancelableAPIStatus.error);
    assertEquals(402, ((Error) got[1]).getCode());
    GameHost.await("debit canceled", () -> {
      try {
        return "canceled".equals(state("5001"));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });

    // A canceled debit cannot be closed: the close is refused with
    // BANK_ERROR_INVALID_STATE_TRANSITION.
    Debit.closeTransaction("5001", (Debit.ICloseTransactionCallback) (s, e, t) -> got[2] = e);
    GameHost.await("close refused", () -> got[2] instanceof Error);
    assertEquals(ErrorMap.BANK_ERROR_INVALID_STATE_TRANSITION.getCode(), ((Error) got[2]).getCode());
  }
}
