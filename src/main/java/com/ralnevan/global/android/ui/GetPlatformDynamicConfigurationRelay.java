/*
 * Sends the platform dynamic configuration result to the web view. onResult turns the status,
 * error and configuration JSONObject into tunnel JSON, joins them with commas into
 * parameterValues, and passes the message, tagged with the callback name at index, to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetPlatformDynamicConfigurationRelay implements Ralnevan.__private.IGetPlatformDynamicConfigurationCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    GetPlatformDynamicConfigurationRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error, final JSONObject jsonObject) {
        // A missing entry at index in callbackNames yields callback "-1".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(jsonObject) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
