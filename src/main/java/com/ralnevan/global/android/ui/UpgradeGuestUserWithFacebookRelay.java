/*
 * Delivers the result of upgrading a guest user with Facebook to the web view: the status and
 * error pass through MessageDispatcher.toTunnelJson and are sent by
 * RalnevanWebViewClient.sendMessage under the callback name at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class UpgradeGuestUserWithFacebookRelay implements Ralnevan.__private.IUpgradeGuestUserWithFacebookCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * An out-of-range index makes the callback "-1".
     */
    final int index;

    UpgradeGuestUserWithFacebookRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
