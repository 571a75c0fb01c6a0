/*
 * Adapts IResponseHandler to ResponseHandler's static observer registry: register passes the
 * observer on, and unregister calls unregisterObserver with no argument.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.iab.PurchaseObserver;
import com.ralnevan.global.android.bank.iab.ResponseHandler;

@PublicAPI
public class GoogleResponseHandler implements IResponseHandler {
	
	@Override
	public void register(PurchaseObserver observer) {
		ResponseHandler.registerObserver(observer);
	}

	@Override
	public void unregister(PurchaseObserver observer) {
		ResponseHandler.unregisterObserver();
	}

}
