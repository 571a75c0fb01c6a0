/*
 * Builds the avatar choices for the avatar picker: special entries for picking a picture and, on
 * devices with a camera, taking one, followed by badge icon URLs fetched from the server.
 * getAvatarUrls returns its list at once and fills it later in the response handler, so callers
 * should use the list passed to onComplete.onSuccess. That callback runs after a successful object
 * response, after an error response, or immediately when network credentials are misconfigured.
 * getAvatarOnPick returns a handler whose select and cancel callbacks do nothing.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileImpl 
implements USAvatarPickerActivity.IUSAvatarPickerActivity
{

    private static final long serialVersionUID = 1L;

    @Override
    public ArrayList<String> getAvatarUrls(Activity context, final USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete onComplete)
    {
        final ArrayList<String> urls = new ArrayList<String>();
        
        // Both special entries go in at index 0, so with a camera the list starts as
        // choose_camera, choose_picture; without one it holds only choose_picture.
        urls.add(0, "choose_picture");

        
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            urls.add(0, "choose_camera");
        }
               
        try
        {
            // Sends a GET through API client 1, with the badges URL for the consumer key and app
            // key as the base URL.
            ApiClient apiClient = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            String url = UrlBuilder.badgesUrl(Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey());
            apiClient.setBaseUrl(url);
            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            
            apiClient.send(request, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccessObject(JSONObject o)
                {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + o.toString());
                    String iconUrl;           
                    try
                    {
                        // The response is read as {"list":[{"badges":[{"icon_url":...}]}]}; only
                        // the first element of list is used.
                        JSONArray list = o.getJSONArray("list");
                        JSONObject entity = list.getJSONObject(0);
                        JSONArray badgeList = entity.getJSONArray("badges");                        
                        for(int i = 0; i < badgeList.length(); i++)//Filters default
                        {
                            JSONObject badge = badgeList.getJSONObject(i);                         
                            iconUrl = badge.getString("icon_url");
                            if(!iconUrl.startsWith("http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl() + "/system/badges/icons/000/000/001/small/1.png"))
                        	{
                        		urls.add(iconUrl);
                        	}
                        }
                    }
                    catch (JSONException e)
                    {
                        // On a parse failure, icons appended before it stay in the list and
                        // onSuccess is still called.
                        e.printStackTrace();
                    }
                    
                    onComplete.onSuccess(urls);
                }

                @Override
                public void onSuccessArray(JSONArray a)
                {
                    // An array response is only logged; onComplete is not called for it.
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Response array: " + a.toString());
                }

                @Override
                public void onError(Error error, JSONObject errorResponse)
                {
                    // An error delivers the list with just the special entries.
                    onComplete.onSuccess(urls);
                }
            });
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            // Without a request, the caller still gets the special entries through onSuccess
            // before this method returns.
            onComplete.onSuccess(urls);
        }

        // The returned list is the same object the response handler later appends to.
        return urls;
    }

    @Override
    public USAvatarPickerActivity.USAvatarPickerOnPick getAvatarOnPick()
    {
        return  new USAvatarPickerActivity.USAvatarPickerOnPick()
        {
            private static final long serialVersionUID = 1L;
            @Override
            public void onSelect(String imagePath)
            {
            }

            @Override
            public void onCancel()
            {
            }};
    }

}
