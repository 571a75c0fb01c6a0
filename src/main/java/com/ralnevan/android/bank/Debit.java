package com.ralnevan.android.bank;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debit operations on a user's bank account, forwarded to
 * {@link com.ralnevan.global.android.bank.Debit}. To perform a debit
 * operation, initiate a transaction (
 * {@link #createTransaction(ArrayList, String, com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete)}
 * ), then continue the transaction (
 * {@link #continueTransaction(String, com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete)}
 * ) and close it with
 * {@link #closeTransaction(String, com.ralnevan.android.bank.Debit.OnProcessTransactionComplete)}.
 */
@Deprecated
public final class Debit {
	
	/**
	 * Implement a callback to be invoked by the methods of {@link Debit}
	 */
	@Deprecated
	public static interface OnProcessTransactionComplete {
		/**
		 * 
		 * @param transaction {@linkplain Debit.Transaction Transaction}.
		 */
		public abstract void onSuccess(Transaction transaction);
		
		/**
		 * 
		 * @param error {@linkplain com.ralnevan.android.Error Error}.
		 */
		public abstract void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Implement a callback to be invoked by the methods of {@link Debit}
	 */
	@Deprecated
	public static interface OnProcessTransactionWithDialogComplete {
		/**
		 * 
		 * @param transaction {@linkplain Debit.Transaction Transaction}.
		 */
		public abstract void onSuccess(Transaction transaction);
		
		/**
		 * 
		 * @param error {@linkplain com.ralnevan.android.Error Error}.
		 */
		public abstract void onError(com.ralnevan.android.Error error);
		
		/**
		 * Invoked when the transaction is cancelled.
		 */
		public abstract void onCancel();
		
	}
	
	/**
	 * Implement a callback to be invoked by {@link #getPendingTransactions(OnGetTransactionIdsComplete)}.
	 */
	@Deprecated
	public static interface OnGetTransactionIdsComplete {
		/**
		 * 
		 * @param transactionIds A list of the transaction IDs.
		 */
		public abstract void onSuccess(ArrayList<String> transactionIds);
		
		/**
		 * 
		 * @param error {@linkplain com.ralnevan.android.Error Error}.
		 */
		public abstract void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Initiate a new transaction for the first item of {@code items}. To make the
	 * purchase, call {@link #continueTransaction(String, OnProcessTransactionWithDialogComplete)}. 
	 * Once the purchase is complete, call {@link #closeTransaction(String, OnProcessTransactionComplete)}.
	 */
	public static void createTransaction(ArrayList<BillingItem> items, String comment, OnProcessTransactionWithDialogComplete onComplete) {
		// Only the first element of items is used and the rest are ignored. This call is outside
		// the try, so an empty list throws IndexOutOfBoundsException to the caller instead of
		// reaching onError.
		final BillingItem oldItem = items.get(0);
		try {
			// The item is converted by a JSON round trip: this package's toJsonObject() feeds the
			// global BillingItem.createFromJson(). A null ItemData in oldItem throws
			// NullPointerException in toJsonObject(), which the catch below turns into onError.
			com.ralnevan.global.android.bank.BillingItem item = com.ralnevan.global.android.bank.BillingItem.createFromJson(oldItem.toJsonObject());
			com.ralnevan.global.android.bank.Debit.createTransaction(Ralnevan.getCurrentActivity(), item, comment, newWrapper(onComplete));
		} catch (Exception e) {
			MLog.e("Debt", "Error", e);
			// Every exception from the conversion or the global createTransaction call ends here
			// as error code 10004. getMessage() may be null for some exceptions, so the Error text
			// can be null.
			onComplete.onError(new com.ralnevan.android.Error(10004, e.getMessage()));
	    }
	}
	
	/**
	 * Make a payment with an open transaction. The transaction is committed by calling
	 * {@link #closeTransaction(String, OnProcessTransactionComplete) closeTransaction()}.
	 * 
	 * @param transactionId ID of a previously created transaction.
	 */
	public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete onComplete) {
		// Passes the current activity and the dialog wrapper, so onCancel can reach the caller.
		// The cancel, get, open and close calls take no activity and have no cancel path.
		com.ralnevan.global.android.bank.Debit.continueTransaction(Ralnevan.getCurrentActivity(), transactionId, newWrapper(onComplete));
	}
	
	/**
	 * Cancel a previously created transaction.
	 * 
	 * @param transactionId ID of a previously created transaction.
	 */
	public static void cancelTransaction(String transactionId, OnProcessTransactionComplete onComplete) {
		// Uses the plain handler, so this caller gets only onSuccess or onError and never
		// onCancel.
		com.ralnevan.global.android.bank.Debit.cancelTransaction(transactionId, newRespondHandler(onComplete));
	}
	
	/**
	 * Retrieve a previously created transaction.
	 *
	 * @param transactionId ID of a previously created transaction.
	 */
	public static void getTransaction(String transactionId, OnProcessTransactionComplete onComplete) {
		com.ralnevan.global.android.bank.Debit.getTransaction(transactionId, newRespondHandler(onComplete));
	}
	
	/**
	 * Not implemented; always throws a {@link RuntimeException}.
	 */
	public static void getPendingTransactions(OnGetTransactionIdsComplete onComplete) {
		// Throws an unchecked exception synchronously, so onComplete is never invoked. Callers
		// that reach this must catch the exception themselves.
		throw new RuntimeException("getPendingTransactions not implemented");
	}
	
	/**
	 * Represents a debit transaction. Use this class with {@link com.ralnevan.android.bank.Debit Ralnevan.Debit} APIs.
	 */
	@Deprecated
	public static class Transaction {
        /**
         * These names must match the JSON fields read in setFromJson. "items" is read but never
         * written here.
         */
        private static final String KEY_ID          = "id";
        private static final String KEY_ITEMS       = "items";
        private static final String KEY_COMMENT     = "comment";
        private static final String KEY_STATE       = "state";
        private static final String KEY_PUBLISHED   = "published";
        private static final String KEY_UPDATED     = "updated";
        
		/**
		 * The String fields start as "" so their getters return non-null until set. mItems stays
		 * null until setItems() or setFromJson() runs.
		 */
		String                      mId             = "";
		ArrayList<BillingItem>      mItems;
		String                      mComment        = "";
		String                      mState          = "";
		String                      mPublished      = "";
		String                      mUpdated        = "";
		
        /**
         * Gets the transaction ID
         * 
         * @return The transaction ID
         */
        public String getId() {
            return mId;
        }

        /**
         * Sets the transaction ID
         * 
         * @param id the transaction ID
         */
        public void setId(String id) {
            mId = id;
        }

        /**
         * Gets the BillingItems featured in the Transaction
         * 
         * @return The BillingItems featured in the Transaction
         */
        public ArrayList<BillingItem> getItems() {
            return mItems;
        }

        /**
         * Set the BillingItems featured in the Transaction
         * 
         * @param items the BillingItems
         */
        public void setItems(ArrayList<BillingItem> items) {
            mItems = items;
        }

        /**
         * Gets a comment to go along with the Transaction.
         * 
         * @return The transaction comment
         */
        public String getComment() {
            return mComment;
        }

        /**
         * Sets a comment to go along with the Transaction.
         * 
         * @param comment the transaction comment
         */
        public void setComment(String comment) {
            mComment = comment;
        }

        /**
         * Gets the state of the transaction.
         * 
         * @return The state of the transaction.
         */
        public String getState() {
            return mState;
        }

        /**
         * Set the state of the transaction.
         * 
         * @param state the transaction state string
         */
        public void setState(String state) {
            this.mState = state;
        }

        /**
         * Gets the published date
         * 
         * @return the transaction published date
         */
        public String getPublished() {
            return mPublished;
        }

        /** 
         * Set the published date
         * 
         * @param published the transaction published date
         */
        public void setPublished(String published) {
            mPublished = published;
        }

        /**
         * Gets the updated date
         * 
         * @return The transaction update date
         */
        public String getUpdate() {
            // getUpdate/setUpdate and getUpdated/setUpdated all read or write the same mUpdated
            // field.
            return mUpdated;
        }

        /**
         * Set the updated date
         * 
         * @param update the transaction update date
         */
        public void setUpdate(String update) {
            mUpdated = update;
        }

        /**
         * Gets the updated date
         * 
         * @return The transaction update date
         */
        public String getUpdated() {
            return mUpdated;
        }

        /**
         * Sets the updated date
         * 
         * @param update the transaction update date
         */
        public void setUpdated(String update) {
            mUpdated = update;
        }
        
        
        /**
         * Creates and populates a new Transaction from a JSONObject.
         * 
         * @param json Json object to be deserialized.
         * @return The populated new transaction
         */
        public static Transaction createFromJson(JSONObject json) {
            Transaction transaction = new Transaction();
            transaction.setFromJson(json);
            return transaction;
        }

        /**
         * Populates this Transaction with data from a JSONObject.
         * 
         * @param json Json object to be deserialized.
         */
        public void setFromJson(JSONObject json) {
            // optString returns "" for a missing key and converts non-string values to text. A
            // missing field therefore resets the value to "" rather than keeping the old one.
            setId(json.optString(KEY_ID));
            setComment(json.optString(KEY_COMMENT));
            setState(json.optString(KEY_STATE));
            setPublished(json.optString(KEY_PUBLISHED));
            setUpdated(json.optString(KEY_UPDATED));
            
            // mItems is always replaced with a new list. The list is empty when "items" is missing
            // or is not an array.
            ArrayList<BillingItem> items = new ArrayList<BillingItem>();
            JSONArray array = json.optJSONArray(KEY_ITEMS);
            for (int i = 0; array != null && i < array.length(); i++) {
                // Every entry of "items" must be a JSON object. For any other entry, optJSONObject
                // yields null and BillingItem.setFromJson then throws NullPointerException on it.
                items.add( BillingItem.createFromJson(array.optJSONObject(i)));
            }
            setItems(items);
        }
		
	
	}
	
	/**
	 * Represents a billable item.
	 */
	@Deprecated
	public static class BillingItem {
        private static final String KEY_QUANTITY    = "quantity";
        private static final String KEY_ITEM        = "item";
		
		/**
		 * mItem must be set before toJsonObject() is called, because that method dereferences it.
		 */
		private ItemData 	        mItem;
		private int 		        mQuantity       = 0;
		
		/**
		 * Get the ItemData contained in the BillingItem.
		 * 
		 * @return The Item Data 
		 */
		public ItemData getItem() {
			return mItem;
		}

		/**
		 * Sets the ItemData (info) in the BillingItem.
		 *  
		 * @param item The ItemData to set
		 */
		public void setItem(ItemData item) {
			mItem = item;
		}

		/**
		 * Get the quantity of the item.
		 * 
		 * @return Quantity
		 */
		public int getQuantity() {
			return mQuantity;
		}

		/**
		 * Set the quantity of the item.
		 * 
		 * @param quantity Quantity of the item.
		 */
		public void setQuantity(int quantity) {
			this.mQuantity = quantity;
		}
		
		/**
         * Creates a new BillingItem populated by a JSONObject
         * 
         * @param json Json object to be deserialized.
         * @return BillingItem  the deserialized item
         */
        public static BillingItem createFromJson(JSONObject json) {
            BillingItem billingItem = new BillingItem();
            billingItem.setFromJson(json);
            return billingItem;
        }

        /**
         * Populates a BillingItem with data from a JSONObject
         * 
         * @param json Json object to be deserialized.
         */
        public void setFromJson(JSONObject json) {
            setItem(ItemData.createFromJson(json.optJSONObject(KEY_ITEM)));
            // optInt gives 0 when "quantity" is missing or not numeric, matching the field's
            // default.
            setQuantity(json.optInt(KEY_QUANTITY));
        }
        
        /**
         * Creates and returns a JSONObject populated by this BillingItem
         * @return A populated JSONObject
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                // A null mItem throws NullPointerException here, and the JSONException catch does
                // not handle it. On a JSONException the partly filled object is still returned.
                json.put(KEY_ITEM, getItem().toJsonObject());
                json.put(KEY_QUANTITY, getQuantity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

	}

    /**
     * Copies comment, ID, dates and the state as a string into a new Transaction. setItems() is
     * never called, so getItems() on the result returns null.
     */
    private static Transaction newTransaction(com.ralnevan.global.android.bank.Transaction oldTransaction)
    {
    	Transaction newTransaction = new Transaction();
		newTransaction.setComment(oldTransaction.getComment());
		newTransaction.setId(oldTransaction.getId());
		newTransaction.setPublished(oldTransaction.getPublished());
		newTransaction.setState(oldTransaction.getStateString());
		newTransaction.setUpdated(oldTransaction.getUpdated());
		return newTransaction;
    }
    
    /**
     * Adapts a plain callback to the global one. Errors keep their code and take their text from
     * getMessage().
     */
    private static com.ralnevan.global.android.bank.Debit.OnProcessTransactionComplete newRespondHandler(final OnProcessTransactionComplete onComplete)
    {
    	com.ralnevan.global.android.bank.Debit.OnProcessTransactionComplete responseHandler = new com.ralnevan.global.android.bank.Debit.OnProcessTransactionComplete() {
			
			@Override
			public void onSuccess(com.ralnevan.global.android.bank.Transaction transaction) {
				onComplete.onSuccess(newTransaction(transaction));
			}
			
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				com.ralnevan.android.Error anError = new com.ralnevan.android.Error(error.getCode(), error.getMessage());
				onComplete.onError(anError);
			}
		};    	
		return responseHandler;
    }
    
	/**
	 * Same adapter as newRespondHandler, but for dialog flows. It also forwards onCancel
	 * unchanged.
	 */
	private static com.ralnevan.global.android.bank.Debit.OnProcessTransactionWithDialogComplete newWrapper(final OnProcessTransactionWithDialogComplete onComplete)
	{
		com.ralnevan.global.android.bank.Debit.OnProcessTransactionWithDialogComplete responseHandler = new com.ralnevan.global.android.bank.Debit.OnProcessTransactionWithDialogComplete() {
			
			@Override
			public void onSuccess(com.ralnevan.global.android.bank.Transaction transaction) {
				onComplete.onSuccess(newTransaction(transaction));
			}

			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				com.ralnevan.android.Error anError = new com.ralnevan.android.Error(error.getCode(), error.getMessage());
				onComplete.onError(anError);
			}

			@Override
			public void onCancel() {
				onComplete.onCancel();
			}
			
		};
		return responseHandler;
	}

	/**
	 * Open a previously initiated transaction ID.
	 * 
	 * @param transactionId The transactionId to open.
	 */
	public static void openTransaction(String transactionId, com.ralnevan.android.bank.Debit.OnProcessTransactionComplete onComplete) {
		com.ralnevan.global.android.bank.Debit.openTransaction(transactionId, newRespondHandler(onComplete));
	}
	
	/**
	 * Closes a previously authorized transaction ID.
	 *  
	 * @param transactionId The transactionId to close
	 */
	public static void closeTransaction(String transactionId, com.ralnevan.android.bank.Debit.OnProcessTransactionComplete onComplete) {
		// Closing commits the payment made through continueTransaction. Results arrive through the
		// plain handler, with no cancel path.
		com.ralnevan.global.android.bank.Debit.closeTransaction(transactionId, newRespondHandler(onComplete));
	}
	

}
