package com.ralnevan.ww.android.network.util;

/**
 * Every method is static and returns a new string whose content depends only on its arguments.
 */
public final class UrlBuilder {

    private static Boolean enabled = true;

    /**
     * users/reset_password
     */
    public static String resetPasswordUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "users/reset_password");
    }

    /**
     * /session
     */
    public static String sessionUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "session");
    }

    /**
     * users
     */
    public static String usersUrl(String baseUrl, String versionCode) {
        // Returns the same string as userCollectionUrl.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "users");
    }

    /**
     * user_updates
     */
    public static String userUpdatesUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "user_updates");
    }

    /**
     * cpi
     */
    public static String cpiUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "cpi");
    }

    /**
     * cpi/products
     */
    public static String cpiProductsUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "cpi/products");
    }

    /**
     * /
     */
    public static String rootUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "");
    }

    /**
     * /
     */
    public static String baseUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "");
    }

    public static String userCollectionUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "users");
    }

    /**
     * /opensocial/people/\@me/\@self
     */
    public static String selfPersonUrl(String baseUrl, String versionCode) {
        // The @me and @self segments are sent literally; this method replaces nothing.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/people/@me/@self");
    }

    /**
     * /opensocial/people/$userId/\@self
     */
    public static String personSelfUrl(String baseUrl, String versionCode, String userId) {
        // replace works on the whole URL, so an @userId inside baseUrl or versionCode would be
        // replaced too, and a null userId makes replace throw NullPointerException.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/people/@userId/@self").replace(
                        "@userId", userId);
    }

    /**
     * /opensocial/people/$userId/\@friends
     */
    public static String friendsUrl(String baseUrl, String versionCode, String userId) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/people/@userId/@friends").replace("@userId",
                        userId);
    }

    /**
     * /invitations
     */
    public static String invitationsUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "invitations");
    }

    /**
     * oauth/authorize
     */
    public static String authorizeUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "oauth/authorize");
    }

    /**
     * /opensocial/blacklist/$userId/\@all
     */
    public static String blacklistUrl(String baseUrl, String versionCode, String userId) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/blacklist/@userId/@all").replace("@userId",
                        userId);
    }

    /**
     * /opensocial/blacklist/$userId/\@all/\@targetUserId
     */
    public static String blacklistEntryUrl(String baseUrl, String versionCode, String userId) {
        // Only @userId is replaced; @targetUserId does not contain that exact text, so it stays in
        // the returned URL for the caller to substitute.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/blacklist/@userId/@all/@targetUserId").replace(
                        "@userId", userId);
    }

    /**
     * /opensocial/ngword
     */
    public static String ngWordUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/ngword");
    }

    /**
     * /opensocial/appdata/\@me/\@self/\@app
     */
    public static String appDataUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/appdata/@me/@self/@app");
    }

    /**
     * /users/validate
     */
    public static String validateUserUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "users/validate");
    }

    /**
     * /badges
     */
    public static String badgesUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "badges");
    }

    public static String defaultUrl(String baseUrl, String versionCode) {
        enabled.booleanValue();
        return UrlBuilder.buildUrl(baseUrl, versionCode, "");
    }

    /**
     * /games
     */
    public static String gamesUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "games");
    }

    /**
     * /opensocial/remote_notification
     */
    public static String remoteNotificationUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/remote_notification");
    }

    /**
     * /opensocial/remote_notification/\@me/\@self/\@app
     */
    public static String remoteNotificationSelfUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/remote_notification/@me/@self/@app");
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardId
     */
    public static String leaderboardUrl(String baseUrl, String versionCode, String leaderboardId) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardId").replace(
                        "@leaderboardId", leaderboardId);
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardIds
     */
    public static String leaderboardIdsUrl(String baseUrl, String versionCode, String leaderboardIds) {
        // The template holds only the longer @leaderboardIds placeholder, which is replaced whole,
        // and the argument is inserted exactly as given.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardIds").replace(
                        "@leaderboardIds", leaderboardIds);
    }

    /**
     * /opensocial/leaderboards/\@app
     */
    public static String leaderboardsUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app");
    }

    /**
     * /ab/service_variants
     */
    public static String serviceVariantsUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "ab/service_variants");
    }

    public static String deviceAccountUrl(String baseUrl, String versionCode, String deviceId) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "users/device_accounts/@deviceId".replace("@deviceId",
                        deviceId));
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardId/\@me/\@all
     */
    public static String leaderboardAllScoresUrl(String baseUrl, String versionCode, String leaderboardId) {
        // Only @leaderboardId is replaced and @me and @all stay literal; e.g. id 7 gives
        // .../@app/7/@me/@all.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardId/@me/@all")
                        .replace("@leaderboardId", leaderboardId);
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardId/\@me/\@friends
     */
    public static String leaderboardFriendsUrl(String baseUrl, String versionCode, String leaderboardId) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardId/@me/@friends")
                        .replace("@leaderboardId", leaderboardId);
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardId/$userId/\@self
     */
    public static String leaderboardUserUrl(String baseUrl, String versionCode, String leaderboardId, String userId) {
        // leaderboardId is substituted first, so a leaderboardId containing the text @userId would
        // then be overwritten by userId.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardId/@userId/@self")
                        .replace("@leaderboardId", leaderboardId).replace("@userId", userId);
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardId/\@me/\@self
     */
    public static String leaderboardSelfUrl(String baseUrl, String versionCode, String leaderboardId) {
        // Returns the same string as leaderboardMeUrl.
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardId/@me/@self")
                        .replace("@leaderboardId", leaderboardId);
    }

    /**
     * /opensocial/leaderboards/\@app/$leaderboardId/\@me/\@self
     */
    public static String leaderboardMeUrl(String baseUrl, String versionCode, String leaderboardId) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "opensocial/leaderboards/@app/@leaderboardId/@me/@self")
                        .replace("@leaderboardId", leaderboardId);
    }

    public static String sessionEndpointUrl(String baseUrl, String versionCode) {
        return UrlBuilder.buildUrl(baseUrl, versionCode, "session");
    }

    /**
     * Builds the URL complete with https scheme prefix.
     *
     * @param baseUrl The fully qualified domain to use as a URL prefix
     * @param versionCode The version prefix for the SDK API
     * @param service The REST service to call
     * @return The fully qualified REST URL to the given service
     */
    private static String buildUrl(String baseUrl, String versionCode, String service) {
        // The segment 1 is fixed and comes before versionCode; e.g. versionCode v2 gives /1/v2/.
        String apiPath = "/" + "1" + "/" + versionCode + "/";
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(baseUrl).append(apiPath).append(service);
        return sb.toString();
    }
}
