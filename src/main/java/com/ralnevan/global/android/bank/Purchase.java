/*
 * Exposes transaction operations in the nested __private class, each of which answers at once with
 * COMMON_APIMETHOD_NOT_SUPPORTED. Every operation ignores its arguments and calls the client
 * callback before returning. It passes an error status and a null transaction, so callers always
 * take their error path. The nested interfaces fix the shape of each result.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Purchase holds the transaction operations; each of them reports that it is not supported.
 */
@PublicAPI
public final class Purchase {
    /**
     * Shared static map of DebitTransaction values keyed by string; as a ConcurrentHashMap it can
     * be used from several threads without outside locking.
     */
    static ConcurrentHashMap<String, DebitTransaction> transactions = new ConcurrentHashMap<String, DebitTransaction>();

    @PrivateAPI
    public static class __private {
        @PrivateAPI
        public static interface ICloseTransactionCallback {
            /**
             * Most callbacks here take a SimpleAPIStatus, an Error and a Transaction. In every
             * call the shown methods make, the error is set and the transaction is null.
             */
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }
    
        @PrivateAPI
        public static interface IOpenTransactionCallback {
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }
    
        @PrivateAPI
        public static interface IGetPendingTransactionsCallback {
            /**
             * Delivers transaction id strings instead of a Transaction.
             */
            public void onComplete(SimpleAPIStatus status, Error error, List<String> transactionIds);
        }
    
        @PrivateAPI
        public static interface IGetTransactionCallback {
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }
    
        @PrivateAPI
        public static interface ICancelTransactionCallback {
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }
    
        @PrivateAPI
        public static interface IContinueTransactionCallback {
            /**
             * Reports through CancelableAPIStatus, so its failure arrives as
             * CancelableAPIStatus.error.
             */
            public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
        }
    
        @PrivateAPI
        public static interface ICreateTransactionCallback {
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }

    	/**
    	 * Activity, item, quantity and developer data are not read. A null callback throws
    	 * NullPointerException.
    	 */
    	public static void createTransaction(Activity activity, ItemData itemData, int quantity, String developerData,
    			ICreateTransactionCallback clientCallback) {
    		
    		clientCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    	}

    	public static void continueTransaction(Activity activity, Transaction transaction,
				IContinueTransactionCallback clientCallback) {
    		clientCallback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    	}

    	public static void cancelTransaction(Transaction transaction, ICancelTransactionCallback clientCallback) {
    		clientCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    	}
    	
        /**
         * Like the others, getTransaction, openTransaction and closeTransaction never examine the
         * id, transaction or result code they receive.
         */
        public static void getTransaction(String transactionId, IGetTransactionCallback clientCallback) {
    		clientCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    	}
    	
        public static void openTransaction(Transaction transaction, IOpenTransactionCallback clientCallback) {
    		clientCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    	}
    	
        public static void closeTransaction(Transaction transaction, String resultCode, ICloseTransactionCallback clientCallback) {
    		clientCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    	}
   }    
}
