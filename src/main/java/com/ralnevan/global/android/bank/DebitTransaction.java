/*
 * Moves a server-side debit transaction between states and lists the pending ones. Each state
 * change goes through putToNextState, which sends a PUT to the bank debit endpoint and returns
 * either a parsed Transaction or an Error through a Debit.TransactionHandler. The public cancel,
 * open, close and authorize methods wrap that handler so the outcome is reported to analytics and
 * then passed to the caller's callback. A failed cancel sets the instance's dead flag. After that,
 * open, close and authorize fail at once without sending a request. getPendingTransactions sends a
 * GET and returns only the transaction ids.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebitTransaction {
    /**
     * Only a failed cancel on this instance sets this, and nothing here resets it. Open, close and
     * authorize check it before sending anything and fail with BANK_ERROR_DEAD_TRANSACTION while
     * it is true.
     */
    protected boolean dead = false;
    /**
     * Read only on the dead-transaction paths; every other analytics report goes through
     * Debit.getAnalytics().
     */
    protected IBankAnalyticsManager analytics;
    /**
     * Passed as the app id in most analytics reports; the network calls do not read it.
     */
    protected String appId;

    /**
     * cancel a pending transaction. <BR>
     * Convenience method that doesn't have a callback.
     *
     * @param transactionId The Id of the transaction
     */
    public static void cancelTransaction(String transactionId) {
        // This callback only logs the outcome, so callers of this overload get no result back.
        Debit.OnProcessTransactionComplete callback =
                new Debit.OnProcessTransactionComplete() {
                    @Override
                    public final void onSuccess(Transaction t) {
                        Logger.debug("DebitTransaction", "cancelTransaction - cancel success");
                    }

                    @Override
                    public final void onError(Error ralnevanError) {
                        Logger.debug("DebitTransaction", "cancelTransaction - cancel error", ralnevanError);
                    }
                };
        Debit.cancelTransaction(transactionId, callback);
    }

    /**
     * cancel a pending transaction.
     *
     * @param transactionId The Id of the transaction
     */
    public final void cancelTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback) {
        // Unlike open, close and authorize, cancel does not check dead first, so it is sent even
        // when the instance is already dead.
        try {
            // Move to the cancel state
            putToNextState(transactionId, "cancel",
                    new Debit.TransactionHandler() {
                        @Override
                        public final void handleTransaction(Transaction t) {
                            Debit.getAnalytics().reportCancelTransactionOk(transactionId, appId);
                            Logger.verbose("DebitTransaction", "cancelTransaction onSuccess " + t.toJsonObject());

                            callback.onSuccess(t);
                        }

                        // putToNextState sends server errors, JSON parse failures and
                        // invalid-credentials failures all through this method, so any of them
                        // marks this instance dead.
                        @Override
                        public final void handleError(Error ralnevanError) {
                            Logger.debug("DebitTransaction", "create - cancel error", ralnevanError);

                            // Mark the transaction as dead
                            dead = true;

                            // dead is set before analytics and the callback run, so an open, close
                            // or authorize started from the caller's onError is already rejected
                            // as dead.
                            Debit.getAnalytics().reportCancelTransactionFail(transactionId, appId, ralnevanError.getMessage());
                            callback.onError(ralnevanError);
                        }
                    });
        } catch (RuntimeException ex) {
            // Only runtime exceptions thrown before putToNextState returns land here. Unlike
            // handleError, this path does not set dead.
            Logger.debug("DebitTransaction", "create - cancel exception", ex);
            Debit.getAnalytics().reportCancelTransactionFail(transactionId, appId, ex.getMessage());
            // Gracefully handle any failures by returning "Failure"
            Error e = new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, ex);
            callback.onError(e);
        }
    }

    /**
     * Get the list of pending transactions.
     *
     * @param callback receives the ids of the pending transactions in onSuccess
     */
    public static void getPendingTransactions(final Debit.OnGetTransactionIdsComplete callback) {
        Logger.debug("DebitTransaction", "getPendingTransactions - start");
        try {
            // The client is built the same way as in putToNextState: an API client from the
            // default network request, with a base URL derived from the social consumer secret and
            // the app key.
            ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(2);
            client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));
            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            request.setPath("bank/debit?os=Android");

            client.send(request, new AuthRetryResponseHandler(client, request) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "getPendingTransactions - success");
                    // optJSONArray gives null when the key is missing or is not an array, and the
                    // null check in the loop then yields an empty list instead of an error. For
                    // {"transactions":["t1","t2"]} the callback receives [t1, t2].
                    JSONArray transactions = response.optJSONArray("transactions");
                    ArrayList<String> transactionIds = new ArrayList<String>();
                    for (int i = 0; transactions != null && i < transactions.length(); ++i) {
                        // optString converts each element to text, so a numeric entry such as 42
                        // becomes "42".
                        transactionIds.add(transactions.optString(i));
                    }
                    callback.onSuccess(transactionIds);
                }

                @Override
                public final void onError(Error ralnevanError, JSONObject response) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "getPendingTransactions - error", ralnevanError);
                    callback.onError(ralnevanError);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // A bad credentials configuration reaches the caller as BANK_ERROR_INVALID_CREDENTIALS
            // instead of propagating; other exceptions are not caught here.
            Logger.debug("DebitTransaction", "getPendingTransactions exception:" + e, e);
            Error err = new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e);
            callback.onError(err);
        }

    }

    /**
     * open a pending transaction.
     *
     * @param transactionId The Id of the transaction
     */
    public final void openTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback) {
        try {
            Logger.debug("DebitTransaction", "openTransaction - start");
            // A dead instance is rejected before any request is made, and the failure is reported
            // to analytics without an app id.
            if (dead) {
                analytics.reportOpenTransactionFail(transactionId, null, "Attempt to use dead transaction");
                // Attempt to use a dead transaction
                Error dead = new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION);
                callback.onError(dead);
                return;
            }

            // Put to open state
            putToNextState(transactionId, "open",
                    new Debit.TransactionHandler() {
                        @Override
                        public final void handleTransaction(Transaction t) {
                            Logger.verbose("DebitTransaction", "openTransaction onSuccess " + t.toJsonObject());
                            Debit.getAnalytics().reportOpenTransactionOk(transactionId, appId);
                            callback.onSuccess(t);
                        }

                        @Override
                        public final void handleError(Error ralnevanError) {
                            Logger.debug("DebitTransaction", "openTransaction - error", ralnevanError);
                            Debit.getAnalytics().reportOpenTransactionFail(transactionId, appId, ralnevanError.getMessage());
                            callback.onError(ralnevanError);
                        }
                    });
        } catch (RuntimeException ex) {
            Logger.debug("DebitTransaction", "openTransaction - exception", ex);
            Debit.getAnalytics().reportOpenTransactionFail(transactionId, null, ex.getMessage());
            // Gracefully handle any failures by returning "Failure"
            Error e = new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, ex);
            callback.onError(e);
        }

    }

    /**
     * close a pending transaction.
     *
     * @param transactionId The Id of the transaction
     */
    public final void closeTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback) {
        try {
            Logger.debug("DebitTransaction", "closeTransaction - start");
            if (dead) {
                analytics.reportCloseTransactionFail(transactionId, null, "Attempt to use dead transaction");
                // Attempt to use a dead transaction
                Error dead = new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION);
                callback.onError(dead);
                return;
            }

            // Move to the closed state
            putToNextState(transactionId, "closed",
                    new Debit.TransactionHandler() {
                        @Override
                        public final void handleTransaction(Transaction t) {
                            Logger.verbose("DebitTransaction", "closeTransaction onSuccess " + t.toJsonObject());
                            Debit.getAnalytics().reportCloseTransactionOk(transactionId, appId);

                            // Balance.refreshBalance() runs after the success report and before
                            // the caller's onSuccess, and only when the close succeeds; a failed
                            // close never calls it.
                            Balance.refreshBalance();

                            callback.onSuccess(t);
                        }

                        @Override
                        public final void handleError(Error ralnevanError) {
                            Logger.debug("DebitTransaction", "closeTransaction - error", ralnevanError);
                            Debit.getAnalytics().reportCloseTransactionFail(transactionId, appId, ralnevanError.getMessage());
                            callback.onError(ralnevanError);
                        }
                    });
        } catch (RuntimeException ex) {
            Logger.debug("DebitTransaction", "closeTransaction - exception", ex);
            Debit.getAnalytics().reportCloseTransactionFail(transactionId, null, ex.getMessage());
            // Gracefully handle any failures by returning "Failure"
            Error e = new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, ex);
            callback.onError(e);
        }
    }

    /**
     * authorize a pending transaction.
     *
     * @param transactionId The Id of the transaction
     */
    public final void authorizeTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback) {
        try {
            Logger.debug("DebitTransaction", "authorizeTransaction - start");
            if (dead) {
                // Unlike the open and close dead paths, this report passes appId.
                analytics.reportAuthorizeTransactionFail(transactionId, appId, "Attempt to use dead transaction");
                // Attempt to use a dead transaction
                Error dead = new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION);
                callback.onError(dead);
                return;
            }

            // Move to the authorized state
            putToNextState(transactionId, "authorized",
                    new Debit.TransactionHandler() {
                        @Override
                        public final void handleTransaction(Transaction t) {
                            Logger.verbose("DebitTransaction", "authorizeTransaction onSuccess " + t.toJsonObject());
                            Debit.getAnalytics().reportAuthorizeTransactionOk(transactionId, appId);
                            callback.onSuccess(t);
                        }

                        @Override
                        public final void handleError(Error error) {
                            // Both authorize failure reports prefix the message with "Exception:
                            // ", which the other operations do not do.
                            Debit.getAnalytics().reportAuthorizeTransactionFail(transactionId, appId, "Exception: " + error.getMessage());
                            Logger.debug("DebitTransaction", "authorizeTransaction - error", error);
                            callback.onError(error);
                        }
                    });
        } catch (RuntimeException ex) {
            Logger.debug("DebitTransaction", "authorizeTransaction - exception", ex);
            ex.printStackTrace();
            Debit.getAnalytics().reportAuthorizeTransactionFail(transactionId, appId, "Exception: " + ex.getMessage());
            // Gracefully handle any failures by returning "Failure"
            Error e = new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, ex);
            callback.onError(e);
        }
    }

    private static void putToNextState(final String transactionId,
                                       final String state,
                                       final Debit.TransactionHandler handler) {
        String url = "bank/debit/@app/" + transactionId + "?state=" + state;

        try {
            ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(2);
            client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("PUT");
            request.setPath(url);

            client.send(request, new AuthRetryResponseHandler(client, request) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    Logger.verbose("RalnevanJsonHttpResponseHandler", "putToNextState onSuccess " + ((response == null) ? "<no response>" : response.toString()));
                    Transaction tx = new Transaction();
                    // Only setFromJson can throw JSONException here, so a parse failure becomes
                    // INVALID_DATA through handleError and handleTransaction is not called.
                    try {
                        tx.setFromJson(response);
                        handler.handleTransaction(tx);
                    } catch (JSONException e) {
                        Logger.debug("RalnevanJsonHttpResponseHandler", "Parse error", e);
                        Error err = new Error(ErrorMap.INVALID_DATA, e);
                        handler.handleError(err);
                    }
                }

                @Override
                public final void onError(Error ralnevanError, JSONObject response) {
                    // The server error is passed on unchanged; the response body is only logged.
                    Logger.debug("RalnevanJsonHttpResponseHandler", "putToNextState error " + ((response == null) ? "<no response>" : response.toString()), ralnevanError);
                    handler.handleError(ralnevanError);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // A bad credentials configuration goes to the handler as
            // BANK_ERROR_INVALID_CREDENTIALS instead of being thrown, so a cancel that fails this
            // way still marks the instance dead.
            Logger.debug("DebitTransaction", "putToNextState exception:" + e, e);
            Error err = new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e);
            handler.handleError(err);
        }
    }
}
