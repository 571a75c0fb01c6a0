/*
 * Returns a Facebook registration result to the web view. onResult encodes the status, error and
 * User with toTunnelJson and sends the three values, in that order, as parameterValues alongside
 * the callback name held at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class RegisterUserWithFacebookRelay implements Ralnevan.__private.IRegisterUserWithFacebookCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    RegisterUserWithFacebookRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error, final User user) {
        // With callbackNames ["reg"], index 0 sends callback "reg" and any other index sends "-1".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(user) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
