/*
 * Reports the number-of-device-associated-users result to the web view. The status, error and
 * JSONObject are encoded with toTunnelJson and sent as three parameterValues in one JSON message
 * whose callback field names the entry stored at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetNumberOfDeviceAssociatedUsersRelay implements Ralnevan.__private.IGetNumberOfDeviceAssociatedUsersCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * With callbackNames ["a", "b", "c"] and index 2, the message carries callback "c".
     */
    final int index;

    GetNumberOfDeviceAssociatedUsersRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error, final JSONObject jsonObject) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(jsonObject) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
