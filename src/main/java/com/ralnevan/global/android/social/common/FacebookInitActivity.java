package com.ralnevan.global.android.social.common;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.util.Logger;

@PrivateAPI
public class FacebookInitActivity extends RalnevanActivity {
	
	private boolean resultReceived = false;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// On a fresh start the activity launches the auth flow with request code 12345.
		if (savedInstanceState == null) {			// first time it was started 
			FacebookSession.authorize(this, 12345);
		} else {									// re-created from saved state
			Logger.info("FacebookInitActivity", "Re-created after being destroyed - skip auth");
			// After re-creation the earlier auth result cannot arrive here. So a cancellation with
			// the same request code is reported instead of authorizing again, and FacebookSession
			// still gets an outcome.
			FacebookSession.onAuthActivityResult(12345, RESULT_CANCELED, null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Set first so a later dismiss does not finish the activity a second time.
		resultReceived = true;
	
		FacebookSession.onAuthActivityResult(requestCode, resultCode, data);
		
		// finish this activity
		this.finish();
	
	}
	
	public void dismiss() {
		// if no FB SSO App is installed, we won't receive a result back.
		// and we need to manually finish this proxy/dummy activity.
		if (!resultReceived) {
			Logger.debug("FacebookInitActivity", "No FB app installed or SSO not enabled - manually finishing FacebookInitActivity");
			finish();
		}
	}
}
