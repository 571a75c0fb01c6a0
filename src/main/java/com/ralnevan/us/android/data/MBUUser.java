/*
 * Represents a user profile that is parsed from JSON and written back to JSON, adding many
 * profile, level, privacy and notification fields to the inherited User. setFromJson reads each
 * key named in the Field enum with opt* lookups, so a missing key becomes an empty string, 0 or
 * false rather than an error. fromJson wraps that parse to build a new instance and also passes
 * the source object to setJsonObject. toJson and toJsonForUnity write the fields back under the
 * same keys, but they differ in which optional values they leave out. Static helpers keep a guest
 * user's nickname and password in a private preference file that is separate from any instance.
 */
package com.ralnevan.us.android.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

public class MBUUser extends User {

  /**
   * Maps each profile attribute to the JSON key used for both reading and writing. Several keys
   * differ from the constant name: ABOUT_ME uses "motto", LEVEL_NUMBER uses "level_position" and
   * SESSION_COUNT uses "num_session". Renaming a key changes what both directions expect.
   */
  public enum Field {
    ID("id"), USER_ID("user_id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), THUMBNAIL_URL(
        "thumbnailUrl"), ABOUT_ME("motto"), HAS_APP("hasApp"), AGE_RESTRICTED("ageRestricted"), AGE(
        "age"), MUTUAL_FRIENDS("mutual_friends"), PENDING_FRIEND_REQUESTS("pendingFriendRequests"),
    ADDRESSES("addresses"), GAMERTAG("gamertag"), BADGE_ID("badge_id"), FIRST_NAME("first_name"),
    LAST_NAME("last_name"), DESCRIPTION("description"), VALIDATED("validated"), UUID("uuid"),
    OPTIN("opt_in"), PHOTO_URL("photo_url"), EMAIL("email"), GENDER("gender"),
    UNREAD_WALL_POST_COUNT("unread_wall_count"), GAMERSCORE("gamerscore"), GRADE("grade"), LEVEL_NUMBER(
        "level_position"), LEVEL_NAME("level_name"), LEVEL_POINTS("level_points"), NEXT_LEVEL_SCORE(
        "level_next_points"), SESSION_COUNT("num_session"), IS_NUX_COMPLETE(
        "new_user_experience_complete"), IS_RALNEVAN_USER("ralnevan_user"), IS_GAMEHUB_USER(
        "gamehub_user"), IS_NEW_BUDDY("new_buddy"),

    PRIVACY_FLAG("fullname_privacy"), HIDE_PRESENCE_FLAG("hide_presence"), IGNORE_FRIEND_REQUESTS_FLAG(
        "ignore_friend_requests"), ONLY_SHOW_FRIEND_NOTIFICATIONS("friend_only_notification"), FILTER_WALL_POSTS_TO_FRIENDS_ONLY(
        "friend_only_wallpost"),

    RELATION("relation");

    private String mKey;

    Field(String k) {
      mKey = k;
    }

    public final String getKey() {
      return mKey;
    }
  }

  /**
   * String fields start as empty strings, so the length checks in getThumbnailUrl and toJson work
   * on a user built with new rather than from JSON.
   */
  private String gamertag = "";
  /**
   * Set only through setPassword, and neither JSON method writes it, so it never travels inside a
   * serialized user.
   */
  private String password = "";
  private String firstName = "";
  private String lastName = "";
  private String addresses = "";
  private String birthday = "";
  private String badgeId = "";
  private String reservedText = "";
  private String reservedTextTwo = "";
  private String reservedTextThree = "";
  private String reservedTextFour = "";
  private String description = "";
  private String uuid = "";
  private boolean optIn = false;
  private String photoUrl = "";
  private String email = "";
  private String gender = "";
  /**
   * Read and written only through the overridden getGrade and setGrade below, which setFromJson
   * and both JSON writers call.
   */
  private int grade;

  private int gamerscore;
  private int unreadWallPostCount;

  private boolean validated;
  private int levelNumber;
  private String levelName = "";
  private int nextLevelScore;
  private int levelPoints;

  private int sessionCount;

