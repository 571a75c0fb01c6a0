package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

// Activity for presenting the RalnevanCoin bank view.
public class USBankActivity extends ShardHostActivity {
	
	/**
	 *  Create the BankShard delegate.
	 */
	@Override
	protected void onBeforeCreate() {
		super.onBeforeCreate();
		// The shard does the bank work as this activity's delegate. Its close listener finishes
		// the activity.
		BankShard shard = new BankShard(this, this.getIntent(),
				// CloseListener#onClose() is called by BankShard when BankActivity
				// needs to be dismissed.
				new BankShard.CloseListener() {
					@Override
					public void onClose() {
						finish();
					}					
				}				
		);
		setDelegate(shard);
	}
	
	/** 
	 * Called when the activity is starting up and about to present its contents, so 
	 * request hidden title bar.
	 * 
	 *  @param savedInstanceState savedInstanceState
	 */
	@Override
	protected void onActivityReady(Bundle savedInstanceState) {
		super.onActivityReady(savedInstanceState);
        // Android requires requestWindowFeature before content is set, so it must stay ahead of
        // the shard presenting its view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 *  Launch the in-app RalnevanCoin activity on the current activity.
	 *  
	 * @param activity the parent activity to launch the dialog on.
	 * @param analytics an optional analytics manager to be used for this ralnevan coin session 
	 * @param listener listener notified when the dialog is dismissed or reports an error
	 */
    public static void launch(final Activity activity, IBankAnalyticsManager analytics, final IRalnevanHttpResponseHandler.OnDialogResponseHandler listener) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("USBankActivity.Result");
		
		// Attach a local broadcast receiver listening for the result broadcast
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {

				Bundle extras = intent.getExtras();

				// The result type selects which listener method runs. Any value other than DISMISS
				// or ERROR calls neither of them.
				final USFriendPickerActivity.ResultType resultType = (USFriendPickerActivity.ResultType) extras.get("resultType");

				// Unregister this receiver
				LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);

				// The receiver is already unregistered at this point, so each launch handles only
				// one result. The listener is called on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						switch(resultType) {
							case DISMISS:
								listener.onDismiss();
								break;
							case ERROR:
								Error error = (Error)intent.getExtras().get("error");
								listener.onError(error);
								break;
							default:
								break;
						}

						// Broadcast the response id back to the shard
						Intent returnIntent = new Intent("USBankActivity.ShardResultReceived");
						// The responseId is echoed back synchronously so the shard can match this
						// reply to the result it sent.
						returnIntent.putExtra("responseId", intent.getStringExtra("responseId"));
						LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcastSync(returnIntent);
					}
				});

			}
		};
		
		// Without a caller-supplied manager, a default one is taken from the factory.
		if (analytics == null) {
			analytics = BankAnalyticsManagerFactory.getInstance().getAnalytics(true, false);
		}
		// The receiver is registered before the bank view is shown, so a result cannot be sent
		// before anyone listens.
		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(receiver, filter);
		Intent origIntent = new Intent(activity, USBankActivity.class).putExtra("analytics", analytics);
		ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
		// If the host activity has a lifecycle emitter, the bank is shown as a dialog that follows
		// the host's lifecycle. Otherwise a separate USBankActivity is started. Both paths report
		// back through the same broadcast.
		if (emitter != null) {
			BankShard shard = new BankShard(activity, origIntent, null);
			
			shard.showDialogSafely();
			emitter.addListener(shard);
		} else {
			activity.startActivity(origIntent);
		}
     }
    
}
