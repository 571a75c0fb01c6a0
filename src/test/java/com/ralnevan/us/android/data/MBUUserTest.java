/*
 * Tests how MBUUser parses profile JSON and what it falls back to when keys are absent. It also
 * tests the static guest nickname and password that MBUUser stores for the application context.
 */
package com.ralnevan.us.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class MBUUserTest {

  @Test
  public void profileKeepsItsFieldsThroughToJsonAndBack() throws Exception {
    MBUUser user = MBUUser.fromJson(new JSONObject("{\"user_id\":\"77\",\"gamertag\":\"ace\","
        + "\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"motto\":\"go\",\"age\":21,"
        + "\"gender\":\"f\",\"email\":\"a@b.c\",\"photo_url\":\"http://p/1.png\",\"grade\":2,"
        + "\"level_name\":\"Pro\",\"gamerscore\":900,\"validated\":true,\"hide_presence\":true}"));
    // The display name "Ann Lee" is first and last name joined by a space, and with no nickname
    // key the nickname equals the gamertag.
    assertEquals("77|ace|ace|Ann Lee|go|21|f|a@b.c|http://p/1.png|2|Pro|900",
        user.getId() + "|" + user.getGamertag() + "|" + user.getNickname() + "|" + user.getDisplayName() + "|"
        + user.getAboutMe() + "|" + user.getAge() + "|" + user.getGender() + "|"
        + user.getEmail() + "|" + user.getThumbnailUrl() + "|" + user.getGrade() + "|"
        + user.getLevelName() + "|" + user.getGamerscore());
    assertEquals(true, user.isValidated() && user.isHidePresence());
    // the bank rebuilds the session user from its toJson
    assertEquals(user.toJson().toString(), MBUUser.fromJson(user.toJson()).toJson().toString());
  }

  @Test
  public void missingFieldsFallBack() throws Exception {
    // With no user_id, the id comes from "id". An explicit nickname wins over the gamertag. With
    // only last_name, the display name is "Lee" with no leading space, and badge_id gives the
    // thumbnail.
    MBUUser user = MBUUser.fromJson(new JSONObject(
        "{\"id\":\"5\",\"nickname\":\"nick\",\"gamertag\":\"tag\",\"badge_id\":\"http://b/1.png\",\"last_name\":\"Lee\"}"));
    assertEquals("5", user.getId());
    assertEquals("Lee", user.getDisplayName());
    assertEquals("nick", user.getNickname());
    assertEquals("http://b/1.png", user.getThumbnailUrl());

    // With none of these keys, the id, nickname and display name each come back empty rather than
    // null, so their concatenation is "". thumbnailUrl is another source for the thumbnail.
    MBUUser bare = MBUUser.fromJson(new JSONObject("{\"thumbnailUrl\":\"http://t/1.png\"}"));
    assertEquals("", bare.getId() + bare.getNickname() + bare.getDisplayName());
    assertEquals("http://t/1.png", bare.getThumbnailUrl());
  }

  @Test
  public void guestNicknameAndPasswordPersistEmptyOnesAreNotSavedAndClearRemovesBoth() {
    Context context = RuntimeEnvironment.getApplication();
    MBUUser.saveNickname(context, "guest123");
    MBUUser.savePassword(context, "s3cret");
    // An empty or null value returns false and leaves the earlier saved value in place, as the
    // next two asserts show.
    assertFalse(MBUUser.saveNickname(context, ""));
    assertFalse(MBUUser.savePassword(context, null));
    assertEquals("guest123", MBUUser.getSavedNickname(context));
    assertEquals("s3cret", MBUUser.getSavedPassword(context));

    // After clearGuestUser, both getters give null, not empty strings.
    MBUUser.clearGuestUser(context);
    assertNull(MBUUser.getSavedNickname(context));
    assertNull(MBUUser.getSavedPassword(context));
  }
}