  private boolean isNuxComplete;
  private boolean isRalnevanUser;
  private boolean isGamehubUser;

  private boolean privacyFlag;
  private boolean hidePresence;
  private boolean ignoreFriendRequests;
  private boolean onlyShowFriendNotifications;
  private boolean filterWallPostsToFriendsOnly;
  private boolean mutualFriends;

  private boolean isNewBuddy;


  /**
   * Returns the first non-empty value among photoUrl, badgeId and the inherited thumbnail. For
   * example, with photoUrl empty and badgeId "b1", it returns "b1" even when a thumbnailUrl was
   * parsed. Both JSON writers put this result under thumbnailUrl, so a round trip can replace the
   * parsed thumbnail with the photo or badge value. photoUrl and badgeId must be non-null, because
   * length() is called on them.
   */
  @Override
  public String getThumbnailUrl() {
    if (photoUrl.length() != 0) {
      return photoUrl;
    } else if (badgeId.length() != 0) {
      return badgeId;
    } else {
      return super.getThumbnailUrl();
    }
  }

  /**
   * The birthday lives in this class's own field and is not included in the output of toJson or
   * toJsonForUnity.
   */
  @Override
  public String getBirthday() {
    return birthday;
  }

  @Override
  public void setBirthday(String b) {
    birthday = b;
  }

  public final String getGender() {
    return gender;
  }

  public final void setGender(String gender) {
    this.gender = gender;
  }

  public final boolean isValidated() {
    return validated;
  }

  public final void setValidated(boolean validated) {
    this.validated = validated;
  }

  /**
   * Fills the fields from json first, then hands the same object to the inherited setJsonObject.
   */
  public static MBUUser fromJson(JSONObject json) {
    MBUUser ret = new MBUUser();
    ret.setFromJson(json);
    ret.setJsonObject(json);
    return ret;
  }

