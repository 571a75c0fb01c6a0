/*
 * Sends a delete-guest-credentials result to the web view as a JSON message with two
 * parameterValues, the status and the error, each encoded by toTunnelJson, plus the callback name
 * taken from callbackNames at index.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class DeleteGuestCredentialsRelay implements Ralnevan.__private.IDeleteGuestCredentialsCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    DeleteGuestCredentialsRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        // Falls back to callback "-1" when callbackNames holds no value at index.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
