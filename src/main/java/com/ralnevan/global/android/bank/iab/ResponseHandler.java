package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * The {@link ResponseHandler} is a static class that contains a reference to a
 * registered {@link PurchaseObserver} and forwards information from the
 * {@link BillingService} to it.
 */

public class ResponseHandler {

    private static PurchaseObserver purchaseObserver;

    /**
     * Registers an observer that is called when messages are received from Android IAB
     */
    public synchronized static void registerObserver(PurchaseObserver observer) {
        Logger.info("ResponseHandler", "register observer");
        purchaseObserver = observer;
    }

    /**
     * Unregisters the PurchaseObserver
     */
    public synchronized static void unregisterObserver() {
        Logger.info("ResponseHandler", "unregister observer");
        purchaseObserver = null;
    }

    /**
     * Notifies the purchase observer that {@link BillingService} has finished
     * checking whether in-app billing is supported.
     *
     * @param supported true if in-app billing is supported.
     */
    public static void notifyCheckBilling(IBankAnalyticsManager analyticsManager, boolean supported) {
        if (purchaseObserver != null) {
            analyticsManager.reportIapCheckBlgRspHndlrOk();
            purchaseObserver.onCheckBilling(supported);
        } else {
            analyticsManager.reportIapCheckBlgRspHndlrFail("UI is not running");
        }
    }

    /**
     * Asks the purchase observer to launch the purchase intent received from
     * the {@link BillingService}.
     */
    public static void startPurchaseIntent(IBankAnalyticsManager analyticsManager, PendingIntent pendingIntent, Intent intent) {
        if (purchaseObserver == null) {
            analyticsManager.reportIapReqPurchRspHndlrFail("UI is not running");
            Logger.debug("ResponseHandler", "UI is not running");
        } else {
            analyticsManager.reportIapReqPurchRspHndlrOk();
            Logger.info("ResponseHandler", "Calling startBuyPageActivity");
            purchaseObserver.launchPurchaseIntent(pendingIntent, intent, analyticsManager);
        }
    }

    /**
     * Notifies the purchase observer of the response code for a purchase request.
     */
    public static void notifyRequestResponse
            (IBankAnalyticsManager analyticsManager,
             BillingService.RequestPurchase request,
             Consts.ResponseCode responseCode) {
        if (purchaseObserver != null) {
            analyticsManager.reportIapRespCodeRspHndlrOk();
            purchaseObserver.onRequestResponse(request, responseCode);
        } else {
            analyticsManager.reportIapRespCodeRspHndlrFail("UI is not running");
        }
    }

    public static void notifyResponseCode(IBankAnalyticsManager analyticsManager, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        if (purchaseObserver != null) {
            analyticsManager.reportIapRespCodeRspHndlrOk();
            purchaseObserver.onResponseCode(request, responseCode);
        } else {
            analyticsManager.reportIapRespCodeRspHndlrFail("UI is not running");
        }
    }

    /**
     * Parses the signed data on a background thread, reports each purchase to
     * analytics and then passes the data on to the observer.
     */
    public static void handlePurchaseStateChanged(final String signedData, final String signature) {
        Logger.debug("ResponseHandler", "handlePurchaseStateChanged");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ResponseHandler.class) {
                    PurchaseVerifier.verifyAndDispatch(signedData, new PurchaseVerifier.PurchaseListener() {
                        @Override
                        public void onPurchaseVerified(PurchaseVerifier.VerifiedPurchase purchase, String userId, BankCreditItem creditItem) {
                            IBankAnalyticsManager analyticsManager = BankAnalyticsManagerFactory.getInstance().getAnalytics(userId, false);
                            if (purchaseObserver != null) {
                                analyticsManager.reportIapPurchStateRspHndlrOk(signedData);
                            } else {
                                analyticsManager.reportIapPurchStateRspHndlrFail(
                                        "sPurchaseObserver is null"
                                );
                                Logger.error("ResponseHandler", "sPurchaseObserver is null");
                            }
                        }
                    });
                    if (purchaseObserver != null) {
                        purchaseObserver.verifyAndNotify(signedData, signature);
                    }
                }
            }
        });
        thread.start();
    }
}
