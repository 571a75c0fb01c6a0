/*
 * Returns the result of creating a transaction for an item to the web view. onComplete serializes
 * the cancelable status, error and transaction, in callback order, and sends them with the
 * callback name held at index in callbackNames.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;

import org.json.JSONArray;

final class CreateTransactionForItemRelay implements Debit.ICreateTransactionForItemCallback
{
    final RalnevanWebView view;
    final JSONArray callbackNames;
    /**
     * An index past the end of callbackNames makes the message name callback "-1".
     */
    final int index;

    CreateTransactionForItemRelay(final RalnevanWebView view, final JSONArray callbackNames, final int index) {
        this.view = view;
        this.callbackNames = callbackNames;
        this.index = index;
    }
    
    @Override
    public final void onComplete(final CancelableAPIStatus cancelableAPIStatus, final Error error, final Transaction transaction) {
        RalnevanWebViewClient.sendMessage(this.view, "{\"parameterValues\": [" + MessageDispatcher.toTunnelJson(cancelableAPIStatus) + ", " + MessageDispatcher.toTunnelJson(error) + ", " + MessageDispatcher.toTunnelJson(transaction) + "]," + "\"callback\": \"" + this.callbackNames.optString(this.index, "-1") + "\"" + "}");
    }
}