  /**
   * Lets the superclass parse first, then overwrites id, display name, nickname, thumbnail,
   * about-me, age, has-app, age-restricted and grade using this class's key choices, so for those
   * values the keys here win. Every lookup uses an opt* call, so a key missing from json resets
   * the field to "", 0 or false instead of keeping its earlier value.
   */
  @Override
  public void setFromJson(JSONObject json) {
    super.setFromJson(json);
    // First check with user_id then id.
    setId(json.optString(Field.USER_ID.getKey()));
    // Falls back to "id" when "user_id" is missing or empty. For example, {"id":"42"} gives id
    // "42", while {"user_id":"7","id":"42"} gives "7".
    if (getId() == null || getId().length() == 0) {
      setId(json.optString(Field.ID.getKey()));
    }
    gamertag = json.optString(Field.GAMERTAG.getKey());
    // The display name is always rebuilt from first and last name and then trimmed.
    // {"first_name":"Ann"} gives "Ann", and both missing gives "". Any display name the superclass
    // set is replaced.
    setDisplayName((json.optString(Field.FIRST_NAME.getKey()) + " "
        + json.optString(Field.LAST_NAME.getKey())).trim());
    firstName = json.optString(Field.FIRST_NAME.getKey());
    lastName = json.optString(Field.LAST_NAME.getKey());
    // The nickname falls back to the gamertag only when the nickname key is absent.
    // {"gamertag":"zed"} gives "zed", while {"nickname":"","gamertag":"zed"} keeps the nickname
    // empty.
    setNickname(json.optString(Field.NICKNAME.getKey(), json.optString(Field.GAMERTAG.getKey())));
    // This stores the parsed thumbnail, but getThumbnailUrl still prefers photoUrl and badgeId
    // once they are read below.
    setThumbnailUrl(json.optString(Field.THUMBNAIL_URL.getKey()));
    badgeId = json.optString(Field.BADGE_ID.getKey());
    validated = json.optBoolean(Field.VALIDATED.getKey());
    addresses = json.optString(Field.ADDRESSES.getKey());
    setAboutMe(json.optString(Field.ABOUT_ME.getKey()));
    // The age becomes 0 when the key is missing. optInt also accepts numeric strings, so "12"
    // becomes 12.
    setAge(json.optInt(Field.AGE.getKey()));
    gender = json.optString(Field.GENDER.getKey());
    setHasApp(json.optBoolean(Field.HAS_APP.getKey()));
    description = json.optString(Field.DESCRIPTION.getKey());
    uuid = json.optString(Field.UUID.getKey());
    optIn = json.optBoolean(Field.OPTIN.getKey());
    photoUrl = json.optString(Field.PHOTO_URL.getKey());
    email = json.optString(Field.EMAIL.getKey());
    gender = json.optString(Field.GENDER.getKey());
    setAgeRestricted(json.optBoolean(Field.AGE_RESTRICTED.getKey()));
    // Counters and level values default to 0 when absent.
    unreadWallPostCount = json.optInt(Field.UNREAD_WALL_POST_COUNT.getKey());
    gamerscore = json.optInt(Field.GAMERSCORE.getKey());
    // This goes through the overridden setGrade, so the value lands in this class's grade field.
    setGrade(json.optInt(Field.GRADE.getKey()));
    levelNumber = json.optInt(Field.LEVEL_NUMBER.getKey());
    levelName = json.optString(Field.LEVEL_NAME.getKey());
    levelPoints = json.optInt(Field.LEVEL_POINTS.getKey());
    nextLevelScore = json.optInt(Field.NEXT_LEVEL_SCORE.getKey());
    sessionCount = json.optInt(Field.SESSION_COUNT.getKey());
    isNuxComplete = json.optBoolean(Field.IS_NUX_COMPLETE.getKey());
    isRalnevanUser = json.optBoolean(Field.IS_RALNEVAN_USER.getKey());
    isGamehubUser = json.optBoolean(Field.IS_GAMEHUB_USER.getKey());

    // Privacy and notification preferences read as false when their keys are missing, and
    // optBoolean also accepts the strings "true" and "false".
    privacyFlag = json.optBoolean(Field.PRIVACY_FLAG.getKey());
    hidePresence = json.optBoolean(Field.HIDE_PRESENCE_FLAG.getKey());
    ignoreFriendRequests = json.optBoolean(Field.IGNORE_FRIEND_REQUESTS_FLAG.getKey());
    onlyShowFriendNotifications = json.optBoolean(Field.ONLY_SHOW_FRIEND_NOTIFICATIONS.getKey());
    filterWallPostsToFriendsOnly = json
        .optBoolean(Field.FILTER_WALL_POSTS_TO_FRIENDS_ONLY.getKey());
    mutualFriends = json.optBoolean(Field.MUTUAL_FRIENDS.getKey());

    isNewBuddy = json.optBoolean(Field.IS_NEW_BUDDY.getKey());

  }

