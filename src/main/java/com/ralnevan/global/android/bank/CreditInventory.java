/*
 * Loads the credit packs through BankCreditItem and passes the result to the coordinator's
 * callback: the item list to onItemsLoaded, an Error to onError.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;

/**
 * The credit packs as the bank server lists them.
 */
public class CreditInventory implements ICreditInventory {
    /**
     * ICreditInventory extends Serializable, so this class is serialized under this version.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public void getItems(IBankAnalyticsManager analytics, final ICreditPurchaseCoordinator.ItemsCallback callback) {
        BankCreditItem.getItems(analytics, new BankCreditItem.ItemsCallback() {
            @Override
            public void onSuccess(ArrayList<BankCreditItem> items) {
                callback.onItemsLoaded(items);
            }

            @Override
            public void onFailure(Error e) {
                callback.onError(e);
            }
        });
    }
}
