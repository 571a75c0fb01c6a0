/*
 * Passes a user-upgrade outcome to the web view. onResult encodes the CancelableAPIStatus and the
 * error with toTunnelJson and sends both, with the callback name chosen by index, through
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;

import org.json.JSONArray;

final class ExecuteUserUpgradeRelay implements Ralnevan.__private.IExecuteUserUpgradeCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * With callbackNames ["ok"], index 0 names "ok" and index 1 names "-1".
     */
    final int index;

    ExecuteUserUpgradeRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final CancelableAPIStatus cancelableAPIStatus, final Error error) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(cancelableAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
