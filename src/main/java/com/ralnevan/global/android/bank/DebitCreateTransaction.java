/*
 * Runs a new debit purchase as steps the caller invokes in order. createItemAndBalance fetches the
 * item and the balance and stores both in fields. createTransaction uses those stored values to
 * check the cost, then posts the transaction through createDebitTransaction, whose reply gives the
 * id that is stored, registered in Debit.transactionHandlers and locked. respondOk then
 * authorizes, or cancelTransaction cancels, using that stored id. Analytics reports are made along
 * the way, with an empty id until the server has assigned one.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebitCreateTransaction extends DebitTransaction {
	private Activity activity;
	private BillingItem billingItem;
	private String comment;
	
	/**
	 * Set by createItemAndBalance and read by createTransaction; calling createTransaction first
	 * leaves it null.
	 */
	private ItemData itemData;
	/**
	 * Balance from the same refresh, compared with the cost in createTransaction.
	 */
	private int balance;
	
	/**
	 * Null until the create request succeeds; respondOk and cancelTransaction send whatever it
	 * holds.
	 */
	private String transactionId;
	
	public DebitCreateTransaction(Activity activity, BillingItem billingItem,
			String comment, IBankAnalyticsManager analytics) {
		this.activity = activity;
		this.billingItem = billingItem;
		this.comment = comment;
		this.analytics = analytics;
	}
	
	public interface ItemBalanceCallback {
		public void onItemLoaded(ItemData item, int balance);
		public void onError(Error error);
	}
	
	public interface CancelStepCallback {
		public void onSuccess();
		public void onError(Error e);
	}
	
	/**
	 * onContinue means the transaction exists and the activity is still live; onCancel means the
	 * balance was short and nothing was created.
	 */
	public interface CreateStepCallback {
    	public void onContinue();
    	public void onCancel();
		public void onError(Error e);
	}
	
	public interface AuthorizeStepCallback {
		public void onSuccess(Transaction transaction);
		public void onError(Error error);
		public void onLocked();
	}
	
	 // Loads the item data and the user's balance on the UI thread
	 protected final void createItemAndBalance(final ItemBalanceCallback callback)
	  {
	    activity.runOnUiThread(new Runnable()
	    {
	      @Override
	      public final void run() {
	        Logger.debug("DebitCreateTransaction", "createTransaction - start");

	        Inventory.getItem(billingItem.getItem().getId(), new Inventory.IGetItemCallback()
	        {
	          @Override
	          public final void onComplete(SimpleAPIStatus status, Error error, ItemData item) {
	            if (status == SimpleAPIStatus.error) {
	              Logger.warn("DebitCreateTransaction", "createTransaction - item fail: " + error);
	              // No transaction exists yet, so the report carries an empty id.
	              analytics.reportCreateTransactionFail("", appId, "item not found" + error.getMessage());
	              callback.onError(error);
	            } else {
	              Logger.debug("DebitCreateTransaction", "createTransaction - got item");
	              itemData = item;

	              // The balance is requested only after the item arrives, so an item failure ends
	              // the step without a balance request.
	              Balance.refreshBalance(new Balance.BalanceCallback()
	              {
	                @Override
	                public final void onBalance(int balance, String percent, String currencyCode) {
	                  Logger.debug("DebitCreateTransaction", "createTransaction - got balance");
	                  // Item and balance are kept in fields as well as passed on, because
	                  // createTransaction reads them from there.
	                  DebitCreateTransaction.this.balance = balance;
	                  callback.onItemLoaded(itemData, balance);
	                }

	                @Override
	                public final void onError(Error error) {
	                  Logger.warn("DebitCreateTransaction", "createTransaction - balance fail: " + error);
	                  analytics.reportCreateTransactionFail("", appId, "couldn't get balance" + error.getMessage());
	                  callback.onError(error);
	                }
	              });
	            }
	          }
	        });
	      }
	    });
	  }

	  protected final void cancelTransaction(final CancelStepCallback callback)
	  {
	    // Uses the id stored by createTransaction; both outcomes are reported to analytics before
	    // the callback runs.
	    Debit.cancelTransaction(this.transactionId, new Debit.ICancelTransactionCallback()
	    {
	      @Override
	      public final void onComplete(SimpleAPIStatus status, Error error, Transaction t)
	      {
	        if (status == SimpleAPIStatus.error) {
	          Logger.debug("DebitCreateTransaction", "respondCancel - cancel error", error);
	          analytics.reportCreateTransactionFail(transactionId, appId, "failed to cancel " + error.getMessage());
	          callback.onError(error);
	        } else {
	          Logger.debug("DebitCreateTransaction", "respondCancel - cancel success");
	          analytics.reportCreateTransactionCancel(transactionId, appId);
	          callback.onSuccess();
	        }
	      }
	    });
	  }

	// Creates the transaction only if the balance covers the item price times quantity
	protected final void createTransaction(final CreateStepCallback callback) {
		// The list holds only the billing item given to the constructor.
		ArrayList<BillingItem> billingItems = new ArrayList<BillingItem>();
		billingItems.add(this.billingItem);
		
		// For example, a price of 50 and a quantity of 3 give a cost of 150; a balance of 150
		// passes the check below, while 149 goes to onCancel.
		int cost = this.itemData.getPrice() * this.billingItem.getQuantity();
		
		if (this.balance >= cost) {
			Logger.debug("DebitCreateTransaction", "createTransaction - balance good");

			try {
				createDebitTransaction(billingItems, comment, new Debit.TransactionIdCallback() {
				    @Override
				    public final void onSuccess(String transactionId) {
				        // The id is stored first so that respondOk and cancelTransaction can use
				        // it.
				        DebitCreateTransaction.this.transactionId = transactionId;
				        Logger.debug("DebitCreateTransaction", "createTransaction - create success");
				        // The lock is taken as soon as the id is known, before the activity check,
				        // so it is held on the finishing path too.
				        TransactionLock.lock(transactionId);
				        
				        // When the activity is finishing, the created transaction is only reported
				        // to analytics; no callback method runs on this path.
				        if (activity.isFinishing()) {
				            Logger.debug("DebitCreateTransaction", "createTransaction - activity finishing - cancelling");
				            analytics.reportCreateTransactionFail(transactionId, appId, "activity was finishing");
				        } else {
				            callback.onContinue();
				        }
				    }

				    @Override
				    public final void onError(Error error) {
				        callback.onError(error);
				    }
				});
			} catch(Exception ex) {
			    Logger.debug("DebitCreateTransaction", "Received error while creating transaction", ex);
			    Error e = new Error(ErrorMap.SERVER_ERROR, ex);
			    callback.onError(e);
			}
		} else {
			// When the balance is short, no transaction is created and onCancel runs instead of
			// onError.
			Logger.error("DebitCreateTransaction", "createTransaction - balance bad");
			callback.onCancel();
		}
	}
	
	protected final void respondOk(final AuthorizeStepCallback callback) {
	  authorizeTransaction(this.transactionId, new Debit.OnProcessTransactionComplete()
	  {
	    @Override
	    public final void onSuccess(Transaction transaction)
	    {
	      Logger.debug("DebitCreateTransaction", "respondOk - auth success");
	      analytics.reportCreateTransactionOk(transactionId, appId);
	      callback.onSuccess(transaction);
	    }

	    @Override
	    public final void onError(Error error)
	    {
	      Logger.debug("DebitCreateTransaction", "respondOk - auth error", error);
	      // The cancel below is the inherited overload taking an id, not this class's
	      // cancelTransaction(CancelStepCallback), so that method's analytics report and callback
	      // do not run.
	      analytics.reportCreateTransactionFail(transactionId, appId, "failed to authorize. " + error.getMessage());
	      // After a failed authorization the server transaction is cancelled, then onError runs.
	      cancelTransaction(transactionId);
	      callback.onError(error);
	    }
	  });
	}
	
  // Posts a new debit transaction for the items and reports the id the server assigned
  private void createDebitTransaction(ArrayList<BillingItem> billingItems, String comment, final Debit.TransactionIdCallback callback)
  {
    Logger.debug("DebitCreateTransaction", "create - start");

    ApiClient apiClient = null;
    try
    {
        apiClient = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(2);
    }
    catch (InvalidCredentialsConfigurationException e) {
        Logger.debug("DebitCreateTransaction", "create exception:", e);
        analytics.reportCreateTransactionFail("", appId, "Invalid credentials" + e.getMessage());
        throw new RuntimeException("Credentials are invalid");
    }

    // The base URL is rebuilt on each call from the consumer secret and the app key.
    String baseUrl = UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey());
    apiClient.setBaseUrl(baseUrl);

    HttpRequest request = new HttpRequest();
    request.setMethod("POST");
    request.setPath("bank/debit/@app");

    JSONArray jsonItems = new JSONArray();
    // Each billing item becomes {"item":{"sku":id},"quantity":n}; for one item with quantity 3 the
    // body reads {"items":[{"item":{"sku":...},"quantity":3}],"comment":...,"os":"Android"}.
    for (int i = 0; i < billingItems.size(); ++i) {
      JSONObject jsonBillingItem = new JSONObject();
      JSONObject jsonItem = new JSONObject();
      
      BillingItem currentBillingItem = billingItems.get(i);
      try {
        jsonItem.put("sku", currentBillingItem.getItem().getId());
        
        jsonBillingItem.put("item", jsonItem);
        jsonBillingItem.put("quantity", currentBillingItem.getQuantity());
      } catch (JSONException je) {
    	Logger.debug("DebitCreateTransaction", je.getMessage(), je);
        throw new RuntimeException(je);
      }
      
      jsonItems.put(jsonBillingItem);
    }

    JSONObject postBody = new JSONObject();
    try {
      postBody.put("items", jsonItems);
      // JSONObject.put with a null value removes the key, so a null comment leaves the field out
      // of the body.
      postBody.put("comment", comment);
      postBody.put("os", "Android");
    } catch (JSONException je) {
      Logger.debug("DebitCreateTransaction", je.getMessage(), je);

      throw new RuntimeException(je);
    }

    Logger.debug("DebitCreateTransaction", "create debit txn postBody = " + postBody.toString());

    RequestBody body = null;
    try
    {
        // An encoding failure is reported and rethrown unchecked, and the request is not sent.
        body = new RequestBody(postBody.toString());
    } catch (UnsupportedEncodingException e) {
        analytics.reportCreateTransactionFail("", appId, "unsupported encoding" + e.getMessage());
        throw new RuntimeException("Unsupported encoding in DebitTransaction");
    }

    request.setBody(body);

    Logger.debug("DebitCreateTransaction", "create - send request");
    apiClient.send(request, new AuthRetryResponseHandler(apiClient, request) {

        @Override
        public void onSuccessObject(JSONObject jsonObject) {
            Logger.debug("RalnevanJsonHttpResponseHandler", "create - success");
  	    try {
              // getString throws when the reply has no id, which turns it into an INVALID_DATA
              // error and skips both registration and onSuccess.
              String transactionId = jsonObject.getString("id");
              // This instance is registered under the new id before onSuccess runs, so the entry
              // already exists during that callback.
              Debit.transactionHandlers.put(transactionId, DebitCreateTransaction.this);
              callback.onSuccess(transactionId);

        } catch (JSONException ex) {
            Logger.debug("RalnevanJsonHttpResponseHandler", "create - success JSONException:", ex);
            analytics.reportCreateTransactionFail("", appId, "error parsing JSON response" + ex.getMessage());
            callback.onError(new Error(ErrorMap.INVALID_DATA, ex));
        }
      }

      @Override
      public void onError(Error error, JSONObject jsonObject) {
          Logger.debug("RalnevanJsonHttpResponseHandler",
                  "onError " + error.getCode(), error);
          // An error reply means no id was assigned, so the report carries an empty id.
          analytics.reportCreateTransactionFail("", appId, "server reported error" + error.getMessage());
          callback.onError(error);
      }
    });
  }
}
