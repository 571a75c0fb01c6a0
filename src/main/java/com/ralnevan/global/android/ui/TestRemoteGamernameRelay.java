/*
 * Sends a gamer name check result to the web view. The status and error go through toTunnelJson
 * and the string list through stringsToJson, and the three values are sent as parameterValues with
 * the callback name at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

import org.json.JSONArray;

final class TestRemoteGamernameRelay implements Ralnevan.__private.ITestRemoteGamernameCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    TestRemoteGamernameRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error, final List<String> list) {
        // If index is beyond the end of callbackNames, the message names callback "-1".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.stringsToJson(list) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
