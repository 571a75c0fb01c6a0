/*
 * Tests the profile, community, account settings and avatar picker screens that the SDK opens over
 * a game. Each test starts a game and logs a player in with play. open runs the SDK's opener,
 * waits for the new web view, finishes the page's load, and returns the page file and its
 * experienceOptions. The page then ends its screen with dismissWindow or with a result array from
 * close, and the caller's callback is checked through an Answer. Settings and picker calls go
 * through the tunnel, and their effects are checked on the stub server's user record.
 */
package com.ralnevan.global.android.ui;

import static com.ralnevan.global.android.ui.TunnelPage.call;
import static com.ralnevan.global.android.ui.TunnelPage.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.adapter.AvatarAdapter;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The profile, account settings and community pages that the SDK opens over the game: the page
 * each opens with, the caller's answer, and the settings calls that the pages make.
 */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = TunnelPage.Recorder.class)
public class ProfilePagesTest {

  private Activity game;

  /**
   * Starts the game and logs the player in, so the screens open for that player.
   */
  private void play(String player, String password) throws Exception {
    game = GameHost.startGame().get();
    GameHost.login(player, password);
  }

  /** The game opens an SDK screen; answers the page that then loads and the page's options. */
  private static String open(Runnable opener) throws Exception {
    // A new screen puts a new web view in the SDK's static field, so the wait compares against the
    // view from before.
    RalnevanWebView before = TunnelPage.view();
    opener.run();
    GameHost.await("a new page", () -> TunnelPage.view() != before);
    TunnelPage.launch();
    String page = null;
    String options = null;
    // Later matches overwrite earlier ones, so the last page file and the last options loaded are
    // kept.
    for (String url : TunnelPage.loaded()) {
      if (url.contains("/pages/")) {
        // For ".../pages/settings_profile.html" this leaves "settings_profile.html".
        page = url.replaceAll(".*/pages/", "");
      } else if (url.contains("experienceOptions=")) {
        // Keeps the JSON object before the trailing "})()", e.g.
        // "...experienceOptions={"userId":"1001"}})()" gives {"userId":"1001"}.
        options = url.replaceAll(".*experienceOptions=(\\{.*\\})\\}\\)\\(\\)", "$1");
      }
    }
    // Either part is "null" when no such URL was loaded.
    return page + " " + options;
  }

  private Answer<OnOpenUserProfileResponseHandler> openProfile(String userId, String expectedPage) throws Exception {
    Answer<OnOpenUserProfileResponseHandler> answer = new Answer<>(OnOpenUserProfileResponseHandler.class);
    String page = open(() -> Service.openUserProfile(game, userId, answer.callback));
    assertEquals(expectedPage, page);
    return answer;
  }

  /** The page closes its screen with this result for the caller. */
  private static void close(String... result) throws Exception {
    // Sends one parameter, the result list: close("1", "404", "Not found") sends [["1","404","Not
    // found"]]. Here "1" leads to onError with that code and description, while "0" and "2" lead
    // to a dismissal.
    send(new JSONObject().put("interface", "JSUIWindow").put("method", "dismissAndReturnArrayToNative")
        .put("parameterValues", new JSONArray().put(new JSONArray(java.util.Arrays.asList(result)))).toString());
  }

  private static int code(Answer<?> answer) {
    // The callback's first argument is the Error.
    return ((Error) answer.arg(0)).getCode();
  }

