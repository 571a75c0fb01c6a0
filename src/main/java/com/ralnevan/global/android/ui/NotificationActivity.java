package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

/**
 * Started from a status bar notification. Forwards the notification's extras to the
 * application's launch activity and then finishes.
 */
public class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The starting intent goes through onNewIntent(), so a fresh start and a re-delivered
        // intent follow one path.
        onNewIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent newIntent)
    {
        // if the intent is null then there is nothing to do here
        if (newIntent != null)
        {
            super.onNewIntent(newIntent);
            
            // Copy all of the intent's extras into the application's launch intent.
            // When it is all done this activity will simply finish.
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            // CLEAR_TOP with SINGLE_TOP lets a launch activity already in the task get onNewIntent()
            // with these extras instead of a new instance being stacked.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtras(newIntent);
            if( !Ralnevan.isInitialized() ) {
                try {
                    // Initialization failure is logged but does not stop forwarding; the report and
                    // the launch still run.
                    Ralnevan.__private.restoreInitParams(getApplicationContext());
                } catch (Exception e) {
                    Logger.error("NotificationActivity", "Could not initialize Ralnevan. Therefore an analytics event could not be fired.");
                }
            }
            NotificationActivityShard shard = new NotificationActivityShard();
            // The shard sees the launch intent after the extras are merged and before the activity is
            // started.
            shard.onNewIntent(launchIntent);
            startActivity(launchIntent);
            finish();
        } // end if
        else
        {
            Logger.error("NotificationActivity", "Received empty intent");
        }
    } // end onNewIntent(...)
}
