/*
 * Signs users in with a password, a stored token or a social account, registers full, social and
 * lite accounts, requests password resets, and logs out against a remote account service. Each of
 * these public calls wraps its work in a Runnable and passes it to enqueueCommand, so that
 * pendingCommands runs one command at a time. Every command wraps its caller's callback so that
 * any callback firing calls onCommandFinished, which starts the next command. Login and
 * registration responses go through createLoginResponseHandler, which updates the shared
 * credentials, caches them on disk, and calls registerSession with the login's cookie store before
 * notifying session listeners and the caller. SessionRestoreCommand reads those cached credentials
 * back and LogoutCommand clears them, while gamertag and email validation and registerSession run
 * at once, outside the queue.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialCredentials;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.DiskCache;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.SamsungDistribution;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkFactory;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue methods, the credential cache methods and loginWithSessionToken synchronize on this
 * instance. A callback that fires on the same thread can re-enter them, because Java monitors are
 * reentrant.
 */
public final class LoginRegHandler {

    /**
     * US login and registration handler.
     * 
     * @param ctx
     * @param credentials
     *            product consumer key and secret
     * @param bootURLServer
     *            the base url of the US server
     * @param sessionListeners
     *            session callback listeners
     */
    public LoginRegHandler(Context ctx, Credentials credentials, NetworkFactory requestFactory, String baseUrl, String device,
            String bootURLServer, String clientKey, String mbgCountry, String mbgEnv,
            List<SessionCallback> sessionListeners, List<LogoutListener> logoutListeners)
            throws InvalidConfigurationException {
        // The listener lists are copied into new lists, so later changes to the caller's lists
        // don't reach this handler. A null list makes addAll throw NullPointerException before the
        // credentials checks below run.
        this.baseUrl = baseUrl;
        this.requestFactory = requestFactory;
        context = ctx;
        bootServer = bootURLServer;
        this.sessionListeners = new ArrayList<SessionCallback>();
        this.sessionListeners.addAll(sessionListeners);
        this.logoutListeners = new ArrayList<LogoutListener>();
        this.logoutListeners.addAll(logoutListeners);

        Logger.verbose(LOG_TAG, "constructor of USLoginRegHandler called");

        // A null credentials argument is rejected. The key and secret checks below read the
        // argument passed in, while all later code uses the clone stored in the field.
        if (credentials == null) {
            throw new InvalidConfigurationException("Credentials cannot be null");
        } else {
            this.credentials = (Credentials) credentials.clone();
        }

        if (credentials.getConsumerKey() == null || credentials.getConsumerKey().length() == 0) {
            throw new InvalidConfigurationException("Missing consumer key");
        }
        if (credentials.getConsumerSecret() == null || credentials.getConsumerSecret().length() == 0) {
            throw new InvalidConfigurationException("Missing consumer secret");
        }
        deviceId = device;
        appKey = clientKey;
        region = mbgCountry;
        environment = mbgEnv;
    }

    /**
     * Throws when the current credentials lack the consumer key or secret that the constructor
     * required; restored credentials replace the ones it checked.
     */
    public final void validate() throws InvalidConfigurationException {
        if (credentials.getConsumerKey() == null || credentials.getConsumerKey().length() == 0
                || credentials.getConsumerSecret() == null || credentials.getConsumerSecret().length() == 0) {
            throw new InvalidConfigurationException("Missing consumer key or secret");
        }
    }

    /**
     * Removes the finished command and runs the new head, if any. With A and B queued, finishing A
     * removes it and runs B, and finishing B leaves the list empty. Every queued command must
     * reach this when its work ends, or every later command waits. The next command runs on the
     * caller's thread while this lock is held.
     */
    private synchronized void onCommandFinished(Runnable command) {
        Logger.debug(LOG_TAG, "Finished running command " + command.getClass().getSimpleName());
        pendingCommands.remove(command);
        if (pendingCommands.size() != 0) {
            Logger.debug(LOG_TAG, "Running next command: " + pendingCommands.get(0).getClass().getSimpleName());
            pendingCommands.get(0).run();
        } else {
            Logger.debug(LOG_TAG, "All commands finished");
        }
    }

    /**
     * Appends the command and runs it at once only when it is the sole entry; otherwise
     * onCommandFinished reaches it later. Index 0 is the running command, so a command enqueued
     * from a running command's callback is stacked behind it.
     */
    private synchronized void enqueueCommand(Runnable command) {
        Logger.debug(LOG_TAG, "Checking top command " + command.getClass().getSimpleName());
        pendingCommands.add(command);
        if (pendingCommands.size() > 1) {
            Logger.debug(LOG_TAG, "Stacked command");
        } else {
            Logger.debug(LOG_TAG, "Running command");
            command.run();
        }

    }

