/*
 * Fetches one user by id. It gets the API client from the NetworkRequest, points it at the users
 * endpoint for the provider and server, and sends GET /{userId}. On success it writes the indented
 * JSON reply to the debug log one line at a time, then converts the reply to an MBUParcelableUser
 * and passes it to the handler. Network errors go to the handler's onError.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRequests {
	/**
	 * An InvalidCredentialsConfigurationException from getApiClient is printed and then thrown on
	 * to the caller. The handler is not called for it.
	 */
	public static void getUser(NetworkRequest networkRequest, String providerId, String serverUrl, String userId,
		final IRalnevanHttpResponseHandler.OnGetUserResponseHandler handler)
		throws InvalidCredentialsConfigurationException 
	{
		try {
			ApiClient client = networkRequest.getApiClient(1);
			client.setBaseUrl(UrlBuilder.usersUrl(providerId, serverUrl));

			HttpRequest httpRequest = new HttpRequest();
			httpRequest.setMethod("GET");
			// The user id goes into the path as given, without URL encoding.
			httpRequest.setPath("/" + userId);

			client.send(httpRequest, new JsonHttpResponseHandler() {
				@Override
				public void onSuccessObject(JSONObject jsonObject) {
					try {
						// toString(1) indents one space per level, so the reply spans many lines,
						// and splitting on newlines logs each line as its own debug entry. If
						// formatting fails, only a stack trace is printed and the user is still
						// converted below.
						String jsonString = jsonObject.toString(1);
						String [] stra = jsonString.split("\n");
						for(int i = 0; i < stra.length; ++i) {
							Logger.debug("RalnevanJsonHttpResponseHandler", stra[i]);
						}
					}
					catch(JSONException exception) {
						exception.printStackTrace();
					}
					
					MBUParcelableUser user = MBUParcelableUser.fromJson(jsonObject);
					handler.onComplete(user);
				}

				@Override
				public void onError(Error e, JSONObject jsonObject) {
					handler.onError(e);
				}
			});
		}
		catch (InvalidCredentialsConfigurationException exception) {
			exception.printStackTrace();
			throw exception;
		}
	}
}
