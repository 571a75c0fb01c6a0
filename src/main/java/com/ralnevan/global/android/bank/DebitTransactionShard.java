/*
 * Base class for the debit shards. It holds the lifecycle hooks they override, sends each flow's
 * outcome to the game as a local broadcast, and shows the not-enough-Mobacoin prompt. Every result
 * is a "transactionActivityComplete" Intent carrying a Result ordinal and, for OK or ERROR, the
 * transaction JSON or the Parcelable error. DebitDialog keeps at most one progress, one confirm
 * and one no-coin dialog in static fields shared by every shard and activity, and it posts all
 * showing and dismissing to the UI thread through runOnUiThread.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleHandler;

/**
 * Subclasses override onFinish and onNetworkUnavailable, which are both empty here;
 * showNoMobaCoinDialog calls onFinish on each path that ends the flow.
 */
public class DebitTransactionShard extends ActivityLifeCycleHandler {
	
	/**
	 * Callback invoked when a debit transaction shard has finished.
	 */
	public interface CompleteCallback {
		/**
		 * Receives the finished shard itself.
		 */
		public void onComplete(DebitTransactionShard shard);
	}
	
	/**
	 * Callback invoked when the Bank dialog has been dismissed.
	 */
	public interface DismissCallback {
		/**
		 * Called only from the Bank dialog's onDismiss in showNoMobaCoinDialog; in the create flow
		 * it sets the state back to START and calls advance again, while a Bank error ends the
		 * flow as a cancel instead.
		 */
		public void onDismiss();
	}

	/**
	 * Empty by default, so a shard that does not override it reports nothing when the network is
	 * lost.
	 */
	@Override
	public void onNetworkUnavailable(Activity hostActivity) {		
	}
	
	/**
	 * Empty here. showNoMobaCoinDialog calls it before sending a cancel, so whatever an override
	 * releases is gone before the game hears the result.
	 */
	protected void onFinish() {
	}

	/**
	 * Final and empty: the debit shards build nothing when the host activity is ready.
	 */
	@Override
	public final void onActivityReady(Bundle bundle, Activity hostActivity) {	
	}
	
