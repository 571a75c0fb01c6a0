/*
 * Turns a transaction response into a Transaction for a Debit.OnProcessTransactionComplete
 * callback. A parsed object goes to onSuccess, while a JSON parse failure (as INVALID_DATA) or a
 * request error goes to onError.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class GetTransactionResponseHandler extends AuthRetryResponseHandler {
    final Debit.OnProcessTransactionComplete callback;

    GetTransactionResponseHandler(ApiClient client,
                                  HttpRequest request,
                                  Debit.OnProcessTransactionComplete callback) {
        super(client, request);
        this.callback = callback;
    }

    @Override
    public final void onSuccessObject(JSONObject response) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "getTransaction - success");
        Transaction t = new Transaction();
        try {
            t.setFromJson(response);
        } catch (JSONException ex) {
            Logger.debug("RalnevanJsonHttpResponseHandler", ex.getMessage(), ex);
            Error err = new Error(ErrorMap.INVALID_DATA, ex);
            callback.onError(err);
            // The early return keeps a partly filled Transaction from reaching onSuccess after a
            // parse failure.
            return;
        }
        callback.onSuccess(t);
    }

    @Override
    public final void onError(Error ralnevanError, JSONObject response) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "getTransaction - error", ralnevanError);
        // The error is forwarded unchanged; the response body that comes with it is not used.
        callback.onError(ralnevanError);
    }
}
