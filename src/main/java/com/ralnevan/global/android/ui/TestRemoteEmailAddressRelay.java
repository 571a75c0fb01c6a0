/*
 * Relays an email address check result to the web view: the status and error are converted by
 * toTunnelJson and sent as two parameterValues, together with the callback name at index in
 * callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class TestRemoteEmailAddressRelay implements Ralnevan.__private.ITestRemoteEmailAddressCallback
{
    /**
     * View passed to sendMessage.
     */
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    TestRemoteEmailAddressRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        // Falls back to callback "-1" when callbackNames has no value at index.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
