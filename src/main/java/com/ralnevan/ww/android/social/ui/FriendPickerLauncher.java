/*
 * Checks whether a user has any friends and, if so, opens the friend picker screen. Every outcome
 * is reported as a local broadcast tagged with a response id. start runs onCreate, which registers
 * a result receiver first, then shows a progress dialog, then asks People for the user's friends.
 * A non-empty list launches USFriendPickerActivity, an empty list shows a notice whose closing
 * sends a dismiss result, and a failed lookup sends an error result. The receiver removes the
 * progress dialog and calls the callback when a broadcast carries this launcher's id, and
 * onDestroy undoes the registration and the dialog if they remain.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.ui.ActivityLifeCycleHandler;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.List;

/**
 * Extends ActivityLifeCycleHandler so the overrides below can swap in the current activity, report
 * a missing network, and release the receiver and dialog.
 */
public final class FriendPickerLauncher extends ActivityLifeCycleHandler
{
	
	/**
	 * Called when a result broadcast carries this launcher's response id, whether that result is a
	 * pick, a dismissal or an error, since the result type is not inspected.
	 */
	public interface FriendPickerCallback {
		void onFinished();
	}
	
	/**
	 * Replaced by onActivityReady, so the dialogs, the picker launch and the result broadcasts use
	 * the current activity.
	 */
	private Activity activity;
	private String userId;
	private int maxFriends;
	/**
	 * Sent to the picker and put on every result broadcast, and the receiver acts only on
	 * broadcasts whose responseId equals it.
	 */
	private String responseId;
	private FriendPickerCallback callback;
	private ProgressDialogFragment progressDialog;
	/**
	 * Non-null only while registered, and onDestroy unregisters and clears it.
	 */
	private BroadcastReceiver resultReceiver;
	
    public FriendPickerLauncher(Activity activity, String userId, int maxFriends, String responseId, FriendPickerCallback callback)
    {
    	super();
    	this.activity = activity;
    	this.userId = userId;
    	this.maxFriends = maxFriends;
    	this.responseId = responseId;
    	this.callback = callback;
    }
    
    public void start() {
    	// Passing null runs the full setup as on a fresh creation: receiver, then progress dialog,
    	// then the friends lookup.
    	onCreate(null);
    }

    @Override
    public void onNetworkUnavailable(Activity activity2)
    {
        // The host found no network, so an error result with NETWORK_UNAVAILABLE is sent.
        finishWithError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
    
    @Override
    public void onActivityReady(Bundle outState, Activity activity2)
    {
        activity = activity2;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (resultReceiver != null)
        {
            LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
        if (progressDialog != null && progressDialog.isAdded() && !progressDialog.isHidden())
        {
            progressDialog.dismissAllowingStateLoss();
        }
    }
    
    private void finishWithError(Error e) {
    	// Uses the same action the receiver listens for, so this launcher's own receiver also
    	// handles the result and runs the callback.
    	Intent resultIntent = new Intent(USFriendPickerActivity.getResultAction() + ".Result")
    	.putExtra("responseId", responseId);
    	// A null error marks a plain dismissal, as sent when the no-friends notice is closed.
    	if (e != null) {
    		resultIntent.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR).putExtra("error", (Parcelable) e);
    	} else {
    	   resultIntent.putExtra("resultType", USFriendPickerActivity.ResultType.DISMISS);
    	}
        // getInstance resolves to one application-wide manager, so sending through the activity
        // still reaches the receiver registered with the app context.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(resultIntent);
        if (progressDialog != null && progressDialog.isAdded()) {
        	progressDialog.dismissAllowingStateLoss();
        }
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        IntentFilter filter = new IntentFilter(USFriendPickerActivity.getResultAction() + ".Result");
    	
        resultReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String receivedResponseId = (String)intent.getExtras().get("responseId");
              
                // Unregistered before the id check, so the first broadcast of this action ends
                // listening even when its id does not match.
                LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);
                
                if (receivedResponseId != null && receivedResponseId.equals(responseId)) {
                	// The picker has answered, so the progress shown while friends were checked goes.
                	progressDialog.dismissAllowingStateLoss();
    		    	if (callback != null) {
    		    		callback.onFinished();
    		    	}
                }
            }
        };

        // Registered before the lookup starts, so an error or dismissal sent from the lookup
        // callback finds it listening.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(resultReceiver, filter);
        

        progressDialog = ProgressDialogFragment.newInstance();
        if (!progressDialog.isVisible())
        {
            progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity),
                                           "PROGRESS");
        }
        
        
    	
    	People.getFriends(userId, 1, 1, new People.IGetFriendsCallback() {
            @Override
			public void onComplete(SimpleAPIStatus status, Error error, List<User> friendList,
					int count, int total)
			{
				if (status == SimpleAPIStatus.success)
				{
					// Only whether the returned list is empty is used, and count and total are
					// ignored.
					if (friendList.size() > 0)
					{
	    		    	Intent intent = new Intent(activity, USFriendPickerActivity.class);
	    		    	intent.putExtra("maxFriendsToSelect", maxFriends);
	    		    	intent.putExtra("userId", userId);
	    		    	intent.putExtra("responseId", responseId);
	    		    	activity.startActivity(intent);
					}
					else
					{
    					// The notice is built inside runOnUiThread, so it is shown on the UI
    					// thread whichever thread delivers this callback.
    					activity.runOnUiThread(new Runnable() {
    						@Override
    						public void run()
    						{
    							new AlertDialog.Builder(activity)
    									.setMessage(
    											Ralnevan.__private.getStringId("feature_not_available"))
    									.setPositiveButton(Ralnevan.__private.getStringId("ok"),
    											new DialogInterface.OnClickListener() {
    												@Override
    												public void onClick(DialogInterface dialog,
    														int which)
    												{
    													// OK and cancel both send a DISMISS result, which in
    													// turn clears the progress dialog and fires the
    													// callback.
    													finishWithError((Error) null);
    												}
    											})
    									.setOnCancelListener(new DialogInterface.OnCancelListener() {
    										@Override
    										public void onCancel(DialogInterface dialog)
    										{
    											finishWithError((Error) null);
    										}
    									}).show();
    						}
    					});					
					}
				}
				else
				{
					// A failed lookup forwards the lookup's own error in an ERROR result.
					finishWithError(error);
				}
			}
    	});
    }
}
