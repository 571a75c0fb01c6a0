/*
 * Brings the SDK up inside an ordinary fragment activity and keeps it in step with the activity's
 * life. onCreate configures the development URLs and initializes the SDK. It then registers this
 * activity as a UI host and keeps the returned emitter, which every later callback forwards to.
 * Start-side callbacks call super first and then the SDK, while pause, stop and destroy notify the
 * SDK first and call super last. The back key goes to the SDK before the default handling.
 */
package com.example.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

/**
 * The game's part and no more: points the development server mode at the servers named by the
 * setting "example.server" (API hosts) and "example.webview" (web-view host), initializes the
 * SDK, registers as the host of its screens and forwards the lifecycle to both.
 */
public class ExampleGameActivity extends FragmentActivity {

  /**
   * Passed to initialize as the application key.
   */
  public static final String APP_KEY = "stub-app-key";

  private ActivityLifeCycleEmitter emitter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The one property serves as all three API hosts; an unset property gives null, which is
    // passed on unchanged.
    String server = System.getProperty("example.server");
    ServerMode.DEVELOPMENT.setDevelopmentUrls(server, server, server,
        System.getProperty("example.webview"));
    try {
      // Any failure is rethrown unchecked, so onCreate ends before an emitter exists.
      Ralnevan.INSTANCE.initialize(this, ServerMode.DEVELOPMENT, APP_KEY, "1.0",
          "example-consumer-key", "example-consumer-secret");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Every override below dereferences emitter, so they all depend on onCreate having reached
    // this line.
    emitter = Ralnevan.registerAsUIHostingActivity(this);
    emitter.onCreate(savedInstanceState, this);
  }

  @Override protected void onStart() { super.onStart(); emitter.onStart(); }
  @Override protected void onRestart() { super.onRestart(); Ralnevan.INSTANCE.onRestart(); emitter.onRestart(); }
  @Override protected void onResume() { super.onResume(); Ralnevan.INSTANCE.onResume(); emitter.onResume(); }
  // support-v4 r7 resumes fragments in onPostResume
  @Override protected void onPostResume() { super.onPostResume(); emitter.onResumeFragments(); emitter.onPostResume(); }
  @Override protected void onPause() { Ralnevan.INSTANCE.onPause(); emitter.onPause(); super.onPause(); }
  @Override protected void onStop() { Ralnevan.INSTANCE.onStop(); emitter.onStop(); super.onStop(); }
  @Override protected void onDestroy() { Ralnevan.INSTANCE.onDestroy(); emitter.onDestroy(); super.onDestroy(); }
  @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); emitter.onSaveInstanceState(outState); }
  @Override protected void onRestoreInstanceState(Bundle state) { super.onRestoreInstanceState(state); emitter.onRestoreInstanceState(state); }
  @Override protected void onPostCreate(Bundle state) { super.onPostCreate(state); emitter.onPostCreate(state); }
  @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); emitter.onUserLeaveHint(); }
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); emitter.onNewIntent(intent); }
  @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); emitter.onActivityResult(request, result, data); }
  @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); emitter.onConfigurationChanged(newConfig); }

  @Override
  public void onBackPressed() {
    // Default handling runs only when the SDK reports that it did not consume the key.
    if (!Ralnevan.INSTANCE.onBackPressed()) {
      super.onBackPressed();
    }
  }
}
