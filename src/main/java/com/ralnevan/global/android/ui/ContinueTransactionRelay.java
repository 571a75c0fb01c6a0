/*
 * Delivers a continue-transaction result to the web view. The first value is a
 * CancelableAPIStatus; it, the error and the transaction are converted with toTunnelJson and sent
 * as one message naming the callback at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;

import org.json.JSONArray;

final class ContinueTransactionRelay implements Debit.IContinueTransactionCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    final int index;

    ContinueTransactionRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final CancelableAPIStatus cancelableAPIStatus, final Error error, final Transaction transaction) {
        // The view, names array and index are fixed at construction, so each relay always names
        // the same callback.
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(cancelableAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(transaction) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
