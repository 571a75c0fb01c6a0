package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.MessageDialog;

/**
 * Checks the network when an activity is created
 */
@PrivateAPI
public class ActivityNetworkChecker {
  
  public void showNoNetworkError(Activity activity) {
    
    // The action is the activity's class name plus ".Result". A listener for that activity
    // receives an ERROR result carrying NETWORK_UNAVAILABLE (and the responseId it started the
    // activity with) before the activity finishes.
    Intent broadcastIntent = new Intent(activity.getClass().getName() +".Result");
    broadcastIntent.putExtra("responseId", activity.getIntent().getStringExtra("responseId"));
    broadcastIntent.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR);
    broadcastIntent.putExtra("error", (Parcelable) new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
    
    // The dialog is attached to the parent when there is one, otherwise to the activity itself.
    Activity parent = activity.getParent();
    if(parent == null){
      parent = activity;
    }
    MessageDialog.create(parent, Ralnevan.__private.getStringId("no_network_message")).show();
    activity.finish();
  }
  
  /**
   * If ensureInitialized returns false, a restart has already been started, and neither the error
   * nor the callback runs.
   */
  public final void checkOnCreate(Activity activity, boolean checkNetwork, Bundle savedInstanceState, IOnCreateCallback callback) {
    boolean initialized = RalnevanActivity.ensureInitialized(activity, savedInstanceState);
    if(!initialized) {
      return;
    }
    
    // The network is checked only once Ralnevan is initialized. Without initialization and without
    // saved state, the callback runs unchecked.
    if (checkNetwork && Ralnevan.isInitialized() && !Ralnevan.__private.hasNetwork()) {
      showNoNetworkError(activity);
    } else {
      callback.onCreate(savedInstanceState);
    }
  }
    
  @PrivateAPI
  public interface IOnCreateCallback {
    public void onCreate(Bundle savedInstanceState);
  }
}
