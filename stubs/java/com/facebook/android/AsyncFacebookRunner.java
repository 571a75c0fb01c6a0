// Stand-in for AsyncFacebookRunner of Facebook's old Android SDK (com.facebook.android): each
// request is answered by the Facebook stand-in on a thread of its own, and the listener is
// called back on that thread.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    /** Drops the token and answers "true". */
    public void logout(Context context, final RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        new Thread(() -> listener.onComplete("true", null)).start();
    }

    public void request(Bundle parameters, RequestListener listener) {
        request(null, parameters, "GET", listener, null);
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
                    final RequestListener listener, final Object state) {
        // Only a JSONException from Facebook.answer reaches the listener as a failure. The public
        // runner also reports network failures through onIOException, onFileNotFoundException and
        // onMalformedURLException, which this stub never calls.
        new Thread(() -> {
            String response;
            try {
                response = Facebook.answer(facebook, graphPath, parameters, httpMethod);
            } catch (JSONException e) {
                listener.onFacebookError(new FacebookError(String.valueOf(e)), state);
                return;
            }
            listener.onComplete(response, state);
        }).start();
    }
}
