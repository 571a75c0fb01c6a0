/*
 * Turns a signed in-app purchase receipt into a server-side credit and records the outcome.
 * tryToProcess verifies the purchases in the receipt, picks a product id and reports analytics. It
 * then sends the signed receipt through CreditTransaction.createTransaction. On success it
 * acknowledges through the PurchaseAcker, posts notifications, refreshes the balance and drops the
 * stored receipt. An invalid-payment reply is acknowledged as invalid and dropped, while other
 * failures leave the receipt with the FailedTransactionManager. processOrphanedReceipts replays
 * those stored receipts with a null callback, which marks a retry.
 */
package com.ralnevan.global.android.bank;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.Ref;
import com.ralnevan.ww.android.bank.credit.CreditTransaction;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Called with the raw receipt and the retry flag. valid is true once the credit is stored and
     * false when the server rejects the payment as invalid.
     */
    public interface PurchaseAcker {
        void ackPurchases(final String signedData, final boolean retry, final boolean valid);
    }

    /**
     * Holds receipts not yet credited; tryToProcess clears an entry once it is credited, rejected
     * as invalid, or found to have no product id.
     */
    final FailedTransactionManager orphanedDataManager;
    final IBankAnalyticsManager analytics;
    final PurchaseAcker acker;

    public PurchaseProcessor(final FailedTransactionManager orphanedDataManager, final IBankAnalyticsManager analytics,
                             PurchaseAcker acker) {
        this.orphanedDataManager = orphanedDataManager;
        this.analytics = analytics;
        this.acker = acker;
    }

    /**
     * A null callback marks a retry of a stored receipt; it picks the retry analytics events and
     * suppresses onSuccess and onCreditFail.
     */
    protected void tryToProcess(final String receipt, final String signature,
            final CreditPurchaseCoordinator.PurchaseCallback callback) {
        try {
            boolean retry = callback == null;

            // Receipt R and signature S become {"data":"R","signature":"S"}. This string goes to
            // the server, while acknowledgement and clearing use the raw receipt.
            JSONObject signedReceipt = new JSONObject();
            signedReceipt.put("data", receipt);
            signedReceipt.put("signature", signature);
            String signedReceiptData = signedReceipt.toString();

            Logger.info("PurchaseProcessor", "tryToProcess - process " +
                    (retry ? "(retry)" : "(first time)") + signedReceiptData);

            // The Ref lets the loop record the product id. When several purchases carry a
            // notification id the last wins: with ids on the 2nd and 3rd purchase, the 3rd's
            // productId is used.
            final Ref<String> validProductId_ = new Ref<String>();
            // TreeSet keeps info strings sorted and unique, so reportMissingProductIds sends one
            // event per distinct value.
            final Set<String> reasons = new TreeSet<String>();
            final List<PurchaseVerifier.VerifiedPurchaseInfo> allPurchases =
                    PurchaseVerifier.verifyPurchases(receipt);
            for(PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchase : allPurchases) {
                reasons.add(verifiedPurchase.getInfo());
                PurchaseVerifier.VerifiedPurchase purchase = verifiedPurchase.getPurchase();

                // Canceled purchases are reported as IAP failures but stay in allPurchases and can
                // still supply the product id.
                if(purchase.state == Consts.PurchaseState.CANCELED) {
                    analytics.reportIapFail(verifiedPurchase.getCreditItem());
                }
                // only a purchase with a notification id supplies the product id
                if(purchase.notificationId != null) {
                    validProductId_.value = verifiedPurchase.getPurchase().productId;
                }
            }

            final String validProductId = validProductId_.value;
            // no purchase in the receipt carried a valid product id
            if(validProductId == null) {
                Logger.info("PurchaseProcessor", "productId is missing in the signed data");
                reportMissingProductIds(reasons,retry);
                orphanedDataManager.clearFailedTransaction(receipt);
                return;
            }

            // Forwarded-transaction events go out per purchase before the server call, whatever
            // its outcome.
            reportForwardedTransactions(allPurchases, retry);

            Logger.debug("PurchaseProcessor", "PURCHASE STATE CHANGED!!!! PRODUCT ID: '" + validProductId + "' - RECEIPT: '" + signedReceiptData + "'");

            CreditTransaction.createTransaction("", validProductId, signedReceiptData, analytics,
                    new CreditTransaction.TransactionCallback() {

                @Override
                public void onSuccess(String transactionId) {
                    Logger.info("PurchaseProcessor", "tryToProcess - data stored - acking");

                    // the purchase has been stored, so it can be acknowledged
                    acker.ackPurchases(receipt, retry, true);

                    Logger.info("PurchaseProcessor", "credit createTransaction successfully processed, txnId: "
                            + transactionId);

                    if (callback != null) {
                        callback.onSuccess();
                    }

                    // The receipt is verified again to post one notification per purchase, showing
                    // that purchase's credit value after the message text.
                    final List<PurchaseVerifier.VerifiedPurchaseInfo> purchases =
                            PurchaseVerifier.verifyPurchases(receipt);

                    for(PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchase : purchases) {
                        // show notification
                        Context appContext = Ralnevan.__private.getAppContext();
                        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = new Notification(Ralnevan.__private.getDrawableId("bank_coin"),
                                appContext.getString(Ralnevan.__private.getStringId("bank_notif_ticker")), System.currentTimeMillis());
                        Intent notifyIntent = new Intent(appContext, USBankActivity.class);
                        PendingIntent notifyPendingIntent = PendingIntent.getActivity(appContext, 0, notifyIntent, 0);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.setLatestEventInfo(appContext,
                                appContext.getString(Ralnevan.__private.getStringId("bank_notif_title")),
                                appContext.getString(Ralnevan.__private.getStringId("bank_notif_message"))
                                        + verifiedPurchase.getCreditItem().getValue(),
                                notifyPendingIntent);
                        // Every notification uses the same id parsed from a string resource, so
                        // each notify replaces the previous one. A non-numeric resource throws
                        // NumberFormatException.
                        notificationManager.notify(Integer.parseInt(
                                appContext.getString(Ralnevan.__private.getStringId("notification_id_purchase_complete"))),
                                notification);
                    }

                  Balance.refreshBalance(analytics);

                    // since we've uploaded the data now, we can remove the orphaned receipt from the list
                    orphanedDataManager.clearFailedTransaction(receipt);
                    for (PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchase : allPurchases) {
                        // This local analytics shadows the field; it is looked up per item and
                        // retry flag. Retries report Iap2Ok and first attempts report
                        // ForwardedTxnOk.
                        IBankAnalyticsManager analytics = getAnalyticsForItem(verifiedPurchase, retry);
                        if (retry) {
                            analytics.reportMobaIap2Ok();
                        } else {
                            analytics.reportMobaForwardedTxnOk();
                        }
                    }
                }

                @Override
                public void onError(Error error) {
                    handleFailure(error.getMessage(), "error");
                }

                @Override
                public void onFailure(JSONObject json) {
                    try {
                        // Without error_msg the JSONException is only logged; nothing is
                        // acknowledged, reported or cleared, and no callback fires.
                        handleFailure(json.getString("error_msg"), "failure");
                    } catch (JSONException e) {
                        Logger.error("PurchaseProcessor","JSONError: " + e);
                    }
                }

                private void handleFailure(String error_msg, String type) {
                    Logger.error("PurchaseProcessor","credit createTransaction resulted in " + type + " : " + error_msg
                            + " - data: " + receipt);

                    // Only this message, compared ignoring case, counts as a final rejection. Any
                    // other message leaves the receipt stored for processOrphanedReceipts.
                    if (error_msg.equalsIgnoreCase("bank.errors.invalid_payment")) {
                        // an invalid payment is finished immediately
                        Logger.error("PurchaseProcessor","credit createTransaction failed with invalid_payment error : " + error_msg);
                        handleInvalidPayment(receipt, error_msg);
                    } else {
                        Logger.error("PurchaseProcessor","credit createTransaction resulted in error : " + error_msg);

                        // don't clear data, keep it and retry later
                        String data = receipt;

                        for(PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchase : allPurchases) {
                            IBankAnalyticsManager analytics = getAnalyticsForItem(verifiedPurchase, retry);
                            if (retry) {
                                analytics.reportMobaIap2Failed(error_msg);
                            } else {
                                analytics.reportMobaCreditFailed(error_msg);
                            }
                        }

                        // notify the callback
                        if (callback != null) {
                            callback.onCreditFail();
                        }
                    }
                }

                private void handleInvalidPayment(String data, String error_msg) {
                    Logger.error("PurchaseProcessor","credit createTransaction resulted in invalid_payment error : " + error_msg + " - data: " + data);

                    // we've determined the data to be invalid.  Mark as acked, and don't store!
                    acker.ackPurchases(data, retry, false);

                    // A null or empty receipt skips the per-purchase analytics, but
                    // acknowledgement and clearing still happen. purchaseTime is read as epoch
                    // milliseconds.
                    if (data != null && data.length() != 0) {

                        for (PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchase : allPurchases) {
                            IBankAnalyticsManager analytics = getAnalyticsForItem(verifiedPurchase, retry);
                            analytics.reportMobaIabAckInvalid(verifiedPurchase.getPurchase().orderId,
                                    new Date(verifiedPurchase.getPurchase().purchaseTime));
                        }
                    }
                    orphanedDataManager.clearFailedTransaction(data);
                }
            });
        } catch (JSONException e) {
            // The exception is only logged at debug level; no callback, acknowledgement or
            // clearing follows.
            Logger.debug("PurchaseProcessor","process credit exception", e);
        }
    }

    private static void reportForwardedTransactions(List<PurchaseVerifier.VerifiedPurchaseInfo> allPurchases, boolean retry) {
        for(PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchase : allPurchases) {
            IBankAnalyticsManager analytics = getAnalyticsForItem(verifiedPurchase, retry);

            if (retry) {
                analytics.reportMobaForwardedTxn2();
            } else {
                analytics.reportMobaForwardedTxn();
            }
        }

    }

    /**
     * An empty set gets "" added so at least one event is sent. For example, a receipt yielding no
     * purchases reports once under product "". The caller's set is modified.
     */
    private static void reportMissingProductIds(Set<String> reasons, boolean retry ) {
        if (reasons.size() == 0) {
            reasons.add("");
        }
        for (String reason: reasons){
            IBankAnalyticsManager analytics = getAnalyticsForProduct(reason, retry);
            if (retry) {
                analytics.reportMobaNilReceipt3("productId is missing in the signed data");
            } else {
                analytics.reportMobaNilReceipt2("productId is missing in the signed data");
            }
        }
    }

    /**
     * The purchase info string serves as the product key for the factory lookup by product and
     * retry flag.
     */
    private static IBankAnalyticsManager getAnalyticsForItem(PurchaseVerifier.VerifiedPurchaseInfo verifiedPurchaseInfo, boolean retry) {
        String itemId = verifiedPurchaseInfo.getInfo();
        return getAnalyticsForProduct(itemId, retry);
    }

    private static IBankAnalyticsManager getAnalyticsForProduct(String product, boolean retry) {
        BankAnalyticsFactory factory = BankAnalyticsManagerFactory.getInstance();
        return factory.getAnalytics(product, retry);
    }

  /*
   * Retries the stored receipts whose credit has not been processed yet.
   */
    public void processOrphanedReceipts() {
        Logger.info("PurchaseProcessor", "retry credit check");
        ArrayList<FailedTransactionManager.OrphanedData> existingReceipts =
                orphanedDataManager.loadFailedTransactionList();
        Logger.info("PurchaseProcessor", "retry credit check - num items:" + existingReceipts.size());
        for (final FailedTransactionManager.OrphanedData orphanedReceipt : existingReceipts) {

            // the receipt is verified again to report the retry per product
            boolean processOfferingsWasOk = PurchaseVerifier.verifyAndDispatch(
                    orphanedReceipt.signedData, new PurchaseVerifier.PurchaseListener() {
                        @Override
                        public void onPurchaseVerified(PurchaseVerifier.VerifiedPurchase purchase, String itemId, BankCreditItem item) {
                            IBankAnalyticsManager analytics = BankAnalyticsManagerFactory.getInstance().getAnalytics(itemId, true);
                            analytics.reportMobaRetryTxn2();
                        }

                    });

            // A failed verification still reports the retry once, on the instance analytics.
            if (!processOfferingsWasOk) {
                analytics.reportMobaRetryTxn2();
            }

            // The receipt is resent whatever verification returned. In retry mode, success or an
            // invalid payment removes it from storage, and other failures keep it for the next
            // run.
            tryToProcess(orphanedReceipt.signedData, orphanedReceipt.signature, null);
        }

    }
}
