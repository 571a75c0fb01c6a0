/*
 * Exposes static entry points for debit transactions. Creating or continuing a transaction first
 * takes the process-wide TransactionLock. When the host activity has an ActivityLifeCycleEmitter,
 * a shard is attached to it as a lifecycle listener and runs the dialogs in place; otherwise
 * DebitTransactionActivity is started with the request in its extras. On both paths the outcome
 * returns as a "transactionActivityComplete" local broadcast, which TransactionResultReceiver
 * turns into success, cancel or error. Open, close and cancel go to a DebitTransaction handler
 * cached per transaction id, while getTransaction sends its own GET request; most operations also
 * have overloads that adapt the inner callbacks to the status-based callback interfaces.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the Debit APIs.
 */
@PublicAPI
public final class Debit {
    /**
     * Interface used in related callbacks
     */
    @PublicAPI
    public interface IOpenTransactionCallback {
        /**
         * Handles the Open Transaction callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(SimpleAPIStatus apiStatus, Error error, Transaction transaction);
    }

    /**
     * Interface used in get transaction related callbacks
     */
    @PublicAPI
    public interface IGetTransactionCallback {
        /**
         * Handles the Get Transaction callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(SimpleAPIStatus apiStatus, Error error, Transaction transaction);
    }

    /**
     * Interface used in get pending transactions related callbacks
     */
    @PublicAPI
    public interface IGetPendingTransactionsCallback {
        /**
         * Handles the Get Pending Transactions callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transactionIds List of transaction ids
         */
        void onComplete(SimpleAPIStatus apiStatus, Error error, List<String> transactionIds);
    }

    /**
     * Interface used in cancel related callbacks
     */
    @PublicAPI
    public interface ICancelTransactionCallback {
        /**
         * Handles the Cancel Transaction callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(SimpleAPIStatus apiStatus, Error error, Transaction transaction);
    }

    /**
     * Interface used in close transaction related callbacks
     */
    @PublicAPI
    public interface ICloseTransactionCallback {
        /**
         * Handles the Close Transaction callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(SimpleAPIStatus apiStatus, Error error, Transaction transaction);
    }

    /**
     * Interface used in Continue Transaction related callbacks
     */
    @PublicAPI
    public interface IContinueTransactionCallback {
        /**
         * Handles the Continue Transaction callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(CancelableAPIStatus apiStatus, Error error, Transaction transaction);
    }
    
    /**
     * Interface used in Create Transaction related callbacks
     */
    @PublicAPI
    public interface ICreateTransactionCallback {
        /**
         * Handles the Create Transaction callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(CancelableAPIStatus apiStatus, Error error, Transaction transaction);
    }

    /**
     * Interface used in Create Transaction For Item related callbacks
     */
    @PrivateAPI
    public interface ICreateTransactionForItemCallback {
        /**
         * Handles the Create Transaction For Item callback
         * 
         * @param apiStatus The status of the instance
         * @param error Error object
         * @param transaction Transaction object
         */
        void onComplete(CancelableAPIStatus apiStatus, Error error, Transaction transaction);
    }

    /**
     * Per-id cache of handlers, filled lazily by getHandler; nothing in this class removes
     * entries, so repeated calls with the same id reuse one DebitTransaction.
     */
    static ConcurrentHashMap<String, DebitTransaction> transactionHandlers = new ConcurrentHashMap<String, DebitTransaction>();
    /**
     * Single shared helper; each register call builds and registers a fresh BroadcastReceiver, so
     * the helper itself keeps no per-call state.
     */
    static TransactionResultReceiver resultReceiver = new TransactionResultReceiver();
    /**
     * Created lazily by getAnalytics and started once on first use.
     */
    private static IBankAnalyticsManager analytics;

    /**
     * Builds the manager from BankAnalyticsManagerFactory with both flags false and calls start()
     * only on the first call; later calls return the same instance.
     */
    public static IBankAnalyticsManager getAnalytics() {
        if (analytics == null) {
            analytics = BankAnalyticsManagerFactory.getInstance().getAnalytics(false, false);
            analytics.start();
        }
        return analytics;
    }

