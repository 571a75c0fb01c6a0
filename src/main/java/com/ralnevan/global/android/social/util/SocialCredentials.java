/*
 * Holds a social account's id, token and type, which are never reassigned after construction.
 * toJson writes them to JSON under social_type, social_id and social_token.
 */
package com.ralnevan.global.android.social.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialCredentials {

    private String socialType = "";
    private String socialId = "";
    private String socialToken = "";

    /**
     * The parameter order is id, token, type, which differs from the field order. A null argument
     * replaces the empty-string default.
     */
    public SocialCredentials(String id, String token, String type) {
        this.socialType = type;
        this.socialId = id;
        this.socialToken = token;
    }

    public final String getSocialType() {
        return socialType;
    }

    public final String getSocialId() {
        return socialId;
    }

    public final String getSocialToken() {
        return socialToken;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // If a field is null, org.json's put removes that key, so it is left out of the
            // result.
            json.put("social_type", socialType);
            json.put("social_id", socialId);
            json.put("social_token", socialToken);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
