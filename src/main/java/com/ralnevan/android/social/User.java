package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User provides information about a user.
 * <p/>
 * Specifies fields that can be queried from backend.
 */
@Deprecated
public class User {
  /**
   * User information {@link User.Field}s.
   */
  public enum Field {
    /**
     * Each key is the JSON name used by setFromJson, toJson, toJsonForUnity and fieldsToJsonArray,
     * so renaming one changes the wire format in all four places.
     */
    ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME("aboutMe"),
    AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), HAS_APP("hasApp"), THUMBNAIL_URL(
    "thumbnailUrl"), JOB_TYPE("jobType"), BLOOD_TYPE("bloodType"), AGE_RESTRICTED(
    "ageRestricted"), IS_VERIFIED("isVerified"),;
    private String mKey;

    Field(String key) {
      this.mKey = key;
    }

    public String getKey() {
      return this.mKey;
    }


  }

  ;
  /**
   * Unique user id.
   */
  private String id = "";
  /**
   * Displayable name.
   */
  private String displayName = "";
  /**
   * Displayable nickname.
   */
  private String nickname = "";
  /**
   * User self description.
   */
  private String aboutMe = "";
  /**
   * Age, optional.
   */
  private int age = 0;
  /**
   * Birth date, optional.
   */
  private String birthday = "";
  /**
   * Gender, optional.
   */
  private String gender = "";
  /**
   * Does the user has the hosting application.
   */
  private boolean hasApp = false;
  /**
   * Url for user's thumbnail photo.
   */
  private String thumbnailUrl = "";
  /**
   * Job type, optional.
   */
  private String jobType = "";
  /**
   * Blood type, optional.
   */
  private String bloodType = "";
  /**
   * Determines if the user is age restricted.
   */
  private boolean ageRestricted = false;
  /**
   * Is the user verified.
   */
  private boolean verified = false;

  /**
   * Transform a list of Field values into JSONArray
   *
   * @param fields List of Field
   * @return JSONArray of fields only.
   */
  static public JSONArray fieldsToJsonArray(Field[] fields) {
    // A null array selects the default set: id, displayName, hasApp and thumbnailUrl. An empty
    // array is not null and gives an empty JSONArray. A null element throws NullPointerException
    // when getKey is called.
    User.Field[] fieldsToUse = fields == null ?
        new User.Field[]{
            User.Field.ID,
            User.Field.DISPLAY_NAME,
            User.Field.HAS_APP,
            User.Field.THUMBNAIL_URL
        }
        : fields;
    JSONArray jsonArray = new JSONArray();
    // Keys are added in array order, and duplicates are kept.
    for (User.Field field : fieldsToUse) {
      jsonArray.put(field.getKey());
    }
    return jsonArray;
  }

  /**
   * Get unique user id.
   *
   * @return unique user id.
   */
  public String getId() {
    return id;
  }

  /**
   * Set unique user id.
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Get displayable name.
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Set displayable name.
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Get displayable nickname.
   */
  public String getNickname() {
    return nickname;
  }

  /**
   * Set displayable nickname.
   */
  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  /**
   * Get user self description.
   */
  public String getAboutMe() {
    return aboutMe;
  }

  /**
   * Set user self description.
   */
  public void setAboutMe(String aboutMe) {
    this.aboutMe = aboutMe;
  }

  /**
   * Get age.
   */
  public int getAge() {
    return age;
  }

  /**
   * Set age.
   */
  public void setAge(int age) {
    this.age = age;
  }

  /**
   * Get birth date.
   */
  public String getBirthday() {
    return birthday;
  }

  /**
   * Set birth date.
   */
  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  /**
   * Get gender.
   */
  public String getGender() {
    return gender;
  }

  /**
   * Set gender.
   */
  public void setGender(String gender) {
    this.gender = gender;
  }

  /**
   * Does the user has the hosting application.
   */
  public boolean isHasApp() {
    return hasApp;
  }

  /**
   * Set &quotDoes the user has the hosting application&quot.
   */
  public void setHasApp(boolean hasApp) {
    this.hasApp = hasApp;
  }

  /**
   * Get url for user's thumbnail photo.
   */
  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  /**
   * Set url for user's thumbnail photo.
   */
  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  /**
   * Get job type.
   */
  public String getJobType() {
    return jobType;
  }

  /**
   * Set job type.
   */
  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  /**
   * Get blood type.
   */
  public String getBloodType() {
    return bloodType;
  }

  /**
   * Set blood type.
   */
  public void setBloodType(String bloodType) {
    this.bloodType = bloodType;
  }

  /**
   * Determines if the user is age restricted.
   */
  public boolean isAgeRestricted() {
    return ageRestricted;
  }

  /**
   * Set if the user is age restricted
   */
  public void setAgeRestricted(boolean ageRestricted) {
    this.ageRestricted = ageRestricted;
  }

  /**
   * Returns users verified status.
   */
  public boolean isVerified() {
    return verified;
  }

  /**
   * Sets users verified status.
   */
  public void setIsVerified(boolean isVerified) {
    // The field is named verified, but the JSON key is isVerified.
    this.verified = isVerified;
  }

  /**
   * Create User instance with a JSONObject.
   *
   * @param jsonObject JSONObject to create User from.
   * @return User created from JSONObject.
   */
  static public User createFromJson(JSONObject jsonObject) {
    // A null jsonObject throws NullPointerException inside setFromJson.
    User user = new User();
    user.setFromJson(jsonObject);
    return user;
  }

  /**
   * Set User instance with a JSONObject.
   *
   * @param jsonObject JSONObject to create User from.
   */
  public void setFromJson(JSONObject jsonObject) {
    // Every field is overwritten here. A missing key becomes an empty string, 0 or false rather
    // than keeping the earlier value, so a partial object clears the fields it omits.
    setId(jsonObject.optString(User.Field.ID.getKey()));
    setDisplayName(jsonObject.optString(User.Field.DISPLAY_NAME.getKey()));
    setNickname(jsonObject.optString(User.Field.NICKNAME.getKey()));
    setAboutMe(jsonObject.optString(User.Field.ABOUT_ME.getKey()));
    setAge(jsonObject.optInt(User.Field.AGE.getKey()));
    setBirthday(jsonObject.optString(User.Field.BIRTHDAY.getKey()));
    setGender(jsonObject.optString(User.Field.GENDER.getKey()));
    setHasApp(jsonObject.optBoolean(User.Field.HAS_APP.getKey()));
    setThumbnailUrl(jsonObject.optString(User.Field.THUMBNAIL_URL.getKey()));
    setJobType(jsonObject.optString(User.Field.JOB_TYPE.getKey()));
    setBloodType(jsonObject.optString(User.Field.BLOOD_TYPE.getKey()));
    setAgeRestricted(jsonObject.optBoolean(User.Field.AGE_RESTRICTED.getKey()));
    setIsVerified(jsonObject.optBoolean(User.Field.IS_VERIFIED.getKey()));
  }

  /**
   * Return a User JSONObject representation
   */
  public JSONObject toJson() {
    // org.json drops a key when put with a null value. A string set to null through a setter is
    // left out here and reads back as an empty string through setFromJson.
    JSONObject json = new JSONObject();
    try {
      json.put(User.Field.ID.getKey(), this.getId());
      json.put(User.Field.DISPLAY_NAME.getKey(), this.getDisplayName());
      json.put(User.Field.NICKNAME.getKey(), this.getNickname());
      json.put(User.Field.ABOUT_ME.getKey(), this.getAboutMe());
      json.put(User.Field.AGE.getKey(), this.getAge());
      json.put(User.Field.BIRTHDAY.getKey(), this.getBirthday());
      json.put(User.Field.GENDER.getKey(), this.getGender());
      json.put(User.Field.HAS_APP.getKey(), this.isHasApp());
      json.put(User.Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
      json.put(User.Field.JOB_TYPE.getKey(), this.getJobType());
      json.put(User.Field.BLOOD_TYPE.getKey(), this.getBloodType());
      json.put(User.Field.AGE_RESTRICTED.getKey(), this.isAgeRestricted());
      json.put(User.Field.IS_VERIFIED.getKey(), this.isVerified());
    } catch (JSONException e) {
      //Should never fail
      e.printStackTrace();
    }
    return json;
  }


  /**
   * Return a User JSONObject representation for Unity; same fields as toJson.
   */
  public JSONObject toJsonForUnity() {
    // This must list the same keys as toJson; when a field is added, update both methods together.
    JSONObject json = new JSONObject();
    try {
      json.put(User.Field.ID.getKey(), this.getId());
      json.put(User.Field.DISPLAY_NAME.getKey(), this.getDisplayName());
      json.put(User.Field.NICKNAME.getKey(), this.getNickname());
      json.put(User.Field.ABOUT_ME.getKey(), this.getAboutMe());
      json.put(User.Field.AGE.getKey(), this.getAge());
      json.put(User.Field.BIRTHDAY.getKey(), this.getBirthday());
      json.put(User.Field.GENDER.getKey(), this.getGender());
      json.put(User.Field.HAS_APP.getKey(), this.isHasApp());
      json.put(User.Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
      json.put(User.Field.JOB_TYPE.getKey(), this.getJobType());
      json.put(User.Field.BLOOD_TYPE.getKey(), this.getBloodType());
      json.put(User.Field.AGE_RESTRICTED.getKey(), this.isAgeRestricted());
      json.put(User.Field.IS_VERIFIED.getKey(), this.isVerified());
    } catch (JSONException e) {
      //Should never fail
      e.printStackTrace();
    }
    return json;
  }
};