  @Override
  public JSONObject toJson() {
    JSONObject ret = new JSONObject();
    try {
      // The id goes under "user_id", which setFromJson checks first, so parsing this output
      // recovers the same id.
      ret.put(Field.USER_ID.getKey(), getId());
      ret.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
      ret.put(Field.FIRST_NAME.getKey(), firstName);
      ret.put(Field.LAST_NAME.getKey(), lastName);
      // An empty nickname is left out rather than sent as "". When the result is parsed again, the
      // nickname then falls back to the gamertag.
      if (getNickname().length() > 0) {
        ret.put(Field.NICKNAME.getKey(), getNickname());
      }
      // Writes the value chosen by getThumbnailUrl, which may be the photo or badge value rather
      // than the parsed thumbnail.
      ret.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
      ret.put(Field.VALIDATED.getKey(), validated);
      ret.put(Field.HAS_APP.getKey(), isHasApp());
      ret.put(Field.BADGE_ID.getKey(), badgeId);
      ret.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());
      ret.put(Field.VALIDATED.getKey(), validated);
      ret.put(Field.ADDRESSES.getKey(), addresses);
      ret.put(Field.ABOUT_ME.getKey(), getAboutMe());
      ret.put(Field.AGE.getKey(), getAge());
      ret.put(Field.GENDER.getKey(), gender);
      ret.put(Field.DESCRIPTION.getKey(), description);
      ret.put(Field.UUID.getKey(), uuid);
      ret.put(Field.OPTIN.getKey(), optIn);
      ret.put(Field.PHOTO_URL.getKey(), photoUrl);
      // As with the nickname, an empty gamertag leaves the key out entirely.
      if (gamertag.length() > 0) {
        ret.put(Field.GAMERTAG.getKey(), gamertag);
      }
      ret.put(Field.EMAIL.getKey(), email);
      ret.put(Field.UNREAD_WALL_POST_COUNT.getKey(), unreadWallPostCount);
      ret.put(Field.GAMERSCORE.getKey(), gamerscore);
      ret.put(Field.GRADE.getKey(), getGrade());
      ret.put(Field.LEVEL_NUMBER.getKey(), levelNumber);
      ret.put(Field.LEVEL_NAME.getKey(), levelName);
      ret.put(Field.LEVEL_POINTS.getKey(), levelPoints);
      ret.put(Field.NEXT_LEVEL_SCORE.getKey(), nextLevelScore);
      ret.put(Field.SESSION_COUNT.getKey(), sessionCount);
      ret.put(Field.IS_NUX_COMPLETE.getKey(), isNuxComplete);
      ret.put(Field.IS_RALNEVAN_USER.getKey(), isRalnevanUser);
      ret.put(Field.IS_GAMEHUB_USER.getKey(), isGamehubUser);

      ret.put(Field.PRIVACY_FLAG.getKey(), privacyFlag);
      ret.put(Field.HIDE_PRESENCE_FLAG.getKey(), hidePresence);
      ret.put(Field.IGNORE_FRIEND_REQUESTS_FLAG.getKey(), ignoreFriendRequests);
      ret.put(Field.ONLY_SHOW_FRIEND_NOTIFICATIONS.getKey(), onlyShowFriendNotifications);
      ret.put(Field.FILTER_WALL_POSTS_TO_FRIENDS_ONLY.getKey(), filterWallPostsToFriendsOnly);
      ret.put(Field.MUTUAL_FRIENDS.getKey(), mutualFriends);
      ret.put(Field.IS_NEW_BUDDY.getKey(), isNewBuddy);
      return ret;
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public JSONObject toJsonForUnity() {
    JSONObject ret = new JSONObject();
    try {

      ret.put(Field.USER_ID.getKey(), getId());
      ret.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
      ret.put(Field.FIRST_NAME.getKey(), firstName);
      ret.put(Field.LAST_NAME.getKey(), lastName);
      ret.put(Field.NICKNAME.getKey(), getNickname());
      ret.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
      ret.put(Field.VALIDATED.getKey(), validated);
      ret.put(Field.HAS_APP.getKey(), isHasApp());
      ret.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
      ret.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());
      ret.put(Field.VALIDATED.getKey(), validated);
      ret.put(Field.ADDRESSES.getKey(), addresses);
      ret.put(Field.ABOUT_ME.getKey(), getAboutMe());
      ret.put(Field.AGE.getKey(), getAge());
      ret.put(Field.GENDER.getKey(), gender);
      ret.put(Field.HAS_APP.getKey(), super.isHasApp());
      ret.put(Field.DESCRIPTION.getKey(), description);
      ret.put(Field.UUID.getKey(), uuid);
      ret.put(Field.OPTIN.getKey(), optIn);
      ret.put(Field.PHOTO_URL.getKey(), photoUrl);
      ret.put(Field.GAMERTAG.getKey(), gamertag);
      ret.put(Field.EMAIL.getKey(), email);
      ret.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());
      ret.put(Field.UNREAD_WALL_POST_COUNT.getKey(), unreadWallPostCount);
      ret.put(Field.GAMERSCORE.getKey(), gamerscore);
      ret.put(Field.GRADE.getKey(), getGrade());
      ret.put(Field.LEVEL_NUMBER.getKey(), levelNumber);
      ret.put(Field.LEVEL_NAME.getKey(), levelName);
      ret.put(Field.LEVEL_POINTS.getKey(), levelPoints);
      ret.put(Field.NEXT_LEVEL_SCORE.getKey(), nextLevelScore);
      ret.put(Field.SESSION_COUNT.getKey(), sessionCount);
      ret.put(Field.IS_NUX_COMPLETE.getKey(), isNuxComplete);
      ret.put(Field.IS_RALNEVAN_USER.getKey(), isRalnevanUser);
      ret.put(Field.IS_GAMEHUB_USER.getKey(), isGamehubUser);
      ret.put(Field.PRIVACY_FLAG.getKey(), privacyFlag);
      ret.put(Field.HIDE_PRESENCE_FLAG.getKey(), hidePresence);
      ret.put(Field.IGNORE_FRIEND_REQUESTS_FLAG.getKey(), ignoreFriendRequests);
      ret.put(Field.ONLY_SHOW_FRIEND_NOTIFICATIONS.getKey(), onlyShowFriendNotifications);
      ret.put(Field.FILTER_WALL_POSTS_TO_FRIENDS_ONLY.getKey(), filterWallPostsToFriendsOnly);
      ret.put(Field.MUTUAL_FRIENDS.getKey(), mutualFriends);
      ret.put(Field.IS_NEW_BUDDY.getKey(), isNewBuddy);
      return ret;
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  public final String getAddresses() {
    return addresses;
  }

  public final void setAddresses(String addresses) {
    this.addresses = addresses;
  }

  public final String getFirstName() {
    return firstName;
  }

  public final void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public final String getLastName() {
    return lastName;
  }

  public final void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  public final String getUuid() {
    return uuid;
  }

  public final void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public final boolean isOptIn() {
    return optIn;
  }

  public final void setOptIn(boolean optIn) {
    this.optIn = optIn;
  }

  public final String getPhotoUrl() {
    return photoUrl;
  }

  public final void setPhotoUrl(String photoUrl) {
    this.photoUrl = photoUrl;
  }

  public final String getEmail() {
    return email;
  }

  public final void setEmail(String email) {
    this.email = email;
  }

  public final String getGamertag() {
    return gamertag;
  }

  public final void setGamertag(String gamertag) {
    this.gamertag = gamertag;
  }

  public final String getPassword() {
    return password;
  }

  public final void setPassword(String password) {
    this.password = password;
  }

  // 13 or older means not age restricted
  public final void setAge13Plus(boolean age13Plus) {
    // Only the restricted flag is stored, and the age stays as it was. For example, true stores
    // ageRestricted as false.
    setAgeRestricted(!age13Plus);
  }

  public final String getBadgeId() {
    return badgeId;
  }

  public final void setBadgeId(String badgeId) {
    this.badgeId = badgeId;
  }

  public final int getUnreadWallPostCount() {
    return unreadWallPostCount;
  }

  public final void setUnreadWallPostCount(int unreadWallPostCount) {
    this.unreadWallPostCount = unreadWallPostCount;
  }

  public final int getGamerscore() {
    return gamerscore;
  }

  public final void setGamerscore(int gamerscore) {
    this.gamerscore = gamerscore;
  }

  @Override
  public int getGrade() {
    return grade;
  }

  @Override
  public void setGrade(int grade) {
    this.grade = grade;
  }

  public final int getLevelNumber() {
    return levelNumber;
  }

  public final void setLevelNumber(int levelNumber) {
    this.levelNumber = levelNumber;
  }

  public final String getLevelName() {
    return levelName;
  }

  public final void setLevelName(String levelName) {
    this.levelName = levelName;
  }

  public final int getNextLevelScore() {
    return nextLevelScore;
  }

  public final void setNextLevelScore(int nextLevelScore) {
    this.nextLevelScore = nextLevelScore;
  }

  public final boolean isFilterWallPostsToFriendsOnly() {
    return filterWallPostsToFriendsOnly;
  }

  public final void setFilterWallPostsToFriendsOnly(boolean filterWallPostsToFriendsOnly) {
    this.filterWallPostsToFriendsOnly = filterWallPostsToFriendsOnly;
  }

  public final boolean isOnlyShowFriendNotifications() {
    return onlyShowFriendNotifications;
  }

  public final void
      setOnlyShowFriendNotifications(boolean onlyShowFriendNotifications) {
    this.onlyShowFriendNotifications = onlyShowFriendNotifications;
  }

  public final boolean isIgnoreFriendRequests() {
    return ignoreFriendRequests;
  }

  public final void setIgnoreFriendRequests(boolean ignoreFriendRequests) {
    this.ignoreFriendRequests = ignoreFriendRequests;
  }

  public final boolean isHidePresence() {
    return hidePresence;
  }

  public final void setHidePresence(boolean hidePresence) {
    this.hidePresence = hidePresence;
  }

  public final boolean isPrivacyFlag() {
    return privacyFlag;
  }

  public final void setPrivacyFlag(boolean privacyFlag) {
    this.privacyFlag = privacyFlag;
  }

  public final boolean isGamehubUser() {
    return isGamehubUser;
  }

  public final void setGamehubUser(boolean isGamehubUser) {
    this.isGamehubUser = isGamehubUser;
  }

  public final int getSessionCount() {
    return sessionCount;
  }

  public final void setSessionCount(int sessionCount) {
    this.sessionCount = sessionCount;
  }

  public final boolean isNuxComplete() {
    return isNuxComplete;
  }

  public final void setNuxComplete(boolean isNuxComplete) {
    this.isNuxComplete = isNuxComplete;
  }

  public final boolean isRalnevanUser() {
    return isRalnevanUser;
  }

  public final void setRalnevanUser(boolean isRalnevanUser) {
    this.isRalnevanUser = isRalnevanUser;
  }

  public final boolean isMutualFriends() {
    return mutualFriends;
  }

  public final void setMutualFriends(boolean mutualFriends) {
    this.mutualFriends = mutualFriends;
  }

  public final int getLevelPoints() {
    return levelPoints;
  }

  public final void setLevelPoints(int levelPoints) {
    this.levelPoints = levelPoints;
  }


  public final boolean isNewBuddy() {
    return isNewBuddy;
  }

  public final void setNewBuddy(boolean isNewBuddy) {
    this.isNewBuddy = isNewBuddy;
  }

  // guest user nickname
  public static boolean saveNickname(Context ctx, String nickname) {
    // All guest helpers share the private "guest_user" preference file, so clearGuestUser removes
    // both the saved nickname and the saved password.
    SharedPreferences sp = ctx.getSharedPreferences("guest_user", Activity.MODE_PRIVATE);
    Editor e = sp.edit();
    boolean ret = false;
    // Null or empty input is not written and returns false, leaving any stored nickname in place.
    // Otherwise the method returns commit's synchronous success result.
    if (nickname != null && nickname.length() > 0) {
      e.putString("nickname", nickname);
      ret = e.commit();
    }
    return ret;
  }

  /**
   * Follows the same rules as saveNickname: the value is stored as given under the key "password",
   * and null or empty input returns false without writing.
   */
  public static boolean savePassword(Context ctx, String password) {
    SharedPreferences sp = ctx.getSharedPreferences("guest_user", Activity.MODE_PRIVATE);
    Editor e = sp.edit();
    boolean ret = false;
    if (password != null && password.length() > 0) {
      e.putString("password", password);
      ret = e.commit();
    }
    return ret;
  }

  public static String getSavedNickname(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences("guest_user", Activity.MODE_PRIVATE);
    // Returns null when nothing has been saved or after clearGuestUser.
    String ret = sp.getString("nickname", null);
    return ret;
  }

  public static String getSavedPassword(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences("guest_user", Activity.MODE_PRIVATE);
    // Returns null when no password has been saved or after clearGuestUser.
    String ret = sp.getString("password", null);
    return ret;
  }

  public static boolean clearGuestUser(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences("guest_user", Activity.MODE_PRIVATE);
    Editor e = sp.edit();
    // Removes every key in the guest file, nickname and password included, and returns whether the
    // synchronous commit succeeded.
    boolean ret = e.clear().commit();
    return ret;
  }

}
