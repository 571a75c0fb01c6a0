/*
 * Holds one user's profile fields and credential strings, and converts them to and from JSON. The
 * Field enum supplies every JSON key the class reads or writes. setFromJson fills the id, names,
 * thumbnail, validated flag and tokens, and prefers one key over another where two can hold the
 * same value. toJson writes keys that setFromJson accepts, so its output can be read back in.
 * toJsonForUnity writes a separate profile view that has no tokens.
 */
package com.ralnevan.jp.android.data;

import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most accessors simply override User's and store into the private fields below, with no
 * validation or null checks.
 */
public class MBJUser extends User {

    /**
     * Fields start as empty string, false or zero, so getters give those values until a setter or
     * setFromJson assigns them.
     */
    private String id = "";
    private boolean validated = false;
    private String oauth2Token = "";
    private String oauthToken = "";
    private String authToken = "";
    private String oauthSecret = "";
    private String displayName = "";
    private String nickname = "";
    private String aboutMe = "";
    private int age = 0;
    private String birthday = "";
    private String gender = "";    
    private boolean hasApp = false;
    private String thumbnailUrl = "";
    private String jobType = "";
    private String bloodType = "";
    private boolean ageRestricted = false;
    
    /**
     * Several constants name alternative keys for the same value: USER_ID or ID for the id,
     * GAMERTAG for the display name or nickname, and BADGE_ID or THUMBNAIL_URL for the thumbnail.
     */
    public enum Field {

        ID("id"),
        ABOUT_ME("aboutMe"),
        ADDRESSES("addresses"),
        AGE("age"),
        AGE_RESTRICTED("ageRestricted"),
        BIRTHDAY("birthday"),
        USER_ID("user_id"),
        GAMERTAG("gamertag"),
        BADGE_ID("badge_id"),
        OAUTH2_TOKEN("oauth2_token"),
        OAUTH_TOKEN("oauth_token"),
        AUTH_TOKEN("auth_token"),
        OAUTH_SECRET("oauth_secret"),
        RECORDID("recordId"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        DESCRIPTION("description"),
        MESSAGES("messages"),
        VALIDATED("validated"),
        UUID("uuid"),
        OPTIN("optin"),
        PHOTO_URL("photo_url"),
        EMAIL("email"), 
        DISPLAY_NAME("displayName"),
        NICKNAME("nickname"),
        GENDER("gender"),
        HAS_APP("hasApp"),
        THUMBNAIL_URL("thumbnailUrl"),
        JOB_TYPE("jobType"),
        BLOOD_TYPE("bloodType"),
        IS_VERIFIED("isVerified");

        /**
         * Constructor (private).
         *
         * @param key    The Json key value of the path element to return.
         */
        Field(final String key) {
            mKey = key;
        }

        /**
         * Get the Json key value.
         *
         * @return the Json key value of the node.
         */
        public final String getKey(){
            return mKey;
        }

        private String mKey;
    }
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(final String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    @Override
    public String getAboutMe() {
        return aboutMe;
    }

    @Override
    public void setAboutMe(final String aboutMe) {
        this.aboutMe = aboutMe;
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public void setAge(final int age) {
        this.age = age;
    }

    @Override
    public String getBirthday() {
        return birthday;
    }

    @Override
    public void setBirthday(final String birthday) {
        this.birthday = birthday;
    }

    @Override
    public boolean isHasApp() {
        return hasApp;
    }

    @Override
    public void setHasApp(final boolean hasApp) {
        this.hasApp = hasApp;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public void setThumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public void setAgeRestricted(final boolean ageRestricted) {
        this.ageRestricted = ageRestricted;
    }

    @Override
    public boolean getIsAgeRestricted() {
        return ageRestricted;
    }

    @Override
    public void setFromJson(final JSONObject json) {        
        // optString returns an empty string for a missing key, so the length check then falls back
        // to "id"; e.g. {"id":"42"} yields 42, while {"user_id":"7","id":"42"} keeps 7.
        setId(json.optString(Field.USER_ID.getKey()));
        if (getId() == null || getId().length() == 0 ) {
            setId(json.optString(Field.ID.getKey()));
        }
        // The inner optString is only the default, so gamertag wins over displayName; e.g.
        // {"gamertag":"g","displayName":"d"} sets both displayName and nickname to "g", and with
        // neither key both become "".
        setDisplayName(json.optString(Field.GAMERTAG.getKey(), json.optString(Field.DISPLAY_NAME.getKey())));
        setNickname(json.optString(Field.GAMERTAG.getKey(), json.optString(Field.NICKNAME.getKey())));
        // badge_id takes precedence over thumbnailUrl, in the same default pattern as the name
        // fields.
        setThumbnailUrl(json.optString(Field.BADGE_ID.getKey(), json.optString(Field.THUMBNAIL_URL.getKey())));
        // Missing keys reset these fields to false or "", so setFromJson replaces earlier values
        // instead of merging with them; fields not read here keep their previous values.
        validated = json.optBoolean(Field.VALIDATED.getKey());
        oauth2Token = json.optString(Field.OAUTH2_TOKEN.getKey());
        oauthToken = json.optString(Field.OAUTH_TOKEN.getKey());
        authToken = json.optString(Field.AUTH_TOKEN.getKey());
        oauthSecret = json.optString(Field.OAUTH_SECRET.getKey());

    }

    @Override
    public JSONObject toJson() {
        // The id is written under "user_id", and no gamertag or badge_id is written, so feeding
        // this back to setFromJson restores names and thumbnail through the fallback keys.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Field.USER_ID.getKey(), getId());
            jsonObject.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
            jsonObject.put(Field.NICKNAME.getKey(), getNickname());
            jsonObject.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
            jsonObject.put(Field.VALIDATED.getKey(), validated);
            jsonObject.put(Field.OAUTH2_TOKEN.getKey(), oauth2Token);
            jsonObject.put(Field.OAUTH_SECRET.getKey(), oauthSecret);
            jsonObject.put(Field.AUTH_TOKEN.getKey(), authToken);
            jsonObject.put(Field.OAUTH_TOKEN.getKey(), oauthToken);
        } catch (JSONException e) {
            // A failed put only prints the stack trace, and the possibly partial object is still
            // returned.
            e.printStackTrace();
        } 
        return jsonObject;
    }
    
    @Override
    public JSONObject toJsonForUnity() {
        // The id goes under "id" rather than "user_id", and no tokens or secret are included.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Field.ID.getKey(), getId());
            jsonObject.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
            jsonObject.put(Field.NICKNAME.getKey(), getNickname());
            jsonObject.put(Field.ABOUT_ME.getKey(), getAboutMe());
            jsonObject.put(Field.AGE.getKey(), getAge());
            jsonObject.put(Field.BIRTHDAY.getKey(), getBirthday());
            jsonObject.put(Field.GENDER.getKey(), gender);
            jsonObject.put(Field.HAS_APP.getKey(), isHasApp());
            jsonObject.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
            jsonObject.put(Field.JOB_TYPE.getKey(), jobType);
            jsonObject.put(Field.BLOOD_TYPE.getKey(), bloodType);
            jsonObject.put(Field.AGE_RESTRICTED.getKey(), ageRestricted);
            // The validated flag is exposed here under the "isVerified" key.
            jsonObject.put(Field.IS_VERIFIED.getKey(), validated);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return jsonObject;
    }

}