  @Test
  public void profilesAndCommunityOpenTheirPagesAndAnswerTheCaller() throws Exception {
    play("alice", "alice-pass");
    // A player's own profile opens the settings page.
    Answer<OnOpenUserProfileResponseHandler> own = openProfile("1001", "settings_profile.html {\"userId\":\"1001\"}");
    send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}");
    assertEquals("onDismiss", own.await());
    // Another player's profile opens settings_profile_other.html.
    Answer<OnOpenUserProfileResponseHandler> other = openProfile("1002", "settings_profile_other.html {\"userId\":\"1002\"}");
    close("1", "404", "Not found");
    assertEquals("onError", other.await());
    // The page's second result item becomes the error code.
    assertEquals(404, code(other));
    assertEquals("Not found", ((Error) other.arg(0)).getDescription());
    Object[] community = new Object[1];
    assertEquals("game_list.html {\"userId\":\"1001\"}",
        open(() -> Service.showCommunityUI(game, (status, error) -> community[0] = status)));
    close("0");
    GameHost.await("community closed", () -> community[0] != null);
    assertEquals(DismissableAPIStatus.dismiss, community[0]);
  }

  @Test
  public void guestUnknownPlayerAndSecondScreenAreAnswered() throws Exception {
    play("guest1005", "guest-pass");
    // A guest's own profile opens registration with the upgrade option instead.
    Answer<OnOpenUserProfileResponseHandler> guest = openProfile("1005",
        "registration.html {\"UPGRADE_EXPERIENCE\":\"upgradeChrome\",\"userId\":\"1005\"}");
    Answer<OnOpenUserProfileResponseHandler> second = new Answer<>(OnOpenUserProfileResponseHandler.class);
    Service.openUserProfile(game, "1002", second.callback);
    // Read without waiting: while a screen shows, a second opening is refused at once.
    assertEquals(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING.getCode(), code(second));
    // an error without a code from the page
    close("1");
    assertEquals("onError", guest.await());
    // "1" with no code item gives an error with code 0.
    assertEquals(0, code(guest));
    Answer<OnOpenUserProfileResponseHandler> unknown = new Answer<>(OnOpenUserProfileResponseHandler.class);
    Service.openUserProfile(game, "9999", unknown.callback);
    assertEquals("onError", unknown.await());
    // Unknown player 9999 fails with SERVER_ERROR and no page is opened.
    assertEquals(ErrorMap.SERVER_ERROR.getCode(), code(unknown));
    // the failed opening left no screen claimed
    Answer<OnOpenUserProfileResponseHandler> again = openProfile("1002", "settings_profile_other.html {\"userId\":\"1002\"}");
    close("2");
    assertEquals("onDismiss", again.await());
  }

  @Test
  public void accountSettingsAreSavedOnTheServer() throws Exception {
    play("alice", "alice-pass");
    Answer<OnOpenUserProfileResponseHandler> profile = openProfile("1001", "settings_profile.html {\"userId\":\"1001\"}");
    // Success answers with a null error and the user in the second slot; the stored opt_in is true
    // after this call.
    JSONArray saved = call("UserSettings", "saveAccountSettings", "alice@example.org", "arrow-pass", true, false);
    assertEquals("null 1001", saved.opt(0) + " " + saved.getJSONObject(1).getString("id"));
    JSONObject alice = GameHost.server().user("1001");
    assertEquals("alice@example.org arrow-pass true",
        alice.getString("email") + " " + alice.getString("password") + " " + alice.getBoolean("opt_in"));
    // an address that another player has, and a password too short, are refused and not stored
    JSONArray taken = call("UserSettings", "saveAccountSettings", "bob@example.com", "", false, false);
    JSONArray tooShort = call("UserSettings", "saveAccountSettings", "", "abc", false, false);
    assertEquals("[\"email has already been taken\",\"The password needs 6 characters and a matching confirmation\"]",
        new JSONArray().put(taken.getJSONObject(0).getString("description"))
            .put(tooShort.getJSONObject(0).getString("description")).toString());
    // The stored record is unchanged by the two refused calls.
    assertEquals("alice@example.org arrow-pass true",
        alice.getString("email") + " " + alice.getString("password") + " " + alice.getBoolean("opt_in"));
    send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}");
    // Waits for the dismissal answer, so no screen stays claimed.
    profile.await();
  }

  /** The page asks for the image picker; answers the picker's grid once the badges came. */
  private GridView pickImage(String callback) throws Exception {
    // functions [0]: the callback name is the only parameter.
    send("{\"interface\":\"UserSettings\",\"method\":\"presentProfileImagePicker\",\"functions\":[0],"
        + "\"parameterValues\":[\"" + callback + "\"]}");
    Activity picker = GameHost.started(game, USAvatarPickerActivity.class).get();
    // The picker's grid is the first child of its content view.
    GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
    // The adapter is set only once the badges have arrived.
    GameHost.await("badges", () -> grid.getAdapter() != null);
    return grid;
  }

  /**
   * Checks that no error came in the first slot, and that the picked URL in the third slot was
   * stored as 1001's thumbnailUrl.
   */
  private static String picked(String callback) throws Exception {
    GameHost.await("picked", () -> TunnelPage.answer(callback) != null);
    JSONArray answer = TunnelPage.answer(callback).getJSONArray("parameterValues");
    assertEquals(true, answer.isNull(0));
    String url = answer.getString(2);
    assertEquals(url, GameHost.server().user("1001").getString("thumbnailUrl"));
    return url;
  }

  @Test
  public void avatarIsPickedFromTheBadgesOrUploaded() throws Exception {
    play("alice", "alice-pass");
    Answer<OnOpenUserProfileResponseHandler> profile = openProfile("1001", "settings_profile.html {\"userId\":\"1001\"}");
    ((Activity) pickImage("cbBack").getContext()).onBackPressed();
    GameHost.await("backed out", () -> TunnelPage.answer("cbBack") != null);
    assertEquals(ErrorMap.USER_CANCELLED.getCode(),
        TunnelPage.answer("cbBack").getJSONArray("parameterValues").getJSONObject(0).getInt("code"));

    GridView grid = pickImage("cbBadge");
    // The first item opens the gallery, and the badges follow.
    assertEquals("[choose_picture, https://localhost/badges/1.png, https://localhost/badges/2.png]",
        java.util.stream.IntStream.range(0, grid.getAdapter().getCount())
            .mapToObj(i -> grid.getAdapter().getItem(i)).collect(java.util.stream.Collectors.toList()).toString());
    // Item 2 is the second badge.
    grid.getAdapter().getView(2, null, grid).performClick();
    assertEquals("https://localhost/badges/2.png", picked("cbBadge"));
    // The earlier cancel answer was loaded once, so the later pick did not answer cbBack again.
    assertEquals(1, TunnelPage.loaded().stream().filter(u -> u.contains("\"cbBack\"")).count());

    GridView again = pickImage("cbPhoto");
    // Item 0, choose_picture, starts a GET_CONTENT request for a photo.
    again.getAdapter().getView(0, null, again).performClick();
    Activity picker = (Activity) again.getContext();
    Intent gallery = shadowOf(picker).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    Uri photo = Uri.parse("content://media/external/images/media/7");
    // The content resolver serves three bytes for the chosen photo, which the picker uploads.
    shadowOf(picker.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
    assertEquals(true, picked("cbPhoto").matches("https://localhost:\\d+/photos/1001/avatar.jpg"));
    send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\"}");
    profile.await();
  }

  @Test
  public void anAvatarRowFirstShownForNoIconIsReusedForTheNextIcon() throws Exception {
    // Records each icon that the adapter binds, in order.
    java.util.List<String> bound = new java.util.ArrayList<>();
    AvatarAdapter adapter = new AvatarAdapter(GameHost.startGame().get(), java.util.Arrays.asList(null, "choose_picture"),
        new AvatarAdapter.AvatarCallbacks() {
          @Override public void bindIcon(ImageView iconView, String icon) { bound.add(icon); }
          @Override public View.OnClickListener createClickListener(String icon) { return v -> { }; }
        });
    View row = adapter.getView(0, null, null);
    // Given the first row as convertView, the adapter returns that same row for the next icon.
    assertEquals(row, adapter.getView(1, row, null));
    // Both icons were bound, the null first.
    assertEquals(java.util.Arrays.asList(null, "choose_picture"), bound);
  }
}
