/*
 * Returns an inventory item lookup to native code. The single proxy keeps two long values from its
 * constructor and, in onComplete, passes them unchanged with the status, error and global ItemData
 * to the native getItemForIdCallback.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public class BankInventoryProxies
{

	public static native void getItemForIdCallback(long cbPtr, long resultsPtr, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, ItemData itemData);

	public static class getItemForIdCallback_Proxy implements Inventory.IGetItemCallback {
        private final static String TAG = "getItemForIdCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getItemForIdCallback_Proxy(long pCallback, long pResult) {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }
        
        @Override
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, ItemData itemData) {
            // The ItemData is forwarded as received, without copying it into a local item type.
            getItemForIdCallback(pCallback, pResult, status, anError, itemData);
        }

    }

}
