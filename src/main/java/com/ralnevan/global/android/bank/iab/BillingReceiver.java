/*
 * Handles in-app billing broadcasts by sending each recognised one to RalnevanBillingService as an
 * explicit intent that carries the same data. Before dispatching, it restores saved init
 * parameters if the SDK is not yet initialised, and it logs every extra. For a purchase-state
 * change, the signed data is parsed and each purchase is reported to analytics before the service
 * starts. Notify and response-code broadcasts are reported through the flag-based factory lookup,
 * and unknown actions are only logged.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.util.ArrayList;

/**
 * Receives in-app billing broadcasts, reports them to analytics and forwards
 * them to {@link RalnevanBillingService}.
 */
@PublicAPI
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("BillingReceiver", "onReceive started.");
        // When the SDK is not yet initialized, saved init parameters are restored. Either failure
        // is only logged, and the broadcast is still handled.
        if (!Ralnevan.isInitialized()) {
            try {
                // Restore init params
                Ralnevan.__private.restoreInitParams(context);
            } catch (InvalidParameterException e) {
                Logger.debug("BillingReceiver", "Couldn't initialize Ralnevan from shared preferences", e);
            } catch (IEventReporter.EventReportException e) {
                Logger.debug("BillingReceiver", "Couldn't initialize Ralnevan from shared preferences", e);
            }
        }

        String action = intent.getAction();
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            // Each extra is logged by key together with its value, including the signed data and
            // the signature.
            for (String key : intentExtras.keySet()) {
                Logger.debug("BillingReceiver", action + " Extra[" + key + "] = " + intentExtras.get(key));
            }
        }

        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            Logger.debug("BillingReceiver", "ACTION_PURCHASE_STATE_CHANGED.");
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");

            Logger.debug("BillingReceiver", "purchaseStateChanged: " + signedData);
            Intent purchaseStateChanged =
                    new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            // setClass makes the intent explicit, so it is delivered to RalnevanBillingService;
            // the action string stays the same.
            purchaseStateChanged.setClass(context, RalnevanBillingService.class);

            /* Put extras in the intent */
            purchaseStateChanged.putExtra("inapp_signed_data", signedData);
            // Both values are forwarded as received, even when null. recordPurchases then runs
            // before the service is started.
            purchaseStateChanged.putExtra("inapp_signature", signature);

            // Record the purchases
            recordPurchases(signedData);

            // Start service
            context.startService(purchaseStateChanged);
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // A null or empty notification id produces only a warning, with no analytics report
            // and no service start.
            if (notifyId != null && notifyId.length() != 0) {
                Logger.info("BillingReceiver", "notifyId: " + notifyId);
                Logger.debug("BillingReceiver", "notify: " + notifyId);
                Intent getPurchaseInfo =
                        new Intent("com.ralnevan.android.iab.GET_PURCHASE_INFORMATION");
                getPurchaseInfo.setClass(context, RalnevanBillingService.class);
                /* Put extras in the intent */
                getPurchaseInfo.putExtra("notification_id", notifyId);
                BankAnalyticsManagerFactory.getInstance().getAnalytics(true, false).reportIapNotify(notifyId);
                context.startService(getPurchaseInfo);
            } else {
                Logger.warn("BillingReceiver", "onReceive IN_APP_NOTIFY, but notification_id is blank.");
            }
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            Logger.debug("BillingReceiver", "ACTION_RESPONSE_CODE.");
            // A missing request_id reads as -1, and a missing response_code reads as the ordinal
            // of RESULT_ERROR, so an absent code is treated as the error index.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex =
                    intent.getIntExtra("response_code",
                            Consts.ResponseCode.RESULT_ERROR.ordinal());
            Logger.debug("BillingReceiver", "checkResponseCode: " + requestId);
            Intent checkResponseCode =
                    new Intent("com.android.vending.billing.RESPONSE_CODE");
            checkResponseCode.setClass(context, RalnevanBillingService.class);
            /* Put extras in the intent */
            checkResponseCode.putExtra("request_id", requestId);
            checkResponseCode.putExtra("response_code", responseCodeIndex);
            BankAnalyticsManagerFactory.getInstance().getAnalytics(true, false).reportIapRespCode(requestId, responseCodeIndex);
            context.startService(checkResponseCode);
        } else {
            Logger.warn("BillingReceiver", "unexpected action: " + action);
        }
    }

    /**
     * Does nothing for null or empty data. Otherwise each purchase that PurchaseVerifier parses is
     * reported with its order id, state and raw developer payload. The first element of the
     * decoded payload serves as the app id for the analytics lookup, and a null parse result
     * reports nothing.
     */
    private static void recordPurchases(String signedData) {
        if (signedData == null || signedData.length() == 0) {
            return;
        }
        PurchaseVerifier verifier = new PurchaseVerifier();
        ArrayList<PurchaseVerifier.VerifiedPurchase> purchases = verifier.parsePurchases(signedData);
        if (purchases != null) {
            for (PurchaseVerifier.VerifiedPurchase pv : purchases) {
                String appKey = new PayloadTranscoder().decodePayload(pv.developerPayload).first;
                BankAnalyticsManagerFactory.getInstance().getAnalytics(appKey, false).reportIapPurchState(pv.orderId, pv.state.toString(), pv.developerPayload);
            }
        }
    }
}
