package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * A {@link PurchaseObserver} is used to get callbacks when Android IAB events
 * occur. You can register your {@link PurchaseObserver} using
 * {@link ResponseHandler#registerObserver(PurchaseObserver)}.
 */
public abstract class PurchaseObserver {

    private final Context context;
    private final Handler handler;
    // Cached startIntentSender method of the context, or null if it has none
    private Method startIntentSenderMethod;
    private Object[] sendArgs = new Object[5];
    // Parameter types of startIntentSender
    private static final Class[] sendParamTypes = {IntentSender.class, Intent.class, int.class, int.class, int.class};

    /**
     * Analytics
     */
    IBankAnalyticsManager analyticsManager;

    public PurchaseObserver(Context context, IBankAnalyticsManager analyticsManager, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.analyticsManager = analyticsManager;
        try {
            startIntentSenderMethod = this.context.getClass().getMethod("startIntentSender", sendParamTypes);
        } catch (SecurityException e) {
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            startIntentSenderMethod = null;
        }
    }

    /**
     * Called by the ResponseHandler in response to a call to
     * checkBillingSupported.
     *
     * @param billingSupported
     *            If true, in-app billing is supported
     */
    public abstract void onCheckBilling(boolean billingSupported);

    /**
     * Called by the ResponseHandler in order to start a purchase activity.
     * <p/>
     * If the context has a {@code startIntentSender} method, it is invoked
     * through reflection; otherwise the PendingIntent is sent directly.
     */
    final void launchPurchaseIntent(PendingIntent pendingIntent, Intent fillInIntent, IBankAnalyticsManager analyticsManager) {
        this.analyticsManager.reportIapIntentShow();
        if (startIntentSenderMethod != null) {
            analyticsManager.reportIapReqPurchAnd2PostOk();
            try {
                sendArgs[0] = pendingIntent.getIntentSender();
                sendArgs[1] = fillInIntent;
                sendArgs[2] = 0;
                sendArgs[3] = 0;
                sendArgs[4] = 0;
                Logger.info("PurchaseObserver", "Invoking intent");
                startIntentSenderMethod.invoke(context, sendArgs);
            } catch (Exception e) {
                analyticsManager.reportIapReqPurchAnd2PostFail(e.getMessage());
                Logger.debug("PurchaseObserver", "error starting activity", e);
            }
        } else {
            analyticsManager.reportIapReqPurchAnd2PreOk();
            try {
                pendingIntent.send(context, 0 /* code */, fillInIntent);
            } catch (PendingIntent.CanceledException e) {
                analyticsManager.reportIapReqPurchAnd2PreFail(e.getMessage());
                Logger.debug("PurchaseObserver", "error starting activity", e);
            }
        }
    }

    /**
     * Called by the ResponseHandler when the purchase state of an item changes.
     * Reports the received purchases to analytics and then posts
     * onPurchaseStateChanged to the handler.
     *
     * @param signedData the signedData JSON string containing the signature for the data
     * @param signature  the signature for the signedData
     */
    final void verifyAndNotify(final String signedData, final String signature) {
        if (null == signedData || signedData.length() == 0) {
            analyticsManager.reportMobaNilReceipt(
                    signedData == null ? "Signed data is null" : "Signed data is empty"
            );
        } else {
            PurchaseVerifier.verifyAndDispatch(signedData, new PurchaseVerifier.PurchaseListener() {
                @Override
                public void onPurchaseVerified(PurchaseVerifier.VerifiedPurchase purchase, String userId, BankCreditItem creditItem) {
                    analyticsManager.reportNgIabReceived(purchase.orderId, new Date(purchase.purchaseTime));
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChanged(signedData, signature);
            }
        });
    }

    /**
     * Called on the handler's thread when the purchase state of an item changes.
     *
     * @param signedData the signedData JSON string
     * @param signature  the signature for the signedData
     */

    public abstract void onPurchaseStateChanged(String signedData, String signature);

    /**
     * Called by the ResponseHandler with the response code of a purchase request.
     */
    public abstract void onRequestResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onResponseCode(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
