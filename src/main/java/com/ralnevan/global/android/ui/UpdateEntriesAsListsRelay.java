/*
 * Reports an update-entries-as-lists result to the web view. onComplete encodes the status and
 * error with toTunnelJson and the string list with stringsToJson, then sends all three as
 * parameterValues with the callback name at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

final class UpdateEntriesAsListsRelay implements Appdata.__private.IUpdateEntriesAsListsCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * With names ["u0", "u1"], index 1 selects "u1"; index 2 selects "-1".
     */
    final int index;

    UpdateEntriesAsListsRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final List<String> list) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.stringsToJson(list) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
