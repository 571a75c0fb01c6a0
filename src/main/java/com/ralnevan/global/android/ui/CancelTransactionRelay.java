/*
 * Passes the outcome of a transaction cancel to a web view. onComplete turns the status, error and
 * transaction into tunnel JSON and sends them, in that order, as parameterValues, with the
 * callback name picked from callbackNames at index.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class CancelTransactionRelay implements Debit.ICancelTransactionCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    CancelTransactionRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final Transaction transaction) {
        // If callbackNames has no entry at index, the message carries callback "-1".
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(transaction) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
