package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ui.ShardHostActivity;

/**
 * Hosts the Debit transaction process. It either creates a new transaction or continues
 * an existing one, and reports success, cancel, or error back to the game.
 */
public class DebitTransactionActivity extends ShardHostActivity {
    
    /**
     * Receivers get the ordinal (ERROR 0, CANCEL 1, OK 2), so reordering the constants changes the
     * values they read.
     */
    public static enum Result {
        ERROR, CANCEL, OK
    };

    /**
     * Init the delegate shard. If we have a transactionId, we continue that transaction,
     * otherwise we create a new one.
     */
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        String transactionId = getIntent().getStringExtra("transactionId");        
        DebitTransactionShard.CompleteCallback callback = new DebitTransactionShard.CompleteCallback() {
			public void onComplete(DebitTransactionShard shard) {
				// finish() is posted through runOnUiThread, so it runs on the UI thread whatever
				// thread onComplete is called from.
				DebitTransactionActivity.this.runOnUiThread(new Runnable(){
					public void run() {
						DebitTransactionActivity.this.finish(); 
					}
				});
			}
        };
        // A "transactionId" extra continues that transaction. Without it, a new one is created
        // from the "item" and "comment" extras.
        if (transactionId == null) {
            // For created, we have a BillingItem and optional payload
            BillingItem item = (BillingItem)getIntent().getSerializableExtra("item");
            String payload = getIntent().getStringExtra("comment");
            setDelegate(new DebitCreateTransactionShard(this, item, payload, Debit.getAnalytics(), callback));
            // When not logged in, the shard starts from its login listener instead of here.
            if (Ralnevan.__private.isLoggedIn()) {
				((DebitCreateTransactionShard)getDelegate()).advance();
            } else {
            	Ralnevan.__private.addLoginListener(getDelegate());
            }
        } else {
            // For continue, we have a transactionId
            setDelegate(new DebitContinueTransactionShard(this, transactionId, Debit.getAnalytics(), callback));
            if (Ralnevan.__private.isLoggedIn()) {
				((DebitContinueTransactionShard)getDelegate()).startTransaction();
            } else {
            	Ralnevan.__private.addLoginListener(getDelegate());
            }
        }
    }

    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);
    }
}
