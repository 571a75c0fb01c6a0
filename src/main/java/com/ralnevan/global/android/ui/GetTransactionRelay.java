/*
 * Returns a fetched transaction to the web view: the status, error and Transaction are each
 * encoded by toTunnelJson and sent in that order as parameterValues, along with the callback name
 * read from callbackNames at index.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class GetTransactionRelay implements Debit.IGetTransactionCallback
{
    /**
     * Target web view, used only as the destination for sendMessage.
     */
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    GetTransactionRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final Transaction transaction) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(transaction) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
