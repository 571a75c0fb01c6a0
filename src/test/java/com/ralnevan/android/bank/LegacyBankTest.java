/*
 * Exercises the legacy bank API (Inventory and Debit in this package) against a sandbox server. It
 * covers an item lookup, creating a debit through the confirmation screen, then open, close,
 * continue, cancel and get, and the errors the legacy callbacks receive. Each test first unlocks
 * TransactionLock, starts a legacy game and logs in as alice. Tests add debits by writing straight
 * into the server's "bank" database object. Answer objects record which callback method fired and
 * with what arguments, and the server is stopped after every test.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.global.android.bank.DebitTransactionActivity;
import com.ralnevan.global.android.bank.TransactionLock;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class LegacyBankTest {

  /**
   * The server's "bank" object, read after login: pending() adds debits to its "debits" entry, and
   * tests read user balances from its "balances" entry.
   */
  private JSONObject bank;

  @Before
  public void startAndLogIn() throws Exception {
    // Unlocked first so that a debit left waiting by an earlier test cannot make this test's first
    // debit fail with BANK_ERROR_OPEN_TRANSACTION.
    TransactionLock.unlock();
    GameHost.startLegacyGame(Ralnevan.ServerMode.SANDBOX);
    GameHost.login("alice", "alice-pass");
    bank = GameHost.server().db().getJSONObject("bank");
  }

  @After
  public void freePorts() {
    GameHost.stopServer();
  }

  /** The debit screen that the SDK started: the player answers its question with this button. */
  private static void answerDebitScreen(int button) {
    // Asserts that the current activity started DebitTransactionActivity, then presses the given
    // button on the alert found by the text "Buy".
    GameHost.started(Ralnevan.getCurrentActivity(), DebitTransactionActivity.class);
    GameHost.alert("Buy").getButton(button).performClick();
  }

  /** A debit that the game's server created for alice, waiting for her to confirm it. */
  private void pending(String id) throws Exception {
    // The debit is in state "new" for user 1001 and holds one potion at price 40; org.json accepts
    // the single-quoted keys and values.
    bank.getJSONObject("debits").put(id, new JSONObject("{id:'" + id + "',user:'1001',state:'new',comment:'c',"
        + "published:'',updated:'',items:[{quantity:1,item:{id:'potion',name:'Potion',price:40}}]}"));
  }

  private static Debit.Transaction done(Answer<?> answer) {
    // Fails unless onSuccess fired; only then is arg(0) the transaction.
    assertEquals("onSuccess", answer.await());
    return answer.arg(0);
  }

  @Test
  public void itemThenCreateOpenAndClose() throws Exception {
    Answer<Inventory.OnGetItemComplete> item = new Answer<>(Inventory.OnGetItemComplete.class);
    Inventory.getItem("potion", item.callback);
    assertEquals("onSuccess", item.await());
    ItemData potion = item.arg(0);
    // The whole JSON string is compared, so key order and the empty imageUrl are part of what is
    // checked.
    assertEquals("{\"id\":\"potion\",\"name\":\"Potion\",\"price\":40,\"description\":\"Heals a little\",\"imageUrl\":\"\"}",
        potion.toJsonObject().toString());
    Debit.BillingItem billing = new Debit.BillingItem();
    billing.setItem(potion);
    billing.setQuantity(2);
    Answer<Debit.OnProcessTransactionWithDialogComplete> created =
        new Answer<>(Debit.OnProcessTransactionWithDialogComplete.class);
    Debit.createTransaction(new ArrayList<>(Arrays.asList(billing)), "from the game", created.callback);
    // createTransaction waits on the player's answer; the positive button confirms the debit.
    answerDebitScreen(AlertDialog.BUTTON_POSITIVE);
    Debit.Transaction t = done(created);
    // After confirmation the debit is "authorized" and keeps the comment given to
    // createTransaction.
    assertEquals(Arrays.asList("authorized", "from the game"), Arrays.asList(t.getState(), t.getComment()));
    Answer<Debit.OnProcessTransactionComplete> open = new Answer<>(Debit.OnProcessTransactionComplete.class);
    Debit.openTransaction(t.getId(), open.callback);
    assertEquals("open", done(open).getState());
    Answer<Debit.OnProcessTransactionComplete> close = new Answer<>(Debit.OnProcessTransactionComplete.class);
    Debit.closeTransaction(t.getId(), close.callback);
    assertEquals("closed", done(close).getState());
    assertEquals(420, bank.getJSONObject("balances").getInt("1001"));
  }

  @Test
  public void continueCancelAndGet() throws Exception {
    pending("7001");
    pending("7002");
    Answer<Debit.OnProcessTransactionWithDialogComplete> continued =
        new Answer<>(Debit.OnProcessTransactionWithDialogComplete.class);
    Debit.continueTransaction("7001", continued.callback);
    // The negative button declines the pending debit, and the game hears onCancel rather than an
    // error.
    answerDebitScreen(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("onCancel", continued.await());
    Answer<Debit.OnProcessTransactionComplete> canceled = new Answer<>(Debit.OnProcessTransactionComplete.class);
    Debit.cancelTransaction("7002", canceled.callback);
    // 7002 is canceled directly, without any screen, unlike 7001 above.
    assertEquals("canceled", done(canceled).getState());
    Answer<Debit.OnProcessTransactionComplete> got = new Answer<>(Debit.OnProcessTransactionComplete.class);
    Debit.getTransaction("7001", got.callback);
    // 7001 reads as "canceled" even though only 7002 was canceled by the call, so declining on the
    // debit screen cancels the debit on the server; both done(got) calls read the same recorded
    // answer.
    assertEquals(Arrays.asList("7001", "canceled"), Arrays.asList(done(got).getId(), done(got).getState()));
  }

  @Test
  public void errorsArriveAsLegacyErrorsWithTheGlobalCode() throws Exception {
    pending("7001");
    Answer<Debit.OnProcessTransactionComplete> close = new Answer<>(Debit.OnProcessTransactionComplete.class);
    Debit.closeTransaction("7001", close.callback);
    // A debit still in state "new" cannot be closed, and the error carries the server's text as
    // its description.
    assertEquals("onError", close.await());
    com.ralnevan.android.Error refused = close.arg(0);
    assertEquals(Arrays.asList(ErrorMap.BANK_ERROR_INVALID_STATE_TRANSITION.getCode(), "A new debit cannot become closed"),
        Arrays.asList(refused.getCode(), refused.getDescription()));
    // a billing item without its item cannot be sent
    Answer<Debit.OnProcessTransactionWithDialogComplete> empty =
        new Answer<>(Debit.OnProcessTransactionWithDialogComplete.class);
    // method() is read without await, so the error is expected to have been delivered before
    // createTransaction returns.
    Debit.createTransaction(new ArrayList<>(Arrays.asList(new Debit.BillingItem())), "", empty.callback);
    assertEquals("onError", empty.method());
    assertEquals(10004, ((com.ralnevan.android.Error) empty.arg(0)).getCode());
    // one debit at a time: a second one while the first waits for the player
    Debit.continueTransaction("7001", new Answer<>(Debit.OnProcessTransactionWithDialogComplete.class).callback);
    Answer<Debit.OnProcessTransactionWithDialogComplete> second =
        new Answer<>(Debit.OnProcessTransactionWithDialogComplete.class);
    Debit.continueTransaction("7001", second.callback);
    // Again read without waiting: the refusal comes at once while the first debit still waits.
    assertEquals("onError", second.method());
    assertEquals(ErrorMap.BANK_ERROR_OPEN_TRANSACTION.getCode(), ((com.ralnevan.android.Error) second.arg(0)).getCode());
  }
}
