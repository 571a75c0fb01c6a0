/*
 * Sends a username-and-password login result back to the web view: the status and error are
 * encoded with MessageDispatcher.toTunnelJson and delivered as two parameterValues under the
 * callback name found at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class LoginWithUsernameAndPasswordRelay implements Ralnevan.__private.ILoginWithUsernameAndPasswordCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * If this index is outside callbackNames, the callback sent is "-1".
     */
    final int index;

    LoginWithUsernameAndPasswordRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