    /**
     * @param useBody
     *            indicates if the common parameters are to be added to the
     *            request as query parameters or to the the body of the request
     */
    private HttpRequest buildRequest(boolean useBody, FormParams body) {

        // Each call reads the current default time zone and locale, so a settings change shows in
        // the next request. With useBody true, the body must be non-null because add is called on
        // it; the callers that pass false pass null.
        HttpRequest request = new HttpRequest();

        // Default timezone
        TimeZone tzone = TimeZone.getDefault();

        // Default locale
        String locale = Locale.getDefault().toString();
        // Locale.toString() returns an empty string when language, country and variant are all
        // empty. Such a value is replaced so that the server always receives a locale.
        if (locale.length() == 0) {
            locale = "en_US";
            Logger.error(LOG_TAG, "Unable to get default locale for this device, using en_US instead");
        }

        // We put these common params in the body.
        if (useBody) {
            // getOffset(System.currentTimeMillis()) returns the zone's UTC offset at the
            // current time, so daylight saving in effect now is reflected. Dividing
            // milliseconds by 1000 gives seconds: a zone at UTC-5 at that instant sends "offset
            // -18000".
            body.add("timezone", "offset " + (tzone.getOffset(System.currentTimeMillis()) / 1000));
            body.add("device_type", Build.MODEL);
            body.add("os_version", DeviceInfo.getOsVersion());
            body.add("id", deviceId);
            body.add("locale", locale);

            // The caller's form body, which now has the common fields after its own, becomes the
            // request body.
            request.setBody(body);
        } else {
            // These are the same five values as in the body branch, sent as query parameters
            // instead, so a caller can still set its own body afterwards.
            request.addQueryParam("timezone", "offset " + (tzone.getOffset(System.currentTimeMillis()) / 1000));
            request.addQueryParam("device_type", Build.MODEL);
            request.addQueryParam("os_version", DeviceInfo.getOsVersion());
            request.addQueryParam("id", deviceId);
            request.addQueryParam("locale", locale);
        }
        return request;
    }

    private final synchronized void clearCachedCredentials() {
        try {
            // The file is deleted only when DiskCache.read returns something for the key. Any
            // exception from reading or deleting is logged and ignored, so logout and login-error
            // handling go on.
            if (DiskCache.read(context, "__MBG_CREDENTIALS") != null) {
                context.deleteFile("__MBG_CREDENTIALS");
            }
        } catch (Exception ex) {
            Logger.debug(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private final synchronized boolean restoreCachedCredentials() {

        // reload credential from file if it exists
        try {
            // Replaces the in-memory credentials with the cached object. A cached object that is
            // not a Credentials throws ClassCastException before the assignment; this is caught,
            // so the field keeps its old value and false is returned.
            Object ret = DiskCache.read(context, "__MBG_CREDENTIALS");
            if (ret != null) {
                this.credentials = (Credentials) ret;
                return true;
            }
        } catch (Exception ex) {
            Logger.debug(LOG_TAG, ex.getMessage(), ex);
        }
        return false;
    }

    private final synchronized void cacheCredentials() {
        try {
            // Called after each successful login response, so SessionRestoreCommand can reload the
            // token later. Only IOException is caught here; any other exception reaches the login
            // handler, which reports it as PARSE_ERROR.
            DiskCache.write(context, "__MBG_CREDENTIALS", this.credentials);

        } catch (IOException ex) {
            Logger.debug(LOG_TAG, "Failed to cache data with error - ", ex);
        }
    }

    /**
     * Restores the previous session. For a guest user with a saved username
     * and password, a failed restore falls back to a login with these saved
     * credentials; if that login fails with an authentication error, the saved
     * guest user information is cleared.
     * 
     * @param listener
     *            callback for response
     */
    public final void reestablishSession(SessionCallback listener) {

        // A saved nickname and a saved password, both non-empty, select the guest path, where
        // GuestSessionHandler retries with them if the token restore fails. If either value is
        // null or empty, the listener goes straight to SessionRestoreCommand.
        String username = MBUUser.getSavedNickname(context);
        String password = MBUUser.getSavedPassword(context);

        if (username != null && password != null && username.length() > 0 && password.length() > 0) {
            // Saved username and password exist, this is a guest user.
            Logger.debug(LOG_TAG, "Trying to reestablish a guest user session.");
            GuestSessionHandler handler = new GuestSessionHandler(listener, username, password);
            enqueueCommand(new SessionRestoreCommand(handler));
        } else {
            // This is a non guest user.
            Logger.debug(LOG_TAG, "Trying to reestablish a non guest user session.");
            enqueueCommand(new SessionRestoreCommand(listener));
        }
    }

    private synchronized void loginWithSessionToken(String token, SessionCallback listener) {

        // Sends the stored token as the auth_token query parameter next to the common device
        // fields. postLogin sets POST and the session URL, and the same response handler as a
        // password login stores the refreshed credentials.
        Logger.debug(LOG_TAG, "Login with existing session - bootServer: " + bootServer + " - appKey: "
                + appKey);
        HttpRequest request = buildRequest(false, null);

        request.addQueryParam("auth_token", token);
        postLogin(request, toLoginCallback(listener));

    }

    /**
     * Login with username and password
     * 
     * @param username
     * @param password
     * @param listener
     */
    public final void loginWithUsername(String username, String password, SessionCallback listener) {

        // Because this call is queued, two quick calls send their requests one after the other:
        // the second starts only after the first one's callback has fired.
        enqueueCommand(new UsernameLoginCommand(username, password, listener));

    }

    /**
     * private implementation of loginWithUsername
     * 
     */
    private final class UsernameLoginCommand implements Runnable {
        String username;
        String password;
        SessionCallback callback;

        public UsernameLoginCommand(String username, String password, SessionCallback callback) {
            this.username = username;
            this.password = password;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Each method forwards to the caller and then releases the queue in finally. Without
            // the finally, a throwing caller callback would leave this command at the head and
            // block every later command.
            SessionCallback intercept = new SessionCallback() {

                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    try {
                        callback.onSuccess(data, creds, cookieStore);
                    } finally {
                        onCommandFinished(UsernameLoginCommand.this);
                    }

                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(UsernameLoginCommand.this);
                    }

                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        onCommandFinished(UsernameLoginCommand.this);
                    }

                }

            };

            Logger.debug(LOG_TAG, "Login with Username: " + username + " - appKey: " + appKey);
            HttpRequest request = buildRequest(false, null);

            FormParams body = new FormParams();

            if (this.username.contains("@")) {
                body.add("email", this.username);
            } else {
                body.add("gamertag", this.username);
            }
            body.add("password", password);

            request.setBody(body);
            request.setMethod("POST");

            // toLoginCallback drops the JSON error data, so the caller only ever receives the
            // Error.
            postLogin(request, toLoginCallback(intercept));
        }
    }

