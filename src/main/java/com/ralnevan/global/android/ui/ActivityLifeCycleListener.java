package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the lifecycle events that an {@link ActivityLifeCycleEmitter} or a ShardHostActivity
 * forwards. Every method does nothing by default. Each forwarded event calls its "2" variant, so a
 * shard may override either one, plus the login and logout hooks.
 */
public abstract class ActivityLifeCycleListener {

    public void onCreate(Bundle state, Activity activity) { onCreate2(state, activity); }
    public void onCreate(Bundle state) {}
    public void onPostCreate(Bundle state) { onPostCreate2(state); }
    public void onStart() { onStart2(); }
    public void onRestart() { onRestart2(); }
    public void onResume() {}
    public void onResumeFragments() {}
    public void onPostResume() { onPostResume2(); }
    public void onPause() { onPause2(); }
    public void onStop() { onStop2(); }
    public void onDestroy() { onDestroy2(); }
    public void onSaveInstanceState(Bundle outState) { onSaveInstanceState2(outState); }
    public void onRestoreInstanceState(Bundle state) { onRestoreInstanceState2(state); }
    public void onUserLeaveHint() { onUserLeaveHint2(); }
    public void onNewIntent(Intent intent) { onNewIntent2(intent); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { onActivityResult2(requestCode, resultCode, data); }
    public void onConfigurationChanged(Configuration newConfig) { onConfigurationChanged2(newConfig); }

    public void onCreate2(Bundle state, Activity activity) {}
    public void onPostCreate2(Bundle state) {}
    public void onStart2() {}
    public void onRestart2() {}
    public void onPostResume2() {}
    public void onPause2() {}
    public void onStop2() {}
    public void onDestroy2() {}
    public void onSaveInstanceState2(Bundle outState) {}
    public void onRestoreInstanceState2(Bundle state) {}
    public void onUserLeaveHint2() {}
    public void onNewIntent2(Intent intent) {}
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {}
    public void onConfigurationChanged2(Configuration newConfig) {}

    /** Called after a login, once registered with Ralnevan.__private.addLoginListener. */
    public void onRalnevanLogin() {}

    /** Called after a logout, once registered with Ralnevan.__private.addLogoutListener. */
    public void onUserLogout() {}
}
