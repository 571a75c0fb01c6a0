/*
 * Returns debit transaction results from the global bank layer to native code. There is one native
 * static method per operation: create, continue, get, cancel, close and open. Each has a proxy
 * class that implements the matching global Debit callback interface. A proxy is built with two
 * long values, keeps them, and in onComplete forwards them unchanged with the status, error and
 * global Transaction. The Transaction is not converted first, unlike the wrappers used by the Java
 * Debit API. The create and continue paths report a CancelableAPIStatus, and the other four report
 * a SimpleAPIStatus.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public class BankDebitProxies
{
	
	/**
	 * The two operations declared with CancelableAPIStatus are continue and create, so native code
	 * receives a status type that can express cancellation for those two.
	 */
	public static native void continueTransactionCallback(long cbPtr, long resultsPtr, CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, com.ralnevan.global.android.bank.Transaction transaction);
	public static native void createTransactionForItemCallback(long cbPtr, long resultsPtr, CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, com.ralnevan.global.android.bank.Transaction transaction);
	/**
	 * The remaining four use SimpleAPIStatus; otherwise their signatures match the first two.
	 */
	public static native void getTransactionCallback(long cbPtr, long resultsPtr, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, com.ralnevan.global.android.bank.Transaction transaction);
	public static native void cancelTransactionCallback(long cbPtr, long resultsPtr, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, com.ralnevan.global.android.bank.Transaction transaction);
	public static native void closeTransactionCallback(long cbPtr, long resultsPtr, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, com.ralnevan.global.android.bank.Transaction transaction);
	public static native void openTransactionCallback(long cbPtr, long resultsPtr, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, com.ralnevan.global.android.bank.Transaction transaction);

    /**
     * Only the constructor assigns pCallback and pResult, so each onComplete call on one instance
     * forwards the same pair.
     */
    public static class createTransactionForItemCallback_Proxy implements com.ralnevan.global.android.bank.Debit.ICreateTransactionForItemCallback
	{
	    private final static String TAG = "createTransactionForItemCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public createTransactionForItemCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error anError, Transaction transaction) {
	        // The Transaction object is handed to native code as received from the global layer.
	        createTransactionForItemCallback(pCallback, pResult, status, anError, transaction);
	    }

	}
	
	/**
	 * Same shape as the create proxy, used for the continue step.
	 */
	public static class continueTransactionCallback_Proxy implements com.ralnevan.global.android.bank.Debit.IContinueTransactionCallback
	{
	    private final static String TAG = "continueTransactionCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public continueTransactionCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error anError, Transaction transaction) {
	        continueTransactionCallback(pCallback, pResult, status, anError, transaction);
	    }

	}

    /**
     * Forwards the result of fetching an existing transaction with a simple status.
     */
    public static class getTransactionCallback_Proxy implements com.ralnevan.global.android.bank.Debit.IGetTransactionCallback
	{
	    private final static String TAG = "getTransactionCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public getTransactionCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, Transaction transaction) {
	        getTransactionCallback(pCallback, pResult, status, anError, transaction);
	    }

	}
    
    /**
     * Forwards the cancel result; the Transaction argument is passed through even though the
     * operation is a cancellation.
     */
    public static class cancelTransactionCallback_Proxy implements com.ralnevan.global.android.bank.Debit.ICancelTransactionCallback
	{
	    private final static String TAG = "cancelTransactionCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public cancelTransactionCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, Transaction transaction) {
	        cancelTransactionCallback(pCallback, pResult, status, anError, transaction);
	    }

	}
    
    /**
     * Forwards the close result, the step after a transaction has been continued.
     */
    public static class closeTransactionCallback_Proxy implements com.ralnevan.global.android.bank.Debit.ICloseTransactionCallback
	{
	    private final static String TAG = "closeTransactionCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public closeTransactionCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, Transaction transaction) {
	        closeTransactionCallback(pCallback, pResult, status, anError, transaction);
	    }

	}
    
    /**
     * Forwards the open result with a simple status, in the same way as get, cancel and close.
     */
    public static class openTransactionCallback_Proxy implements com.ralnevan.global.android.bank.Debit.IOpenTransactionCallback
	{
	    private final static String TAG = "openTransactionCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public openTransactionCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error anError, Transaction transaction) {
	        openTransactionCallback(pCallback, pResult, status, anError, transaction);
	    }

	}
    
}
