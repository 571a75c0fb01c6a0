/*
 * Relays an inventory item lookup to the web view: the status, error and ItemData are converted by
 * toTunnelJson, wrapped as parameterValues, and sent through RalnevanWebViewClient.sendMessage
 * with the callback name chosen by index.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class GetItemRelay implements Inventory.IGetItemCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    GetItemRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final ItemData itemData) {
        // Values keep the order of onComplete's parameters, so the status comes first and the item
        // last.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(itemData) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
