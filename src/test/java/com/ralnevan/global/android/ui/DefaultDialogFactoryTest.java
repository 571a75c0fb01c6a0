/*
 * Checks the dialogs built by the provider that DialogInstance.getProvider() gives after the game
 * starts: the confirm, message, purchase and wait dialogs and their texts, and that the purchase
 * and wait dialogs cannot be cancelled. One listener serves every button and records the button
 * constant it receives in clicked, so a test can tell which button fired.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.util.AppProgressDialog;
import com.ralnevan.test.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's standard dialogs, as the provider that the SDK installs at its start builds them. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class DefaultDialogFactoryTest {

  /**
   * An array so the lambda below can write to it; it holds the which value of the last click.
   */
  private final int[] clicked = new int[1];
  private final DialogInterface.OnClickListener click = (dialog, which) -> clicked[0] = which;

  private static String text(AlertDialog dialog, int button) {
    return dialog.getButton(button).getText().toString();
  }

  private AlertDialog purchase(Activity game, int quantity) {
    ItemData sword = new ItemData();
    sword.setName("Sword");
    // A price of 120 against the balance of 500 passed below: quantity 3 gives 360 coins in the
    // message.
    sword.setPrice(120);
    BillingItem billing = new BillingItem();
    billing.setItem(sword);
    billing.setQuantity(quantity);
    AlertDialog dialog = DialogInstance.getProvider().createPurchaseDialog(game, billing, sword, 500, click, click);
    // The test shows the purchase dialog itself, while the wait dialog below is already showing
    // when it is created.
    dialog.show();
    return dialog;
  }

  @Test
  public void confirmMessagePurchaseAndWaitDialogsShowTheirTexts() throws Exception {
    Activity game = GameHost.startGame().get();
    DialogFactory dialogs = DialogInstance.getProvider();
    dialogs.showConfirmDialog(game, "Leave?", "Your progress is saved.", "Leave", "Stay", click, click);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Leave?", shadowOf(confirm).getTitle());
    assertEquals("Your progress is saved.", shadowOf(confirm).getMessage());
    assertEquals("Leave", text(confirm, AlertDialog.BUTTON_POSITIVE));
    assertEquals("Stay", text(confirm, AlertDialog.BUTTON_NEGATIVE));

    dialogs.showMessageDialog(game, "Saved.", "OK", click);
    AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Saved.", shadowOf(message).getMessage());
    assertEquals("OK", text(message, AlertDialog.BUTTON_POSITIVE));

    AlertDialog buy = purchase(game, 3);
    assertEquals("Buy Sword?", shadowOf(buy).getTitle());
    // 3 × 120 = 360, and the balance is the 500 passed to createPurchaseDialog.
    assertEquals("Buy 3 Sword for 360 coins? Your balance is 500 coins.", shadowOf(buy).getMessage());
    assertEquals("Buy", text(buy, AlertDialog.BUTTON_POSITIVE));
    assertEquals("Cancel", text(buy, AlertDialog.BUTTON_NEGATIVE));

    AppProgressDialog wait = dialogs.createWaitDialog(game);
    assertTrue(wait.isShowing());
    // The wait dialog is found as the latest Dialog, not through ShadowAlertDialog.
    assertEquals(wait, ShadowDialog.getLatestDialog());
    assertEquals("Please wait…", shadowOf(wait).getMessage());
  }

  @Test
  public void onlyTheButtonsCloseTheDialogsAndOneItemHasNoCount() throws Exception {
    Activity game = GameHost.startGame().get();
    AlertDialog buy = purchase(game, 1);
    // With quantity 1 the message drops the count: Buy Sword for 120 coins.
    assertEquals("Buy Sword for 120 coins? Your balance is 500 coins.", shadowOf(buy).getMessage());
    assertFalse(shadowOf(buy).isCancelable());
    KeyEvent search = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH);
    // dispatchKeyEvent returns true: the dialog consumes the search key itself.
    assertTrue(buy.dispatchKeyEvent(search));
    buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Runs the posted work so the click listener and the dismissal take effect before the
    // assertions.
    GameHost.idle();
    assertEquals(AlertDialog.BUTTON_NEGATIVE, clicked[0]);
    assertFalse(buy.isShowing());
    AppProgressDialog wait = DialogInstance.getProvider().createWaitDialog(game);
    // The wait dialog is not cancelable either.
    assertFalse(shadowOf(wait).isCancelable());
  }
}
