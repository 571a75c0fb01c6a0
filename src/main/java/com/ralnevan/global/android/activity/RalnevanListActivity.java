package com.ralnevan.global.android.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;

/**
 * Base list activity of Ralnevan: the same network check, SDK restore and analytics as
 * {@link RalnevanActivity}, for a ListActivity. Subclass setup belongs in onCreateActivity, which
 * runs only when the checker lets creation continue.
 * 
 * @hidden
 */
public class RalnevanListActivity extends ListActivity {

  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    new ActivityNetworkChecker().checkOnCreate(this, true, savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback() {
      @Override
      public void onCreate(Bundle savedInstanceState) {
        RalnevanListActivity.this.onCreateActivity(savedInstanceState);
      }
    });
  }

  protected void onCreateActivity(Bundle savedInstanceState) {
    
  }

  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    RalnevanActivity.saveInitData(this, outState);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Ralnevan.getInstance().onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Ralnevan.getInstance().onResume();
  }
}
