package com.ralnevan.global.android.bank;

import java.io.Serializable;

/**
 * Supplies the credit packs of the bank screen. Serializable, because the screen can get it as an
 * intent extra.
 */
public interface ICreditInventory extends Serializable {
    void getItems(IBankAnalyticsManager analytics, ICreditPurchaseCoordinator.ItemsCallback callback);
}
