/*
 * Two calls against the authorization endpoints. authorizeToken posts an OAuth token with
 * authorize=1 through an ApiClient from the NetworkRequest and passes the returned oauth_verifier
 * to the handler; a configuration failure while getting the client goes to the handler instead of
 * being thrown. fetchAuthInfo skips NetworkRequest, issues a GET through a new HttpClient to a
 * device-account URL that embeds the token, and reports every outcome through one
 * AuthInfoCallback.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthService 
{

	 /**
     * Exchange the authorization token for an oauth_verifier, which is
     * passed to onComplete.
     * 
     * @param oautToken
     * 		The authorization token.
     * 
     * @param networkRequest
     *            Network Request object to be used to perform the network
     *            request
     */
	public static void authorizeToken(String oautToken,NetworkRequest networkRequest, String appID,String appOnlyID,
			final IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler handler) throws InvalidParameterException 
	{
    	
	   	// A null token is the only case thrown synchronously; every later failure reaches the
	   	// handler.
	   	if(oautToken == null)
	   	{
	   		throw new InvalidParameterException();
	     }
	   	
	    HttpRequest httpRequest = new HttpRequest();
	   	httpRequest.addQueryParam("authorize", "1");
	   	httpRequest.addQueryParam("oauth_token",oautToken);
	    httpRequest.setMethod("POST");

	    ApiClient apiClient;
	    try 
  	 	{
	    	// getApiClient sits inside the try so its InvalidCredentialsConfigurationException is
	    	// caught below rather than declared.
	    	apiClient = networkRequest.getApiClient(1);
  	 		apiClient.setBaseUrl(UrlBuilder.authorizeUrl(appID,appOnlyID));
  	 		apiClient.send(httpRequest, new JsonHttpResponseHandler() 
  	 		{

    			@Override
    			public void onSuccessObject(JSONObject response) 
    			{
    				String message = "authorizeToken response from server:" + response;
    				Logger.debug("USCommonAuthService", message);
    				try 
    				{
    					// The server signals failure in the body: success=false carries "error"
    					// and "error_msg", which become a ServerError; a missing key on either
    					// path throws and is reported as SERVER_UNEXPECTED_RESPONSE.
    					boolean success = response.getBoolean("success");
    					if (!success)
    					{
    						int errorCode = response.getInt("error");
    						String errorMessage = response.getString("error_msg");
    						handler.onError(new ServerError(errorCode, errorMessage));
    					}
    					else
    					{
    						String verifierToken = response.getString("oauth_verifier");
    						handler.onComplete(verifierToken);
    					}
    				} 
    				catch (JSONException e) 
    				{
    					e.printStackTrace();
    					handler.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
    				}
    			}
            
    			@Override
    			public void onFailure(Throwable error, String arg1) 
    			{
    				Logger.error(TAG, "authorizeToken request failure due to not connecting to the server: "+ error.getMessage());
    		   		handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE,error));
            	}
            	
            	@Override
            	public void onError(Error error, JSONObject response) 
            	{
            		Logger.error(TAG,"authorizeToken request failure" + error.getCode()+ error.getDescription());
                	handler.onError(error);
            	}
          });
  	 	} 
  	 	catch (InvalidCredentialsConfigurationException e)
  	 	{
  	 		e.printStackTrace();
            // A configuration failure here is reported as RALNEVAN_NOT_INITIALIZED, not
            // INVALID_CONFIGURATION.
            handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
     }
    
    /**
     * The calls below always pass exactly one of error and responseBody as non-null: success gives
     * a null error with the parsed body, and every error status gives a null body.
     */
    public static interface AuthInfoCallback {
        public void onResult(SimpleAPIStatus status, Error error, JSONObject responseBody);
    }
    
    public static void fetchAuthInfo(String authToken,String appID,String appOnlyID, final AuthInfoCallback callback) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");
        // Built directly rather than taken from NetworkRequest, so this method needs no
        // NetworkRequest and never raises InvalidCredentialsConfigurationException.
        HttpClient httpClient = new HttpClient();
        httpClient.setBaseUrl(UrlBuilder.deviceAccountUrl(appID,appOnlyID,authToken));
        httpClient.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    // A body that is not a JSON object yields INVALID_DATA, without the parse
                    // exception attached to the Error.
                    JSONObject jsonBody = new JSONObject(responseBody);
                    callback.onResult(SimpleAPIStatus.success, null, jsonBody);
                } catch (JSONException e) {
                	Logger.debug("USCommonAuthService", "JSONException",e);
                    Error error = new Error(ErrorMap.INVALID_DATA);
                    callback.onResult(SimpleAPIStatus.error, error, null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Delegating with null content makes this case end as NETWORK_UNAVAILABLE.
                onFailure(error, null);
            }
            
            @Override
            public void onFailure(Throwable e, String content) {
                // The content decides the error: null gives NETWORK_UNAVAILABLE, text that parses
                // as a JSON object gives SERVER_ERROR, and anything else gives
                // SERVER_UNEXPECTED_RESPONSE.
                if (content != null)
                {
                    try {
                        // The parsed object is discarded; parsing only tests whether the content
                        // is JSON.
                        new JSONObject(content);
                        Error error = new Error(ErrorMap.SERVER_ERROR, e);
                        callback.onResult(SimpleAPIStatus.error, error, null);
                    } catch (JSONException ex) {
                    	Logger.debug("USCommonAuthService", "JSONException",ex);
                        Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
                        callback.onResult(SimpleAPIStatus.error, error, null);
                    }
                } else {
                    Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, e);
                    callback.onResult(SimpleAPIStatus.error, error, null);
                }
            }

			@Override
			public void onParseFailure(Throwable error, String content) {
				Logger.debug("USCommonAuthService", "JSONException",error);
				onFailure(error,content);
			}
        });
    }
 
    private static final String TAG = "RalnevanJsonHttpResponseHandler";
   
}
