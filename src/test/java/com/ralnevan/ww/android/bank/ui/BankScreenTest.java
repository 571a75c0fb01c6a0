package com.ralnevan.ww.android.bank.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.TunnelPage;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bank screen over the game and credit purchases through the billing stand-in. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class BankScreenTest {

  /**
   * Holds the status passed to the bank's close callback; null means the bank has not closed yet.
   */
  private final Object[] closed = new Object[1];
  private ActivityController<ExampleGameActivity> game;
  /**
   * The server's own bank object, not a copy. Tests edit it to steer the server and read balances
   * and credits from it.
   */
  private JSONObject bank;

  @Before
  public void start() throws Exception {
    GameHost.endProcess();
    // The list is static, so it is cleared to let each test count only its own acknowledgements.
    MarketBillingService.confirmedNotifications.clear();
    game = GameHost.startGame();
    GameHost.installBillingStandIn();
    GameHost.login("alice", "alice-pass");
    bank = GameHost.server().db().getJSONObject("bank");
  }

  @After
  public void unpaid() {
    // paid is static; resetting it keeps one test's charged purchases from carrying into the next
    // test.
    MarketBillingService.paid = false;
  }

  /** The showing bank screen, or null. */
  private static Dialog screen() {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && d.findViewById(Ralnevan.__private.getViewId("moneyItems")) != null) {
        return d;
      }
    }
    return null;
  }

  private static View find(String name) {
    return screen() == null ? null : screen().findViewById(Ralnevan.__private.getViewId(name));
  }

  /**
   * Depth-first walk that collects each CreditItemView in child order, so index 0 is the first
   * pack shown. It does not search inside an item view.
   */
  private static void packs(View v, List<CreditItemView> into) {
    if (v instanceof CreditItemView) {
      into.add((CreditItemView) v);
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        packs(((ViewGroup) v).getChildAt(i), into);
      }
    }
  }

  /** Opens the bank as the game does and waits for its packs. */
  private List<CreditItemView> openBank() {
    Service.openBankDialog(game.get(), (status, error) -> closed[0] = status);
    List<CreditItemView> shown = new ArrayList<>();
    GameHost.await("the bank's packs", () -> {
      // The condition is polled repeatedly, so each poll starts from an empty list and the result
      // holds only the last walk.
      shown.clear();
      packs(find("moneyItems"), shown);
      return !shown.isEmpty();
    });
    return shown;
  }

  private static String balance() {
    return String.valueOf(((TextView) find("balanceAmtLabel")).getText());
  }

  @Test
  public void showsBalanceAndPacksAndClosingAnswers() {
    List<CreditItemView> packs = openBank();
    assertEquals(2, packs.size());
    assertEquals("$0.99 100", packs.get(0).priceText.getText() + " " + packs.get(0).valueText.getText());
    assertEquals("$4.99 550", packs.get(1).priceText.getText() + " " + packs.get(1).valueText.getText());
    // The balance can fill in after the packs, so it is awaited; alice starts at 500.
    GameHost.await("balance", () -> balance().equals("500"));

    screen().onBackPressed();
    GameHost.await("bank closed", () -> closed[0] != null);
    assertEquals(SimpleAPIStatus.success, closed[0]);
  }

  /** Taps the pack and confirms the purchase. */
  private static void buy(CreditItemView pack) {
    pack.overlay.performClick();
    // The confirmation text comes from the pack's value, e.g. "Buy 100 coins". alert also runs
    // started billing services while it waits.
    GameHost.alert("Buy " + pack.valueText.getText() + " coins").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** The receipts that the SDK keeps until the bank has credited them. */
  private static java.util.Map<String, ?> storedReceipts() {
    // A receipt stays in this preferences file until the bank has credited it; an empty map means
    // none is pending.
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("RalnevanWWNativeSdkOrphanedData", 0).getAll();
  }

  private int balanceOnServer() throws Exception {
    return bank.getJSONObject("balances").getInt("1001");
  }

  @Test
  public void unpaidPurchaseIsCancelled() throws Exception {
    buy(openBank().get(0));
    // With paid false the market does not charge, so neither balance changes.
    GameHost.alert("The purchase was cancelled.");
    assertEquals(500, balanceOnServer());
    assertEquals("500", balance());
  }

  @Test
  public void paidPurchaseIsCreditedAcknowledgedAndNotified() throws Exception {
    MarketBillingService.paid = true;
    buy(openBank().get(0));
    // a registered player is not asked to sign up
    assertEquals("The coins have been added to your balance.",
        shadowOf(GameHost.alert("The coins have been added")).getMessage().toString());
    // 600 is the starting 500 plus the first pack's 100 coins.
    GameHost.await("balance", () -> "600".equals(balance()));
    assertEquals(600, balanceOnServer());
    // The expected order key is "order-" plus the first acknowledged notification with its first
    // seven characters dropped. The server's credits must hold exactly that one entry.
    String order = "order-" + MarketBillingService.confirmedNotifications.get(0).substring(7);
    assertEquals("{\"" + order + "\":\"1001\"}", bank.getJSONObject("credits").toString());
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(nm).getNotification(4101);
    assertEquals("Coins added: 100", shadowOf(posted).getContentText());
    assertTrue(storedReceipts().isEmpty());
    // The valid-receipt event is awaited last because it can reach the server after the other
    // effects.
    GameHost.await("acknowledged as valid", () -> !GameHost.events("MOBAIABACKVALID").isEmpty());
  }

  @Test
  public void guestIsOfferedTheUpgradeAfterBuying() {
    // This login replaces alice's session before the bank opens, which leads the post-purchase
    // alert to offer sign-up.
    GameHost.login("guest1005", "guest-pass");
    MarketBillingService.paid = true;
    buy(openBank().get(1));
    GameHost.alert("Sign up to keep them safe").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    GameHost.await("bank closed", () -> closed[0] != null);
    GameHost.await("upgrade screen", () -> TunnelPage.view() != null && String.valueOf(
        shadowOf((WebView) TunnelPage.view()).getLastLoadedUrl()).endsWith("/pages/registration.html"));
  }

  @Test
  public void receiptRefusedForAPassingErrorIsSentAgainAfterTheNextLogin() throws Exception {
    MarketBillingService.paid = true;
    CreditItemView pack = openBank().get(0);
    // the player's session ends on the server before the coins are credited
    GameHost.server().db().remove("tokens");
    buy(pack);
    GameHost.alert("The coins could not be credited.");
    assertEquals(1, storedReceipts().size());
    assertEquals(500, balanceOnServer());
    assertTrue(MarketBillingService.confirmedNotifications.isEmpty());

    // The new login sends the stored receipt: 100 coins are credited and it is acknowledged once.
    GameHost.login("alice", "alice-pass");
    GameHost.await("credit after login", () -> storedReceipts().isEmpty());
    assertEquals(600, balanceOnServer());
    assertEquals(1, MarketBillingService.confirmedNotifications.size());
  }

  @Test
  public void receiptRefusedAsInvalidPaymentIsAcknowledgedAndCleared() throws Exception {
    MarketBillingService.paid = true;
    CreditItemView pack = openBank().get(1);
    // the bank stops selling the pack that the player buys
    bank.getJSONArray("items").remove(3);
    buy(pack);
    // The invalid receipt is acknowledged through the billing service, so started services are run
    // inside the poll.
    GameHost.await("acknowledged as invalid", () -> {
      GameHost.runStartedBillingServices();
      return !GameHost.events("MOBAIABACKINVALID").isEmpty();
    });
    assertEquals(1, MarketBillingService.confirmedNotifications.size());
    assertTrue(storedReceipts().isEmpty());
    assertEquals(500, balanceOnServer());
  }

  private void closeBank() {
    // This is reset first so that the wait below ends on this close, not on an earlier one.
    closed[0] = null;
    screen().onBackPressed();
    GameHost.await("bank closed", () -> closed[0] != null);
  }

  @Test
  public void refusals() throws Exception {
    // the player declines the confirmation: nothing is bought, though the market would be paid
    MarketBillingService.paid = true;
    CreditItemView pack = openBank().get(0);
    pack.overlay.performClick();
    GameHost.alert("Buy 100 coins").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    GameHost.alert("The purchase was cancelled.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    closeBank();

    // a device without the market's billing service
    shadowOf(RuntimeEnvironment.getApplication())
        .declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
    // Binding the billing service now fails, so the purchase ends in a failure alert and the
    // balance is untouched.
    buy(openBank().get(0));
    GameHost.alert("The purchase failed.");
    closeBank();
    assertEquals(500, balanceOnServer());

    // the server lists a pack without its currency
    bank.getJSONArray("items").getJSONObject(2).remove("currency");
    Service.openBankDialog(game.get(), (status, error) -> closed[0] = status);
    // The wait ends when moneyItems holds a single child, the error label, instead of packs.
    GameHost.await("error shown", () -> find("moneyItems") != null
        && ((ViewGroup) find("moneyItems")).getChildCount() == 1);
    assertEquals("The coin packs could not be loaded: Some of the data is not valid.",
        ShadowToast.getTextOfLatestToast());
    assertEquals("Error: Invalid Data",
        ((TextView) ((ViewGroup) find("moneyItems")).getChildAt(0)).getText());
  }
}
