/*
 * Exercises the legacy social API (Appdata, People, Blacklist, Profanity and Service in
 * com.ralnevan.android.social) against a sandbox server after a login as alice. Results arrive as
 * legacy models, errors carry the global ErrorMap codes, and the bank and friend-picker screens
 * open through the legacy Service. Answer objects record which callback method fired and with what
 * arguments: await waits for it, while method reads it without waiting. The server is stopped
 * after each test.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.ListActivity;
import android.widget.ListAdapter;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerIntermediateActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class LegacySocialTest {

  @Before
  public void startAndLogIn() throws Exception {
    GameHost.startLegacyGame(Ralnevan.ServerMode.SANDBOX);
    GameHost.login("alice", "alice-pass");
  }

  @After
  public void freePorts() {
    GameHost.stopServer();
  }

  /**
   * Turns a view name into its resource id through the global Ralnevan.
   */
  private static int id(String view) {
    return com.ralnevan.global.android.Ralnevan.__private.getViewId(view);
  }

  @Test
  public void appDataGetUpdateDelete() throws Exception {
    Answer<Appdata.OnUpdateEntriesComplete> update = new Answer<>(Appdata.OnUpdateEntriesComplete.class);
    Appdata.updateEntries(new HashMap<>(Map.of("level", "4")), update.callback);
    assertEquals("onSuccess", update.await());
    // The update reports the keys it wrote.
    assertEquals(Arrays.asList("level"), update.arg(0));
    Answer<Appdata.OnDeleteEntriesComplete> delete = new Answer<>(Appdata.OnDeleteEntriesComplete.class);
    Appdata.deleteEntries(new ArrayList<>(Arrays.asList("color")), delete.callback);
    assertEquals("onSuccess", delete.await());
    // The delete reports the keys it was given.
    assertEquals(Arrays.asList("color"), delete.arg(0));
    Answer<Appdata.OnGetEntriesComplete> get = new Answer<>(Appdata.OnGetEntriesComplete.class);
    Appdata.getEntries(new ArrayList<>(Arrays.asList("level", "color")), get.callback);
    assertEquals("onSuccess", get.await());
    // The get asks for two keys but only "level" comes back, so a key with no entry is left out of
    // the map.
    assertEquals(Map.of("level", "4"), get.arg(0));
  }

  @Test
  public void currentUserAndFriendsAsLegacyModels() {
    Answer<People.OnGetUserComplete> me = new Answer<>(People.OnGetUserComplete.class);
    People.getCurrentUser(null, me.callback);
    assertEquals("onSuccess", me.await());
    User user = me.arg(0);
    assertEquals("1001", user.getId());
    assertEquals("alice", user.getNickname());
    Answer<People.OnGetUsersComplete> friends = new Answer<>(People.OnGetUsersComplete.class);
    People.getFriends("1001", null, new PagingOption(2, 2), friends.callback);
    assertEquals("onSuccess", friends.await());
    ArrayList<User> users = friends.arg(0);
    PagingResult paging = friends.arg(1);
    // PagingOption(2, 2) asks for two users from index 2 and gets 1003 and 1004; the paging echoes
    // start 2 and count 2, with a total of 3.
    assertEquals(Arrays.asList("1003", "1004"), Arrays.asList(users.get(0).getId(), users.get(1).getId()));
    assertEquals(Arrays.asList(2, 2, 3), Arrays.asList(paging.start, paging.count, paging.total));
  }

  @Test
  public void blacklistAndProfanity() {
    Answer<Blacklist.OnCheckBlacklistComplete> listed = new Answer<>(Blacklist.OnCheckBlacklistComplete.class);
    Blacklist.checkBlacklist("1001", "1005", new PagingOption(1, 10), listed.callback);
    assertEquals("onSuccess", listed.await());
    // The answer lists the ids that were found on the blacklist.
    assertEquals(Arrays.asList("1005"), listed.arg(0));
    Answer<Profanity.OnCheckProfanityComplete> clean = new Answer<>(Profanity.OnCheckProfanityComplete.class);
    Profanity.checkProfanity("good game", clean.callback);
    assertEquals("onSuccess", clean.await());
    Answer<Profanity.OnCheckProfanityComplete> rude = new Answer<>(Profanity.OnCheckProfanityComplete.class);
    Profanity.checkProfanity("darn it", rude.callback);
    assertEquals("onSuccess", rude.await());
    // arg(0) is true for "good game" and false for "darn it".
    assertEquals(Arrays.asList(true, false), Arrays.asList(clean.arg(0), rude.arg(0)));
  }

  @Test
  public void errorsArriveAsLegacyErrorsWithTheGlobalCode() {
    // After the logout dialog, each of the three calls below is expected to fail with
    // COMMON_APIINVALID_SESSION.
    Ralnevan.showLogoutDialog(new Answer<>(Ralnevan.OnLogoutComplete.class).callback);
    Answer<Appdata.OnGetEntriesComplete> data = new Answer<>(Appdata.OnGetEntriesComplete.class);
    Appdata.getEntries(new ArrayList<>(Arrays.asList("level")), data.callback);
    Answer<People.OnGetUsersComplete> friends = new Answer<>(People.OnGetUsersComplete.class);
    People.getFriends("1001", null, new PagingOption(), friends.callback);
    Answer<Blacklist.OnCheckBlacklistComplete> listed = new Answer<>(Blacklist.OnCheckBlacklistComplete.class);
    Blacklist.checkBlacklist("1001", "1005", new PagingOption(), listed.callback);
    // The answers are awaited in turn; each legacy Error must keep the global code and
    // description.
    for (Answer<?> a : Arrays.asList(data, friends, listed)) {
      assertEquals("onError", a.await());
      Error e = a.arg(0);
      assertEquals(Arrays.asList(ErrorMap.COMMON_APIINVALID_SESSION.getCode(), ErrorMap.COMMON_APIINVALID_SESSION.getDescription()),
          Arrays.asList(e.getCode(), e.getDescription()));
    }
  }

  @Test
  public void bankScreenThroughLegacyService() {
    GameHost.installBillingStandIn();
    Answer<Service.OnDialogComplete> bank = new Answer<>(Service.OnDialogComplete.class);
    Service.showBankUi(bank.callback);
    // Asserts that the current activity started USBankActivity.
    GameHost.started(Ralnevan.getCurrentActivity(), USBankActivity.class);
    // a second one while the bank shows: the error is shown to the player, the game hears dismiss
    Answer<Service.OnDialogComplete> second = new Answer<>(Service.OnDialogComplete.class);
    Service.showBankUi(second.callback);
    // Read without waiting: the second call is dismissed at once, and its error goes to the player
    // as a toast.
    assertEquals("onDismiss", second.method());
    assertEquals(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING.getDescription(), ShadowToast.getTextOfLatestToast());
    // Only the showing dialog that holds the moneyItems view is backed out of, which closes the
    // bank screen.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && d.findViewById(id("moneyItems")) != null) {
        d.onBackPressed();
      }
    }
    // The first caller hears onDismiss only once the bank screen has closed.
    assertEquals("onDismiss", bank.await());
  }

  @Test
  public void friendPickerThroughLegacyService() {
    Answer<Service.OnFriendPickerComplete> picker = new Answer<>(Service.OnFriendPickerComplete.class);
    Service.openFriendPicker(3, picker.callback);
    // The intermediate activity is started first, and it in turn starts the picker screen.
    USFriendPickerActivity screen = GameHost.started(GameHost.started(Ralnevan.getCurrentActivity(),
        USFriendPickerIntermediateActivity.class).get(), USFriendPickerActivity.class).get();
    // The friends list is the picker's current embedded activity, not the picker itself.
    ListActivity friends = (ListActivity) screen.getLocalActivityManager().getCurrentActivity();
    // The adapter is set once the friends have loaded, so the test waits for it.
    GameHost.await("friends", () -> friends.getListAdapter() != null);
    ListAdapter list = friends.getListAdapter();
    int carol = 0;
    // Finds the row of user 1003 by scanning, because the list order is not assumed.
    while (!"1003".equals(((com.ralnevan.global.android.data.User) list.getItem(carol)).getId())) {
      carol++;
    }
    // Clicks the checkbox in that row's view, then confirms the choice.
    list.getView(carol, null, friends.getListView()).findViewById(id("friend_picker_list_item_checkbox")).performClick();
    screen.findViewById(id("friendPickerConfirmButton")).performClick();
    // carol has not the game: she is invited
    assertEquals("onInviteSent", picker.await());
    // The picker reports the ids it invited.
    assertEquals(Arrays.asList("1003"), picker.arg(0));
  }
}
