/*
 * Sends one GET to the CPI endpoint with offer id, user id and CPI type, and reduces the outcome
 * to a SimpleAPIStatus plus optional Error on a StatusCallback. A successful reply is not
 * inspected: any JSON object counts as success. A configuration failure from getApiClient is
 * reported as INVALID_CONFIGURATION through the same callback, so the method itself throws no
 * checked exception.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONObject;

public final class CpiService {

    public static void requestCpiStatus(NetworkRequest networkRequest, String appID, String appOnlyUserId, String path, 
            String offerId, String userId, String cpiType, final StatusCallback callback) {
        ApiClient apiClient;
        try {
            apiClient = networkRequest.getApiClient(1);
            apiClient.setBaseUrl(UrlBuilder.cpiUrl(appID, appOnlyUserId));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            // path is placed after a slash, e.g. "install" becomes "/install", under the base URL
            // built from appID and appOnlyUserId.
            httpRequest.setPath("/" + path);
            // The values are sent as given under the short names "o", "u" and "cpitype".
            httpRequest.addQueryParam("o",offerId );
            httpRequest.addQueryParam("u",userId );
            httpRequest.addQueryParam("cpitype",cpiType );
            apiClient.send(httpRequest, new JsonHttpResponseHandler() {

                @Override
                public void onSuccessObject(JSONObject response) {
                	callback.onResult(SimpleAPIStatus.success, null);
                }
                
                @Override
                public void onError(Error error, JSONObject response) {
                	callback.onResult(SimpleAPIStatus.error, error);
                }
            });
            
        } catch (InvalidCredentialsConfigurationException e) {
        	Logger.debug("USCPIService", "Invalid config",e);
        	callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION,e));
            
        }
    }

    /**
     * On success the error is null; on error it is the Error from the reply or from configuration.
     */
    public static interface StatusCallback {
        public void onResult(SimpleAPIStatus status, Error error);
    }
}