	/* Wrap result in intent and send via LocalBroadcast message */
	protected static void sendCancelResult(Activity activity) {
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		Intent intent = new Intent("transactionActivityComplete");
		// The result extra is the enum ordinal, so with ERROR, CANCEL, OK declared in that order a
		// cancel arrives as 1; reordering Result changes what receivers read.
		intent.putExtra("result", DebitTransactionActivity.Result.CANCEL.ordinal());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	/* Wrap result in intent and send via LocalBroadcast message */
	protected static void sendSuccessResult(Activity activity, Transaction transaction) {
		Intent intent = new Intent("transactionActivityComplete");
		intent.putExtra("result", DebitTransactionActivity.Result.OK.ordinal());
		// The transaction is sent as a JSON string, so the receiver must parse it back.
		intent.putExtra("transaction", transaction.toJsonObject().toString());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	/* Wrap result in intent and send via LocalBroadcast message */
	protected static void sendErrorResult(Activity activity, Error error) {
		Intent intent = new Intent("transactionActivityComplete");
		intent.putExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
		// The cast needs Error to implement Parcelable, or it throws ClassCastException at
		// runtime.
		intent.putExtra("error", (Parcelable)error);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	/**
	 * Shows the dialog that reminds the user that they do not have enough Mobacoin.
	 * @return false if the activity is finishing and the dialog was not shown
	 */
	protected final boolean showNoMobaCoinDialog(final Activity activity, int balance, BillingItem item, final IBankAnalyticsManager analytics, final DismissCallback callback) {
		Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - start");
		// Both strings are looked up by resource name at runtime; the message text holds __price__
		// and __balance__ placeholders.
		String title = activity.getString(Ralnevan.__private.getStringId("need_more_coins"));
		// The price is unit price times quantity: a unit price of 50 with quantity 3 fills
		// __price__ with "150".
		String message = activity.getString(Ralnevan.__private.getStringId("need_more_coins_msg"))
				.replace("__price__",String.valueOf(item.getItem().getPrice() * item.getQuantity()))
				.replace("__balance__",String.valueOf(balance));
		
		// Reported before the finishing check, so it is counted even when the dialog is not shown.
		analytics.reportBankNeedMobaDlgShow();
		
		// A finishing activity cannot host a new dialog, so the flow ends here and the caller gets
		// false; no result is broadcast on this path.
		if (activity.isFinishing()) {
			Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - activity finishing");			
			onFinish();
			return false;
		} else {
			DebitDialog.showNoMobaCoinDialog(activity, title, message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					analytics.reportBankNeedMobaSentToBank();
					Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - show");
					// Opens the Bank. Its dismissal hands control back through the
					// DismissCallback, while a Bank error ends the flow as a cancel rather than an
					// error.
					DialogInstance.getProvider().openBankDialog(activity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler(){

						@Override
						public void onDismiss() {
							callback.onDismiss();
						}

						@Override
						public void onError(Error error) {
							Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - error", error);
							onFinish();
							sendCancelResult(activity);
						}});
				}
			}, new DialogInterface.OnClickListener() {
				// Runs for the "later" button: it ends the flow and reports a cancel.
				public void onClick(DialogInterface dialog, int id) {
					Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - cancel mobacoins");
					onFinish();
					sendCancelResult(activity);
				}
			});
			return true;
		}
	}	

	/**
	 * The fields are static, so a dialog shown by any shard stays tracked until a dismiss call
	 * clears its field.
	 */
	@PrivateAPI
	static class DebitDialog {
		private static ProgressDialog progressDialog;
		private static AlertDialog confirmDialog;
		private static AlertDialog noCoinDialog;

		public static void showProgress(final Activity activity){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Three cases: an existing hidden dialog is shown again, a missing one is
					// created by the provider, and one already showing is left as it is.
					if(progressDialog != null && !progressDialog.isShowing())
					{
						progressDialog.show();
					}
					else if(progressDialog == null)
					{
						progressDialog = DialogInstance.getProvider().createWaitDialog(activity);
					}
				}
			});
		}

		public static void showConfirmDialog(final Activity activity, final BillingItem billingItem, final ItemData itemData, final int balance,
				final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener){
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Overwrites the previous reference without dismissing it, so callers dismiss
					// first, as DebitCreateTransactionShard.showConfirmDialog does; if the
					// provider returns null, nothing is shown.
					confirmDialog = DialogInstance.getProvider().createPurchaseDialog(activity, billingItem, itemData, balance, 
							okListener, cancelListener);
					if(confirmDialog != null)
					{
						confirmDialog.show();
					}
				}
			});
		}

 	   	public static void showNoMobaCoinDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener){
	 	   		activity.runOnUiThread(new Runnable() {
	 	   			public void run() {
	 	   				String positiveText = activity.getString(Ralnevan.__private.getStringId("later"));
	 					String negativeText = activity.getString(Ralnevan.__private.getStringId("get_coins"));   	   				
	 	   				// The positive button is labelled "later" and gets cancelListener; the
	 	   				// negative one is labelled "get_coins" and gets okListener.
	 	   				noCoinDialog =  DialogInstance.getProvider().createConfirmDialog(activity, title, message, positiveText, negativeText, cancelListener, okListener);
	 	   				noCoinDialog.show();
	 	   			}
	 	   		});
		}

		public static void dismissProgress(final Activity activity){
			dismissDialog(activity, progressDialog);
			// Cleared at once so the next showProgress creates a fresh dialog, even though the old
			// one is dismissed later on the UI thread.
			progressDialog = null;
		}

		public static void dismissConfirmDialog(final Activity activity){
			dismissDialog(activity, confirmDialog);
			confirmDialog = null;
		}

		public static void dismissNoMobaCoinDialog(final Activity activity){
			dismissDialog(activity, noCoinDialog);
			noCoinDialog = null;
		}

		//Pass in showing dialog
		protected static void dismissDialog(final Activity activity, final Dialog dialog){
			//The dialog is passed in because the caller clears its field before the runnable executes
			activity.runOnUiThread(new Runnable()
			{
				public void run(){
					// Null and hidden dialogs are skipped, so dismissing twice, or with nothing
					// shown, does nothing.
					if(dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
			});		
		}
	}
}
