/*
 * Relays the result of linking the current user to the current Facebook account to the web view.
 * Only the status and error are sent, both via toTunnelJson, with the callback name at index in
 * callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class LinkCurrentUserToCurrentFacebookAccountRelay implements Ralnevan.__private.ILinkCurrentUserToCurrentFacebookAccountCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    LinkCurrentUserToCurrentFacebookAccountRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onResult(final SimpleAPIStatus simpleAPIStatus, final Error error) {
        // If callbackNames has no entry at index, the callback field becomes "-1".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
