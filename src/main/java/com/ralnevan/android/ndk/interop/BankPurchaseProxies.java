/*
 * Delivers the results of asynchronous purchase-transaction requests from the Java SDK back to
 * native code. Each nested proxy implements one SDK callback interface and is built with two
 * native handles. When the SDK calls onComplete, the proxy passes both handles, the status, the
 * error and the transaction, unchanged, to the static native method of the same name. The handles
 * are held as plain longs and handed back verbatim, so whatever they identify on the native side
 * has to stay valid until onComplete has run. Proxies share no state with each other.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public class BankPurchaseProxies {

    /**
     * Built by native code for a create-transaction request; the SDK later invokes onComplete with
     * the outcome.
     */
    public static class createTransactionCallback_Proxy implements Purchase.__private.ICreateTransactionCallback {

        private static final String TAG = "createTransactionCallback_Proxy";
        /**
         * Native handle of the callback to resume; Java never reads it, only hands it back.
         */
        private long pCallback;
        /**
         * Native handle for the result slot, passed back alongside pCallback in the next position.
         */
        private long pResult;

        public createTransactionCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
            createTransactionCallback(pCallback, pResult, status, error, transaction);
        }
    }

    /**
     * Cancellation also reports a Transaction, which is forwarded as received.
     */
    public static class cancelTransactionCallback_Proxy implements Purchase.__private.ICancelTransactionCallback {

        private static final String TAG = "cancelTransactionCallback_Proxy";
        private long pCallback;
        private long pResult;

        public cancelTransactionCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
            cancelTransactionCallback(pCallback, pResult, status, error, transaction);
        }
    }

    /**
     * Unlike its siblings, this interface reports a CancelableAPIStatus, which is forwarded as
     * that type to the matching native signature.
     */
    public static class continueTransactionCallback_Proxy implements Purchase.__private.IContinueTransactionCallback {

        private static final String TAG = "continueTransactionCallback_Proxy";
        private long pCallback;
        private long pResult;

        public continueTransactionCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
            continueTransactionCallback(pCallback, pResult, status, error, transaction);
        }
    }

    public static class closeTransactionCallback_Proxy implements Purchase.__private.ICloseTransactionCallback {

        private static final String TAG = "closeTransactionCallback_Proxy";
        private long pCallback;
        private long pResult;

        public closeTransactionCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
            closeTransactionCallback(pCallback, pResult, status, error, transaction);
        }
    }

    public static class getTransactionCallback_Proxy implements Purchase.__private.IGetTransactionCallback {

        private static final String TAG = "getTransactionCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getTransactionCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
            getTransactionCallback(pCallback, pResult, status, error, transaction);
        }
    }

    /**
     * Implemented in native code; the proxies above call these with their stored handles first,
     * then the SDK's arguments in the order received.
     */
    public static native void createTransactionCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, Transaction transaction);

    public static native void cancelTransactionCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, Transaction transaction);

    public static native void continueTransactionCallback(long pCallback, long pResult,
            CancelableAPIStatus status, Error error, Transaction transaction);

    public static native void closeTransactionCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, Transaction transaction);

    public static native void getTransactionCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, Transaction transaction);

}
