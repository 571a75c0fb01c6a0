/*
 * Forwards a Facebook login result to the web view as four parameterValues: the login status and
 * error through toTunnelJson, the string list through stringsToJson, and the User through
 * toTunnelJson, followed by the callback name held at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.List;

import org.json.JSONArray;

/**
 * Relays the Facebook login result to the web view. Its status is a RalnevanFacebookLoginStatus
 * rather than an API status.
 */
final class LoginToRalnevanWithFacebookRelay implements Ralnevan.__private.ILoginToRalnevanWithFacebookCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * Slot in callbackNames; index 0 with ["done"] names "done", while index 3 names "-1".
     */
    final int index;

    LoginToRalnevanWithFacebookRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final Ralnevan.__private.RalnevanFacebookLoginStatus ralnevanFacebookLoginStatus, final Error error, final List<String> list, final User user) {
        // The order of values follows onResult's parameters.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(ralnevanFacebookLoginStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.stringsToJson(list) + ", " + MessageDispatcher.toTunnelJson(user) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
