/*
 * Forwards an authorize-token result to a web view. onResult serializes the status and error with
 * MessageDispatcher and sends one JSON message through RalnevanWebViewClient.sendMessage, naming
 * the callback stored at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class AuthorizeTokenRelay implements Ralnevan.__private.IAuthorizeTokenCallback
{
    final RalnevanWebView view;
    /**
     * Names of web view callbacks; only the entry at index is read, so index 1 in ["a","b"]
     * selects "b".
     */
    final JSONArray callbackNames;
    final int index;

    AuthorizeTokenRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error, final String s) {
        // The string goes through MessageDispatcher.toTunnelJson as the third value. The callback is
        // "-1" when index is out of range.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(s) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
