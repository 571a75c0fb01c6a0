package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;

/**
 * Turns IAB outcomes into PurchaseListener calls. Purchase failure and credit failure both become
 * onError, but with different ErrorMap codes, so the listener can tell them apart.
 */
final class CreditPurchaseCoordinator$4 implements CreditPurchaseCoordinator.PurchaseCallback {
	final CreditPurchaseCoordinator coordinator;
	final ICreditPurchaseCoordinator.PurchaseListener onComplete;

	CreditPurchaseCoordinator$4(CreditPurchaseCoordinator coordinator,
			ICreditPurchaseCoordinator.PurchaseListener onComplete) {
		this.coordinator = coordinator;
		this.onComplete = onComplete;
	}

	@Override
	public void onSuccess() {
		Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onSuccess");
		this.onComplete.onPurchased();
	}

	@Override
	public void onError() {
		Logger.error(CreditPurchaseCoordinator.logTag, "invokeIAB called onError");
		this.onComplete.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL));
	}

	@Override
	public void onCreditFail() {
		Logger.error(CreditPurchaseCoordinator.logTag, "invokeIAB called onCreditFail");
		// Credit failure gets its own error code, distinct from a failed purchase.
		this.onComplete.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_CREDIT_FAIL));
	}

	@Override
	public void onCancel() {
		Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onCancel");
		this.onComplete.onCancel();
	}
}
