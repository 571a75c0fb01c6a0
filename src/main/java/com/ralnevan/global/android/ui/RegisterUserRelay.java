/*
 * Passes a user registration result to the web view through RalnevanWebViewClient.sendMessage,
 * sending the status and error as parameterValues and the callback name at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class RegisterUserRelay implements Ralnevan.__private.IRegisterUserCallback
{
    /**
     * Destination view for the message built in onResult.
     */
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * Zero-based position; past the end, the callback becomes "-1".
     */
    final int index;

    RegisterUserRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
