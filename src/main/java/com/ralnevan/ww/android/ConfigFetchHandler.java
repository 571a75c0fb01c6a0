/*
 * Turns a configuration response into a second request. The first body is parsed as a JSON object,
 * and its contentUrl becomes the base URL of the shared HttpClient. The fixed content path is then
 * requested from that base. Failures at either stage report error with null JSON to the callback;
 * a second body that parses as a JSON object is passed on with success.
 */
package com.ralnevan.ww.android;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

// Handles the configuration JSON and then fetches the Samsung Apps JSON from its content URL.
final class ConfigFetchHandler extends ResponseHandler {
    final SamsungDistribution.ConfigCallback callback;
    /**
     * The same client serves both requests, so the base URL set from contentUrl stays on it after
     * this handler finishes.
     */
    final HttpClient client;
    
    ConfigFetchHandler(final SamsungDistribution.ConfigCallback callback, final HttpClient client) {
        super();
        this.callback = callback;
        this.client = client;
    }
    
    @Override
    public final void onError(final Throwable t, final String s) {
        this.callback.onResult(SimpleAPIStatus.error, null);
    }
    
    // Gets the "SamsungApps.json" from "/Content/conf/SamsungApps.json" under the content URL.
    @Override
    public final void onSuccess(final String s) {
        // A null or whitespace-only body is reported as an error before JSON parsing is tried.
        if (s == null || s.trim().length() == 0) {
            this.callback.onResult(SimpleAPIStatus.error, null);
            return;
        }
        try {
            // A body that is not a JSON object, or that lacks contentUrl, throws JSONException
            // here and goes to the catch below, so no second request is sent.
            this.client.setBaseUrl(new JSONObject(s).getString("contentUrl"));
            final HttpRequest httpRequest = new HttpRequest();
            httpRequest.setPath("/Content/conf/SamsungApps.json");
            this.client.execute(httpRequest, new ResponseHandler() {
                @Override
                public final void onError(final Throwable t, final String s) {
                    ConfigFetchHandler.this.callback.onResult(SimpleAPIStatus.error, null);
                }
                
                @Override
                public final void onSuccess(final String s) {
                    try {
                        // An array or malformed second body throws here, so a file that was
                        // fetched still ends as an error result.
                        final JSONObject jsonObject = new JSONObject(s);
                        ConfigFetchHandler.this.callback.onResult(SimpleAPIStatus.success, jsonObject);
                    }
                    catch (JSONException ex) {
                        Logger.debug("SamsungDistribution", ex.getMessage(), ex);
                        ConfigFetchHandler.this.callback.onResult(SimpleAPIStatus.error, null);
                    }
                }
            });
        }
        catch (JSONException ex) {
            Logger.debug("SamsungDistribution", ex.getMessage(), ex);
            this.callback.onResult(SimpleAPIStatus.error, null);
        }
    }
}
