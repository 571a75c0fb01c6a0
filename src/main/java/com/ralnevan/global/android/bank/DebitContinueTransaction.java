/*
 * Resumes a debit transaction known only by its id, in two steps the caller runs in order:
 * continueWithBalance locks the id, refreshes the balance, fetches the transaction and hands both
 * to the caller, and authorizeTransaction then authorizes it. The first step also sets the
 * inherited appId from the transaction's first item, and both analytics reports of the second step
 * include that value. Running authorization first therefore reports whatever appId held before.
 * Balance and fetch failures reach BalanceCheckCallback.onError, and authorization results reach
 * ContinueTransactionCallback.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;

/**
 * Continues an existing debit transaction: locks it, checks the balance,
 * loads the transaction and authorizes it.
 */
public final class DebitContinueTransaction extends DebitTransaction {
	private String transactionId;
    private BillingItem currentItem;
	
	public DebitContinueTransaction(String transactionId, IBankAnalyticsManager analytics) {
		this.transactionId = transactionId;
		this.analytics = analytics;
	}
	
	public interface ContinueTransactionCallback {
		public void onSuccess(Transaction transaction);
		public void onError(Error error);
	}
	
	public interface BalanceCheckCallback {
		public void onBalanceOk(Transaction transaction, int balance);
		public void onError(Error e);
	}

	protected final void continueWithBalance(final BalanceCheckCallback callback) {
	  // The id is locked before any request is made, so it stays locked whichever way the later
	  // steps end.
	  TransactionLock.lock(transactionId);

	  Logger.debug("DebitContinueTransaction", "continueTransaction - get balance");
	  Balance.refreshBalance(new Balance.BalanceCallback() {

	    @Override
	    public final void onBalance(final int balance, String percent, String currencySymbol) {
	      Logger.debug("DebitContinueTransaction", "continueTransaction - balance success");
	      // The transaction is fetched only after the balance arrives; a balance failure skips
	      // this fetch, so appId is not updated on that path.
	      Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
	        @Override
	        public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
	          // Only the error status takes this path; any other status goes on to read the
	          // transaction's items.
	          if(status == SimpleAPIStatus.error) {
	            Logger.debug("DebitContinueTransaction", "continueTransaction - transaction error", error);
                    callback.onError(error);
                } else {
                    // The first item identifies the purchase for analytics reporting
                    if (transaction.getItems().size() > 0) {
                        // With an empty item list, currentItem and appId keep their earlier
                        // values.
                        currentItem = transaction.getItems().get(0);
                        appId = currentItem.getItem().getId();
                        
                    }
                    callback.onBalanceOk(transaction, balance);
	            }
	        }
	      });
	    }

	    @Override
	    public final void onError(Error error) {
	    	Logger.debug("DebitContinueTransaction", "continueTransaction - balance error");
                analytics.reportContinueTransactionFail(transactionId, appId, "Failed to get balance" + error.getMessage());
	    	callback.onError(error);
	    }
	  });
	}
    
	/**
	 * After a failed authorization the transaction is cancelled, and only then does onError run.
	 */
	protected final void authorizeTransaction(final ContinueTransactionCallback callback) {
		authorizeTransaction(this.transactionId, new Debit.OnProcessTransactionComplete() {
			
			@Override
			public void onSuccess(Transaction transaction) {
				Logger.debug("DebitContinueTransaction", "continueTransaction - authorize success");
	                        // Success is reported to analytics before the caller is told.
	                        analytics.reportContinueTransactionOk(transactionId, appId);
				callback.onSuccess(transaction);
			}
			
			@Override
			public void onError(Error error) {
				Logger.debug("DebitContinueTransaction", "continueTransaction - authorize error");
	                        analytics.reportContinueTransactionFail(transactionId, appId, "Failed to authorize when user confirmed. " + error.getMessage());
				cancelTransaction(transactionId);
				callback.onError(error);
			}
		});
	}
}
