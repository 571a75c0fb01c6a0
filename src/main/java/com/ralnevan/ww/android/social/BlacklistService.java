/*
 * Reads a user's blacklist from the blacklist endpoint. checkBlacklist fetches a page of entries,
 * or a single entry when a start user id is given, and isBlockedUser fetches the entry for one
 * target user; both run the reply through parsePageOptionsResult, which accepts either a page or a
 * lone entry. In both, a failure whose body holds an "Error" object with Code 404 becomes a normal
 * result (an empty page, or not blocked) instead of an error. If getApiClient fails, the handler
 * gets RALNEVAN_NOT_INITIALIZED and nothing is sent.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlacklistService 
{
	
		/**
		 * Declares no checked exceptions; every failure, configuration failure included, reaches
		 * the caller only through the handler.
		 */
		public static void checkBlacklist(final String userId, String startUserId, PagingOption paging,
				NetworkRequest networkRequest,String appID,String appOnlyID,
				final IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler handler)
		{
			ApiClient apiClient;
	        try {
	        	apiClient = networkRequest.getApiClient(1);
	       	} 
	        catch (InvalidCredentialsConfigurationException e) 
	       	{
	       		e.printStackTrace();
	       		handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
	       		return;
	        }

	        HttpRequest httpRequest = new HttpRequest();
	        httpRequest.setMethod("GET");

	        String path = UrlBuilder.blacklistUrl(appID,appOnlyID,userId);
	        // A start user id is appended as a path segment and paging is then ignored completely,
	        // e.g. "u2" gives ".../u2" with no count or start.
	        if (startUserId != null) 
	        {
	        	path += "/" + startUserId;
	        } else 
	        {
	        	// paging may be null, and count and start are sent only when positive, so 0 leaves
	        	// the choice to the server.
	        	if (paging != null && paging.count > 0) 
	        	{
	        		httpRequest.addQueryParam("count", Integer.toString(paging.count));
	        	}
	            
	        	if (paging != null && paging.start > 0) 
	            {
	        		httpRequest.addQueryParam("start", Integer.toString(paging.start));
	        	}
	        }
	        Logger.debug("USCommonBlacklist","checkBlacklist url:"+path);
	        apiClient.setBaseUrl(path);
	        apiClient.send(httpRequest, new JsonHttpResponseHandler(handler) 
	        {

	        	@Override
	        	public void onSuccessObject(JSONObject response) 
	        	{
	        		String message = "checkBlacklist response from server:" + response;
	        		Logger.debug("USCommonBlacklist", message);
	        		PageOptionsResult results = parsePageOptionsResult(response);
	        		handler.onComplete(results);
	        	}

	        	@Override
	        	public void onFailure(Throwable error, String content) 
	        	{
                     try {
                    	 // a 404 error means the blacklist is empty
                    	 JSONObject responseJson = new JSONObject(content != null ? content : "{}");
                    	 JSONObject errorJson = responseJson.getJSONObject("Error");
                    	 if (errorJson != null) {
                    		// Only a Code of exactly 404 is turned into an empty result; any other
                    		// code falls through to NETWORK_UNAVAILABLE.
                    		if (errorJson.getInt("Code") == 404) {
                    			PageOptionsResult emptyResult = new PageOptionsResult(
                    					new ArrayList<PageOptionsEntry>());
                    			handler.onComplete(emptyResult);
                    			return;
                    		}
                    	 }
                     } catch (JSONException e) {
                    	 e.printStackTrace();
                     }
                     
                     Logger.error(TAG,"get blacklist request failure due to not connecting to the server: "+ error.getMessage());
                     handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
	            }
            
	        	@Override
	        	public void onError(Error error, JSONObject response) 
	        	{
	        		Logger.error(TAG,"get blacklist request failure" + error.getCode()+ error.getDescription());
	                handler.onError(error);
                }
         });
		}
		
		/**
		 * Tries the reply as a page first; if that throws, it wraps the reply as a one-entry page,
		 * and if that also throws it returns null.
		 */
		private static PageOptionsResult parsePageOptionsResult(JSONObject response) 
		{
			PageOptionsResult pageResult = null;
			try 
			{
				pageResult = new PageOptionsResult(response);
			} catch (JSONException e) 
			{
                try
                {
                   // the response holds a single entry instead of a page
                   List<PageOptionsEntry> entries = new ArrayList<PageOptionsEntry>();
                   entries.add(new PageOptionsEntry(response));
                   pageResult = new PageOptionsResult(entries);
                } 
                catch (JSONException e1) 
                {
                   e1.printStackTrace();
                 }
			  }
			
			  return pageResult;
			}
		
		
	  	/**
	  	 * Takes no paging or start id; the request asks only about the one target user.
	  	 */
	  	public static void isBlockedUser(final String userId, String prospectiveBlacklistUserId,
	  			NetworkRequest networkRequest,String appID,String appOnlyID,
	  			final IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler handler) 
	  	{
	    		ApiClient apiClient;
	    		try 
	    		{
	    			apiClient = networkRequest.getApiClient(1);
	    		} 
	    		catch (InvalidCredentialsConfigurationException e) 
	    		{
	    			e.printStackTrace();
	    			handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
	    			return;
	    		}
	    		
	    		HttpRequest httpRequest = new HttpRequest();
	    		httpRequest.setMethod("GET");

	    		String actionName = "isBlockedUser";
	            // The URL from blacklistEntryUrl holds an "@targetUserId" placeholder that is
	            // replaced with the target id; a null target id makes String.replace throw before
	            // anything is sent.
	            String path =UrlBuilder.blacklistEntryUrl(appID,appOnlyID,userId).replace("@targetUserId", prospectiveBlacklistUserId);
	            apiClient.setBaseUrl(path);
	            Logger.debug("USCommonBlacklist",actionName+" url:"+path);
	            apiClient.send(httpRequest, new JsonHttpResponseHandler(handler) 
	            {
	            
	            	@Override
	                public void onSuccessObject(JSONObject response) 
	            	{
	                	String message = "isBlockedUser response from server:" + response;
	                	Logger.debug("USCommonBlacklist", message);
	                	PageOptionsResult results = parsePageOptionsResult(response);
	                	// A total of 1 or more means blocked and 0 means not blocked.
	                	int count = results.getTotal();
	                	boolean isBlocked = count > 0;
	                	handler.onComplete(isBlocked);
	                }

	                @Override
	                public void onFailure(Throwable error, String content) 
	                {
	                    try {
                            // a 404 error means the user is not blocked
                            JSONObject responseJson = new JSONObject(content != null ? content : "{}");
                            JSONObject errorJson = responseJson.getJSONObject("Error");
                            if (errorJson != null) 
                            {
                        	    // A 404 reply means no blacklist entry for the target, so it
                        	    // completes with false; other failures go to onError.
                        	    if (errorJson.getInt("Code") == 404) 
                        		{
                        		    handler.onComplete(false);
                        		    return;
                        		}
                            }
                        } catch (JSONException e) 
                        {
                            e.printStackTrace();
                         }
	                    Logger.error(TAG, "isBlockedUser request failure to the server response: "+ error.getMessage() + " & content:" + content);
	                    handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE,error));
	                }
	                
	                @Override
	                public void onError(Error error, JSONObject response) 
	                {
	                	Logger.error(TAG, "isBlockedUser failure" + error.getCode()+ error.getDescription());
	                    handler.onError(error);
	                }
	        });
	   }
	  	
	  	private static final String TAG = "RalnevanJsonHttpResponseHandler";
}
