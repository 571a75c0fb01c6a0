package com.ralnevan.ww.android.network.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Stores the credentials for oAuth.
 */
public class Credentials implements Parcelable, Serializable, Cloneable {

    /**
     * Kept fixed so serialized instances stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Rebuilds instances written by writeToParcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return new Credentials(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new Credentials[size];
        }
    };

    /**
     * The JSON keys read by setFromJSON.
     */
    public enum Field {
        OAUTH2_TOKEN("oauth2_token"),
        OAUTH_TOKEN("oauth_token"),
        AUTH_TOKEN("auth_token"),
        OAUTH_SECRET("oauth_secret");

        private String mKey;

        Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }

    private String consumerKey;
    private String consumerSecret;

    // tokens
    private String auth_token;
    private String oauth_token;
    private String oauth_tokenSecret;
    /** oauth 2.0 token key*/
    private String tokenv2;

    /**
     * Consumer key, consumer secret and the OAuth 2.0 token start as null,
     * the other tokens as empty strings.
     */
    public Credentials() {
        this.consumerKey = null;
        this.consumerSecret = null;

        this.auth_token = "";
        this.oauth_token = "";
        this.oauth_tokenSecret = "";
        this.tokenv2 = null;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. tokenv2 is read only while data
     * remains, so a parcel holding only the first five strings leaves it null.
     */
    public Credentials(Parcel in) {
        this();
        consumerKey = in.readString();
        consumerSecret = in.readString();
        auth_token = in.readString();
        oauth_token = in.readString();
        oauth_tokenSecret = in.readString();
        if (in.dataAvail() > 0) {
            tokenv2 = in.readString();
        }
    }

    /**
     * @param obj
     *            source JSON object to extract data from.
     */
    public Credentials(JSONObject obj) {
        this();
        setFromJSON(obj);
    }

    /**
     * Initialize the values of the current object from the JSON object
     * parameter
     *
     * @param obj
     *            source JSON object to extract data from.
     */
    public void setFromJSON(JSONObject obj) {
        // optString returns "" for a missing key. After this call every token is non-null, and an
        // absent OAuth 2.0 token becomes "" rather than null. Consumer key and secret keep their
        // values.
        setOAuth2Token(obj.optString(Field.OAUTH2_TOKEN.getKey()));
        setOAuthToken(obj.optString(Field.OAUTH_TOKEN.getKey()));
        setAuth_token(obj.optString(Field.AUTH_TOKEN.getKey()));
        setOAuthTokenSecret(obj.optString(Field.OAUTH_SECRET.getKey()));
        obj.optJSONObject("profile");
    }

    /**
     * @return the consumerKey
     */
    public String getConsumerKey() {
        return consumerKey;
    }

    /**
     * @param consumerKey
     *            the consumerKey to set
     */
    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    /**
     * @return the consumerSecret
     */
    public String getConsumerSecret() {
        return consumerSecret;
    }

    /**
     * @param consumerSecret
     *            the consumerSecret to set
     */
    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    /**
     * Returns true if oAuth Token is set (doesn't actually validate the token)
     *
     * @return true if oAuth Token length > 0, false otherwise.
     */
    public boolean hasOAuthToken() {
        return getOAuthToken() != null && getOAuthToken().length() > 0;
    }

    /**
     * @return the oAuthToken
     */
    public String getOAuthToken() {
        return oauth_token;
    }

    /**
     * @param aOAuthToken
     *            the oAuthToken to set
     */
    public void setOAuthToken(String aOAuthToken) {
        this.oauth_token = aOAuthToken;
    }

    /**
     * @return the oAuthTokenSecret
     */
    public String getOAuthTokenSecret() {
        return oauth_tokenSecret;
    }

    /**
     * @param aOAuthTokenSecret
     *            the oAuthTokenSecret to set
     */
    public void setOAuthTokenSecret(String aOAuthTokenSecret) {
        this.oauth_tokenSecret = aOAuthTokenSecret;
    }

    /**
     * @return the oAuth2Token
     */
    public String getOAuth2Token() {
        return this.tokenv2;
    }

    /**
     * @param aOAuth2Token
     *            the oAuth2Token to set
     */
    public void setOAuth2Token(String aOAuth2Token) {
        this.tokenv2 = aOAuth2Token;
    }

    /**
     * Same test as hasOAuthToken: true only for a non-null, non-empty auth token.
     */
    public boolean hasAuth_Token() {
        return getAuth_token() != null && getAuth_token().length() > 0;
    }

    /**
     * @return the auth_token
     */
    public String getAuth_token() {
        return this.auth_token;
    }

    /**
     * @param auth_token
     *            the auth_token to set
     */
    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * super.clone is a shallow copy, so the copy shares the String fields. The catch cannot run
     * because the class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Should not happen", ex);
        }
    }

    /**
     * Clear all the tokens and secrets from the credentials.
     */
    public void clearTokens() {
        // Tokens become "", so hasOAuthToken and hasAuth_Token return false afterwards. The OAuth
        // 2.0 token also becomes "", not the constructor's null. Consumer key and secret are kept.
        setAuth_token("");
        setOAuth2Token("");
        setOAuthToken("");
        setOAuthTokenSecret("");
    }

    /**
     * This write order is the read order in Credentials(Parcel). tokenv2 is written last, which
     * lets the reader treat it as optional.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(consumerKey);
        dest.writeString(consumerSecret);
        dest.writeString(auth_token);
        dest.writeString(oauth_token);
        dest.writeString(oauth_tokenSecret);
        dest.writeString(tokenv2);
    }
}
