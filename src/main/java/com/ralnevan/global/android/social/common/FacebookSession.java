/*
 * Keeps one process-wide Facebook SDK session in static fields and uses it to sign users in to the
 * Ralnevan backend, register, link or upgrade accounts, fetch friends and open share and invite
 * dialogs. init restores the access token and expiry from the FBPrefs shared preferences. When no
 * valid session exists, several entry points store a pendingCallback and start
 * FacebookInitActivity; authorize's dialog listener later reports to that callback, which persists
 * the new token. fetchCurrentUser loads the "me" profile once and caches it in userInfo until
 * logout, and later steps read that cache. Graph calls go through AsyncFacebookRunner, with
 * toRequestListener, toDialogListener and FqlQueryListener turning SDK callbacks into
 * FBRequestResult or FBQueryRequestResult calls carrying ErrorMap codes.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.ViralEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialCredentials;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.social.LoginRegHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles Facebook authentication
 */
@PrivateAPI
public class FacebookSession
{
    public static final String TAG = "FacebookSession";

    /**
     * Shared SDK object, null until init or setFacebook runs; when it is null, most methods either
     * report FACEBOOK_INVALID_SESSION at once or call init first.
     */
    private static Facebook facebook                = null;
    /**
     * Set from the "code" entry of an authorize result by the pending callbacks; left unchanged
     * when that entry is missing.
     */
    private static String accessCode                = null;
    /**
     * Permissions requested by authorize. init replaces them on every call, and authorize adds
     * "email" when it is absent, so a null passed to init ends up as just {"email"}.
     */
    private static String[] permissions             = null;
    /**
     * Receives the next authorize outcome. getUserDetails, upgradeGuestUser, loginWithFacebook and
     * ensureSession set it before starting FacebookInitActivity, and it is never cleared, so a
     * later set replaces an earlier one and only the latest flow hears the result.
     */
    private static FBRequestResult pendingCallback  = null;
    /**
     * The FBPrefs store, assigned by init; the token writes after authorize and in logout go
     * through it, so init must have run before them.
     */
    private static SharedPreferences prefs;

    /**
     * Cached "me" profile, filled by fetchCurrentUser on success and cleared only by logout; while
     * it is set, fetchCurrentUser returns it without a network call.
     */
    private static JSONObject userInfo = null;
    /**
     * Context from the last init call; loginWithFacebook starts activities through it and the
     * share and invite dialogs read string resources through it.
     */
    private static Context context = null;

    /**
     * Replaces the SDK object without touching prefs or permissions; a later init keeps this
     * object, because it only creates one when none exists, but still copies the saved token into
     * it.
     */
    public static void setFacebook(Facebook _facebook)
    {
        facebook = _facebook;
    }

    /**
     * Returns the cached profile, or null before a successful fetchCurrentUser or after logout.
     */
    public static JSONObject getUserInfo()
    {
        return userInfo;
    }