    /**
     * Login with social account. Attempt to login with social Token and Social
     * Provider ID.
     * 
     * @param socialData
     * @param email
     * @param listener
     */
    public final void loginWithSocialAccount(SocialCredentials socialData, String email, String socialProviderAppId,
                                       String socialProviderAppSecret, UserDataCallback listener) {
        enqueueCommand(new SocialLoginCommand(socialData, email, socialProviderAppId, socialProviderAppSecret, listener));
    }

    /**
     * private implementation to loginWithSocialAccount
     * 
     */
    private final class SocialLoginCommand implements Runnable {
        SocialCredentials socialData;
        String email;
        String label;
        String detail;
        UserDataCallback callback;

        public SocialLoginCommand(SocialCredentials socialData, String email, String socialProviderAppId,
                String socialProviderAppSecret, UserDataCallback callback) {
            this.socialData = socialData;
            this.email = email;
            this.label = socialProviderAppId;
            this.detail = socialProviderAppSecret;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Besides the three SessionCallback methods, onErrorWithUserData also releases the
            // queue, because the failure path below reports codes 106 and 117 through it.
            UserDataCallback intercept = new UserDataCallback() {

                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    try {
                        callback.onSuccess(data, creds, cookieStore);
                    } finally {
                        onCommandFinished(SocialLoginCommand.this);
                    }
                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(SocialLoginCommand.this);
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        onCommandFinished(SocialLoginCommand.this);
                    }
                }

                @Override
                public void onErrorWithUserData(Error error, UserData userData) {
                    try {
                        callback.onErrorWithUserData(error, userData);
                    } finally {
                        onCommandFinished(SocialLoginCommand.this);
                    }
                }

            };

            Logger.debug(LOG_TAG, "Login with social account");

            HttpRequest request = buildRequest(false, null);
            // The social token, id, type and email all go as query parameters. No body is set, and
            // postLogin turns the request into a POST.
            request.addQueryParam("social_token", socialData.getSocialToken());
            request.addQueryParam("social_id", socialData.getSocialId());
            request.addQueryParam("email", email);
            request.addQueryParam("social_type", socialData.getSocialType());

