/*
 * Runs the in-activity flow that continues an existing debit transaction as a small state machine.
 * START begins the request, CREATING shows progress while the transaction and balance are fetched,
 * CONFIRM asks the user to authorize or cancel, AUTHORIZING shows progress while authorizing, and
 * NO_MOBACOIN shows the insufficient-funds dialog. resume() redraws whatever the current state
 * calls for, so the flow can be restored after a login or a return to the activity. sendSuccess,
 * onCancelled and handleError each send a result through base-class helpers and then call
 * onFinish(), which dismisses dialogs, releases TransactionLock, stops listening for logins and
 * notifies the completion callback.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public final class DebitContinueTransactionShard extends DebitTransactionShard {

    private enum State {
        START,
        CREATING,
        CONFIRM,
        AUTHORIZING,
        NO_MOBACOIN;
    }

    private Activity activity;
    private DebitContinueTransaction bankRequest;
    private String transactionId;
    private BillingItem billingItem;
    private String itemId;
    private int balance;
    private Transaction pendingTransaction;
    protected IBankAnalyticsManager analytics;
    private CompleteCallback callback;
    /**
     * Written through the synchronized setState and read in the synchronized resume; it starts at
     * START, so the first resume begins the request.
     */
    private State state = State.START;

    public DebitContinueTransactionShard(Activity activity, String transactionId, IBankAnalyticsManager analytics, CompleteCallback callback) {
        this.bankRequest = new DebitContinueTransaction(transactionId, analytics);
        this.activity = activity;
        this.transactionId = transactionId;
        this.analytics = analytics;
        this.callback = callback;
        // Registered here so that onRalnevanLogin can redraw the current state; onFinish, the
        // cancel button and the no-funds path remove it.
        Ralnevan.__private.addLoginListener(this);
    }

    private synchronized void setState(State newState) {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction state set to: " + newState);
        state = newState;
    }

    /**
     * Redraws the saved state without repeating finished network work, except in START, which
     * begins the request again.
     */
    public synchronized void resume() {
        switch (state) {
        case START:
            startTransaction();
            break;

        case CREATING:
            showProgress();
            break;

        case AUTHORIZING:
            showProgress();
            break;

        case CONFIRM:
            showConfirmDialog();
            break;

        case NO_MOBACOIN:
            showNoFunds();
            break;
        }
    }

    @Override
    public void onRalnevanLogin() {
        super.onRalnevanLogin();
        Logger.debug("DebitContinueTransactionShard", "onRalnevanLogin has been called");
        resume();
    }

    @Override
    public void onStop() {
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        super.onStop();
    }

    @Override
    public void onNetworkUnavailable(Activity activity) {
        super.onNetworkUnavailable(activity);
        handleError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onFinish() {
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        TransactionLock.unlock();
        Ralnevan.__private.removeLoginListener(this);
        callback.onComplete(this);
    }

    protected void onCancelled() {
        sendCancelResult(activity);
        onFinish();
    }

    protected void handleError(Error error) {
        sendErrorResult(activity, error);
        onFinish();
    }

    protected void sendSuccess(Transaction transaction) {
        Logger.error("DebitContinueTransactionShard", "sendSuccessToGame called");
        sendSuccessResult(activity, transaction);
        onFinish();
    }

    /**
     * Always returns true after showing the progress dialog.
     */
    protected boolean showProgress() {
        DebitDialog.showProgress(activity);
        return true;
    }

    protected void showConfirmDialog() {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction - showing confirm dialog");
        // Assumes pendingTransaction has at least one item; only the first item is priced and
        // shown.
        final BillingItem firstItem = pendingTransaction.getItems().get(0);
        final ItemData itemData = firstItem.getItem();
        final String itemIdentifier = itemData.getId();
        // The price of the quantity is compared as a magnitude. For example, 3 at a price of -40
        // cost 120, so with a balance of 100 the no-funds path is taken.
        final int price = Math.abs(itemData.getPrice()) * firstItem.getQuantity();

        // When the price is higher than the balance, the transaction is cancelled through
        // DebitTransaction. The state then moves to NO_MOBACOIN, so a later resume shows the
        // no-funds dialog again.
        if (price > balance) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - no funds");
            analytics.reportContinueTransactionFail(transactionId, itemId, "Insufficient funds");

            Logger.warn("DebitContinueTransactionShard", "continueTransaction - cancel");
            DebitTransaction.cancelTransaction(this.transactionId);
            setState(State.NO_MOBACOIN);
            showNoFunds();
        } else {
            DialogInterface.OnClickListener authorize = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    Logger.debug("DebitContinueTransactionShard", "continueTransaction - authorize");
                    analytics.reportMobaIapIntentOk("Ralnevan", itemIdentifier, "Mobacoin", price + "");

                    // The state is set before the request, so a redraw during authorization shows
                    // progress rather than the confirm dialog.
                    setState(State.AUTHORIZING);
                    showProgress();
                    bankRequest.authorizeTransaction(new DebitContinueTransaction.ContinueTransactionCallback() {
                        @Override
                        public void onSuccess(Transaction transaction) {
                            DebitContinueTransactionShard.this.sendSuccess(transaction);
                        }

                        @Override
                        public void onError(Error error) {
                            DebitContinueTransactionShard.this.handleError(error);
                        }
                    });
                }
            };

            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel");
                    analytics.reportMobaIapIntentCncl("Ralnevan", itemIdentifier, "Mobacoin", price + "");
                    // Login-driven redraws stop before the cancel request, so the confirm dialog
                    // is not shown again while cancelling.
                    Ralnevan.__private.removeLoginListener(DebitContinueTransactionShard.this);

                    Debit.cancelTransaction(transactionId, new Debit.ICancelTransactionCallback() {
                        @Override
                        public void onComplete(SimpleAPIStatus apiStatus, Error error, Transaction transaction) {
                            // A failed cancel ends the flow with an error result; otherwise it
                            // ends with a cancel result.
                            if (apiStatus == SimpleAPIStatus.error) {
                                Logger.warn("DebitContinueTransactionShard", "continueTransaction - cancel error: " + error);
                                analytics.reportContinueTransactionFail(transactionId, itemId, "Failed to cancel when user selected cancel" + error.getMessage());
                                handleError(error);
                            } else {
                                Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel success");
                                analytics.reportContinueTransactionCancel(transactionId, itemId);
                                onCancelled();
                            }
                        }
                    });
                }
            };

            // When the activity is finishing, the state stays CONFIRM, so a later resume can show
            // the dialog.
            if (activity.isFinishing()) {
                Logger.error("DebitContinueTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
            } else {
                DebitDialog.showConfirmDialog(activity, firstItem, itemData, balance, authorize, cancel);
            }
        }
    }

    /**
     * Dismisses any earlier copy before showing it again and stops login redraws. Closing the
     * dialog resets to START and resumes, which sends the continue request again; a false return
     * from showNoMobaCoinDialog is only logged.
     */
    private void showNoFunds() {
        DebitDialog.dismissNoMobaCoinDialog(activity);
        Ralnevan.__private.removeLoginListener(this);
        DismissCallback callback = new DismissCallback() {
            @Override
            public void onDismiss() {
                setState(State.START);
                resume();
            }
        };
        if (!showNoMobaCoinDialog(activity, balance, billingItem, analytics, callback)) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - shard finishing");
        }
    }

    public void startTransaction() {
        // Moves to CREATING at once, then on the UI thread shows progress and fetches the
        // transaction along with the balance. On success it stores both, takes the first item and
        // its id for analytics when there are items, moves to CONFIRM and shows the dialog; on
        // failure it ends with an error result.
        setState(State.CREATING);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("DebitContinueTransactionShard", "continueTransaction - start");
                showProgress();
                bankRequest.continueWithBalance(new DebitContinueTransaction.BalanceCheckCallback() {
                    @Override
                    public void onBalanceOk(Transaction transaction, int bal) {
                        setState(State.CONFIRM);
                        balance = bal;
                        pendingTransaction = transaction;
                        if (transaction.getItems().size() > 0) {
                            billingItem = transaction.getItems().get(0);
                            itemId = billingItem.getItem().getId();
                        }
                        showConfirmDialog();
                    }

                    @Override
                    public void onError(Error error) {
                        handleError(error);
                    }
                });
            }
        });
    }
}
