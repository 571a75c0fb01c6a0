/*
 * Declares how bank credit items are bought. It has methods to bind to a billing service,
 * optionally through a given service factory, and to unbind, and purchaseItem reports back through
 * a listener that hears purchased, cancel or error. ItemsCallback carries a loaded item list or an
 * error.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;

import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;

import java.io.Serializable;
import java.util.ArrayList;

public interface ICreditPurchaseCoordinator extends Serializable {
	
	public static interface PurchaseListener {
		public void onPurchased();
		public void onCancel();
		public void onError(Error error);
	}
	
	public static interface ItemsCallback{
		public void onItemsLoaded(ArrayList<BankCreditItem> items);
		public void onError(Error error);
	}
	
	public void purchaseItem(Context context, BankCreditItem item, PurchaseListener listener);
	public void bindToBillingService();
	public void bindToBillingService(IMarketBillingServiceFactory billingServiceFactory);
	public void unbindFromBillingService();
}
