/*
 * Sends a text to the server's word-check endpoint and reports whether it was judged valid through
 * the given handler. The text travels as the data query parameter of a GET, and the anonymous
 * JsonHttpResponseHandler reads the valid flag from the reply. Network failures, server errors, a
 * reply without that flag and a missing credentials setup each end in one handler onError call
 * instead of a result.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfanityChecker extends SocialBase {
  /***
   * This tests a string for profanity against the global profanity filter.
   * 
   * @param text
   *          - The string to be validated
   * @param appId
   *          - The application ID
   * @param accessToken
   *          - The access token of the current application
   */

  public static void checkProfanity(String text, NetworkRequest networkRequest,
      String appId, String accessToken,
      final OnCheckProfanityResponseHandler handler) throws InvalidParameterException {

    // Null or empty text is rejected at once with an exception, before any request or handler
    // call.
    if (text == null || text.length() == 0) {
    	throw new InvalidParameterException();
    }
    

    HttpRequest request = new HttpRequest();
    request.setMethod("GET");

    // The whole text is passed as a single query parameter; no splitting or trimming is done here.
    request.addQueryParam("data", text);

    try {
		// A credentials failure is caught below and reported to the handler as
		// RALNEVAN_NOT_INITIALIZED, instead of being thrown.
		ApiClient client = networkRequest.getApiClient(1);
		// prepare the request url
		final String url = UrlBuilder.ngWordUrl(appId,
		    accessToken);
		// The word-check URL is installed as the client's base URL, so it must be set before send.
		client.setBaseUrl(url);
		
		client.send(request, new JsonHttpResponseHandler(handler) {
		
		  @Override
		  public final void onSuccessObject(JSONObject response) {
		
		    Logger.debug("RalnevanJsonHttpResponseHandler",
		        "checkProfanity response from server:" + response);
		    try {
		      // getBoolean throws JSONException when valid is missing or not a boolean, which is
		      // reported as SERVER_UNEXPECTED_RESPONSE.
		      boolean isValid = response.getBoolean("valid");
		
		      handler.onComplete(isValid);
		
		    } catch (JSONException e) {
		      e.printStackTrace();
		      handler.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
		    }
		
		  }
		
		  @Override
		  public final void onFailure(Throwable e, String responseBody) {
		    Logger
		        .error(
		            "RalnevanJsonHttpResponseHandler",
		            "checkProfanity request failure due to not connecting to the server: "
		                + e.getMessage());
		    // Transport failures become NETWORK_UNAVAILABLE with the cause attached; the response
		    // body is not examined.
		    handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		  }
		
		  @Override
		  public final void onError(Error err, JSONObject response) {
		    Logger
		        .error("RalnevanJsonHttpResponseHandler",
		            "checkProfanity request failure" + err.getCode()
		                + err.getDescription());
		    handler.onError(err);
		  }
		
		});
	} catch (InvalidCredentialsConfigurationException e) {
		e.printStackTrace();
		handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
	}
  }
}
