package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank.iab.PurchaseObserver;

/**
 * Registers the observer that hears the answers of the billing service.
 */
public interface IResponseHandler {
    void register(PurchaseObserver observer);

    void unregister(PurchaseObserver observer);
}
