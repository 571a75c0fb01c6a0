/*
 * Fetches one bank item from the server and hands it to the caller as an ItemData through a
 * callback. The OnGetItemComplete form builds a GET request on an ApiClient aimed at the default
 * URL. An AuthRetryResponseHandler then maps the JSON reply or the error onto that callback. The
 * IGetItemCallback overload wraps its callback in an OnGetItemComplete, so both forms share one
 * request flow.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inventory is a static class that retrieves the item information from the server.
 */
@PublicAPI
public final class Inventory {
    /**
     * Gets the parsed item in onSuccess, or an Error when the request fails or the reply lacks a
     * required field.
     */
    @PublicAPI
    public interface OnGetItemComplete {
        public void onSuccess(ItemData item);
        public void onError(Error error);
    }
    /**
     * Single-method form of the result: only one of error and item is non-null, matching the
     * status.
     */
    @PublicAPI
    public static interface IGetItemCallback {
        public void onComplete(SimpleAPIStatus status, Error error, ItemData item);
    }
    /**
     * Gets the item object for the given itemId.
     *
     * @param itemId the item identifier
     * @param getItemCallback the callback
     **/
    public static void getItem(String itemId, final OnGetItemComplete getItemCallback) {
        String url = "bank/items/" + itemId + "?os=Android";
        ApiClient client;
		
		// A credentials configuration problem is rethrown as an unchecked exception, so the caller
		// sees a throw and no callback is invoked.
		try {
			client = Ralnevan.__private.createDefaultNetworkRequest()
	                .getApiClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.verbose("Inventory", "closeTrasaction exception:" + e);
			e.printStackTrace();
			throw new RuntimeException("Credentials are invalid");
		}
        client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));
        
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(url);
        
        // The handler gets the client and request so it can resend them, and it routes the outcome
        // to getItemCallback.
        client.send(request, new AuthRetryResponseHandler(client, request) {
            @Override
            public void onSuccessObject(JSONObject response) {
                Logger.verbose("RalnevanJsonHttpResponseHandler", "getDebitItem onSuccess " + response.toString());
                
                try {
                    // sku, value and display_name are required, and a missing one becomes
                    // SERVER_UNEXPECTED_RESPONSE. description and image_url fall back to empty
                    // strings. These keys differ from those ItemData.setFromJson reads.
                    JSONObject itemObj = response.getJSONObject("item");
                    ItemData item = new ItemData();
                    item.setId(itemObj.getString("sku"));
                    item.setPrice(itemObj.getInt("value"));
                    item.setLongDescription(itemObj.optString("description"));
                    item.setImageUrl(itemObj.optString("image_url"));
                    item.setName(itemObj.getString("display_name"));
                    getItemCallback.onSuccess(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getItemCallback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                }
            }
            @Override
            public void onError(Error error, JSONObject response) {
                Logger.verbose("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
                getItemCallback.onError(error);
            }
        });
    }
    /**
     * Adapts the result: success gives (success, null, item) and failure gives (error, error,
     * null).
     */
    public static void getItem(String itemId, final IGetItemCallback onComplete) {
        getItem(itemId, new OnGetItemComplete() {

			public void onSuccess(ItemData item) {
				onComplete.onComplete(SimpleAPIStatus.success, null, item);
			}

			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}
        	
        });
    }
    
}
