/*
 * Checks the queue of messages that the server holds for alice at login, shown one by one over the
 * game. loginWithUpdates stores the JSON updates under her user before she logs in, and update()
 * and offer() build them. alert() and press() find and press the dialog with a given title.
 * awaitQueueEmpty reads the controller's private shard field, and pings() lists the offer events
 * that the server recorded. System messages open their url or are skipped, and offers open the
 * market or report a missing game. The next message waits while the game is paused.
 */
package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The messages that wait for the player at login, shown one by one over the game. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class MessageQueueTest {

  private static final String SYSTEM = "com.plusplus.system_message";
  private static final String OFFER = "com.ralnevan.cpi.offer";

  private ActivityController<ExampleGameActivity> game;

  /** The server holds these updates for alice, who then logs in. */
  private void loginWithUpdates(JSONObject... updates) throws Exception {
    game = GameHost.startGame();
    // Stored after startGame and before login, so the updates are on the server when alice logs
    // in.
    GameHost.server().user("alice").put("updates", new JSONArray(Arrays.asList(updates)));
    GameHost.login("alice", "alice-pass");
  }

  private static JSONObject update(String key, String... data) throws Exception {
    JSONObject d = new JSONObject();
    // data holds names and values in turn, so an odd count throws ArrayIndexOutOfBoundsException
    // on the last name. For example, "title","News","text","A new level" gives {title: News, text:
    // A new level}.
    for (int i = 0; i < data.length; i += 2) {
      d.put(data[i], data[i + 1]);
    }
    return new JSONObject().put("key", key).put("data", d);
  }

  private static JSONObject offer(String id, String title, String appKey) throws Exception {
    return update(OFFER, "offer_id", id, "title", title, "text", "Play it for 50 coins",
        "yes_button_label", "Yes", "no_button_label", "No", "app_key", appKey);
  }

  /** The alert shown now, once it has this title. */
  private static AlertDialog alert(String title) {
    // The wait also requires a showing dialog with this title, not just any latest dialog, so a
    // step never reads the dialog of the message before.
    GameHost.await("alert " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void press(String title, int button) {
    alert(title).getButton(button).performClick();
    GameHost.idle();
  }

  /** The controller drops its shard when the shard tells it that the queue is empty. */
  private static void awaitQueueEmpty() {
    GameHost.await("queue empty", () ->
        ReflectionHelpers.getField(MessageQueueController.getInstance(), "shard") == null);
  }

  /** The offer pings that the server received, as "action offer". */
  private static List<String> pings() {
    List<String> pings = new ArrayList<>();
    JSONArray cpi = GameHost.server().db().optJSONArray("cpi");
    // optJSONArray gives null when no ping was recorded, and the list is then empty.
    for (int i = 0; cpi != null && i < cpi.length(); i++) {
      pings.add(cpi.optJSONObject(i).optString("action") + " " + cpi.optJSONObject(i).optString("offer"));
    }
    return pings;
  }

  @Test
  public void systemMessagesShowOneByOneWithViewAndSkip() throws Exception {
    loginWithUpdates(update(SYSTEM, "title", "News", "text", "A new level", "url", "http://example.com/news"),
        update(SYSTEM, "title", "Tips", "text", "Jump twice", "url", "http://example.com/tips"),
        update(SYSTEM, "title", "Reward", "text", "50 coins"));
    assertEquals("A new level", shadowOf(alert("News")).getMessage().toString());
    assertEquals("Skip", alert("News").getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // The positive button on News starts an activity for its url. The negative button, labelled
    // Skip, starts none on Tips.
    press("News", AlertDialog.BUTTON_POSITIVE);
    Intent view = shadowOf(game.get()).getNextStartedActivity();
    assertEquals("http://example.com/news", view.getDataString());
    press("Tips", AlertDialog.BUTTON_NEGATIVE);
    assertNull(shadowOf(game.get()).getNextStartedActivity());
    // Reward has no url, so its positive button only closes it, and this empties the queue.
    press("Reward", AlertDialog.BUTTON_POSITIVE);
    awaitQueueEmpty();
  }

  @Test
  public void cpiOfferIsConfirmedAndOpensTheGameInTheMarket() throws Exception {
    loginWithUpdates(offer("501", "Other Race", "other-app-key"), offer("502", "Later", "other-app-key"));
    press("Other Race", AlertDialog.BUTTON_POSITIVE);
    Intent[] market = new Intent[1];
    GameHost.await("market", () -> (market[0] = shadowOf(game.get()).getNextStartedActivity()) != null);
    // The offer's app_key other-app-key ends up as the market link for com.example.otherrace.
    assertEquals("market://details?id=com.example.otherrace", market[0].getDataString());
    // the next offer waits until the player comes back from the market
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // Taking the game through pause, stop, restart, start and resume stands for the return from
    // the market, after which the next offer shows.
    game.pause().stop().restart().start().resume();
    press("Later", AlertDialog.BUTTON_NEGATIVE);
    awaitQueueEmpty();
    GameHost.await("pings", () -> pings().size() == 4);
    // Each offer shown sends display, the accepted one click and the refused one dismiss, in that
    // order: four pings in all.
    assertEquals(Arrays.asList("display 501", "click 501", "display 502", "dismiss 502"), pings());
    assertNull(shadowOf(game.get()).getNextStartedActivity());
  }

  @Test
  public void offeredGameMissingFromTheStoreIsReportedAndTheQueueGoesOn() throws Exception {
    loginWithUpdates(offer("503", "Gone", "gone-app-key"), update(SYSTEM, "title", "Reward", "text", "50 coins"));
    press("Gone", AlertDialog.BUTTON_POSITIVE);
    AlertDialog error = alert("The game could not be opened in the store.");
    // gone-app-key gives an error alert, and no market activity is started.
    assertNull(shadowOf(game.get()).getNextStartedActivity());
    // the player leaves the game before closing the alert: the next message waits for the return
    game.pause();
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    GameHost.idle();
    // Closing the error while the game is paused shows nothing new; Reward appears only after
    // resume.
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    game.resume();
    press("Reward", AlertDialog.BUTTON_POSITIVE);
    awaitQueueEmpty();
  }

  @Test
  public void anAlertShownWhenTheGameIsRecreatedIsDroppedWithoutACrash() throws Exception {
    loginWithUpdates(update(SYSTEM, "title", "News", "text", "A new level"));
    alert("News");
    game.recreate();
    GameHost.idle();
    // The recreated activity has no fragment tagged ALERT, so the dialog shown before it is not
    // restored.
    assertNull(game.get().getSupportFragmentManager().findFragmentByTag("ALERT"));
  }
}
