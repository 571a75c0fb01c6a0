package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.os.Handler;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * Base of the observers that a purchase screen registers to hear the billing answers.
 */
public abstract class BaseBillingObserver extends PurchaseObserver {

    public BaseBillingObserver(Context context, IBankAnalyticsManager analyticsManager, Handler handler) {
        super(context, analyticsManager, handler);
    }
}
