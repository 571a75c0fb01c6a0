/*
 * Relays an open-transaction result to the web view. onComplete converts the status, error and
 * Transaction with toTunnelJson and sends them as one JSON message, with the callback name taken
 * from callbackNames at index.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class OpenTransactionRelay implements Debit.IOpenTransactionCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    OpenTransactionRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final Transaction transaction) {
        // Three values arrive in onComplete's order; with index 1 and names ["p", "q"] the
        // callback is "q".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(transaction) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
