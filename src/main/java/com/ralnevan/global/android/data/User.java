package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User provides information about a user.
 * <p/>
 * Specifies fields that can be queried from backend.
 */
@PublicAPI
public class User implements Parcelable, TunnelTransmittable {
  /**
   * User information {@link User.Field}s.
   */
  public enum Field {
    /**
     * Each key is the JSON name read by setFromJson and written by toJson, toJsonForUnity and the
     * tunnel, so renaming one changes the wire format in all of them.
     */
    ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME("aboutMe"),
    AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), HAS_APP("hasApp"), THUMBNAIL_URL(
    "thumbnailUrl"), AGE_RESTRICTED("ageRestricted"), GRADE("grade");
    private String mKey;

    Field(String key) {
      this.mKey = key;
    }

    public String getKey() {
      return this.mKey;
    }
  }

  private String id = "";
  private String displayName = "";
  private String nickname = "";
  private String aboutMe = "";
  private int age = 0;
  private String birthday = "";
  private String gender = "";
  private boolean hasApp = false;
  private String thumbnailUrl = "";
  private boolean ageRestricted = false;
  /**
   * User grade; Auth sets 2 for an upgraded guest.
   */
  private int grade = 0;
  /**
   * The JSON this user was built from, as the server sent it.
   */
  private JSONObject jsonObject;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getAboutMe() {
    return aboutMe;
  }

  public void setAboutMe(String aboutMe) {
    this.aboutMe = aboutMe;
  }

  public int getAge() {
    return age;
  }

  public void setAge(int age) {
    this.age = age;
  }

  public String getBirthday() {
    return birthday;
  }

  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  public String getGender() {
    return gender;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  /**
   * Does the user have the hosting application.
   */
  public boolean isHasApp() {
    return hasApp;
  }

  public void setHasApp(boolean hasApp) {
    this.hasApp = hasApp;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  public boolean getIsAgeRestricted() {
    return ageRestricted;
  }

  public void setAgeRestricted(boolean ageRestricted) {
    this.ageRestricted = ageRestricted;
  }

  public int getGrade() {
    return grade;
  }

  public void setGrade(int grade) {
    this.grade = grade;
  }

  public void setJsonObject(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  /**
   * Create User instance with a JSONObject.
   */
  static public User createFromJson(JSONObject jsonObject) {
    User user = new User();
    user.setFromJson(jsonObject);
    return user;
  }

  /**
   * Set User instance with a JSONObject. A missing key becomes an empty string, 0 or false.
   */
  public void setFromJson(JSONObject jsonObject) {
    updateWithJsonObjectFromTunnel(jsonObject);
  }

  /**
   * Return a User JSONObject representation.
   */
  public JSONObject toJson() {
    return userJson();
  }

  /**
   * Return a User JSONObject representation for Unity; same fields as toJson.
   */
  public JSONObject toJsonForUnity() {
    return userJson();
  }

  /**
   * Subclasses override toJson and setFromJson with their server formats; the tunnel always
   * carries the keys of {@link User.Field}, through the (possibly overridden) accessors.
   */
  private JSONObject userJson() {
    JSONObject json = new JSONObject();
    try {
      json.put(Field.ID.getKey(), getId());
      json.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
      json.put(Field.NICKNAME.getKey(), getNickname());
      json.put(Field.ABOUT_ME.getKey(), getAboutMe());
      json.put(Field.AGE.getKey(), getAge());
      json.put(Field.BIRTHDAY.getKey(), getBirthday());
      json.put(Field.GENDER.getKey(), getGender());
      json.put(Field.HAS_APP.getKey(), isHasApp());
      json.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
      json.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());
      json.put(Field.GRADE.getKey(), getGrade());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json;
  }

  @Override
  public String toJsonStringForTunnel() {
    return TunnelJson.toTunnelString("User", userJson());
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    setId(jsonObject.optString(Field.ID.getKey()));
    setDisplayName(jsonObject.optString(Field.DISPLAY_NAME.getKey()));
    setNickname(jsonObject.optString(Field.NICKNAME.getKey()));
    setAboutMe(jsonObject.optString(Field.ABOUT_ME.getKey()));
    setAge(jsonObject.optInt(Field.AGE.getKey()));
    setBirthday(jsonObject.optString(Field.BIRTHDAY.getKey()));
    setGender(jsonObject.optString(Field.GENDER.getKey()));
    setHasApp(jsonObject.optBoolean(Field.HAS_APP.getKey()));
    setThumbnailUrl(jsonObject.optString(Field.THUMBNAIL_URL.getKey()));
    setAgeRestricted(jsonObject.optBoolean(Field.AGE_RESTRICTED.getKey()));
    setGrade(jsonObject.optInt(Field.GRADE.getKey()));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes the tunnel JSON; subclasses that are read back from a Parcel write their own fields.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(userJson().toString());
  }
}
