/*
 * Reports a delete-entries result back to the web view. The string list goes through
 * MessageDispatcher.stringsToJson while the status and error use toTunnelJson, and the three
 * values form the parameterValues array sent via RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

final class DeleteEntriesRelay implements Appdata.IDeleteEntriesCallback
{
    final RalnevanWebView view;
    /**
     * Read only at index when the result arrives; other entries are ignored.
     */
    final JSONArray callbackNames;
    final int index;

    DeleteEntriesRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final List<String> list) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.stringsToJson(list) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