    /**
     * Creates the SDK object only once, so repeated calls keep the first app id, while permissions
     * and context are replaced on every call. When the restored token makes the SDK report a valid
     * session, a profile fetch checks it against the server unless a profile is already cached; an
     * empty or error reply clears the in-memory token, so a revoked session stops counting as
     * valid, though FBPrefs still holds the old values.
     */
    public static void init(Context ctx, String facebookAppId, String[] fbPermissions)
    {
        if (facebook == null)
        {
            Logger.debug(TAG, "Creating new Facebook object");
            facebook = new Facebook(facebookAppId);
        }

        permissions = fbPermissions;
        context = ctx;

        // Restore our access key and expiration date from shared prefs
        prefs = ctx.getSharedPreferences("FBPrefs", Context.MODE_PRIVATE);
        // Missing keys yield null and 0, and each is applied only when present, so a fresh install
        // leaves the SDK object without a token and isSessionValid false.
        String access_token = prefs.getString("fb_access_token", null);
        long expires = prefs.getLong("fb_access_expires", 0);
        if (access_token != null)
        {
            facebook.setAccessToken(access_token);
        }
        if (expires != 0)
        {
            facebook.setAccessExpires(expires);
        }

        // If we have a valid session, check that the user is still logged in
        // and try to extend the access token.
        if (facebook.isSessionValid())
        {
            Logger.debug(TAG, "Valid session found, doing random fb network call to see if the user logged out / revoked permissions");
            // The callbacks are empty on purpose: the call matters only for its side effects in
            // fetchCurrentUser, which either caches the profile or clears the token.
            FacebookSession.fetchCurrentUser(new FacebookSession.FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject result) { }

                @Override
                public void onError(Error error) { }

                @Override
                public void onCancel() { }
            });
            // A null listener means the outcome of the token extension is not reported to anyone.
            facebook.extendAccessTokenIfNeeded(ctx, null);
        }
    }

    /**
     * Starts the SDK login from the given FacebookInitActivity and routes the outcome to
     * pendingCallback, so a caller must set pendingCallback before this runs. task is passed to
     * the SDK as the activity request code, which onAuthActivityResult must later hand back
     * together with the activity result.
     */
    public static void authorize(FacebookInitActivity activity, int task)
    {
        Facebook.DialogListener listener = new Facebook.DialogListener()
        {
                @Override
                public void onComplete(Bundle values)
                {
                    // The returned Bundle is copied key by key into JSON so the pending callbacks
                    // can read "code" from it; if a put throws, copying stops and the keys copied
                    // so far are still delivered.
                    JSONObject result = new JSONObject();
                    try {
                        for(String key : values.keySet()) {
                            result.put(key, values.get(key));
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // The activity is dismissed on completion and on cancel, before the callback
                    // runs; the two error paths below do not dismiss it.
                    activity.dismiss();

                    Logger.debug(TAG, "Facebook auth complete. Extending access token if needed");
                    facebook.extendAccessTokenIfNeeded(activity, null);
                    pendingCallback.onSuccess(result);
                }

                @Override
                public void onFacebookError(FacebookError e)
                {
                    Logger.debug(TAG, "Facebook auth error: " + e);
                    // SDK errors and dialog errors both become FACEBOOK_ERROR with the cause
                    // attached.
                    pendingCallback.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
                }

                @Override
                public void onError(DialogError e)
                {
                    Logger.debug(TAG, "Facebook auth error: " + e);
                    pendingCallback.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
                }

                @Override
                public void onCancel()
                {
                    Logger.debug(TAG, "Facebook auth cancel");
                    activity.dismiss();
                    pendingCallback.onCancel();
                }
        };

        // The e-mail is required later: getInitialUserInfo and getInitialUserInfoForUpgrade report
        // MISSING_DATA without it, and loginWithFacebook and registerWithFacebook read it with
        // getString. For example, {"public_profile"} becomes {"public_profile", "email"}, while
        // {"email", "user_friends"} stays as it is. Matching is exact, so "Email" would not count
        // and "email" would still be appended.
        boolean hasEmailPermission = false;
        if (permissions == null)
        {
            permissions = new String[] { "email" };
        }
        else
        {
            // Make sure we always have email permission.
            ArrayList<String> newPermissions = new ArrayList<String>();
            for (String permission : permissions)
            {
                if (permission.equals("email"))
                {
                    hasEmailPermission = true;
                }
                newPermissions.add(permission);
            }

            if (!hasEmailPermission)
            {
                newPermissions.add("email");
            }
            // toArray reuses the old array when the list has the same length and allocates a
            // longer one when "email" was appended. Storing the result back means later calls
            // already find "email" present.
            permissions = newPermissions.toArray(permissions);
        }

        Logger.debug(TAG, "Authorizing Facebook with permissions: " +
                TextUtils.join(", ", permissions));

        facebook.authorize(activity, permissions, task, listener);

    }

    /**
     * Hands an activity result to the SDK so it can finish a login begun by authorize; the SDK
     * then invokes the listener built there, which reports to pendingCallback.
     */
    public static void onAuthActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.debug(TAG, "Facebook auth callback");
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Returns a cached userInfo synchronously; otherwise it runs an asynchronous "me" request and
     * handles three reply shapes. An empty object, which toRequestListener also produces for a
     * body that is not JSON, clears the token and reports NETWORK_UNAVAILABLE. An object with an
     * "error" member clears the token and reports FACEBOOK_INVALID_SESSION. Anything else is
     * cached and returned. Only the in-memory token is cleared, not the FBPrefs copy.
     */
    private static void fetchCurrentUser(final FBRequestResult result)
    {
        if (userInfo != null)
        {
            result.onSuccess(userInfo);
        }
        else
        {
            FacebookSession.requestPath("me", new FacebookSession.FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    String logMessage = "FB login response: " + response;
                    Logger.debug(TAG, logMessage);
                    if (response.length() == 0)
                    {
                        // A null token makes isSessionValid false, so the next getUserDetails,
                        // upgradeGuestUser, loginWithFacebook or ensureSession goes back through
                        // FacebookInitActivity.
                        facebook.setAccessExpires(Long.valueOf(0));
                        facebook.setAccessToken(null);
                        result.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                    }
                    else
                    {
                        try
                        {
                            JSONObject errorObj = response.optJSONObject("error");
                            if (errorObj != null)
                            {
                                // Invalid session: clear the access token
                                facebook.setAccessExpires(Long.valueOf(0));
                                facebook.setAccessToken(null);

                                // Log the reason
                                String errorMessage = errorObj.getString("message");
                                // The message text is matched only to choose a log line; both of
                                // these cases, and any other error text, report
                                // FACEBOOK_INVALID_SESSION. An error object with no "message"
                                // makes getString throw, and the catch reports PARSE_ERROR after
                                // the token has already been cleared.
                                if (errorMessage.indexOf("has not authorized") != -1)
                                {
                                    Logger.debug(TAG, "User has revoked permissions, re-authorize");
                                }
                                else if (errorMessage.indexOf("The session is invalid") != -1)
                                {
                                    Logger.debug(TAG, "User has logged out, re-authorize");
                                }

                                result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
                            }
                            else
                            {
                                Logger.debug(TAG, "Login success");
                                // Caching here lets linkFacebookAccount, registerWithFacebook and
                                // loginWithFacebook read userInfo afterwards without another
                                // request.
                                userInfo = response;
                                result.onSuccess(response);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            result.onError(new Error(ErrorMap.PARSE_ERROR));
                        }
                    }
                }

                @Override
                public void onCancel()
                {
                    if (result != null)
                    {
                        result.onCancel();
                    }
                }

                @Override
                public void onError(Error error)
                {
                    Logger.debug(TAG, "Error logging in: " + error);
                    if (result != null)
                    {
                        result.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Sends DELETE /me/permissions and runs logout with the same result only when that reply
     * arrives, so on success the caller hears logout's outcome rather than the DELETE reply. A
     * DELETE body that is not JSON still counts as success, since toRequestListener turns it into
     * an empty object; DELETE errors go straight to result.
     */
    public static void revokePermissions(Context ctx, final FBRequestResult result)
    {
        requestWithMethod("/me/permissions", new Bundle(), "DELETE", new FBRequestResult()
        {
            @Override
            public void onError(Error error)
            {
                result.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                logout(ctx, result);
            }

            @Override
            public void onCancel()
            {
                result.onCancel();
            }
        }
        , null);

    }

    /**
     * Calls init first when no SDK object exists, which also loads prefs for the cleanup in
     * onComplete. On completion the cached profile and the stored token and expiry are removed, so
     * neither fetchCurrentUser nor a later init finds the old session.
     */
    public static void logout(Context ctx, final FBRequestResult result)
    {
        if (facebook == null)
        {
            init(ctx, Ralnevan.__private.getFacebookAppId(), null);
        }
        new AsyncFacebookRunner(facebook).logout(ctx, new AsyncFacebookRunner.RequestListener()
        {
            @Override
            public void onComplete(String response, Object state)
            {
                userInfo = null;
                // invalidate persisted facebook accessCode/session
                SharedPreferences.Editor editor = prefs.edit();
                // Putting null for a string key removes it in SharedPreferences, so init
                // afterwards reads null and 0 and restores nothing.
                editor.putString("fb_access_token", null);
                editor.putLong("fb_access_expires", 0);
                editor.commit();
                try
                {
                    result.onSuccess(new JSONObject(response));
                }
                catch (JSONException e)
                {
                    // A body that is not JSON is still reported as success, with a null object,
                    // before the parse failure is logged.
                    result.onSuccess((JSONObject) null);
                    String err = "Couldn't JSONify '" + response + "'";
                    Logger.error(TAG, err);
                    e.printStackTrace();
                }
            }

            @Override
            public void onIOException(IOException e, Object state)
            {
                // All four SDK failure callbacks map to FACEBOOK_ERROR with the cause attached;
                // the cache and the stored token are left as they were.
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e,
                    Object state)
            {
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }

            @Override
            public void onMalformedURLException(MalformedURLException e,
                    Object state)
            {
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }

            @Override
            public void onFacebookError(FacebookError e, Object state)
            {
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }
        });
    }
    
    /**
     * Attaches the Facebook account to the signed-in Ralnevan user with a PUT to the users endpoint.
     * It needs the Facebook object, a fetched profile and a session user. If any of them is
     * missing, it reports MISSING_DATA without sending a request.
     */
    public static void linkFacebookAccount(final IRalnevanHttpResponseHandler.__private.OnLinkUserResponseHandler callback)
    {
        if (facebook == null)
        {
            callback.onError(new Error(ErrorMap.MISSING_DATA));
            return;
        }
        else if (userInfo == null)
        {
            callback.onError(new Error(ErrorMap.MISSING_DATA));
            return;
        }
        
        MBUUser currentUser = (MBUUser)Ralnevan.__private.getSession().getCurrentUser();

        if (currentUser == null)
        {
            callback.onError(new Error(ErrorMap.MISSING_DATA));
            return;
        }
        
        try
        {
            // A fresh client is built for each call and pointed at the users endpoint for this
            // app.
            ApiClient api = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            String UsersEndPointUrl = UrlBuilder.usersUrl(Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey());
            api.setBaseUrl(UsersEndPointUrl);
    
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("PUT");
            // The path is relative to the users base URL, so a user id of 42 sends the PUT to that
            // URL plus /42.
            httpRequest.setPath("/" + currentUser.getId());
            
            // getString throws JSONException when the cached profile has no "id", which the catch
            // below reports as MISSING_DATA.
            SocialCredentials socialCredentials = new SocialCredentials(userInfo.getString("id"), facebook.getAccessToken(), "facebook");
            
            // The three social fields travel as query parameters; this request has no body.
            httpRequest.addQueryParam("social_account[social_type]", socialCredentials.getSocialType());
            httpRequest.addQueryParam("social_account[social_id]", socialCredentials.getSocialId());
            httpRequest.addQueryParam("social_account[social_token]", socialCredentials.getSocialToken());
            
            api.send(httpRequest, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(String message)
                {
                    // The caller gets no data on success; the server message is only logged.
                    callback.onComplete();
                    Logger.info("RalnevanJsonHttpResponseHandler", "Link account success! " + message);
                }
                
                @Override
                public void onError(Error error, JSONObject errorDetails)
                {
                    Logger.error("RalnevanJsonHttpResponseHandler", "Error: Failed to link accounts: " + errorDetails.toString());
                    callback.onError(error);
                }
    
            });
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            // A credentials configuration failure is reported as RALNEVAN_NOT_INITIALIZED, with
            // the exception attached.
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.MISSING_DATA, e));
        }
    }

    /**
     * Fetches or reuses the profile, checks that a token, an id and an e-mail exist, then POSTs
     * them with device details to the session endpoint. Every path ends in callback.onComplete
     * with SimpleAPIStatus.error, so outcomes differ only in the Error passed. The profile JSON is
     * passed whenever it was fetched, and null when the fetch failed or was cancelled.
     * getInitialUserInfoForUpgrade sends the same POST but continues on error code 117.
     */
    private static void getInitialUserInfo(
            final Auth.IGetFacebookUserDetailsCallback callback)
    {
        fetchCurrentUser(new FacebookSession.FBRequestResult()
        {
            @Override
            public void onSuccess(final JSONObject response)
            {
                final String access_token = facebook.getAccessToken();
                // optString returns an empty string, not null, for a missing key, so the length
                // checks below are what catch absent fields.
                final String fbUserId = response.optString("id");
                final String email = response.optString("email");
                response.optString("first_name");
                response.optString("last_name");

                // Checks run in the order token, id, e-mail, and the first failure reports
                // MISSING_DATA without contacting the server.
                if (access_token == null || access_token.length() <= 0)
                {
                    Logger.error(
                            "FacebookSession",
                            "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: No Facebook access token.");
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.MISSING_DATA), response);
                }
                else if (fbUserId == null || fbUserId.length() <= 0)
                {
                    Logger.error(
                            "FacebookSession",
                            "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: No Facebook Id.");
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.MISSING_DATA), response);
                }
                else if (email == null || email.length() <= 0)
                {
                    Logger.error(
                            "FacebookSession",
                            "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: No e-mail address from Facebook.");
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.MISSING_DATA), response);
                }
                else
                {
                    try
                    {
                        // Each call builds its own client and points it at the session endpoint
                        // for this app.
                        ApiClient api = Ralnevan.__private
                                .createDefaultNetworkRequest().getApiClient(1);
                        String sessionEndPointUrl = UrlBuilder
                                .sessionEndpointUrl(Ralnevan.__private
                                        .getSocialConsumerKey(), Ralnevan
                                        .getInstance().getAppKey());
                        api.setBaseUrl(sessionEndPointUrl);

                        HttpRequest httpRequest = new HttpRequest();
                        httpRequest
                                .setMethod("POST");

                        RequestParams params = new RequestParams();

                        // Locale.toString joins language and country, for example en_US; it is
                        // empty only when the default locale has neither, and then en_US is sent.
                        TimeZone mTimezone = TimeZone.getDefault();
                        String locale = Locale.getDefault().toString();
                        if (locale.length() == 0)
                        {
                            locale = "en_US";
                            Logger.error(TAG, "Unable to get default locale for this device, using en_US instead");
                        }

                        // getOffset gives the current offset in milliseconds, daylight saving
                        // included, and the division turns it into whole seconds: UTC+05:30 is
                        // 19800000 ms and sends "offset 19800", while UTC-08:00 sends "offset
                        // -28800".
                        params.put("timezone", "offset " + (mTimezone.getOffset(System.currentTimeMillis()) / 1000));
                        params.put("device_type", Build.MODEL);
                        params.put("os_version", DeviceInfo.getOsVersion());
                        // This id is the device id from the Ralnevan class; the Facebook user id
                        // goes separately in social_id.
                        params.put("id", Ralnevan.__private.getDeviceId());
                        params.put("locale", locale);

                        params.put("email", email);
                        params.put("social_token", access_token);
                        params.put("social_id", fbUserId);
                        params.put("social_type", "facebook");

                        httpRequest.setBody(params);

                        api.send(httpRequest,
                                new JsonHttpResponseHandler()
                                {
                                    @Override
                                    public void onSuccessObject(
                                            JSONObject serverResponse)
                                    {
                                        // A success response is unexpected here, so it is handled as an error.
                                        Logger.error(
                                                        "RalnevanJsonHttpResponseHandler",
                                                        "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: Some unknown error from Facebook.");

                                        // The fetched profile accompanies the error here, as in
                                        // the other reply branches below.
                                        callback.onComplete(SimpleAPIStatus.error, new Error(
                                                ErrorMap.FACEBOOK_ERROR),
                                                response);
                                    }

                                    @Override
                                    public void onSuccessArray(
                                            JSONArray serverResponse)
                                    {
                                        // This is unexpected.
                                        Logger.error(
                                                        "RalnevanJsonHttpResponseHandler",
                                                        "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: Unexpected response.");

                                        callback.onComplete(SimpleAPIStatus.error, new Error(
                                                ErrorMap.SERVER_UNEXPECTED_RESPONSE),
                                                response);
                                    }

                                    @Override
                                    public void onError(
                                            Error error,
                                            JSONObject errObj)
                                    {
                                            // Code 106 only adds a specific log line; every error,
                                            // whatever its code, is then passed on unchanged with
                                            // the profile.
                                            if (error.getCode() != 117 && error.getCode() == 106)
                                            {
                                                Logger
                                                        .error(
                                                                "RalnevanJsonHttpResponseHandler",
                                                                "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: This social account's e-mail address  was already bound to another Ralnevan user..");
                                            }
                                        callback.onComplete(SimpleAPIStatus.error, error, response);
                                    }

                                    @Override
                                    public void onFailure(Throwable e, String errorResponse)
                                    {
                                        // Transport failures lose their Throwable and message and
                                        // are reported as NETWORK_UNAVAILABLE.
                                        callback.onComplete(SimpleAPIStatus.error,
                                                new Error(ErrorMap.NETWORK_UNAVAILABLE),
                                                response);
                                    }
                                });
                    }
                    catch (InvalidCredentialsConfigurationException e)
                    {
                        // No reply follows this path; the caller gets RALNEVAN_NOT_INITIALIZED
                        // with the cause and the profile.
                        Logger
                                .error(
                                        "FacebookSession",
                                        "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: Invalid Credentials configuration.");
                        e.printStackTrace();
                        callback.onComplete(SimpleAPIStatus.error,
                                new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
                                response);
                    }
                }
            }

            @Override
            public void onCancel()
            {
                // Cancel and fetch errors happen before any profile exists, so null takes its
                // place.
                callback.onComplete(SimpleAPIStatus.error,
                        new Error(ErrorMap.FACEBOOK_CANCEL), null);
            }

            @Override
            public void onError(Error error)
            {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }
    
    /**
     * Runs the same profile checks and session POST as getInitialUserInfo, but the callback
     * receives no profile, and an error reply with code 117 leads on to upgrading the signed-in
     * user. That user must exist and have grade 1; then a PUT to the users endpoint sends the
     * gamertag, opt-in, names and e-mail with the social credentials, and
     * UpgradeGuestUserResponseHandler reports the outcome. Every other POST outcome, a success
     * reply included, ends in an error status.
     */
    private static void getInitialUserInfoForUpgrade(
            final String username, final int optIn,
            final Auth.IUpgradeGuestUserWithFacebookCallback callback)
    {
        fetchCurrentUser(new FacebookSession.FBRequestResult()
        {
            @Override
            public void onSuccess(final JSONObject response)
            {
                // These values are final because the nested handlers, and the
                // UpgradeGuestUserResponseHandler built from them, use them after the POST
                // replies.
                final String access_token = facebook.getAccessToken();
                final String fbUserId = response.optString("id");
                final String email = response.optString("email");
                final String firstName = response.optString("first_name");
                final String lastName = response.optString("last_name");

                if (access_token == null || access_token.length() <= 0)
                {
                    Logger.error(
                            "FacebookSession",
                            "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: No Facebook access token.");
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.MISSING_DATA));
                }
                else if (fbUserId == null || fbUserId.length() <= 0)
                {
                    Logger.error(
                            "FacebookSession",
                            "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: No Facebook Id.");
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.MISSING_DATA));
                }
                else if (email == null || email.length() <= 0)
                {
                    Logger.error(
                            "FacebookSession",
                            "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: No e-mail address from Facebook.");
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.MISSING_DATA));
                }
                else
                {
                    try
                    {
                        ApiClient api = Ralnevan.__private
                                .createDefaultNetworkRequest().getApiClient(1);
                        String sessionEndPointUrl = UrlBuilder
                                .sessionEndpointUrl(Ralnevan.__private
                                        .getSocialConsumerKey(), Ralnevan
                                        .getInstance().getAppKey());
                        api.setBaseUrl(sessionEndPointUrl);

                        HttpRequest httpRequest = new HttpRequest();
                        httpRequest
                                .setMethod("POST");

                        RequestParams params = new RequestParams();

                        TimeZone mTimezone = TimeZone.getDefault();
                        String locale = Locale.getDefault().toString();
                        if (locale.length() == 0)
                        {
                            locale = "en_US";
                            Logger.error(TAG, "Unable to get default locale for this device, using en_US instead");
                        }

                        params.put("timezone", "offset " + (mTimezone.getOffset(System.currentTimeMillis()) / 1000));
                        params.put("device_type", Build.MODEL);
                        params.put("os_version", DeviceInfo.getOsVersion());
                        params.put("id", Ralnevan.__private.getDeviceId());
                        params.put("locale", locale);

                        params.put("email", email);
                        params.put("social_token", access_token);
                        params.put("social_id", fbUserId);
                        params.put("social_type", "facebook");

                        httpRequest.setBody(params);

                        api.send(httpRequest,
                                new JsonHttpResponseHandler()
                                {
                                    @Override
                                    public void onSuccessObject(
                                            JSONObject response)
                                    {
                                        // A success response is unexpected here, so it is handled as an error.
                                        Logger.error(
                                                        "RalnevanJsonHttpResponseHandler",
                                                        "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: Some unknown error from Facebook.");

                                        callback.onComplete(SimpleAPIStatus.error, new Error(
                                                ErrorMap.FACEBOOK_ERROR));
                                    }

                                    @Override
                                    public void onSuccessArray(
                                            JSONArray response)
                                    {
                                        // This is unexpected.
                                        Logger.error(
                                                        "RalnevanJsonHttpResponseHandler",
                                                        "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: Unexpected response.");

                                        callback.onComplete(SimpleAPIStatus.error, new Error(
                                                ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                                    }

                                    @Override
                                    public void onError(
                                            Error error,
                                            JSONObject errObj)
                                    {
                                        // Code 117 is the only session reply that continues; the
                                        // current user is read at this point, after the
                                        // asynchronous POST, not when the call began.
                                        if (error.getCode() == 117)
                                        {
                                            MBUUser user = (MBUUser) Ralnevan.__private
                                                    .getSession().getCurrentUser();

                                            // No signed-in user gives MISSING_DATA, and a user
                                            // whose grade is not 1 gives INVALID_DATA; in both
                                            // cases no PUT is sent.
                                            if (user == null)
                                            {
                                                callback.onComplete(SimpleAPIStatus.error, new Error(
                                                        ErrorMap.MISSING_DATA));
                                            }
                                            else if (user.getGrade() != 1)
                                            {
                                                callback.onComplete(SimpleAPIStatus.error, new Error(
                                                        ErrorMap.INVALID_DATA));
                                            }
                                            else
                                            {
                                                // Update the guest user with FB user data
                                                try
                                                {
                                                    // The gamertag and opt-in are always sent, with
                                                    // optIn as its decimal text, so 1 becomes "1". Last
                                                    // and first names are added only when non-empty, so
                                                    // a profile without last_name leaves that field out
                                                    // of the body.
                                                    RequestParams params = new RequestParams();

                                                    params
                                                            .put(MBUUser.Field.GAMERTAG
                                                                    .getKey(),
                                                                    username);
                                                    params
                                                            .put(MBUUser.Field.OPTIN
                                                                    .getKey(),
                                                                    Integer.toString(optIn));
                                                    if ((lastName != null)
                                                            && (lastName.length() > 0))
                                                    {
                                                        params
                                                                .put(
                                                                        MBUUser.Field.LAST_NAME
                                                                                .getKey(),
                                                                        lastName);
                                                    }
                                                    if ((firstName != null)
                                                            && (firstName
                                                                    .length() > 0))
                                                    {
                                                        params
                                                                .put(
                                                                        MBUUser.Field.FIRST_NAME
                                                                                .getKey(),
                                                                        firstName);
                                                    }
                                                    if ((email != null)
                                                            && (email
                                                                    .length() > 0))
                                                    {
                                                        params.put(
                                                                MBUUser.Field.EMAIL
                                                                        .getKey(),
                                                                email);
                                                    }

                                                    // PUT the user data to the users endpoint
                                                    ApiClient api = Ralnevan.__private
                                                            .createDefaultNetworkRequest().getApiClient(1);
                                                    api
                                                            .setBaseUrl(UrlBuilder
                                                                    .usersUrl(
                                                                            Ralnevan.__private
                                                                                    .getSocialConsumerKey(),
                                                                            Ralnevan
                                                                                    .getInstance()
                                                                                    .getAppKey()));

                                                    HttpRequest httpRequest = new HttpRequest();

                                                    httpRequest
                                                            .setMethod("PUT");
                                                    // A user id of 42 gives the path /42 relative to the
                                                    // users endpoint.
                                                    httpRequest
                                                            .setPath("/"
                                                                    + user
                                                                            .getId());
                                                    // Unlike linkFacebookAccount, this PUT carries the
                                                    // profile fields as a body as well as the
                                                    // social_account query parameters.
                                                    httpRequest
                                                            .setBody(params);
                                                    httpRequest
                                                            .addQueryParam(
                                                                    "social_account[social_type]",
                                                                    "facebook");
                                                    httpRequest
                                                            .addQueryParam(
                                                                    "social_account[social_id]",
                                                                    fbUserId);
                                                    httpRequest
                                                            .addQueryParam(
                                                                    "social_account[social_token]",
                                                                    access_token);

                                                    // The handler receives the same values that were
                                                    // sent, so it can apply them to the local user only
                                                    // after the server accepts the PUT.
                                                    api
                                                            .send(
                                                                    httpRequest,
                                                                    new UpgradeGuestUserResponseHandler(
                                                                            user,
                                                                            firstName,
                                                                            lastName,
                                                                            username,
                                                                            email,
                                                                            optIn,
                                                                            callback));
                                                }
                                                catch (InvalidCredentialsConfigurationException e1)
                                                {
                                                    // A configuration failure inside the upgrade step
                                                    // reports INVALID_CONFIGURATION. The same exception
                                                    // from the session POST reports
                                                    // RALNEVAN_NOT_INITIALIZED.
                                                    callback.onComplete(SimpleAPIStatus.error,
                                                            new Error(
                                                                    ErrorMap.INVALID_CONFIGURATION,
                                                                    e1));
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Errors other than 117 are passed through unchanged;
                                            // code 106 only adds a log line.
                                            if (error.getCode() == 106)
                                            {
                                                Logger
                                                        .error(
                                                                "RalnevanJsonHttpResponseHandler",
                                                                "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: This social account's e-mail address  was already bound to another Ralnevan user..");
                                            }
                                            callback.onComplete(SimpleAPIStatus.error, error);
                                        }
                                    }

                                    // Only transport failures of the POST end here; the PUT's
                                    // failures are handled in UpgradeGuestUserResponseHandler.
                                    @Override
                                    public void onFailure(Throwable arg0, String arg1)
                                    {
                                        callback.onComplete(SimpleAPIStatus.error,
                                                new Error(ErrorMap.NETWORK_UNAVAILABLE));
                                    }
                                });
                    }
                    catch (InvalidCredentialsConfigurationException e)
                    {
                        Logger
                                .error(
                                        "FacebookSession",
                                        "_getInitialFBUserInfoForUpgradingGuestUserWithFacebook: Invalid Credentials configuration.");
                        e.printStackTrace();
                        callback.onComplete(SimpleAPIStatus.error,
                                new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
                    }
                }
            }

            @Override
            public void onCancel()
            {
                // A cancelled profile fetch is reported as FACEBOOK_CANCEL with an error status.
                callback.onComplete(SimpleAPIStatus.error,
                        new Error(ErrorMap.FACEBOOK_CANCEL));
            }

            @Override
            public void onError(Error error)
            {
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }

    /**
     * Either runs getInitialUserInfo directly when the SDK reports a valid session, or first sends
     * the user through FacebookInitActivity. In that case the pending callback stores the new
     * token and expiry in FBPrefs, so init can restore them on a later start, and then continues
     * with getInitialUserInfo.
     */
    public static void getUserDetails(final Auth.IGetFacebookUserDetailsCallback callback)
    {
        if (facebook == null)
        {
            // Uses the application context, so init's context field and FBPrefs come from it.
            init(Ralnevan.__private.getAppContext(), Ralnevan.__private.getFacebookAppId(), null);
        }

        if (!facebook.isSessionValid())
        {
            pendingCallback = new FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        // A result without "code" is only logged; the flow carries on with the
                        // token held by the SDK object.
                        accessCode = response.getString("code");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // persist fb accessCode/session
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the SDK's token and expiry are written; accessCode itself stays in
                    // memory.
                    editor.putString("fb_access_token", facebook.getAccessToken());
                    editor.putLong("fb_access_expires", facebook.getAccessExpires());
                    // commit writes synchronously, so the values are stored before the profile
                    // request starts.
                    editor.commit();

                    // Runs only after the login result and token are saved, so the profile request
                    // uses the new token.
                    getInitialUserInfo(callback);
                }

                @Override
                public void onCancel()
                {
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.FACEBOOK_CANCEL), null);
                }

                @Override
                public void onError(Error error)
                {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            };

            // The application context is not an Activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
            Ralnevan.__private.getAppContext().startActivity(new Intent(Ralnevan.__private.getAppContext(), FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else
        {
            // We've already got a session
            getInitialUserInfo(callback);
        }
    }
    
    /**
     * Has the same structure as getUserDetails but ends in getInitialUserInfoForUpgrade with
     * username and optIn; this callback's onComplete takes no profile argument.
     */
    public static void upgradeGuestUser(final String username, final int optIn, final Auth.IUpgradeGuestUserWithFacebookCallback callback)
    {
        if (facebook == null)
        {
            init(Ralnevan.__private.getAppContext(), Ralnevan.__private.getFacebookAppId(), null);
        }

        if (!facebook.isSessionValid())
        {
            pendingCallback = new FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        accessCode = response.getString("code");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // persist fb accessCode/session
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("fb_access_token", facebook.getAccessToken());
                    editor.putLong("fb_access_expires", facebook.getAccessExpires());
                    editor.commit();

                    getInitialUserInfoForUpgrade(username, optIn, callback);
                }

                @Override
                public void onCancel()
                {
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.FACEBOOK_CANCEL));
                }

                @Override
                public void onError(Error error)
                {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            };

            Ralnevan.__private.getAppContext().startActivity(new Intent(Ralnevan.__private.getAppContext(), FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else
        {
            // We've already got a session
            getInitialUserInfoForUpgrade(username, optIn, callback);
        }
    }

    /**
     * Result contract for Graph requests and dialogs. Within this class, onCancel is reached from
     * authorize and dialog cancellation; toRequestListener never calls it.
     */
    @PrivateAPI
    public interface FBRequestResult
    {
        public abstract void onSuccess(JSONObject response);
        public abstract void onError(Error error);
        public abstract void onCancel();
    }

    /**
     * Result contract for FQL queries through FqlQueryListener; it has no cancel, and a success
     * always carries a parsed JSON array.
     */
    @PrivateAPI
    public interface FBQueryRequestResult
    {
        public abstract void onSuccess(JSONArray response);
        public abstract void onError(Error error);
    }

    /**
     * Like the other wrappers below, this reports FACEBOOK_INVALID_SESSION synchronously on the
     * caller's thread when there is no SDK object; otherwise it runs the call through a new
     * AsyncFacebookRunner, whose listener runs on the runner's background thread.
     */
    public static void request(Bundle params, FacebookSession.FBRequestResult result)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            new AsyncFacebookRunner(facebook).request(params, toRequestListener(result));
        }
    }

    /**
     * Checks only that the SDK object exists, not that its session is valid; an invalid token
     * shows up in the reply instead, as fetchCurrentUser's "me" request relies on.
     */
    public static void requestPath(String graphPath, FacebookSession.FBRequestResult result)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            new AsyncFacebookRunner(facebook).request(graphPath, toRequestListener(result));
        }
    }

    public static void requestPathWithParams(String graphPath, Bundle params, FacebookSession.FBRequestResult result)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            new AsyncFacebookRunner(facebook).request(graphPath, params, toRequestListener(result));
        }
    }
    
    /**
     * Unlike the other wrappers, the reply is parsed as a JSON array by FqlQueryListener rather
     * than as an object.
     */
    public static void queryFql(String graphPath, Bundle params, FacebookSession.FBQueryRequestResult result)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            new AsyncFacebookRunner(facebook).request(graphPath, params,
                    new FqlQueryListener(result));
        }
    }

    /**
     * method is the HTTP verb, as in revokePermissions' "DELETE"; state is passed to the SDK and
     * comes back to the listener, which ignores it.
     */
    public static void requestWithMethod(String graphPath, Bundle params, String method, FacebookSession.FBRequestResult result, Object state)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            new AsyncFacebookRunner(facebook).request(graphPath, params, method, toRequestListener(result), state);
        }
    }

    /**
     * Maps SDK callbacks onto FBRequestResult. A body that is not a JSON object, such as a plain
     * "true", is reported as success with an empty object {}, and fetchCurrentUser treats that
     * empty reply as NETWORK_UNAVAILABLE.
     */
    private static AsyncFacebookRunner.RequestListener toRequestListener(final FBRequestResult result) {
        return new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                try {
                    result.onSuccess(new JSONObject(response));
                } catch (JSONException e) {
                    result.onSuccess(new JSONObject()); 
                }
            }

            @Override
            public void onIOException(IOException e, Object state) {
                // Every transport or SDK failure becomes FACEBOOK_ERROR with the cause attached.
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            }
        };
    }

    /**
     * Opens an SDK dialog for action with no extra parameters; the outcome comes back through
     * toDialogListener.
     */
    public static void showDialog(Context context, String action, FacebookSession.FBRequestResult result)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            // The dialog is shown through the given context, not the one saved by init.
            facebook.dialog(context, action, toDialogListener(result));
        }
    }

    public static void showDialogWithParams(Context context, String action, Bundle params, FacebookSession.FBRequestResult result)
    {
        if (facebook == null)
        {
            result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
        }
        else
        {
            facebook.dialog(context, action, params, toDialogListener(result));
        }
    }

    /**
     * Copies each returned Bundle value as a string, so callers see text even for numeric values:
     * a value of 123 becomes "123". Dialog and SDK errors are reported as INVALID_DATA here, while
     * authorize maps the same errors to FACEBOOK_ERROR.
     */
    private static Facebook.DialogListener toDialogListener(final FBRequestResult result) {
        return new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                JSONObject jsonObject = new JSONObject();
                try {
                    for(String key : values.keySet()) {
                        jsonObject.put(key, values.get(key).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Delivered even when copying stopped early on a JSONException, with the keys
                // copied so far.
                result.onSuccess(jsonObject);
            }

            @Override
            public void onFacebookError(FacebookError e) {
                result.onError(new Error(ErrorMap.INVALID_DATA, e));
            }

            @Override
            public void onError(DialogError e) {
                result.onError(new Error(ErrorMap.INVALID_DATA, e));
            }

            @Override
            public void onCancel() {
                result.onCancel();
            }

        };
    }

    /**
     * Relies on init having run: it neither creates the SDK object nor sets context, and with no
     * SDK object it reports FACEBOOK_INVALID_SESSION at once. Both branches end in
     * loginWithSocialCredentials with the SDK token and the cached profile's id and e-mail, and
     * that call reports straight to callback. A cancel at any step calls callback.onComplete()
     * with no error.
     */
    public static void loginWithFacebook(final LoginRegHandler.UserDataCallback callback)
    {
        if (facebook == null)
        {
            callback.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
            return;
        }

        if (!facebook.isSessionValid())
        {
            // No valid session, re-authorize and then log in with the social credentials
            Logger.debug(TAG, "No valid session found, re-authorizing");
            // Replaces any earlier pending callback; authorize's listener delivers the login
            // result here.
            pendingCallback = new FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        // A result without "code" is only logged; the login continues with the SDK
                        // token.
                        accessCode = response.getString("code");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Logger.debug(TAG, "Unable to get code", e);
                    }

                    // persist fb accessCode/session
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved before the profile fetch, so the stored copy survives even if the
                    // fetch or the backend login fails.
                    editor.putString("fb_access_token", facebook.getAccessToken());
                    editor.putLong("fb_access_expires", facebook.getAccessExpires());
                    editor.commit();

                    // If a profile is still cached from an earlier session, fetchCurrentUser
                    // returns it without a request; only logout clears that cache.
                    fetchCurrentUser(new FBRequestResult()
                    {
                        @Override
                        public void onSuccess(JSONObject response)
                        {
                            try
                            {
                                // The id and e-mail come from userInfo, which is non-null once
                                // fetchCurrentUser succeeds. A profile without "email" throws
                                // JSONException and reports MISSING_DATA; a configuration failure
                                // reports INVALID_DATA.
                                Ralnevan.__private.loginWithSocialCredentials(facebook.getAccessToken(), userInfo.getString("id"), userInfo.getString("email"), "facebook", callback);
                            }
                            catch (InvalidConfigurationException e)
                            {
                                e.printStackTrace();
                                if (callback != null)
                                {
                                    callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                if (callback != null)
                                {
                                    callback.onError(new Error(ErrorMap.MISSING_DATA, e));
                                }
                            }
                        }

                        @Override
                        public void onError(Error error)
                        {
                            callback.onError(error);
                        }

                        @Override
                        public void onCancel()
                        {
                            callback.onComplete();
                        }

                    });
                }

                @Override
                public void onError(Error error)
                {
                    callback.onError(error);
                }

                @Override
                public void onCancel()
                {
                    callback.onComplete();
                }
            };
            context.startActivity(new Intent(context, FacebookInitActivity.class));
        }
        else
        {
            // We've already got an authorized FB session, so just log in
            fetchCurrentUser(new FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        Ralnevan.__private.loginWithSocialCredentials(facebook.getAccessToken(), userInfo.getString("id"), userInfo.getString("email"), "facebook", callback);
                    }
                    catch (InvalidConfigurationException e)
                    {
                        e.printStackTrace();
                        if (callback != null)
                        {
                            callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        if (callback != null)
                        {
                            callback.onError(new Error(ErrorMap.MISSING_DATA, e));
                        }
                    }
                }

                @Override
                public void onError(Error error)
                {
                    callback.onError(error);
                }

                @Override
                public void onCancel()
                {
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * Registers a new Ralnevan user from the cached Facebook profile, so fetchCurrentUser must have
     * succeeded first. The profile must contain "email" and "id"; first and last names default to
     * empty strings.
     */
    public static void registerWithFacebook(String gamertag, boolean optIn, final IRalnevanHttpResponseHandler.OnLoginResponseHandler callback)
    {
        try
        {
            LoginRegHandler handler = Ralnevan.__private.getSocialClient();
            MBUUser user = new MBUUser();

            user.setGamertag(gamertag);
            // getString makes "email" mandatory: a missing value throws, and the catch reports
            // MISSING_DATA before any request is made.
            user.setEmail(userInfo.getString("email"));
            user.setFirstName(userInfo.optString("first_name", ""));
            user.setLastName(userInfo.optString("last_name", ""));
            user.setOptIn(optIn);

            // optString gives an empty string for a missing birthday, which the length check
            // treats the same as null.
            String birthday = userInfo.optString("birthday");
            String realBirthday = "1980-1-1";

            // Convert the Facebook MM/DD/YYYY birthday to YYYY-MM-DD, keeping the default otherwise
            if (birthday != null && birthday.length() != 0)
            {
                String dateFormatErl[] = birthday.split("/");
                if (dateFormatErl.length == 3)
                {
                    // "07/04/1990" splits into 07, 04 and 1990 and becomes "1990-07-04"; a
                    // year-less "07/04" has two parts and keeps the default. Parts are neither
                    // validated nor padded, so "7/4/1990" becomes "1990-7-4".
                    realBirthday = dateFormatErl[2] + "-" + dateFormatErl[0] + "-" + dateFormatErl[1];
                }
            }

            user.setBirthday(realBirthday);

            // The social id comes from the cached profile and the token from the SDK object as it
            // is at this moment.
            handler.registerSocialUser(user, new SocialCredentials(userInfo.getString("id"), facebook.getAccessToken(), "facebook"), new LoginRegHandler.UserDataCallback()
            {
                @Override
                public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookieStore)
                {
                    // Only the user from sessionData reaches the caller; the credentials and the
                    // cookie store are dropped.
                    Logger.debug(TAG, "Registration complete: " + sessionData.user);
                    callback.onComplete(sessionData.user);
                }

                @Override
                public void onError(Error error)
                {
                    Logger.debug(TAG, "Registration error:" + error);
                    callback.onError(error);
                }

                @Override
                public void onErrorWithUserData(Error error, UserData data) {
                    // Ignored.
                }

                // The handler's no-argument onComplete is treated as a cancellation and forwarded
                // as callback.onCancel.
                @Override
                public void onComplete()
                {
                    Logger.debug(TAG, "Registration cancelled");
                    callback.onCancel();
                }
            });

        }
        catch (InvalidConfigurationException e)
        {
            // A configuration failure from the social client is only logged; the
            // INVALID_CONFIGURATION error carries no cause.
            Logger.debug(TAG, "Invalid configuration creating new login handler", e);
            callback.onError(new Error(ErrorMap.INVALID_CONFIGURATION));
        }
        catch (JSONException e)
        {
            Logger.debug(TAG, "JSONException - userdata incomplete", e);
            callback.onError(new Error(ErrorMap.MISSING_DATA));
        }
    }

    /**
     * Receives a page of the current user's Facebook friends, ordered by name.
     * Each friend carries the Facebook "uid", "name" and "pic" values.
     */
    @PrivateAPI
    public static interface IGetFriendsCallback {
        public abstract void onResult(SimpleAPIStatus status, Error error, List<FacebookUser> friends);
    }

    /**
     * FQL LIMIT takes the offset first and then the count. For example, limit 20 with offset 40
     * gives "LIMIT 40,20", which returns friends 41 to 60 by name. A reply that is not a JSON array
     * arrives here as FACEBOOK_ERROR. An entry missing "uid", "name" or "pic" fails the whole page.
     */
    public static void getFriends(int limit, int offset, final IGetFriendsCallback cb) {
        String fql = String.format(
                "SELECT name, pic, uid FROM user WHERE uid IN ( SELECT uid2 FROM friend WHERE uid1 = me() ) ORDER BY name ASC LIMIT %d,%d",
                offset, limit
        );

        Bundle params = new Bundle();
        // With a "method" parameter and a null path, the SDK sends the request to the REST
        // fql.query call instead of a Graph path, which is why queryFql gets null.
        params.putString("method", "fql.query");
        params.putString("query", fql);

        queryFql(null, params, new FBQueryRequestResult() {
            @Override
            public void onSuccess(JSONArray jsonarray)
            {
                // Built fresh for each reply; on a parse failure the partly filled list is
                // discarded and null is passed instead.
                List<FacebookUser> friends = new ArrayList<FacebookUser>();

                try
                {
                    // The list keeps the server's order, which the query sorts by name.
                    for(int i = 0; i < jsonarray.length(); i++)
                    {
                        // getJSONObject throws when an entry is not an object, which fails the
                        // whole page just as a missing field does.
                        JSONObject obj = jsonarray.getJSONObject(i);
                        FacebookUser friend = new FacebookUser();

                        // getString converts non-string values to text, so a numeric uid of 123 is
                        // stored as "123".
                        friend.setUid(obj.getString("uid"));
                        friend.setName(obj.getString("name"));
                        friend.setPicture(obj.getString("pic"));

                        friends.add(friend);
                    }
                    // An empty array gives a success status with an empty list.
                    cb.onResult(SimpleAPIStatus.success, null, friends);
                }
                catch (JSONException e)
                {
                    // A malformed entry is reported as SERVER_UNEXPECTED_RESPONSE with a null
                    // list.
                    cb.onResult(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
                }
            }

            @Override
            public void onError(Error error)
            {
                // Request failures pass a null status with the error, while parse failures above
                // pass SimpleAPIStatus.error.
                cb.onResult(null, error, null);
            }
        });
    }

    /**
     * In showShareDialog, cancel arrives with USER_CANCELLED, and error carries SERVER_ERROR,
     * UNKNOWN_ERROR or the channel lookup's own error.
     */
    @PrivateAPI
    public static interface IShowShareDialogCallback
    {
        public abstract void onResult(CancelableAPIStatus status, Error error);
    }

    /**
     * Asks the backend for the facebook viral channel, then on the UI thread builds a feed dialog
     * for the returned game and campaign, reports a ViralEvent tagged facebookself, and shows the
     * dialog without a "to" field. The name and caption come from string resources read through
     * the context saved by init, so init must have run before this.
     */
    public static void showShareDialog(final Activity activity, final IShowShareDialogCallback callback)
    {
        final Facebook.DialogListener listener = new Facebook.DialogListener() {
            // SDK errors map to SERVER_ERROR and dialog errors to UNKNOWN_ERROR, both with
            // CancelableAPIStatus.error.
            @Override
            public void onFacebookError(FacebookError error) {
                callback.onResult(CancelableAPIStatus.error, new Error(
                        ErrorMap.SERVER_ERROR, error));
            }

            @Override
            public void onError(DialogError error) {
                callback.onResult(CancelableAPIStatus.error, new Error(
                        ErrorMap.UNKNOWN_ERROR, error));
            }

            @Override
            public void onComplete(Bundle result) {
                // A completed dialog without post_id means nothing was posted, so it is reported
                // as a cancel, the same as onCancel.
                if (result.getString("post_id") == null) {
                    callback.onResult(CancelableAPIStatus.cancel, new Error(
                            ErrorMap.USER_CANCELLED));
                } else {
                    callback.onResult(CancelableAPIStatus.success, null);
                }
            }

            @Override
            public void onCancel() {
                callback.onResult(CancelableAPIStatus.cancel, new Error(
                        ErrorMap.USER_CANCELLED));
            }

        };

        // The channel lookup supplies the channel name, the campaign code and the game that both
        // the event and the dialog fields use.
        Service.__private.openViralChannel("facebook",
                new Service.__private.IViralChannelCallback()
                {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error,
                            final String channel,
                            final RewardCampaignCode campaignCode,
                            final Game game)
                    {
                        if(status == SimpleAPIStatus.success)
                        {
                            // runOnUiThread moves dialog creation onto the main thread, which
                            // Android requires for UI work. An activity that is already finishing
                            // gets no dialog, and callback is then not called.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(!activity.isFinishing())
                                    {
                                        Bundle params = new Bundle();
                                        // Link to the game's download page, built from its id with
                                        // fixed campaign tracking parameters.
                                        String link = "http://games.example/games/" +
                                                game.getId() +
                                                "/download?utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=Ralnevan+Client";

                                        params.putString("link", link);
                                        params.putString("picture", game.getPictureUrl());
                                        // __gamename__ in the resource string is replaced by the
                                        // game's name: a template "Play __gamename__" with a game
                                        // named "Chess" gives "Play Chess".
                                        params.putString("name",
                                                context.getString(Ralnevan.__private.getStringId("fb_invite_name")).replace(
                                                        "__gamename__", game.getName()));
                                        // The description is the campaign's marketing copy
                                        // returned with the channel.
                                        params.putString("description", campaignCode
                                                .getMarketingCopy());
                                        params.putString("caption",
                                                context.getString(
                                                        Ralnevan.__private.getStringId("fb_invite_caption")).replace(
                                                        "__gamename__", game.getName()));

                                        // The event is reported before the dialog opens. If
                                        // reporting throws, the error is passed to callback
                                        // and the dialog is not shown.
                                        try
                                        {
                                            // Report the share attempt to the analytics service.
                                            Ralnevan.__private.getEventReporter().report(
                                                    new ViralEvent("facebookself",
                                                                    channel,
                                                                    campaignCode
                                                                            .getCode()));
                                        }
                                        catch (IEventReporter.EventReportException e)
                                        {
                                            Logger.debug(TAG, "Error sending event", e);
                                            callback.onResult(CancelableAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e));
                                            return;
                                        }
                                        // The feed dialog reports through listener, which treats a
                                        // missing post_id as a cancel.
                                        facebook.dialog(activity, "feed", params, listener);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A failed channel lookup is passed on with its own error, and no
                            // dialog opens.
                            callback.onResult(
                                    CancelableAPIStatus.error, error);
                        }
                    }
                });
    }

    // Invite friend dialog.
    @PrivateAPI
    public static interface IShowInviteDialogCallback
    {
        public abstract void onResult(CancelableAPIStatus status, Error error);
    }

    /**
     * Follows the same flow as showShareDialog, but the feed dialog gets a "to" of friendFBId, the
     * event is tagged facebookfriend, and dialog failures and cancels use FACEBOOK_ERROR and
     * FACEBOOK_CANCEL instead of SERVER_ERROR, UNKNOWN_ERROR and USER_CANCELLED.
     */
    public static void showInviteDialog(final Activity activity,
            final String friendFBId, final IShowInviteDialogCallback callback)
    {
        final Facebook.DialogListener listener = new Facebook.DialogListener() {

            @Override
            public void onFacebookError(FacebookError error) {
                callback.onResult(CancelableAPIStatus.error, new Error(
                        ErrorMap.FACEBOOK_ERROR, error));
            }

            @Override
            public void onError(DialogError error) {
                callback.onResult(CancelableAPIStatus.error, new Error(
                        ErrorMap.FACEBOOK_ERROR, error));
            }

            @Override
            public void onComplete(Bundle result) {
                // As in showShareDialog, a missing post_id counts as a cancel.
                if (result.getString("post_id") == null) {
                    callback.onResult(CancelableAPIStatus.cancel, new Error(
                            ErrorMap.FACEBOOK_CANCEL));
                } else {
                    callback.onResult(CancelableAPIStatus.success, null);
                }
            }

            @Override
            public void onCancel() {
                callback.onResult(CancelableAPIStatus.cancel, new Error(
                        ErrorMap.FACEBOOK_CANCEL));
            }
        };

        Service.__private.openViralChannel("facebook",
                new Service.__private.IViralChannelCallback()
                {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error,
                            final String channel,
                            final RewardCampaignCode campaignCode,
                            final Game game)
                    {
                        if (status == SimpleAPIStatus.success)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!activity.isFinishing())
                                    {
                                        Bundle params = new Bundle();
                                        String link = "http://games.example/games/"
                                                + game.getId()
                                                + "/download?utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=Ralnevan+Client";

                                        params.putString("link", link);
                                        params.putString("picture",
                                                game.getPictureUrl());
                                        params
                                                .putString(
                                                        "name",
                                                        context
                                                                .getString(
                                                                        Ralnevan.__private
                                                                                .getStringId("fb_invite_name"))
                                                                .replace(
                                                                        "__gamename__",
                                                                        game
                                                                                .getName()));
                                        params
                                                .putString("description",
                                                        campaignCode
                                                                .getMarketingCopy());
                                        params
                                                .putString(
                                                        "caption",
                                                        context
                                                                .getString(
                                                                        Ralnevan.__private
                                                                                .getStringId("fb_invite_caption"))
                                                                .replace(
                                                                        "__gamename__",
                                                                        game
                                                                                .getName()));
                                        // The friend's Facebook id becomes the dialog's target.
                                        params.putString("to", friendFBId);

                                        try
                                        {
                                            // Report the invite attempt to the analytics service.
                                            Ralnevan.__private.getEventReporter().report(
                                                    new ViralEvent("facebookfriend", channel,
                                                                    campaignCode.getCode()));
                                        }
                                        catch (IEventReporter.EventReportException e)
                                        {
                                            Logger.debug(TAG, "Error sending event", e);
                                            // A reporting failure ends the invite with
                                            // UNKNOWN_ERROR, not FACEBOOK_ERROR, and no dialog
                                            // opens.
                                            callback.onResult(CancelableAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e));
                                            return;
                                        }
                                        facebook.dialog(activity, "feed",
                                                params, listener);
                                    }
                                }
                            });
                        }
                        else
                        {
                            callback.onResult(CancelableAPIStatus.error, error);
                        }
                    }
                });
    }

    /**
     * Outcome of ensureSession: success with a null error, or error with the reason,
     * FACEBOOK_CANCEL included.
     */
    public static interface SessionCallback
    {
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * checkSessionValid always reports success here; isValid carries the answer.
     */
    @PrivateAPI
    public static interface IIsSessionValidCallback
    {
        public void onResult(SimpleAPIStatus status, boolean isValid);
    }

    /**
     * Makes sure there is both a valid token and a cached profile: success is reported only after
     * fetchCurrentUser succeeds, so linkFacebookAccount and registerWithFacebook, which read
     * userInfo, can run afterwards. The login activity is started from the given activity, so no
     * new-task flag is needed.
     */
    public static void ensureSession(Activity activity, final SessionCallback callback)
    {
        // init receives the activity, so the context field and FBPrefs are set from it.
        if (facebook == null)
        {
            init(activity, Ralnevan.__private.getFacebookAppId(), null);
        }

        if (!facebook.isSessionValid())
        {
            // No valid session, re-authorize
            Logger.debug(TAG, "No valid session found, re-authorizing");
            pendingCallback = new FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        accessCode = response.getString("code");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // persist fb accessCode/session
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("fb_access_token", facebook.getAccessToken());
                    editor.putLong("fb_access_expires", facebook.getAccessExpires());
                    editor.commit();

                    fetchCurrentUser(new FBRequestResult()
                    {
                        @Override
                        public void onSuccess(JSONObject response)
                        {
                            // The fetched profile is not passed on; it stays cached in userInfo.
                            callback.onComplete(SimpleAPIStatus.success, null);
                        }

                        @Override
                        public void onError(Error error)
                        {
                            callback.onComplete(SimpleAPIStatus.error, error);
                        }

                        @Override
                        public void onCancel()
                        {
                            callback.onComplete(SimpleAPIStatus.error,
                                    new Error(ErrorMap.FACEBOOK_CANCEL));
                        }

                    });
                }

                @Override
                public void onError(Error error)
                {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }

                @Override
                public void onCancel()
                {
                    callback.onComplete(SimpleAPIStatus.error, new Error(
                            ErrorMap.FACEBOOK_CANCEL));
                }
            };
            activity.startActivity(new Intent(activity, FacebookInitActivity.class));
        }
        else
        {
            // We've already got an authorized FB session
            fetchCurrentUser(new FBRequestResult()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public void onError(Error error)
                {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }

                @Override
                public void onCancel()
                {
                    callback.onComplete(SimpleAPIStatus.error, new Error(
                            ErrorMap.FACEBOOK_CANCEL));
                }
            });
        }
    }

    /**
     * Simple checker for determining if our facebook object is holding a valid
     * Facebook session.
     */
    public static void checkSessionValid(final IIsSessionValidCallback callback)
    {
        if (facebook == null)
        {
            // No SDK object counts as no session, still with a success status.
            callback.onResult(SimpleAPIStatus.success, false);
        }
        else
        {
            // Answers synchronously from the SDK's stored token and expiry without a network call,
            // so a token revoked on the server still reads as valid until a request fails.
            callback.onResult(SimpleAPIStatus.success, facebook.isSessionValid());
        }
    }
}
