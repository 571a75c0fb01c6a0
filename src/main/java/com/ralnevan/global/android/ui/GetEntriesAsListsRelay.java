/*
 * Returns a get-entries-as-lists result to the web view. The status and error pass through
 * toTunnelJson and each of the two string lists through stringsToJson, giving four parameterValues
 * in the callback's argument order, sent with the callback name at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

final class GetEntriesAsListsRelay implements Appdata.__private.IGetEntriesAsListsCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    GetEntriesAsListsRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final List<String> list, final List<String> list2) {
        // The first list is placed before the second, matching the parameter order of onComplete.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.stringsToJson(list) + ", " + MessageDispatcher.stringsToJson(list2) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
