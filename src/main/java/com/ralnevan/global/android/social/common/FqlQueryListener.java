/*
 * Adapts AsyncFacebookRunner callbacks for FQL queries to an FBQueryRequestResult: a reply that
 * parses as a JSON array goes to onSuccess, and each failure, whether parsing or transport, goes
 * to onError as FACEBOOK_ERROR with the cause attached.
 */
package com.ralnevan.global.android.social.common;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;

final class FqlQueryListener implements AsyncFacebookRunner.RequestListener
{
    final FacebookSession.FBQueryRequestResult result;

    FqlQueryListener(FacebookSession.FBQueryRequestResult result)
    {
        this.result = result;
    }

    @Override
    public void onComplete(String response, Object state)
    {
        JSONArray json;
        try
        {
            json = new JSONArray(response);
        }
        catch (JSONException e)
        {
            // A reply that is not a JSON array is reported as a Facebook error.
            result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
            return;
        }
        // onSuccess runs outside the try, so an exception thrown by the receiver is not mistaken
        // for a parse failure and reported twice.
        result.onSuccess(json);
    }

    @Override
    public void onIOException(IOException e, Object state)
    {
        // IO, missing-file, bad-URL and SDK errors all share FACEBOOK_ERROR, so callers can tell
        // them apart only by the attached exception.
        result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e,
                                        Object state)
    {
        result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
    }

    @Override
    public void onMalformedURLException(MalformedURLException e,
                                        Object state)
    {
        result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
    }

    @Override
    public void onFacebookError(FacebookError e, Object state)
    {
        result.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
    }
}
