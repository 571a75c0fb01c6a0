// Stand-in for the Facebook class of Facebook's old Android SDK (com.facebook.android): no network
// and no sign-in screen. It signs in the person that a run sets with setPerson and answers the
// Graph "me" request and the friends FQL query from that person (AsyncFacebookRunner calls
// answer); sign-in and dialogs complete at once, or are cancelled when the run says so.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static JSONObject person;
    private static Map<String, String> friends;
    private static boolean cancel;
    private static int posts;
    private static Bundle lastDialog;

    private String accessToken;
    private long accessExpires;

    /**
     * The person who signs in from now on (null id: nobody), with friends by id to name; cancel:
     * the sign-in and the dialogs are cancelled.
     */
    public static synchronized void setPerson(String id, String name, String email, Map<String, String> friends,
                    boolean cancel) throws JSONException {
        String[] names = name == null ? new String[0] : name.split(" ", 2);
        person = id == null ? null : new JSONObject().put("id", id).put("name", name).put("email", email)
                        .put("first_name", names.length > 0 ? names[0] : "").put("last_name", names.length > 1 ? names[1] : "");
        Facebook.friends = friends == null ? Collections.<String, String>emptyMap() : friends;
        Facebook.cancel = cancel;
    }

    /** The app id is not checked. */
    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** A token that has not expired (0: never expires). */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** A valid session is extended by an hour; the listener is not called. */
    public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
        if (isSessionValid()) {
            accessExpires = System.currentTimeMillis() + 3600000L;
        }
        return isSessionValid();
    }

    /** Signs the person in at once, with a token for that person that lasts an hour. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        synchronized (Facebook.class) {
            if (person == null || cancel) {
                listener.onCancel();
                return;
            }
            accessToken = "token-" + person.optString("id");
        }
        accessExpires = System.currentTimeMillis() + 3600000L;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", "3600");
        listener.onComplete(values);
    }

    /** No sign-in activity is started, so no result comes back here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }

    /** The parameters of the last dialog opened, with its action under "action". */
    public static synchronized Bundle lastDialog() {
        return lastDialog;
    }

    /** The dialog posts at once and answers the new post's id. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        synchronized (Facebook.class) {
            lastDialog = new Bundle(parameters);
            lastDialog.putString("action", action);
            if (person == null || cancel) {
                listener.onCancel();
                return;
            }
            values.putString("post_id", person.optString("id") + "_" + ++posts);
        }
        listener.onComplete(values);
    }

    /**
     * The reply to a Graph request (path null: an old REST call, of which only "fql.query"), given
     * the token of the person who is signed in.
     */
    static synchronized String answer(Facebook facebook, String path, Bundle parameters, String method) throws JSONException {
        if (person == null || !facebook.isSessionValid()
                        || !facebook.getAccessToken().equals("token-" + person.getString("id"))) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"The session is invalid\"}}";
        }
        if (path == null && "fql.query".equals(parameters.getString("method"))) {
            return fql(parameters.getString("query"));
        } else if ("DELETE".equals(method) && "/me/permissions".equals(path)) {
            return "true";
        } else if ("me".equals(path)) {
            return person.toString();
        }
        return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\"}}";
    }

    /** Friends of me() sorted by name, with the selected fields, LIMIT offset,count. */
    private static String fql(String query) throws JSONException {
        Matcher m = Pattern.compile("SELECT (.+) FROM user WHERE uid IN \\( SELECT uid2 FROM friend WHERE uid1 = me\\(\\) \\)"
                        + " ORDER BY name ASC LIMIT (\\d+),(\\d+)").matcher(query);
        if (!m.matches()) {
            return "{\"error_code\":601,\"error_msg\":\"Parser error\"}";
        }
        List<Map.Entry<String, String>> sorted = new ArrayList<>(friends.entrySet());
        sorted.sort(Map.Entry.comparingByValue());
        JSONArray rows = new JSONArray();
        int offset = Integer.parseInt(m.group(2)), count = Integer.parseInt(m.group(3));
        for (int i = offset; i < sorted.size() && i < offset + count; i++) {
            JSONObject row = new JSONObject();
            for (String field : m.group(1).split(",\\s*")) {
                String id = sorted.get(i).getKey();
                row.put(field, field.equals("uid") ? id : field.equals("name") ? sorted.get(i).getValue()
                                : "https://localhost/pictures/" + id + ".jpg");
            }
            rows.put(row);
        }
        return rows.toString();
    }
}
