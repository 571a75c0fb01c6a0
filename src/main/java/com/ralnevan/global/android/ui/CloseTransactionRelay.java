/*
 * Relays a close-transaction result to a web view. The three callback arguments are each encoded
 * by MessageDispatcher.toTunnelJson and joined into a parameterValues array, and
 * RalnevanWebViewClient.sendMessage delivers it.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class CloseTransactionRelay implements Debit.ICloseTransactionCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * Position in callbackNames of the callback to name; with names ["x","y"] and index 0 the
     * message carries "x".
     */
    final int index;

    CloseTransactionRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final SimpleAPIStatus simpleAPIStatus, final Error error, final Transaction transaction) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(simpleAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(transaction) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
