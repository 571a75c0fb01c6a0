/*
 * Polls the user-updates endpoint with a GET and reports through one callback that takes a status
 * and an array of updates. Success always delivers a non-null array. A network error or
 * unconfigured credentials both deliver SimpleAPIStatus.error with a null array.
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserUpdatesService {
	/**
	 * Receives the outcome of pushUserUpdates. updates is non-null exactly when result is success.
	 */
	public interface UserUpdatesCallback {
		public void onResult(SimpleAPIStatus result, JSONArray updates);
	}

	public static void pushUserUpdates(NetworkRequest networkRequest, String providerId, String serverUrl,
											 final UserUpdatesCallback callback) {
		Logger.info("USUserUpdatesService","Push User Updates");
		ApiClient client = null;
		try {
			client = networkRequest.getApiClient(1);
			client.setBaseUrl(UrlBuilder.userUpdatesUrl(providerId, serverUrl));

			HttpRequest httpRequest = new HttpRequest();
			httpRequest.setMethod("GET");

			client.send(httpRequest, new JsonHttpResponseHandler() {
				@Override
				public void onSuccessObject(JSONObject jsonObject) {
					Logger.info("RalnevanJsonHttpResponseHandler","Received User Updates:" + jsonObject.toString());
					// optJSONArray returns null when "updates" is missing or is not an array. In
					// that case an empty array is passed instead, so {} yields [].
					JSONArray updates = jsonObject.optJSONArray("updates");
					if(updates==null) updates = new JSONArray();
					callback.onResult(SimpleAPIStatus.success, updates);
				}

				@Override
				public void onError(Error error, JSONObject jsonObject) {
					Logger.error("RalnevanJsonHttpResponseHandler","Receive User Updates failed:" + jsonObject.toString(), error);
					callback.onResult(SimpleAPIStatus.error,null);
				}
			});
		}
		catch (InvalidCredentialsConfigurationException error) {
			Logger.error("USUserUpdatesService","Invalid config", error);
			new Error(ErrorMap.INVALID_CONFIGURATION, error);
			// A credential failure reaches the same callback as a network error, with no Error
			// object passed along.
			callback.onResult(SimpleAPIStatus.error,null);
		}
	}
}
