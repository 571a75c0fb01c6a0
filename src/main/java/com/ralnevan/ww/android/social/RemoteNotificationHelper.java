/*
 * Static helpers that read, switch on or off, and send remote notifications through the API client
 * taken from a NetworkRequest. Each method runs the same steps in order. It gets the client, and
 * if credentials are not configured it reports RALNEVAN_NOT_INITIALIZED and stops. It then sets
 * the client's base URL to the remote-notification endpoint for the provider and server, builds an
 * HttpRequest, and sends it. An anonymous JSON handler turns the reply into a call on the caller's
 * callback. Results arrive only through those callbacks and nothing is returned.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.ActionResponseHandler;
import com.ralnevan.global.android.social.util.BooleanResponseHandler;
import com.ralnevan.global.android.social.util.RemoteNotificationResponseHandler;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteNotificationHelper {
	public static void getNotificationSettings(final String providerId, final String serverUrl, NetworkRequest networkRequest,
		final BooleanResponseHandler callback) 
	{
		ApiClient client = null;
		try {
			// If the credentials are not configured, the caller gets RALNEVAN_NOT_INITIALIZED and
			// the method returns, so client is never null past this block.
			client = networkRequest.getApiClient(1);
		}
		catch (InvalidCredentialsConfigurationException e) {
			Logger.error("USCommonRemoteNotificationService", "Received InvalidCredentialsConfigurationException", e);
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}

		// The base URL is set on the client before send, so the request below goes to the
		// remote-notification endpoint built from this provider id and server URL.
		client.setBaseUrl(UrlBuilder.remoteNotificationUrl(providerId, serverUrl));
		
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setPath("/@me/@self/@app");
		httpRequest.setMethod("GET");

		client.send(httpRequest, new JsonHttpResponseHandler() {
			@Override
			public void onSuccessObject(JSONObject response) 
			{
				// A null body or one without an "enabled" key is reported as INVALID_DATA. A value
				// that getBoolean cannot read as a boolean, for example {"enabled":"yes"}, throws
				// and is reported as UNKNOWN_ERROR.
				if(response != null && response.has("enabled")) {
					try {
						boolean enabled = response.getBoolean("enabled");
						callback.onSuccess(enabled);
					}
					catch(JSONException exception) {
						Logger.error("USCommonRemoteNotificationService", "JSONException occured", exception);
						callback.onError(new Error (ErrorMap.UNKNOWN_ERROR,exception));
					}
				}
				else {
					callback.onError(new Error(ErrorMap.INVALID_DATA));
				}

			}

			@Override
			public void onError(Error error, JSONObject body) {
				Logger.error("USCommonRemoteNotificationService", "Received error while setting remote notifications", error);
				callback.onError(error);
			}
		});
	}
	
	public static void setNotificationsEnabled(boolean enabled, final String providerId, final String serverUrl, NetworkRequest networkRequest,
			final ActionResponseHandler callback) 
	{
		ApiClient client = null;
		try {
			client = networkRequest.getApiClient(1);
		}
		catch (InvalidCredentialsConfigurationException e) {
			Logger.error("USCommonRemoteNotificationService", "Received InvalidCredentialsConfigurationException", e);
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}

		client.setBaseUrl(UrlBuilder.remoteNotificationUrl(providerId, serverUrl));
		
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setPath("/@me/@self/@app");
		// The path is the same in both directions and only the verb differs. enabled=true sends
		// PUT /@me/@self/@app, and enabled=false sends DELETE to that path.
		httpRequest.setMethod(enabled ? "PUT" : "DELETE");

		client.send(httpRequest, new JsonHttpResponseHandler() {
			@Override
			public void onSuccessObject(JSONObject response) {
				// Any successful reply counts as done, and the response body is not read.
				callback.onComplete();
			}

			@Override
			public void onError(Error error, JSONObject body) {
				Logger.error("USCommonRemoteNotificationService", "Received error while setting remote notifications", error);
				callback.onError(error);
			}
		});
	}
	
	public static void sendRemoteNotification(String userId, RemoteNotificationPayload payload, final String providerId, final String serverUrl,
		NetworkRequest networkRequest, final RemoteNotificationResponseHandler callback) 
	{
		// A null or empty message is rejected before a client is requested, so no request is sent.
		// The payload itself must not be null, or this check throws.
		if(payload.getMessage() == null || payload.getMessage().length() == 0) {
			callback.onError(new Error(ErrorMap.INVALID_DATA));
			return;
		}

		ApiClient client = null;
		try {
			client = networkRequest.getApiClient(1);
		}
		catch (InvalidCredentialsConfigurationException e) {
			Logger.error("USCommonRemoteNotificationService", "Received InvalidCredentialsConfigurationException", e);
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
		
		client.setBaseUrl(UrlBuilder.remoteNotificationUrl(providerId, serverUrl));
		
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setMethod("POST");
		// The single-argument URLEncoder.encode uses the platform default charset and form
		// encoding. For example, "a b" becomes "a+b" in the path.
		httpRequest.setPath("/@app/@all/" + URLEncoder.encode(userId));
		
		JSONObject payloadObject;
		try {
			// If serializing the payload fails, PARSE_ERROR is reported and nothing is sent.
			payloadObject = payload.toJsonObject();
		}
		catch (JSONException e) {
			Logger.error("USCommonRemoteNotificationService", "Received JSONException", e);
			callback.onError(new Error(ErrorMap.PARSE_ERROR, e));
			return;
		}
		
		RequestParams requestParams = new RequestParams();
		// The payload JSON is sent as a string inside one "payload" request parameter, not as a
		// raw JSON body.
		requestParams.put("payload", payloadObject.toString());
		httpRequest.setBody(requestParams);
		
		client.send(httpRequest, new JsonHttpResponseHandler() {
			@Override
			public void onSuccessObject(JSONObject jsonObject) {
				Logger.debug("RalnevanJsonHttpResponseHandler", "Successfully sent notification: " + jsonObject.toString());
				try {
					// A reply that fromJSON cannot read is reported as INVALID_DATA instead of
					// completing.
					RemoteNotificationResponse response = RemoteNotificationResponse.fromJSON(jsonObject);
					callback.onComplete(response);
				}
				catch (JSONException e) {
					Logger.error("RalnevanJsonHttpResponseHandler", "Received JSONException", e);
					callback.onError(new Error(ErrorMap.INVALID_DATA, e));
				}
			}

			@Override
			public void onError(Error e, JSONObject jsonObject) {
				Logger.error("RalnevanJsonHttpResponseHandler", "Received error", e);
				callback.onError(e);
			}
		});
	}
}
