package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.io.Serializable;

/**
 * Binds the market's billing service. Serializable, because the bank screen gets it as an intent
 * extra.
 */
public interface IMarketBillingServiceFactory extends Serializable {
    /**
     * @return false if the service could not be bound
     */
    boolean bindService(Context context, ServiceConnection connection);

    /**
     * Turns the binder that the connection received into the service.
     */
    IMarketBillingService asInterface(IBinder binder);
}
