/*
 * Forwards Facebook user details to the web view. onResult sends the status, error and JSONObject,
 * each through MessageDispatcher.toTunnelJson, as a three-value parameterValues array together
 * with the callback name found at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFacebookUserDetailsRelay implements Ralnevan.__private.IGetFacebookUserDetailsCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * Chooses the callback; if callbackNames is shorter than index + 1, the message names "-1".
     */
    final int index;

    GetFacebookUserDetailsRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error, final JSONObject jsonObject) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(jsonObject) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
