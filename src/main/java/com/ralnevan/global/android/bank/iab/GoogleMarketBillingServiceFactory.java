/*
 * Connects to the market app's billing service: bindService starts the binding, and asInterface
 * turns the binder the connection later receives into an IMarketBillingService proxy.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds the billing service of the Google market app.
 */
public final class GoogleMarketBillingServiceFactory implements IMarketBillingServiceFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        // Naming the package makes the intent explicit, so only the market app's service can match
        // it.
        intent.setPackage(Consts.MARKET_PACKAGE);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IMarketBillingService asInterface(IBinder binder) {
        return IMarketBillingService.Stub.asInterface(binder);
    }
}
