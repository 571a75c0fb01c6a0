/*
 * Static helpers that read, write and delete a user's key-value app data at the app-data URL that
 * UrlBuilder builds from appID and appOnlyID. Each method takes an ApiClient from the
 * NetworkRequest, sets its base URL and builds an HttpRequest (GET, POST or DELETE) carrying a
 * "fields" query parameter. It then sends the request with an anonymous JsonHttpResponseHandler
 * that turns the reply into a call on the caller's handler. Each method returns once the request
 * is handed to send, so results and errors reach the caller only through that handler: connection
 * failures become NETWORK_UNAVAILABLE and server-reported errors pass through unchanged.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.ListUtils;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppDataService {

	 /**
     * Get a list of entries from server
     * 
     * @param userId
     *            the user id of the user whose entries is to be retrieved.
     * @param fields
     *            (Optional) A list of field names.
     *            if not specified, all the key-value will be returned.
     * @param networkRequest
     *            Network Request object to be used to perform the network
     *            request
     */
	public static void getAppData(final String userId, List<String> fields, NetworkRequest networkRequest, 
			String appID,String appOnlyID,final IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler handler)
			throws InvalidParameterException, InvalidCredentialsConfigurationException 
    {

		ApiClient apiClient;
		// A configuration failure from getApiClient is not caught here, so it propagates to the
		// caller as InvalidCredentialsConfigurationException before any request is built.
		apiClient = networkRequest.getApiClient(1);
		apiClient.setBaseUrl(UrlBuilder.appDataUrl(appID, appOnlyID));
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setMethod("GET");
		// Null and empty lists are treated alike: no "fields" parameter is sent, which per the doc
		// comment asks for every key-value pair.
		if (fields != null && fields.size() > 0) 
		{
			httpRequest.addQueryParam("fields",ListUtils.join(fields));
		}

		apiClient.send(httpRequest, new JsonHttpResponseHandler() 
		{
		
			@Override
			public void onSuccessObject(JSONObject response) 
			{
				try
				{
					Logger.debug(TAG, "getEntries - response from server:" + response);
					// The reply must hold an "entry" object, or getJSONObject throws and the
					// handler gets INVALID_DATA; optJSONObject returns null when the user id is
					// absent, so a missing user does not throw.
					JSONObject appDataJsonObject = response.getJSONObject("entry");
					JSONObject userAppDataJsonObject = appDataJsonObject.optJSONObject(userId);
					HashMap<String,String> dataHash = new HashMap<String,String>();
					// A user with no stored data is reported as success with an empty map, not as
					// an error.
					if (userAppDataJsonObject == null) 
					{
						//entry not found
						Logger.debug(TAG, "getEntries - data not found for user id: " + userId);
						handler.onComplete(dataHash);
					} 
					else
					{
					    // Every key under the user's object is copied with getString; if one read
					    // throws, the partly filled map is dropped and only the INVALID_DATA error
					    // is reported.
					    Iterator<String> iterator = userAppDataJsonObject.keys();
					    while (iterator.hasNext()) 
					    {
					        String key = iterator.next();
					        dataHash.put(key, userAppDataJsonObject.getString(key));
					    }
					    handler.onComplete(dataHash);
					}
					
					
				} 
				catch (JSONException e) 
				{
					Logger.debug(TAG,"getEntries - response from server had invalid data: " + response,e);
					Error error = new Error(ErrorMap.INVALID_DATA, e);
					handler.onError(error);
				}
			 }

			@Override
			public void onFailure(Throwable error, String arg1) 
			{
				// Reached when no usable reply came back; the second argument is ignored and the
				// throwable is wrapped as NETWORK_UNAVAILABLE.
				Logger.error(TAG,"getEntries - request failure due to not connecting to the server: "+ error.getMessage());
				handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
			}

			@Override
            public void onError(Error error, JSONObject response) 
			{
				Logger.error(TAG,"getEntries - request failure" + error.getCode() + " - "+ error.getDescription());
				handler.onError(error);
            }

		 });
	}
    
    
    /**
     * Update the provided fields and values.
     * 
     * @param fieldValues
     *            A Map whose key is the name of the field you are updating and the associated value is the new value of that field.
     * @param networkRequest
     *            Network Request object to be used to perform the network
     *            request
     */
	 public static void updateAppData(final Map<String,String> fieldValues,NetworkRequest networkRequest,
			 String appID,String appOnlyID,final IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler handler)
			 throws InvalidParameterException, InvalidCredentialsConfigurationException 
	 {
		    // Only null is rejected, synchronously; an empty map still sends a request with an
		    // empty "fields" value and the body "{}".
		    if (fieldValues == null) 
		    {
		            throw new InvalidParameterException();
		    }
         
		    ApiClient apiClient;
		    apiClient = networkRequest.getApiClient(1);
		    HttpRequest httpRequest = new HttpRequest();
		    httpRequest.setMethod("POST");
		    String fieldString = "";
		    boolean firstKeyProcessed = false;
		    // Joins the keys with commas and no trailing comma, e.g. {"score":"10","level":"3"}
		    // gives "score,level" or "level,score", since HashMap-style maps have no fixed key
		    // order.
		    for (String key : fieldValues.keySet()) 
		    {
		    	fieldString += (firstKeyProcessed ? "," : "") + key;
		        firstKeyProcessed = true;
		    }
		   
		    httpRequest.addQueryParam("fields", fieldString);
		    JSONObject jsonParams = new JSONObject();

		    // The body maps each key to its new value; a key whose put throws is printed and left
		    // out of the body while still named in "fields".
		    for (String key : fieldValues.keySet()) 
		    {
		    	try 
		    	{
                    jsonParams.put(key, fieldValues.get(key));
		        } 
		    	catch (JSONException e)
		    	{
		            e.printStackTrace();
		        }
		    }
		    apiClient.setBaseUrl(UrlBuilder.appDataUrl(appID, appOnlyID));
		    try 
		    {
			    // RequestBody is a StringEntity, whose constructor can throw
			    // UnsupportedEncodingException; that checked exception is rethrown unchecked, so
			    // callers never see it as declared.
			    StringEntity entity = new RequestBody(jsonParams.toString());
			    httpRequest.setBody(entity);
		    } 
		    catch (UnsupportedEncodingException e) 
		    {
		            e.printStackTrace();
		            throw new RuntimeException("Unsupported encoding exception");
		    }
		    // Unlike getAppData, the caller's handler is also passed to the
		    // JsonHttpResponseHandler constructor.
		    apiClient.send(httpRequest, new JsonHttpResponseHandler(handler) 
		    {

				@Override
				public void onSuccessObject(JSONObject response) 
				{
					 Logger.debug(TAG,"updateEntries response from server:" + response);
					 // The reply body is only logged; the keys reported come from fieldValues
					 // itself, read when the reply arrives, so changes the caller makes to the map
					 // in between show up here.
					 ArrayList<String> entryKeys = new ArrayList<String>();
					 for (String key : fieldValues.keySet()) 
					 {
						 entryKeys.add(key);
					 }
				     handler.onComplete(entryKeys);
				}
		            
		        @Override
		        public void onFailure(Throwable error, String arg1) 
		        {
		        	 Logger.error(TAG,"updateEntries request failure due to not connecting to the server: "+ error.getMessage());
		             handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE,error));
		        }
		        
		        @Override
		        public void onError(Error error, JSONObject response) 
		        {
		        	Logger.error(TAG,"updateEntries request failure" + error.getCode() + " - "+ error.getDescription());
		            handler.onError(error);
		        }
	         });
	 }
	 
	  /**
     * Delete the entries with the given keys.
     * 
     * @param fieldNames
     * 		A list of String type elements, indicating that the entries will be removed
     * @param networkRequest
     *            Network Request object to be used to perform the network
     *            request
     * 
     */
    public static void deleteAppData(final List<String> fieldNames,NetworkRequest networkRequest, String appID,String appOnlyID,
			final IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler handler)
			throws InvalidParameterException, InvalidCredentialsConfigurationException 
	{
		 // Only null is rejected; an empty list is still sent with whatever ListUtils.join returns
		 // for it.
		 if (fieldNames == null) 
		 {
		     throw new InvalidParameterException();
		 }
		 
		 ApiClient apiClient;
		 apiClient = networkRequest.getApiClient(1);
		 apiClient.setBaseUrl(UrlBuilder.appDataUrl(appID, appOnlyID));
		 HttpRequest httpRequest = new HttpRequest();
		 httpRequest.setMethod("DELETE");
		 httpRequest.addQueryParam("fields",ListUtils.join(fieldNames));
		 apiClient.send(httpRequest, new JsonHttpResponseHandler(handler) 
		 {
	
				@Override
				public void onSuccessObject(JSONObject response) 
				{
					 Logger.debug(TAG,"updateEntries response from server:" + response);
					 // Success reports back the requested names rather than anything read from the
					 // response.
					 ArrayList<String> entryKeys = new ArrayList<String>();
					 for (String key : fieldNames) 
					 {
						 entryKeys.add(key);
					 }
				     handler.onComplete(entryKeys);
				}
		            
		        @Override
		        public void onFailure(Throwable error, String arg1) 
		        {
		        	 Logger.error(TAG,"updateEntries request failure due to not connecting to the server: "+ error.getMessage());
		             handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE,error));
		        }
		        
		        @Override
		        public void onError(Error error, JSONObject response) 
		        {
		        	Logger.error(TAG,"updateEntries request failure" + error.getCode() + " - "+ error.getDescription());
		            handler.onError(error);
		         }
	        });
     }
	
	private static final String TAG = "RalnevanJsonHttpResponseHandler";

}