    /**
     * Creates a transaction for the specified billing item
     * 
     * @param activity Activity from which call is made
     * @param item BillingItem object
     * @param comment Comment text
     * @param callback ICreateTransactionCallback callback
     */
    public static void createTransaction(Activity activity, BillingItem item, String comment,
            ICreateTransactionCallback callback) {
        // Adapts the three-way dialog outcome to the status-based callback: success carries only
        // the transaction, cancel carries neither an error nor a transaction, and error carries
        // only the error.
        Debit.createTransaction(activity, item, comment, new OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(CancelableAPIStatus.success, null, transaction);
            }

            @Override
            public void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(CancelableAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Creates transaction for the specified item
     * 
     * @param activity Activity from which call is being made
     * @param item ItemData object
     * @param quantity Quantity of the item
     * @param comment Comment text
     * @param callback ICreateTransactionForItemCallback callback
     */
    public static void createTransactionForItem(Activity activity, ItemData item, int quantity, String comment,
            final ICreateTransactionForItemCallback callback) {
        // Wraps the bare item and quantity in a BillingItem so the BillingItem overload does the
        // work; its result is forwarded to the caller unchanged.
        BillingItem billingItem = new BillingItem();
        billingItem.setItem(item);
        billingItem.setQuantity(quantity);
        Debit.createTransaction(activity, billingItem, comment, new ICreateTransactionCallback() {
            @Override
            public void onComplete(CancelableAPIStatus apiStatus, Error error, Transaction transaction) {
                callback.onComplete(apiStatus, error, transaction);
            }
        });
    }

    /**
     * Core creation path. Only one create or continue flow may run at a time. If TransactionLock
     * is already held, the request fails at once with BANK_ERROR_OPEN_TRANSACTION, and the blocked
     * attempt is reported to analytics along with the current lock holder. Otherwise the result
     * reaches onComplete later, through the local broadcast registered here.
     */
    public static void createTransaction(Activity activity, BillingItem billingItem, String comment,
            OnProcessTransactionWithDialogComplete onComplete) {
        if (!TransactionLock.tryLock()) {
            Logger.error("Debit", "TransactionLock failed because a transaction is already open or the lock hasn't been released.");
            BankAnalyticsManagerFactory.getInstance().getAnalytics(false, false)
                    .reportCreateTransactionLocked(TransactionLock.getLockHolder(), billingItem, comment);
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_OPEN_TRANSACTION));
        } else {
            // A non-null emitter means the activity can host the flow itself; null falls back to
            // launching DebitTransactionActivity.
            ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            if (emitter != null) {
                // When the shard finishes, it detaches itself from the emitter and stops receiving
                // lifecycle events.
                DebitTransactionShard.CompleteCallback shardCompleteCallback = new DebitTransactionShard.CompleteCallback() {
                    @Override
                    public void onComplete(DebitTransactionShard shard) {
                        emitter.removeListener(shard);
                    }
                };
                DebitCreateTransactionShard shard = new DebitCreateTransactionShard(activity, billingItem, comment,
                        getAnalytics(), shardCompleteCallback);
                // The shard is attached before advance(), so lifecycle callbacks reach it from the
                // first step. The receiver gets the emitter and the shard so that it can also
                // detach the shard once the result arrives.
                emitter.addListener(shard);
                shard.advance();
                resultReceiver.register(activity, onComplete, emitter, shard);
                // Lets the shard react to login events.
                Ralnevan.__private.addLoginListener(shard);
            } else {
                // Fallback path: the item and the comment travel as intent extras under "item" and
                // "comment". No emitter or listener goes to the receiver, because there is nothing
                // to detach.
                Intent intent = new Intent(activity, DebitTransactionActivity.class);
                intent.putExtra("item", billingItem);
                intent.putExtra("comment", comment);
                activity.startActivity(intent);
                resultReceiver.register(activity, onComplete, null, null);
            }
        }
    }

    /**
     * Same locking and hosting rules as createTransaction, but for an existing transaction id. The
     * shard path begins with startTransaction() instead of advance(), and the fallback passes the
     * id as the "transactionId" extra.
     */
    public static void continueTransaction(Activity activity, String transactionId,
            OnProcessTransactionWithDialogComplete onComplete) {
        if (!TransactionLock.tryLock()) {
            Logger.error("Debit", "TransactionLock failed because a transaction is already open or the lock hasn't been released.");
            BankAnalyticsManagerFactory.getInstance().getAnalytics(false, false)
                    .reportContinueTransactionLocked(transactionId);
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_OPEN_TRANSACTION));
        } else {
            ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            if (emitter != null) {
                DebitTransactionShard.CompleteCallback shardCompleteCallback = new DebitTransactionShard.CompleteCallback() {
                    @Override
                    public void onComplete(DebitTransactionShard shard) {
                        emitter.removeListener(shard);
                    }
                };
                DebitContinueTransactionShard shard = new DebitContinueTransactionShard(activity, transactionId,
                        getAnalytics(), shardCompleteCallback);
                emitter.addListener(shard);
                shard.startTransaction();
                resultReceiver.register(activity, onComplete, emitter, shard);
                Ralnevan.__private.addLoginListener(shard);
            } else {
                Intent intent = new Intent(activity, DebitTransactionActivity.class);
                intent.putExtra("transactionId", transactionId);
                activity.startActivity(intent);
                resultReceiver.register(activity, onComplete, null, null);
            }
        }
    }

