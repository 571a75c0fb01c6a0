/*
 * Hosts an activity whose behaviour lives in a pluggable ActivityLifeCycleHandler: each lifecycle
 * callback and the no-network error are forwarded to that delegate. Entry callbacks run the
 * superclass first and then the delegate. onPause, onStop, onDestroy and onUserLeaveHint reverse
 * this, letting the delegate act before the superclass. setDelegate has to be called before the
 * first forwarded callback, because none of the callbacks checks for null.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.ActivityNetworkChecker;
import com.ralnevan.global.android.activity.RalnevanActivity;

@PrivateAPI
public class ShardHostActivity extends RalnevanActivity {
  /**
   * This field receives every forwarded callback and is assigned through setDelegate.
   */
  private ActivityLifeCycleHandler delegate;

  @Override
  protected ActivityNetworkChecker getNetworkChecker() {
    // A fresh checker is created on each call, and it reads the delegate only when the error
    // fires. A delegate set after this method runs is therefore still the one notified.
    return new ActivityNetworkChecker() {

      @Override
      public final void showNoNetworkError(Activity activity) {
        getDelegate().onNetworkUnavailable(activity);
      }
    };
  }

  protected void setDelegate(ActivityLifeCycleHandler delegate) {
    this.delegate = delegate;
  }

  protected ActivityLifeCycleHandler getDelegate() {
    return delegate;
  }

  @Override
  protected void onActivityReady(Bundle bundle) {
    super.onActivityReady(bundle);
    delegate.onActivityReady(bundle, this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    delegate.onPostCreate(savedInstanceState);
  }
  
  @Override
  protected void onPostResume() {
    super.onPostResume();
    delegate.onPostResume();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    delegate.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    delegate.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    delegate.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    delegate.onRestart();
  }

  @Override
  protected void onPause() {
    // Here the delegate runs before the superclass, the reverse of the entry callbacks, so it sees
    // the activity before super.onPause does its work.
    delegate.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    delegate.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
    delegate.onUserLeaveHint();
    super.onUserLeaveHint();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    delegate.onNewIntent(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    delegate.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.onActivityResult(requestCode, resultCode, data);
  }
}
