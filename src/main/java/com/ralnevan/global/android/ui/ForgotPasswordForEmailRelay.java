/*
 * Relays the result of a forgot-password request to the web view: the status and error become the
 * two parameterValues, and the callback field holds the name at index in callbackNames, or "-1" if
 * there is none.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class ForgotPasswordForEmailRelay implements Ralnevan.__private.IForgotPasswordForEmailCallback
{
    /**
     * Web view that receives the message through RalnevanWebViewClient.sendMessage.
     */
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    ForgotPasswordForEmailRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