    public static void continueTransaction(Activity activity, String transactionId, IContinueTransactionCallback callback) {
        // Maps success, cancel and error from the dialog flow to the matching CancelableAPIStatus
        // values, with null for the parts that do not apply.
        Debit.continueTransaction(activity, transactionId, new OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(CancelableAPIStatus.success, null, transaction);
            }

            @Override
            public void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(CancelableAPIStatus.error, error, null);
            }
        });
    }

    public static void continueTransaction(Activity activity, Transaction transaction, IContinueTransactionCallback callback) {
        // Convenience overload; transaction must be non-null because its id is read directly.
        Debit.continueTransaction(activity, transaction.getId(), callback);
    }

    /**
     * Api that takes in a transaction and cancels it.
     * 
     * @param transactionId transaction identifier
     * @param callback OnProcessTransactionComplete callback
     */
    public static void cancelTransaction(String transactionId, OnProcessTransactionComplete callback) {
        // Delegates to the cached handler for this id, creating one through factory if none exists
        // yet.
        getHandler(transactionId).cancelTransaction(transactionId, callback);
    }

    public static void cancelTransaction(String transactionId, ICancelTransactionCallback callback) {
        // Cancelling has no cancel outcome of its own, so only success and error map to
        // SimpleAPIStatus.
        Debit.cancelTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    public static void cancelTransaction(Transaction transaction, ICancelTransactionCallback callback) {
        Debit.cancelTransaction(transaction.getId(), callback);
    }

    /**
     * Retrieves details of any transaction
     * 
     * @param transactionId transaction identifier
     * @param callback OnProcessTransactionComplete callback
     */
    public static void getTransaction(String transactionId, OnProcessTransactionComplete callback) {
        Logger.debug("DebitTransaction", "getTransaction - start");
        // Asks only for the id, items, comment, state, published and updated fields, with the
        // transaction id placed into the path as given.
        String path = "bank/debit/@app/" + transactionId + "?fields=id,items,comment,state,published,updated";
        try {
            // The client's base URL comes from the consumer secret and the app key.
            // GetTransactionResponseHandler gets the client, the request and the callback, and
            // reports the parsed result.
            ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(2);
            client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            httpRequest.setPath(path);
            client.send(httpRequest, new GetTransactionResponseHandler(client, httpRequest, callback));
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.debug("DebitTransaction", "getTransaction exception:" + e, e);
            callback.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
        }
    }

    /**
     * Looks up or lazily creates the handler for an id. Replacing the static factory changes which
     * DebitTransaction is built for ids not yet cached.
     */
    private static DebitTransaction getHandler(String transactionId) {
        DebitTransaction handler;
        if (transactionHandlers.containsKey(transactionId)) {
            handler = transactionHandlers.get(transactionId);
        } else {
            handler = factory.create();
            transactionHandlers.put(transactionId, handler);
        }

        return handler;
    }
    
    public static void getTransaction(String transactionId, final IGetTransactionCallback callback) {
        Debit.getTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Retrieves the ids of the pending transactions
     * 
     * @param onComplete OnGetTransactionIdsComplete callback
     */
    public static void getPendingTransactions(final OnGetTransactionIdsComplete onComplete) {
        // Passes straight through to DebitTransaction's static query; no handler or lock is
        // involved.
        DebitTransaction.getPendingTransactions(onComplete);
    }

    public static void getPendingTransactions(final IGetPendingTransactionsCallback callback) {
        // The ArrayList of ids is passed to the callback as a List; on error the list is null.
        DebitTransaction.getPendingTransactions(new OnGetTransactionIdsComplete() {
            @Override
            public void onSuccess(ArrayList<String> listOfIDs) {
                callback.onComplete(SimpleAPIStatus.success, null, listOfIDs);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Opens the transaction
     * 
     * @param transactionId transaction identifier
     * @param callback OnProcessTransactionComplete callback
     */
    public static void openTransaction(String transactionId, OnProcessTransactionComplete callback) {
        // Open, cancel and close all go through getHandler, so the three operations on one id
        // share one DebitTransaction instance.
        getHandler(transactionId).openTransaction(transactionId, callback);
    }

    public static void openTransaction(String transactionId, IOpenTransactionCallback callback) {
        Debit.openTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    public static void openTransaction(Transaction transaction, IOpenTransactionCallback callback) {
        Debit.openTransaction(transaction.getId(), callback);
    }

    /**
     * Closes the transaction
     * 
     * @param transactionId transaction identifier
     * @param callback OnProcessTransactionComplete callback
     */
    public static void closeTransaction(String transactionId, OnProcessTransactionComplete callback) {
        getHandler(transactionId).closeTransaction(transactionId, callback);
    }

    public static void closeTransaction(Transaction transaction, ICloseTransactionCallback callback) {
        // Resolves by id to the overload that adapts OnProcessTransactionComplete to
        // ICloseTransactionCallback.
        Debit.closeTransaction(transaction.getId(), callback);
    }

    public static void closeTransaction(String transactionId, ICloseTransactionCallback callback) {
        Debit.closeTransaction(transactionId, new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Turns the "transactionActivityComplete" local broadcast into a call on the supplied
     * OnProcessTransactionWithDialogComplete.
     */
    static final class TransactionResultReceiver {
        /**
         * Registers a one-shot receiver. On the first matching broadcast it detaches the listener
         * (only when both emitter and listener are given), unregisters itself, and then dispatches
         * on the "result" extra.
         */
        public void register(final Activity activity, final OnProcessTransactionWithDialogComplete onComplete, final ActivityLifeCycleEmitter emitter, final ActivityLifeCycleListener listener) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent data) {
                    // The extra holds an ordinal of DebitTransactionActivity.Result; -1 is the
                    // default when it is absent.
                    int resultValue = data.getIntExtra("result", -1);
                    if (emitter != null && listener != null) {
                        emitter.removeListener(listener);
                    }
                    // Unregistering before dispatch keeps the receiver one-shot even if the
                    // dispatch below throws.
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                    // The ordinal indexes Result.values() directly, so it must lie within range;
                    // the -1 default would throw ArrayIndexOutOfBoundsException.
                    DebitTransactionActivity.Result result = DebitTransactionActivity.Result.values()[resultValue];
                    switch (result) {
                    case OK:
                        Logger.debug("Debit", "registerReceiver - received ok");
                        // On OK the transaction arrives as a JSON string in the "transaction"
                        // extra. A missing string, or JSON that fails to parse, is thrown as a
                        // RuntimeException and never reaches onError.
                        String transactionObject = data.getStringExtra("transaction");
                        if (transactionObject == null) {
                            throw new RuntimeException(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE));
                        }
                        try {
                            JSONObject json = new JSONObject(transactionObject);
                            Transaction transaction = Transaction.createFromJson(json);
                            onComplete.onSuccess(transaction);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case CANCEL:
                        Logger.debug("Debit", "registerReceiver - received cancel");
                        onComplete.onCancel();
                        break;
                    case ERROR:
                        Logger.debug("Debit", "registerReceiver - received error");
                        // On ERROR the Error is read as a Parcelable from the "error" extra and
                        // passed on as is.
                        Error error = (Error) data.getParcelableExtra("error");
                        onComplete.onError(error);
                        break;
                    }
                }
            };

            IntentFilter filter = new IntentFilter("transactionActivityComplete");
            // Registers through LocalBroadcastManager, so only broadcasts sent inside the app
            // process through the same manager are received.
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        }
    }

    /**
     * Supplies handlers to getHandler; assigning a different factory changes what is created for
     * new ids.
     */
    public interface HandlerFactory {
        DebitTransaction create();
    }

    /**
     * Default factory, which builds a plain DebitTransaction.
     */
    public static HandlerFactory factory = new HandlerFactory() {
        @Override
        public DebitTransaction create() {
            return new DebitTransaction();
        }
    };

    public interface TransactionHandler {
        void handleTransaction(Transaction transaction);

        void handleError(Error error);
    }

    public interface TransactionIdCallback {
        void onSuccess(String transactionId);

        void onError(Error error);
    }

    /**
     * Callback interface to indicate that the Create, Open, Cancel, Close
     * transactions have finished and return the corresponding transaction
     * object
     */
    @PublicAPI
    public interface OnProcessTransactionComplete {
        /**
         * success indicates that the Transaction is complete
         * 
         * @param transaction Transaction object
         */
        void onSuccess(Transaction transaction);

        /**
         * error indicates that the Transaction failed
         * 
         * @param error indicates that the Transaction failed
         */
        void onError(Error error);
    }

    /**
     * Outcome of flows that show UI; TransactionResultReceiver calls one of these per received
     * broadcast, or throws on a malformed OK result.
     */
    @PublicAPI
    public interface OnProcessTransactionWithDialogComplete {
        void onSuccess(Transaction transaction);

        void onCancel();

        void onError(Error error);
    }

    /**
     * Receives the pending transaction ids from getPendingTransactions.
     */
    @PublicAPI
    public interface OnGetTransactionIdsComplete {
        void onSuccess(ArrayList<String> transactionIds);

        void onError(Error error);
    }
}
