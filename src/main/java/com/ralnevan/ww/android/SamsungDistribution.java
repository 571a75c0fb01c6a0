/*
 * Decides whether the app runs as the store-specific distribution and, if so, loads a
 * configuration JSON into a static field shared by all instances. isDistributedOnSamsungApps reads
 * only that stored object, so it can return true only after a createInstance fetch has succeeded.
 * The skipped paths and each result the config callback receives all end in onCreated. The
 * instance handed over carries no state of its own.
 */
package com.ralnevan.ww.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.ralnevan.global.android.util.DistributionName;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class SamsungDistribution {
    
    // Samsung Apps configuration, empty until it has been fetched.
    private static JSONObject samsungAppsJson = new JSONObject();
    
    /**
     * Replaces the shared configuration for every caller in the process; the whole JSON is written
     * to the debug log.
     */
    private static void setSamsungAppsJSON(final JSONObject json) {
        Logger.debug("SamsungDistribution", "setSamsungAppsJSON: " + json.toString());
        samsungAppsJson = json;
    }
    
    // Checks if the current game is the Samsung distribution.
    // @param applicationContext application context
    public static boolean isSamsung(final Context applicationContext) {
        boolean b = false;
        // Both the build's distribution name and an installed store app are required; if either is
        // missing the result is false.
        if ("mobagegamehub-gs2".equals(DistributionName.getDistributionName(applicationContext)) && isSamsungAppsInstalled(applicationContext)) {
            b = true;
        }
        Logger.debug("SamsungDistribution", "isSamsung() :" + b);
        return b;
    }
    
    // Generates the SamsungDistribution instance.
    // @param applicationContext application context
    // @param callback callback that is called after the SamsungDistribution instance generation
    public static void createInstance(final Context applicationContext, final CreateInstanceCallback callback) {
        Logger.debug("SamsungDistribution", "start createInstance()");
        final SamsungDistribution distribution = new SamsungDistribution();
        if ("mobagegamehub-gs2".equals(DistributionName.getDistributionName(applicationContext)) && isSamsungAppsInstalled(applicationContext)) {
            // A successful load of a non-empty object makes later calls skip the network. A
            // fetched object with no keys is stored but still counts as empty, so it is fetched
            // again next time.
            if (!samsungAppsJson.keys().hasNext()) {
                final ConfigCallback configCallback = new ConfigCallback() {
                    @Override
                    public void onResult(final SimpleAPIStatus simpleAPIStatus, final JSONObject jsonObject) {
                        // On error the stored configuration stays empty, so the next
                        // createInstance call tries the fetch again.
                        if (simpleAPIStatus.equals(SimpleAPIStatus.error)) {
                            callback.onCreated(distribution);
                        }
                        else {
                            distribution.setSamsungAppsJSON(jsonObject);
                            callback.onCreated(distribution);
                        }
                    }
                };
                final HttpClient client = new HttpClient();
                // The empty base URL lets the absolute request path stand alone;
                // ConfigFetchHandler later puts the contentUrl from that response on this same
                // client for the follow-up request.
                client.setBaseUrl("");
                final HttpRequest request = new HttpRequest();
                request.setMethod("GET");
                request.setPath("https://config.example/app/1.0s/hub/configuration.json");
                client.execute(request, new ConfigFetchHandler(configCallback, client));
            }
            else {
                callback.onCreated(distribution);
            }
        }
        else {
            callback.onCreated(distribution);
        }
    }
    
    // Checks if the application has been approved in the Samsung Store.
    // @param applicationContext application context
    public static boolean isDistributedOnSamsungApps(final Context applicationContext, final String key) {
        boolean b = false;
        // Unlike isSamsung, this does not check that the store app is installed, only the
        // distribution name and a non-empty stored configuration.
        if ("mobagegamehub-gs2".equals(DistributionName.getDistributionName(applicationContext)) && samsungAppsJson.keys().hasNext()) {
            final WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
            // The lookup key is the default display's width and height joined by x, so a 720 by
            // 1280 screen gives 720x1280.
            final String s = windowManager.getDefaultDisplay().getWidth() + "x" + windowManager.getDefaultDisplay().getHeight();
            try {
                // True only when the configuration has a non-null entry for key whose display
                // object has a non-null value under that resolution. A missing display object, or
                // an entry that is not an object, throws JSONException, which leaves the result
                // false.
                if (!samsungAppsJson.isNull(key) && !samsungAppsJson.getJSONObject(key).getJSONObject("display").isNull(s)) {
                    b = true;
                }
            }
            catch (JSONException ex) {}
        }
        Logger.debug("SamsungDistribution", "isDistributedOnSamsungApps() :" + b);
        return b;
    }
    
    // Checks if 'Samsung Store' is installed.
    // @param applicationContext application context
    private static boolean isSamsungAppsInstalled(final Context applicationContext) {
        boolean b = false;
        final Intent intent = new Intent();
        intent.setData(Uri.parse("samsungapps://ProductDetails/"));
        // The intent carries only the data URI, so any installed activity that resolves it counts
        // as the store being present.
        if (applicationContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            b = true;
        }
        Logger.debug("SamsungDistribution", "isSamsungAppsInstalled(): " + b);
        return b;
    }
    
    // Gets the Samsung Store URL including Application ID.
    // @param applicationContext application context
    public static Uri getSamsungAppsUrl(final Context applicationContext, final String key) {
        Uri samsungAppsUrl;
        // On the store distribution the key is appended to the product-details URI; otherwise it
        // becomes the id query parameter of a market details URI.
        if (isSamsungAppsInstalled(applicationContext) && isSamsung(applicationContext)) {
            samsungAppsUrl = Uri.parse("samsungapps://ProductDetails/" + key);
        }
        else {
            samsungAppsUrl = Uri.parse("market://details?id=" + key);
        }
        Logger.debug("SamsungDistribution", "getSamsungAppsUrl(): " + samsungAppsUrl);
        return samsungAppsUrl;
    }
    
    public interface CreateInstanceCallback {
        void onCreated(SamsungDistribution distribution);
    }
    
    interface ConfigCallback {
        /**
         * The JSON argument is null whenever status is error.
         */
        void onResult(SimpleAPIStatus status, JSONObject json);
    }
}
