/*
 * Relays a guest upgrade result to the web view: the status and error are encoded with
 * toTunnelJson and sent as the two parameterValues, with the callback name taken from
 * callbackNames at index.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class UpgradeGuestUserRelay implements Ralnevan.__private.IUpgradeGuestUserCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    UpgradeGuestUserRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        // If callbackNames has no entry at index, the callback field is "-1".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
