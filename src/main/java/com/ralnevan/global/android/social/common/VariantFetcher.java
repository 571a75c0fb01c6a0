package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility that provides a simple method to fetch variant information from the server. When called, it will
 * contact the SDK service using the credentials within the Ralnevan SDK to fetch variant information for this
 * game. It will pass the result or error to the given callback.
 */
public final class VariantFetcher {
    
    /** Fetches variant information for this game. */
    public static void fetchVariants(final VariantCallback callback) {
        // Any InvalidCredentialsConfigurationException thrown while building or sending the
        // request is caught below and reported to the callback as INVALID_CONFIGURATION, so the
        // callback is always answered and the exception never reaches the caller.
        try {
            ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            client.setBaseUrl(UrlBuilder.serviceVariantsUrl(Ralnevan.__private.getSocialConsumerKey(),
                    Ralnevan.getInstance().getAppKey()));
            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            // The app version is sent as release_id.
            request.addQueryParam("release_id", Ralnevan.getInstance().getAppVersion());
            // When set, only the object under this key is handed to the callback.
            final String rootKey = null;
            client.send(request, new JsonHttpResponseHandler() {

                @Override
                public final void onSuccessObject(JSONObject responseObject) {
                    // Logs the full response body at debug level.
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + responseObject.toString());
                    try {
                        if (rootKey != null) {
                            callback.onResult(SimpleAPIStatus.success, null, responseObject.getJSONObject(rootKey));
                        }
                        else {
                            callback.onResult(SimpleAPIStatus.success, null, responseObject);
                        }
                    }
                    catch (JSONException e) {
                        Logger.debug("RalnevanJsonHttpResponseHandler", "Couldn't get variants", e);
                        callback.onResult(SimpleAPIStatus.error,
                                new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject responseObject) {
                    // Only the Error reaches the callback. The response body is dropped and
                    // variants is null.
                    callback.onResult(SimpleAPIStatus.error, error, null);
                }
            });
        }
        catch (InvalidCredentialsConfigurationException e) {
            Logger.debug("AB", "Error getting variants: ", e);
            callback.onResult(SimpleAPIStatus.error,
                    new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
        }
    }
    
    /** Callback interface for the result of a variant information fetch request. */
    public interface VariantCallback {
        /**
         * On success, error is null. On error, variants is null and error is set.
         */
        void onResult(SimpleAPIStatus status, Error error, JSONObject variants);
    }
}
