/*
 * Records one purchase on the server. createTransaction builds a JSON body from the comment, a
 * single-quantity item for the SKU, the receipt, the OS name and the analytics visit id. It POSTs
 * that body to bank/credit through an ApiClient whose base URL is built from the consumer secret
 * and app key. The reply reaches TransactionCallback as success with a transaction id, failure
 * with the raw response, or an error object.
 */
package com.ralnevan.ww.android.bank.credit;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

// Helper class containing logic to interface with the server for US credit.
public final class CreditTransaction {
    public interface TransactionCallback
    {
        /**
         * Receives the transaction_id string from a response whose success flag is true.
         */
        abstract public void onSuccess(String strTransId);
        /**
         * Receives the whole response when success is false, or when success or transaction_id
         * cannot be read.
         */
        abstract public void onFailure(JSONObject errorDetail);
        /**
         * Receives the Error passed to the handler's onError; the response body that comes with it
         * is not forwarded.
         */
        abstract public void onError(Error error);
    }
    
    private static String logTag = "USBankCredit";

    // Store a credit transaction on the server.
    public static void createTransaction(
            final String comment,
            final String sku,
            final String receipt,
            final IBankAnalyticsManager analytics,
            final TransactionCallback callback
    ) {
        Logger.verbose(logTag, "createTransaction");
        try {
            JSONObject params = new JSONObject();
            // With org.json, putting a null value removes the key, so a null comment, receipt or
            // visit id is simply absent from the body.
            params.put("comment", comment);
            
            JSONObject itemJSON = new JSONObject();
            itemJSON.put("sku", sku);
            itemJSON.put("quantity", 1);
            params.put("item", itemJSON);

            params.put("receipt", receipt);

            params.put("os", "Android");
            // Attach custom storvisitid
            params.put("storvisitid", analytics.getStorVisitId());

            RequestBody requestBody = new RequestBody(params.toString());

            // The visit id sent in the body is also handed to the network request factory.
            ApiClient client = Ralnevan.__private.createNetworkRequest(analytics.getStorVisitId()).getApiClient(2);
            client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            request.setPath("bank/credit");
            request.setBody(requestBody);

            client.send(request, new AuthRetryResponseHandler(client, request){
                @Override
                public void onSuccessObject(JSONObject response) {
                    Logger.verbose("RalnevanJsonHttpResponseHandler", "createTransaction onSuccess " + response.toString());
                    try {
                        // getBoolean and getString throw if the key is missing or has the wrong
                        // type. For example, a reply holding success true but no transaction_id
                        // goes to onFailure rather than onSuccess.
                        boolean success = response.getBoolean("success");
                        if (success) {
                            String transactionId = response.getString("transaction_id");
                            callback.onSuccess(transactionId);
                        } else {
                            callback.onFailure(response);
                        }
                    } catch (JSONException e) {
                        Logger.debug("RalnevanJsonHttpResponseHandler", "createTransaction with exception", e);
                        callback.onFailure(response);
                    }
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    Logger.verbose("RalnevanJsonHttpResponseHandler", "createTransaction with error " + error.toString());
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            Logger.verbose(logTag, "createTransaction exception:" + e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Logger.verbose(logTag, "createTransaction exception:" + e);
            e.printStackTrace();
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.verbose(logTag, "createTransaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
    }
}