            // A LoginCallback is built here directly instead of through toLoginCallback, because
            // the failure branch needs the JSON error data that toLoginCallback discards.
            postLogin(request, new LoginCallback() {

                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    intercept.onSuccess(data, creds, cookieStore);

                }

                @Override
                public void onFailure(Error error, JSONObject data) {
                    String message = "Login error with data: " + data;
                    Logger.error(LOG_TAG, message);

                    // For code 106, getString throws at the first missing key. With gamertag
                    // present but photo_url missing, only the username is set, and the caller
                    // still gets onErrorWithUserData. Code 117 carries only the caller's email.
                    // Every other code goes to onError.
                    if (error.getCode() == 106) {
                        UserData userData = new UserData();
                        userData.setEmail(email);

                        try {
                            userData.setUsername(data.getString("gamertag"));
                            userData.setPicture(data.getString("photo_url"));
                            userData.setName(data.getString("fullname"));
                        } catch (JSONException e) {
                            Logger.error(LOG_TAG, "Insufficient data");
                            e.printStackTrace();
                        }
                        intercept.onErrorWithUserData(error, userData);
                    } else if (error.getCode() == 117) {
                        UserData userData = new UserData();
                        userData.setEmail(email);
                        intercept.onErrorWithUserData(error, userData);
                    } else {
                        intercept.onError(error);
                    }

                }

            });

        }
    }

    /**
     * sent user a password reset email. In rare cases, callback may not be
     * involked
     * 
     * @param email
     * @param callback
     */
    public final void requestPasswordReset(String email, SimpleCallback callback) {
        // This call is queued like the login commands, so a reset request waits behind any login
        // that is running.
        enqueueCommand(new PasswordResetCommand(email, callback));
    }

    /**
     * Callback for requestPasswordReset
     * 
     * 
     */
    public interface SimpleCallback {
        void onError(Error error);

        void onSuccess();
    }

    /**
     * private implementation of requestPasswordReset
     * 
     */
    private final class PasswordResetCommand implements Runnable {

        String email;
        SimpleCallback callback;

        public PasswordResetCommand(String email, SimpleCallback listener) {
            this.email = email;
            callback = listener;
        }

        @Override
        public void run() {
            // Each wrapper method releases the queue after the caller's callback, even when that
            // callback throws.
            SimpleCallback wrapper = new SimpleCallback() {

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(PasswordResetCommand.this);
                    }
                }

                @Override
                public void onSuccess() {
                    try {
                        callback.onSuccess();
                    } finally {
                        onCommandFinished(PasswordResetCommand.this);
                    }
                }
            };
            try {
                // This request skips buildRequest, so no device, locale or time zone fields are
                // sent, only the email query parameter. A fresh cookie store keeps it apart from
                // any login cookies.
                ApiClient client = createGateway(new BasicCookieStore());
                String url = UrlBuilder.resetPasswordUrl(bootServer, appKey);
                client.setBaseUrl(url);

                HttpRequest request = new HttpRequest();
                request.setMethod("POST");
                request.addQueryParam("email", email);

                client.send(request, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccessObject(JSONObject data) {
                        wrapper.onSuccess();
                    }

                    @Override
                    public void onError(Error error, JSONObject data) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "login request failure: " + "code=" + error.getCode() + " error: "
                                + error.getDescription());

                        wrapper.onError(error);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A transport failure is reported as NETWORK_UNAVAILABLE, and the content
                        // string is not read.
                        wrapper.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
                    }
                });
            } catch (InvalidCredentialsConfigurationException e) {
                // When no client can be built, the queue is released but callback is never
                // invoked, which is one case where the reset callback does not fire.
                try {
                    Logger.debug(LOG_TAG, e.getMessage(), e);
                } finally {
                    onCommandFinished(this);
                }
            }

        }

    }

    /**
     * background command to clear saved local session
     * 
     */
    private final class LogoutCommand implements Runnable {
        @Override
        public void run() {
            try {
                // Tokens are cleared in memory and the cached file is deleted, so a later
                // SessionRestoreCommand finds no token in either place and reports NO_AUTH_TOKEN.
                // The finally releases the queue even when a logout listener throws, though the
                // listeners after that one are skipped.
                credentials.clearTokens();
                clearCachedCredentials();

                for (LogoutListener listener : logoutListeners) {
                    listener.onLogout();
                }
            } finally {
                onCommandFinished(this);
            }

        }
    }

    /**
     * logs out from the currently-logged-in user.
     * 
     */
    public final void logout() {
        // Queued, so a logout issued while a login is running takes effect after that login has
        // stored its credentials, and then clears them.
        enqueueCommand(new LogoutCommand());
    }

    public interface LogoutListener {
        /**
         * Invoked when the session has been cleared successfully.
         * 
         */
        public void onLogout();

    }

    /**
     * Lets LiteAccountCommand hand its generated password to the intercept before the request is
     * sent, so the intercept can save it once registration succeeds.
     */
    public interface PasswordCallback extends SessionCallback {
        void onPasswordGenerated(String password);
    }

    /**
     * Makes a request to get current us session id.
     * 
     * @param handler
     *            success handler parameter is the session id
     */
    public final void registerSession(CookieStore cookieStore, final ResponseHandler handler) {
        // Not queued: it runs at once and is also called from inside the login response handler
        // while a login command still holds the queue head. The common fields go as query
        // parameters on a GET, and the given cookie store carries the login's cookies to the
        // session URL.
        HttpRequest request = buildRequest(false, null);
        request.setMethod("GET");

        try {
            ApiClient gateway = createGateway(cookieStore);

            String url = UrlBuilder.sessionUrl(bootServer, appKey);
            gateway.setBaseUrl(url);
            gateway.send(request, new ResponseHandler() {
                @Override
                public void onSuccess(String sessionId) {
                    Logger.debug(LOG_TAG, "Succesfully registered for session: " + sessionId);
                    handler.onSuccess(sessionId);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Logger.debug(LOG_TAG, error.getMessage(), error);
                    handler.onFailure(error, content);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.debug(LOG_TAG, e.getMessage(), e);
            // A configuration failure reaches handler.onFailure with empty content. In the login
            // flow, that intercept still notifies listeners with success.
            handler.onFailure(e, "");
        }
    }

    /**
     * Callback for session events
     * 
     * 
     */
    public interface SessionCallback {
        void onError(Error error);

        void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore);

        void onComplete();
    }

    /**
     * Internal counterpart of SessionCallback whose failure carries the server's JSON error data.
     * That data is null when the failure came from transport, parsing or configuration.
     */
    private interface LoginCallback {
        void onFailure(Error error, JSONObject data);

        void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore);
    }

    /**
     * register a user
     * 
     * @param user
     * @param listener
     */
    public final void registerUser(MBUUser user, SessionCallback listener) {
        enqueueCommand(new RegisterCommand(user, listener));

    }

    /**
     * private implementation of registerUser
     * 
     */
    private final class RegisterCommand implements Runnable {

        MBUUser user;
        SessionCallback callback;

        public RegisterCommand(MBUUser user, SessionCallback callback) {
            this.user = user;
            this.callback = callback;
        }

        @Override
        public void run() {
            SessionCallback intercept = new SessionCallback() {

                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    try {
                        callback.onSuccess(data, creds, cookieStore);
                    } finally {
                        onCommandFinished(RegisterCommand.this);
                    }

                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(RegisterCommand.this);
                    }

                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        onCommandFinished(RegisterCommand.this);
                    }

                }

            };
            // The password is sent both as password and as confirmation. Age restriction, motto
            // and birth date are fixed values, opt-in becomes "1" or "0", and a missing first or
            // last name becomes an empty string.
            FormParams body = new FormParams();

            body.add("user[gamertag]", user.getGamertag());
            body.add("user[email]", user.getEmail());
            body.add("user[password]", user.getPassword());
            body.add("user[password_confirmation]", user.getPassword());
            body.add("user[age_restricted]", "0");
            body.add("user[motto]", "");
            body.add("user[birth_date]", "1906-4-0");
            body.add("user[opt_in]", user.isOptIn() ? "1" : "0");
            body.add("user[first_name]", user.getFirstName() == null ? "" : user.getFirstName());
            body.add("user[last_name]", user.getLastName() == null ? "" : user.getLastName());

            // When the distribution check returns true for this context, an extra distribution
            // name field is added.
            if (SamsungDistribution.isSamsung(context)) {
                Logger.debug(LOG_TAG, "Set distribution name for Samsung User in user data");
                body.add("user[distribution_name]", "mobagegamehub-gs2");
            }

            body.add("field", "gamertag");
            body.add("value", user.getGamertag());

            // buildRequest(true, ...) appends the device fields to this same form body, so
            // registration sends everything in the body rather than the query string.
            HttpRequest request = buildRequest(true, body);
            request.setMethod("POST");

            CookieStore cookieStore = new BasicCookieStore();
            try {
                ApiClient gateway = createGateway(cookieStore);

                String url = UrlBuilder.userCollectionUrl(bootServer, appKey);
                gateway.setBaseUrl(url);

                // The response goes through the login response handler, so a successful
                // registration stores and caches credentials and registers a session exactly as a
                // login does.
                gateway.send(request, createLoginResponseHandler(toLoginCallback(intercept), cookieStore));
            } catch (InvalidCredentialsConfigurationException e) {
                try {
                    Logger.debug(LOG_TAG, e.getMessage(), e);
                } finally {
                    // With no client, the queue is released but callback is not invoked.
                    onCommandFinished(RegisterCommand.this);
                }
            }

        }

    }

    /**
     * private implementation of registerSocialUser
     * 
     */
    private final class SocialRegisterCommand implements Runnable {

        MBUUser user;
        SocialCredentials socialData;
        SessionCallback callback;

        public SocialRegisterCommand(MBUUser user, SocialCredentials socialData, SessionCallback callback) {
            this.user = user;
            this.socialData = socialData;
            this.callback = callback;
        }

        @Override
        public void run() {
            SessionCallback intercept = new SessionCallback() {

                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    try {
                        callback.onSuccess(data, creds, cookieStore);
                    } finally {
                        onCommandFinished(SocialRegisterCommand.this);
                    }

                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(SocialRegisterCommand.this);
                    }

                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        onCommandFinished(SocialRegisterCommand.this);
                    }

                }

            };
            FormParams body = new FormParams();

            body.add("user[gamertag]", user.getGamertag());
            body.add("user[email]", user.getEmail());
            body.add("user[password]", user.getPassword());
            body.add("user[password_confirmation]", user.getPassword());
            body.add("user[age_restricted]", "0");
            body.add("user[motto]", "");
            body.add("user[birth_date]", "1906-4-0");
            body.add("user[opt_in]", user.isOptIn() ? "1" : "0");
            body.add("user[first_name]", user.getFirstName() == null ? "" : user.getFirstName());
            body.add("user[last_name]", user.getLastName() == null ? "" : user.getLastName());

            if (SamsungDistribution.isSamsung(context)) {
                Logger.debug(LOG_TAG, "Set distribution name for Samsung User in user data");
                body.add("user[distribution_name]", "mobagegamehub-gs2");
            }

            body.add("field", "gamertag");
            body.add("value", user.getGamertag());

            HttpRequest request = buildRequest(true, body);
            request.setMethod("POST");

            // The social account type, id and token go in the query string, while the user fields
            // stay in the form body built above.
            request.addQueryParam("social_account[social_type]", socialData.getSocialType());
            request.addQueryParam("social_account[social_id]", socialData.getSocialId());
            request.addQueryParam("social_account[social_token]", socialData.getSocialToken());

            CookieStore cookieStore = new BasicCookieStore();
            try {
                ApiClient gateway = createGateway(cookieStore);

                String url = UrlBuilder.userCollectionUrl(bootServer, appKey);
                gateway.setBaseUrl(url);

                gateway.send(request, createLoginResponseHandler(toLoginCallback(intercept), cookieStore));
            } catch (InvalidCredentialsConfigurationException e) {
                try {
                    e.printStackTrace();
                    Logger.error("USRegistrationHandler", e.getMessage());
                } finally {
                    onCommandFinished(SocialRegisterCommand.this);
                }
            }

        }

    }

    /**
     * register a social auth user
     * 
     * @param user
     * @param socialData
     * @param listener
     */

    public final void registerSocialUser(MBUUser user, SocialCredentials socialData, SessionCallback listener) {
        enqueueCommand(new SocialRegisterCommand(user, socialData, listener));
    }

    /**
     * Create a Lite user account with a generated password.
     * 
     * @param callback
     */
    public final void registerLiteAccount(SessionCallback callback) {
        enqueueCommand(new LiteAccountCommand(callback));
    }

    /**
     * Private implementation of registerLiteAccount. Saves the password on
     * login if the registration was a success
     * 
     */
    private final class LiteAccountCommand implements Runnable {
        SessionCallback callback;

        public LiteAccountCommand(SessionCallback callback) {
            this.callback = callback;
        }

        /**
         * Hashes the string's ISO-8859-1 bytes; that charset gives one byte per char, so
         * string.length() covers every byte. A character above U+00FF is encoded as the charset's
         * replacement byte instead of failing. The 20-byte digest becomes 40 lowercase hex
         * characters.
         */
        private String sha1Hex(String string) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            // Implement password generation client-side
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(string.getBytes("iso-8859-1"), 0, string.length());
            byte[] sha1hash = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : sha1hash) {
                // Format bytes into a hexadecimal string
                for (int i = (b >>> 4) & 0xF, j = 0; j < 2; i = b & 0xF, j++) {
                    if (i >= 0 && i <= 9) {
                        builder.append((char) ('0' + i));
                    } else {
                        builder.append((char) ('a' + (i - 10)));
                    }
                }
            }
            return builder.toString();

        }

        @Override
        public void run() {
            PasswordCallback intercept = new PasswordCallback() {
                // Holds the value passed to onPasswordGenerated. It is written to disk only after
                // the server accepts the registration, so a failed request leaves no stored
                // password.
                private String password = null;

                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    try {
                        if (password != null && password.length() > 0) {
                            MBUUser.savePassword(context, password);
                        }
                        callback.onSuccess(data, creds, cookieStore);
                    } finally {
                        onCommandFinished(LiteAccountCommand.this);
                    }

                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(LiteAccountCommand.this);
                    }

                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        onCommandFinished(LiteAccountCommand.this);
                    }

                }

                @Override
                public void onPasswordGenerated(String password) {
                    this.password = password;
                }

            };

            HttpRequest request = buildRequest(false, null);
            JSONObject json = new JSONObject();
            JSONObject user = new JSONObject();
            try {
                // The seed joins the device's ANDROID_ID, the current time in milliseconds and a
                // random long. The password is the first 16 of the 40 hex digits of its SHA-1
                // hash.
                String instanceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                String uid = instanceId + System.currentTimeMillis() + new SecureRandom().nextLong();

                uid = sha1Hex(uid).substring(0, 16);

                // The password reaches the intercept before sending, so it is already held when
                // onSuccess saves it.
                intercept.onPasswordGenerated(uid);
                user.put("password", uid);
                user.put("password_confirmation", uid);
                user.put("lite", true);
                user.put("age_restricted", false);
                json.put("user", user);

                // This body is raw JSON rather than form fields; the device fields from
                // buildRequest(false, null) travel in the query string.
                request.setBody(new RequestBody(json.toString()));

                request.setMethod("POST");

                CookieStore cookieStore = new BasicCookieStore();
                try {
                    ApiClient gateway = createGateway(cookieStore);
                    gateway.setBaseUrl(UrlBuilder.userCollectionUrl(bootServer, appKey));
                    JsonHttpResponseHandler handler = createLoginResponseHandler(toLoginCallback(intercept), cookieStore);
                    gateway.send(request, handler);

                } catch (InvalidCredentialsConfigurationException e) {
                    try {
                        Logger.debug(LOG_TAG, e.getMessage(), e);
                    } finally {
                        // A configuration failure only releases the queue; callback is not
                        // invoked.
                        onCommandFinished(LiteAccountCommand.this);
                    }
                }

            } catch (Exception e) {
                try {
                    Logger.debug(LOG_TAG, e.getMessage(), e);
                } finally {
                    // Any other exception while building the request, such as a missing SHA-1
                    // provider or a JSON error, also only releases the queue.
                    onCommandFinished(LiteAccountCommand.this);
                }
            }

        }

    }

    /**
     * Validates desired gamertag, returning the result via callback. Listeners
     * are not invoked.
     * 
     * @param gamertag
     * @param handler
     * @throws InvalidCredentialsConfigurationException
     */
    public final void validateGamerTag(String gamertag,
            final IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        // Not queued and not built with buildRequest: only field and value go as query parameters
        // to the validation URL. A configuration failure from createGateway reaches the caller
        // through the throws clause.
        HttpRequest request = new HttpRequest();
        request.addQueryParam("field", "gamertag");
        request.addQueryParam("value", gamertag);

        ApiClient gateway = createGateway(new BasicCookieStore());

        String url = UrlBuilder.validateUserUrl(bootServer, appKey);

        gateway.setBaseUrl(url);

        request.setMethod("POST");

        gateway.send(request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccessObject(JSONObject data) {
                // On a success response, success true calls onSuccess, and success false with a
                // suggestions array calls onSuggestions. The return value is not used here.
                isErrorResponse(data);
            }

            @Override
            public void onFailure(Throwable e, String responseBody) {
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
            }

            @Override
            public void onError(Error error, JSONObject data) {
                // isErrorResponse returns false only when success is false and there is no
                // suggestions array; then the server's error goes to handler.onError. A body with
                // no boolean success key yields PARSE_ERROR instead.
                if (!isErrorResponse(data)) {
                    handler.onError(error);
                }
            }

            // Returns whether the response was passed on to the handler
            private boolean isErrorResponse(JSONObject data) {
                try {
                    if (data.getBoolean("success")) {
                        handler.onSuccess();
                    } else {
                        // optJSONArray returns null when the key is absent.
                        // {"success":false,"suggestions":["a1","a2"]} gives onSuggestions with
                        // [a1, a2].
                        JSONArray suggestions = data.optJSONArray("suggestions");
                        if (suggestions == null)
                            return false;
                        ArrayList<String> suggestionList = new ArrayList<String>();
                        for (int i = 0; i < suggestions.length(); i++) {
                            suggestionList.add(suggestions.getString(i));
                        }
                        handler.onSuggestions(suggestionList);
                    }
                    return true;
                } catch (JSONException e) {
                    Logger.error("RalnevanJsonHttpResponseHandler", e.getMessage());
                    handler.onError(new Error(ErrorMap.PARSE_ERROR, e));
                    return true;
                }
            }

        });

    }

    /**
     * Validates the email string on US.
     * Returns the result via callback. Listeners are not invoked.
     * 
     * @param email
     * @param handler
     * @throws InvalidCredentialsConfigurationException
     */
    public final void validateEmail(String email,
            final IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        HttpRequest request = new HttpRequest();
        request.addQueryParam("field", "email");
        request.addQueryParam("value", email);

        ApiClient gateway = createGateway(new BasicCookieStore());

        String url = UrlBuilder.validateUserUrl(bootServer, appKey);

        gateway.setBaseUrl(url);

        request.setMethod("POST");

        gateway.send(request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccessObject(JSONObject data) {
                // Unlike validateGamerTag, any success response counts as valid without its body
                // being read, and every error response goes straight to handler.onError.
                handler.onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String responseBody) {
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
            }

            @Override
            public void onError(Error error, JSONObject data) {
                handler.onError(error);
            }

        });

    }

    /**
     * Posts a login request; on login success, the response handler saves
     * credentials and registers the session
     * 
     * @param request
     * @param loginCallback
     */
    private void postLogin(HttpRequest request, LoginCallback loginCallback) {
        try {
            // Each login gets a fresh cookie store. The same store goes to the response handler,
            // which passes it to registerSession so the session request carries the cookies from
            // the login response.
            CookieStore cookieStore = new BasicCookieStore();
            ApiClient gateway = createGateway(cookieStore);
            String url = UrlBuilder.sessionUrl(bootServer, appKey);
            gateway.setBaseUrl(url);

            // The method is forced to POST whatever the caller set.
            request.setMethod("POST");

            JsonHttpResponseHandler handler = createLoginResponseHandler(loginCallback, cookieStore);
            gateway.send(request, handler);

        } catch (InvalidCredentialsConfigurationException e) {
            Logger.debug(LOG_TAG, e.getMessage(), e);
            // A configuration failure is reported as RALNEVAN_NOT_INITIALIZED with null data, and
            // session listeners are not told.
            loginCallback.onFailure(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }

    }

    /**
     * Wraps a session callback as a login callback
     * 
     * @param listener
     * @return converted LoginCallback
     */
    private LoginCallback toLoginCallback(final SessionCallback listener) {

        // Drops the JSON error data on failure; a caller that needs it, such as
        // SocialLoginCommand, builds its LoginCallback directly.
        return new LoginCallback() {

            @Override
            public void onFailure(Error error, JSONObject data) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(SessionData data, Credentials cred, CookieStore cookieStore) {
                listener.onSuccess(data, cred, cookieStore);
            }

        };
    }

    /**
     * create response handler for login
     * 
     * @param callback
     *            - used to callback login success/failure
     * @param cookieStore
     *            - cookiestore to use
     * @return json call back handler
     */
    private JsonHttpResponseHandler createLoginResponseHandler(final LoginCallback callback,
                                                               final CookieStore cookieStore) {
        return new JsonHttpResponseHandler() {

            @Override
            public void onSuccessObject(JSONObject data) {

                String dataRecievedString = "login response from server:" + data;

                Logger.debug(LOG_TAG, dataRecievedString);

                try {

                    // A profile flagged lite has its gamertag saved as the guest nickname.
                    // reestablishSession later pairs this nickname with the saved password to
                    // choose the guest path.
                    JSONObject profile = data.optJSONObject("profile");
                    if (profile != null && profile.optBoolean("lite", false)) {
                        /*
                         * Save nickname for guest user
                         */
                        String gamertag = profile.optString("gamertag");

                        if (gamertag != null && gamertag.length() > 0) {
                            MBUUser.saveNickname(context, gamertag);

                        }
                    }

                    // getJSONObject throws when profile is missing, so such a response fails with
                    // PARSE_ERROR before the credentials are changed or cached.
                    MBUUser user = MBUUser.fromJson(data.getJSONObject("profile"));
                    // The shared credentials are updated first and then written to disk; caching
                    // before this line would store the previous tokens.
                    credentials.setFromJSON(data);

                    cacheCredentials();

                    final SessionData sessionData = new SessionData();

                    // A missing messages array leaves the list empty, and entries that are not
                    // objects are skipped.
                    JSONArray messages = data.optJSONArray("messages");
                    if (messages != null) {
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);
                            if (message != null) {
                                sessionData.messages.add(SystemMessage.fromJSON(message));
                            }
                        }
                    }

                    sessionData.user = user;

                    JSONObject connectedServices = data.optJSONObject("facebook");
                    if (null != connectedServices) {

                        sessionData.facebookData = SessionData.FacebookData.fromJSON(connectedServices);
                    }

                    // Callback methods
                    ResponseHandler intercept = new ResponseHandler() {
                        @Override
                        public void onSuccess(String sessionId) {
                            notifyListeners();
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            notifyListeners();
                        }

                        private void notifyListeners() {
                            // Session listeners are told first, then the command's callback. That
                            // callback releases the queue, so the listeners run while this command
                            // still holds the head.
                            Iterator<SessionCallback> it = sessionListeners.iterator();
                            while (it.hasNext()) {
                                SessionCallback next = it.next();
                                next.onSuccess(sessionData, credentials, cookieStore);
                            }
                            callback.onSuccess(sessionData, credentials, cookieStore);
                        }

                    };

                    // Login success is reported only after this second request completes.
                    registerSession(cookieStore, intercept);

                } catch (JSONException e) {
                    // A JSON problem, or any other throwable while handling the response, becomes
                    // PARSE_ERROR with null data, and session listeners are not told.
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Caught exception:", e);
                    callback.onFailure(new Error(ErrorMap.PARSE_ERROR, e), null);

                } catch (Throwable e) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Caught exception:", e);
                    callback.onFailure(new Error(ErrorMap.PARSE_ERROR, e), null);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                String errorMessage = "login request failure due to not connecting to the server: ";
                Logger.error("RalnevanJsonHttpResponseHandler", errorMessage + error.getStackTrace());

                ErrorMap errorCode = ErrorMap.NETWORK_UNAVAILABLE; // default to
                                                                   // this
                if (content != null) {
                    // Only a parseable body whose integer error field equals 503, HTTP Service
                    // Unavailable, maps to TOO_MANY_FAILED_LOGIN_ATTEMPTS. {"error":503} selects
                    // it, while {"error":500}, a body with no error field or non-JSON text keeps
                    // NETWORK_UNAVAILABLE.
                    try {
                        JSONObject json = new JSONObject(content);
                        int responseCode = json.getInt("error");

                        if (responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                            errorCode = ErrorMap.TOO_MANY_FAILED_LOGIN_ATTEMPTS;
                        }
                    } catch (JSONException e) {
                    }
                }

                // Each listener and the callback get their own Error built from the same code and
                // throwable.
                for (SessionCallback sessionCallback : sessionListeners) {
                    sessionCallback.onError(new Error(errorCode, error));
                }
                callback.onFailure(new Error(errorCode, error), null);
            }

            @Override
            public void onError(Error error, JSONObject data) {
                // A server-side login error deletes the cached credentials file, so a restore from
                // disk finds no cached token. The in-memory credentials are left unchanged.
                clearCachedCredentials();

                String errorMessage = "login request failure: " + "code=" + error.getCode() + " error: "
                        + error.getDescription();
                Logger.error("RalnevanJsonHttpResponseHandler", errorMessage);

                for (SessionCallback sessionCallback : sessionListeners) {
                    sessionCallback.onError(error);
                }
                // Unlike transport failures, the server's JSON error data is passed through;
                // SocialLoginCommand reads it for codes 106 and 117.
                callback.onFailure(error, data);
            }

        };
    }

    /**
     * UserData callback used to return user data
     * 
     */
    public interface UserDataCallback extends SessionCallback {
        void onErrorWithUserData(Error error, UserData userData);
    }

    private ApiClient createGateway(CookieStore cookieStore) throws InvalidCredentialsConfigurationException {
        try {
            // The client is built from the current credentials field, so a client created after a
            // restore or a login uses the updated tokens.
            ApiClient gateway = this.requestFactory.create(this.credentials, cookieStore, baseUrl, null, appKey,
                    region, environment).getApiClient(1);

            // The cookie store is also set directly on the returned client.
            gateway.setCookieStore(cookieStore);
            return gateway;

        } catch (InvalidCredentialsConfigurationException e) {
            // Configuration failures are logged and rethrown, so that each caller decides whether
            // to release the queue or report an error.
            e.printStackTrace();
            Logger.error("USRegistrationHandler", e.getMessage());
            throw e;
        }

    }

    
    private static String LOG_TAG = "USLoginRegHandler";

    /**
     * Shared by every command: restoreCachedCredentials replaces it, login responses update it,
     * and LogoutCommand clears its tokens.
     */
    private Credentials credentials;

    private String baseUrl;

    private List<SessionCallback> sessionListeners;

    private List<LogoutListener> logoutListeners;

    private String bootServer;

    private Context context;

    private NetworkFactory requestFactory;

    private String deviceId;

    private String appKey;

    private String region;

    private String environment;

    /**
     * Index 0 is the running command, and later entries wait their turn. Only the synchronized
     * enqueueCommand and onCommandFinished change this list.
     */
    private ArrayList<Runnable> pendingCommands = new ArrayList<Runnable>();

    /**
     * Wrapper used to trigger a user login with his/her saved credentials in
     * case if session restoration fails.
     * 
     * 
     */
    final class GuestSessionHandler implements SessionCallback {

        private SessionCallback delegate = null;
        private String username = null;
        private String password = null;

        GuestSessionHandler(SessionCallback listener, String username, String password) {
            delegate = listener;
            this.username = username;
            this.password = password;
        }

        @Override
        public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
            delegate.onSuccess(data, creds, cookieStore);
        }

        @Override
        public void onError(Error error) {
            Logger.debug(LOG_TAG,
                    "Failed to reestablish guest user session, try again with stored username and password.");
            // The retry goes through loginWithUsername, so it is enqueued while the restore
            // command still sits at the head. SessionRestoreCommand's intercept calls this onError
            // before its finally releases the queue, so the login is stacked and starts once the
            // restore command is removed.
            loginWithUsername(username, password, new SessionCallback() {
                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    delegate.onSuccess(data, creds, cookieStore);
                }

                @Override
                public void onError(Error error) {
                    if (error.getCode() == 100) {
                        /* Authentication error: the stored guest username or
                         * password is incorrect, so the stored guest user
                         * information is cleared.
                         */
                        Logger.debug(LOG_TAG, "Guest user credentials mismatch error from gserver, blow away stored credentials.");
                        MBUUser.clearGuestUser(context);
                    }
                    
                    // The original listener receives every retry error, including the one that
                    // cleared the guest user.
                    delegate.onError(error);
                }

                @Override
                public void onComplete() {
                    delegate.onComplete();
                }

            });
        }

        @Override
        public void onComplete() {
            delegate.onComplete();
        }

    }

    private final class SessionRestoreCommand implements Runnable {

        SessionCallback callback;

        public SessionRestoreCommand(SessionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            SessionCallback intercept = new SessionCallback() {
                @Override
                public void onSuccess(SessionData data, Credentials creds, CookieStore cookieStore) {
                    try {
                        callback.onSuccess(data, creds, cookieStore);
                    } finally {
                        onCommandFinished(SessionRestoreCommand.this);
                    }

                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        onCommandFinished(SessionRestoreCommand.this);
                    }

                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        onCommandFinished(SessionRestoreCommand.this);
                    }

                }
            };

            // The in-memory token is preferred, and the disk cache is read only when it is
            // missing.
            boolean authTokenRetrieved = credentials.hasAuth_Token();

            if (!authTokenRetrieved) {
                // retrieve auth token from disk
                authTokenRetrieved = restoreCachedCredentials();
                // The token is checked again after a restore, because restoreCachedCredentials
                // returns true for any cached Credentials object, with or without a token.
                authTokenRetrieved = authTokenRetrieved && credentials.hasAuth_Token();
            }

            // Both paths report through intercept, so the queue is released whether the token
            // login finishes or no token was found.
            if (authTokenRetrieved) {
                // we have auth token
                loginWithSessionToken(credentials.getAuth_token(), intercept);
            } else {
                // no auth token is found. will report an error
                intercept.onError(new Error(ErrorMap.NO_AUTH_TOKEN));
            }

        }

    }
}
