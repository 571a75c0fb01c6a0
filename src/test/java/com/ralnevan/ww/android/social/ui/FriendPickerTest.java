/*
 * Drives the friend picker that Service.openFriendPicker opens over a running game, against the
 * server that GameHost runs. Each test logs a player in with play() and opens the picker with a
 * limit of two. It then switches tabs with tab(), ticks boxes with tap(), and confirms or backs
 * out. The Answer object records what the picker's callback was given; assertAnswer and answer.arg
 * read it. Rows are found by the User id of each adapter item, and views by their resource name
 * through Ralnevan.__private.getViewId, not by R constants.
 */
package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The friend picker as a game opens it: its tabs, the limit, invites and the caller's answer. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class FriendPickerTest {

  private Activity game;
  /**
   * Replaced by a fresh Answer when a test opens the picker a second time, so the second answer is
   * not read from the first one.
   */
  private Answer<Service.IOpenFriendPickerCallback> answer =
      new Answer<>(Service.IOpenFriendPickerCallback.class);

  /** The game starts and the player logs in. */
  private void play(String player, String password) throws Exception {
    game = GameHost.startGame().get();
    GameHost.login(player, password);
  }

  /** The player opens the picker for up to two friends. */
  private ActivityController<USFriendPickerActivity> open() throws Exception {
    Service.openFriendPicker(game, 2, answer.callback);
    // The controller is returned, not just the activity, so a test can take the picker through
    // pause, stop and destroy itself.
    return GameHost.started(game, USFriendPickerActivity.class);
  }

  private static View view(View in, String id) {
    return in.findViewById(Ralnevan.__private.getViewId(id));
  }

  private static String text(View in, String id) {
    return ((TextView) view(in, id)).getText().toString();
  }

  /** The list of the tab shown now, once its friends came from the server. */
  private static ListActivity tab(USFriendPickerActivity picker, int index) {
    picker.getTabHost().setCurrentTab(index);
    // Each tab is an activity held by the picker's LocalActivityManager, so the tab is switched
    // before the current activity is read. Its adapter is set only once the friends have come from
    // the server, which is why the helper waits for it.
    ListActivity tab = (ListActivity) picker.getLocalActivityManager().getCurrentActivity();
    GameHost.await("friends", () -> tab.getListAdapter() != null);
    return tab;
  }

  private static View row(ListActivity tab, String id) {
    ListAdapter list = tab.getListAdapter();
    for (int i = 0; i < list.getCount(); i++) {
      // Matched by id, not by position, so the tests do not depend on the order in which the
      // server lists friends.
      if (((User) list.getItem(i)).getId().equals(id)) {
        return list.getView(i, null, tab.getListView());
      }
    }
    // An id that is not in this tab fails the test here instead of giving null to the caller.
    throw new AssertionError("no row for " + id);
  }

  /** Taps the friend's box; answers whether it is checked then. */
  private static boolean tap(ListActivity tab, String id) {
    CheckBox box = (CheckBox) view(row(tab, id), "friend_picker_list_item_checkbox");
    box.performClick();
    // Read after the click, this tells whether the tap took: at the limit of two, a third box
    // stays unchecked.
    return box.isChecked();
  }

  private static List<String> ids(List<User> users) {
    List<String> ids = new ArrayList<>();
    for (User u : users) {
      ids.add(u.getId());
    }
    return ids;
  }

  private void assertAnswer(DismissableAPIStatus status) {
    answer.await();
    assertEquals(status, answer.arg(0));
    // An error status must come with a non-null second argument, and every other status with null,
    // so a success that also carries an error fails.
    assertEquals(status == DismissableAPIStatus.error, answer.arg(1) != null);
  }

  @Test
  public void friendsArePickedUpToTheMaximumAndInvitedByEmail() throws Exception {
    play("alice", "alice-pass");
    USFriendPickerActivity picker = open().get();
    View screen = picker.getWindow().getDecorView();
    assertEquals("Choose up to 2 friends", text(screen, "friendPickerChooseUpToTextView"));
    ListActivity friends = tab(picker, 0);
    assertEquals(3, friends.getListAdapter().getCount());
    View carol = row(friends, "1003");
    assertEquals("carol", text(carol, "friend_picker_list_item_name"));
    assertEquals(View.VISIBLE, view(carol, "friend_picker_email_icon").getVisibility());
    // User 1003 (carol) has the email icon and 1002 does not; she is the friend later invited by
    // email.
    assertEquals(View.INVISIBLE, view(row(friends, "1002"), "friend_picker_email_icon").getVisibility());
    assertTrue(tap(friends, "1002") && tap(friends, "1004"));
    // 1002 and 1004 fill the limit of two, so the tap on 1003 leaves its box unchecked and the
    // counter reads 0 left.
    assertFalse(tap(friends, "1003"));
    assertEquals("0 left", text(screen, "friendPickerFriendsLeftTextView"));
    ListActivity inGame = tab(picker, 1);
    assertEquals(2, inGame.getListAdapter().getCount());
    // The choice is shared across tabs: 1004 is already ticked, so this tap unticks it. That frees
    // the slot that lets 1003 be ticked once the test is back on the first tab.
    assertFalse(tap(inGame, "1004"));
    tab(picker, 0);
    assertTrue(tap(friends, "1003"));
    view(screen, "friendPickerConfirmButton").performClick();
    assertAnswer(DismissableAPIStatus.success);
    assertEquals("[1002]", ids(answer.arg(2)).toString());
    assertEquals("[1003]", ids(answer.arg(3)).toString());
    GameHost.await("invitation", () -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("carol@example.com", GameHost.server().db().getJSONArray("invitations").getJSONObject(0).getString("to"));
  }

  @Test
  public void confirmingNobodyAnswersEmptyListsAndBackingOutAnswersDismiss() throws Exception {
    play("alice", "alice-pass");
    USFriendPickerActivity empty = open().get();
    tab(empty, 0);
    view(empty.getWindow().getDecorView(), "friendPickerConfirmButton").performClick();
    assertAnswer(DismissableAPIStatus.success);
    // Confirming with nothing ticked gives two empty lists, not null.
    assertEquals("[] []", answer.arg(2) + " " + answer.arg(3));
    answer = new Answer<>(Service.IOpenFriendPickerCallback.class);
    ActivityController<USFriendPickerActivity> picker = open();
    tap(tab(picker.get(), 0), "1002");
    // onBackPressed only marks the picker finishing; the dismiss answer is awaited after the
    // controller takes it through pause, stop and destroy.
    picker.get().onBackPressed();
    assertTrue(picker.get().isFinishing());
    picker.pause().stop().destroy();
    assertAnswer(DismissableAPIStatus.dismiss);
  }

  @Test
  public void playerWithoutFriendsIsToldTheFeatureIsNotAvailable() throws Exception {
    play("guest1005", "guest-pass");
    Service.openFriendPicker(game, 2, answer.callback);
    GameHost.await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("This needs friends: add some friends first.", shadowOf(alert).getMessage().toString());
    // No picker activity is started for a player without friends. The alert's positive button
    // gives the dismiss answer.
    assertEquals(null, shadowOf(game).getNextStartedActivity());
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertAnswer(DismissableAPIStatus.dismiss);
  }

  @Test
  public void hostWithoutEmitterOpensThePickerThroughItsOwnScreen() throws Exception {
    play("alice", "alice-pass");
    // The host here is a plain FragmentActivity, not the game. The picker is then reached through
    // USFriendPickerIntermediateActivity, which must be finishing once the picker has confirmed.
    Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    Service.openFriendPicker(host, 2, answer.callback);
    USFriendPickerIntermediateActivity between = GameHost.started(host, USFriendPickerIntermediateActivity.class).get();
    USFriendPickerActivity picker = GameHost.started(between, USFriendPickerActivity.class).get();
    tap(tab(picker, 0), "1004");
    view(picker.getWindow().getDecorView(), "friendPickerConfirmButton").performClick();
    assertAnswer(DismissableAPIStatus.success);
    assertEquals("[1004]", ids(answer.arg(2)).toString());
    assertTrue(between.isFinishing());
  }

  @Test
  public void secondScreenAndFailuresAreReported() throws Exception {
    play("alice", "alice-pass");
    // carol's address on the server is refused as an invitation's recipient
    GameHost.server().user("1003").put("email", "carol");
    USFriendPickerActivity picker = open().get();
    Answer<Service.IOpenFriendPickerCallback> second = new Answer<>(Service.IOpenFriendPickerCallback.class);
    Service.openFriendPicker(game, 2, second.callback);
    // second.arg(1) is read with no second.await() before it. The second open is refused with
    // UI_ACTIVITY_ALREADY_SHOWING while the first picker stays usable.
    assertEquals(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING.getCode(), ((Error) second.arg(1)).getCode());
    ListActivity friends = tab(picker, 0);
    tap(friends, "1003");
    view(picker.getWindow().getDecorView(), "friendPickerConfirmButton").performClick();
    // The picker still answers success. The refused address shows only in the toast and in the
    // server having no invitations entry.
    assertAnswer(DismissableAPIStatus.success);
    GameHost.await("invite error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The invitation"));
    assertEquals("The invitation could not be sent: Not an email address", ShadowToast.getTextOfLatestToast());
    assertFalse(GameHost.server().db().has("invitations"));
  }

  @Test
  public void friendsThatCannotBeLoadedAreReported() throws Exception {
    play("alice", "alice-pass");
    Service.openFriendPicker(game, 2, answer.callback);
    Intent[] intent = new Intent[1];
    // Only the intent is caught here, not the activity, so that user 1001, alice, can be removed
    // before the picker is built from that intent and its tab asks for friends.
    GameHost.await("picker", () -> (intent[0] = shadowOf(game).getNextStartedActivity()) != null);
    // the player's account is gone from the server when the tab asks for the friends
    GameHost.server().db().getJSONObject("users").remove("1001");
    // setup() creates, starts and resumes the picker. The friends request then fails, giving the
    // error answer and the toast.
    Robolectric.buildActivity(USFriendPickerActivity.class, intent[0]).setup();
    assertAnswer(DismissableAPIStatus.error);
    assertEquals("Your friends could not be loaded.", ShadowToast.getTextOfLatestToast());
  }
}
