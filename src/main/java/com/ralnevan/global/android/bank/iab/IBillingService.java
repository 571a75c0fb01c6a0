package com.ralnevan.global.android.bank.iab;

import android.content.Context;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * The billing requests that CreditPurchaseCoordinator sends. The answers reach the registered
 * PurchaseObserver through ResponseHandler.
 */
public interface IBillingService {
    void setContext(Context context);

    void checkBillingSupported(IBankAnalyticsManager analytics);

    void requestPurchase(String sku, String payload);

    void unbind();

    void sendOrderProcessedAck(String signedData, boolean valid, IBankAnalyticsManager analytics, boolean isRetry);
}
