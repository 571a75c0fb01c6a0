/*
 * Starts the page-based WebView experience either inside the caller's activity or in a dedicated
 * activity. launch looks for a lifecycle emitter on the caller. If there is one, a shard is built,
 * shown as a dialog and registered with the emitter until it finishes. Otherwise the arguments
 * travel as intent extras, and onBeforeCreate rebuilds the shard from them and makes it the
 * activity's delegate. The static shard field holds whichever shard was created last.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.RalnevanWebView.Page;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.PresentationStyle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanWebViewActivity extends ShardHostActivity {
    /**
     * Shared by both paths; creating a new shard replaces the previous reference.
     */
    private static RalnevanWebViewActivityShard shard = null;

    /**
     * Uses one presentation style for both orientations and keeps the dialog open when the user
     * touches outside it.
     */
    public static void start(Activity activity,
                             String defaultPageKey,
                             HashMap<String, Page> pageList,
                             JSONObject experienceOptions, PresentationStyle presentationStyle,
                             String responseId) {
        launch(activity, defaultPageKey, pageList, experienceOptions, presentationStyle, presentationStyle, responseId, false);
    }

    public static void launch(final Activity activity,
                              final String defaultPageKey,
                              final HashMap<String, Page> pageList,
                              final JSONObject experienceOptions,
                              PresentationStyle landscapePresentationStyle,
                              PresentationStyle portriatePresentationStyle,
                              final String responseId,
                              final boolean canceledOnTouchOutside) {
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        final boolean transparentBackground = false;

        if (emitter != null) {
            Logger.verbose("RalnevanWebViewActivity", "Creating Ralnevan WebView in host activity.");

            shard = new RalnevanWebViewActivityShard(activity, defaultPageKey, pageList, experienceOptions,
                    landscapePresentationStyle, portriatePresentationStyle,
                    transparentBackground, responseId, canceledOnTouchOutside,
                    new IRalnevanWebViewShardCallback() {
                        @Override
                        public void onCreated() {
                        }

                        @Override
                        public void onFinished() {
                            // unregister shard with host activity emitter
                            emitter.removeListener(shard);
                        }
                    });
            shard.showDialogSafely();
            // Added after the dialog is shown; the shard's onFinished callback removes it from the
            // same emitter.
            emitter.addListener(shard);
        } else {
            Logger.verbose("RalnevanWebViewActivity", "Creating Ralnevan WebView in our own activity.");

            Intent intent = new Intent(activity, RalnevanWebViewActivity.class);
            intent.putExtra("page_list", pageList);
            // Options travel as a JSON string, with {} when null, and styles travel by enum name;
            // onBeforeCreate reads them back under the same keys.
            intent.putExtra("experience_options", experienceOptions == null ? "{}" : experienceOptions.toString());
            intent.putExtra("default_key", defaultPageKey);
            intent.putExtra("response_id", responseId);
            intent.putExtra("presentation_style_portrait", portriatePresentationStyle.name());
            intent.putExtra("presentation_style_landscape", landscapePresentationStyle.name());
            intent.putExtra("canceled_on_touch_outside", canceledOnTouchOutside);

            activity.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onResume()");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onStop()");
        super.onStop();
    }

    @Override
    public void onStart() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onStart()");
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onSaveInstanceState()");

        super.onSaveInstanceState(outState);

        // Puts a placeholder boolean when nothing else was saved, so the saved bundle is never
        // empty.
        if (outState.isEmpty()) {
            outState.putBoolean("PleaseMagicallyFixAllBuggedAndroids", true);
        }
    }

    @Override
    protected void onBeforeCreate() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onCreate()");

        // get start parameters from launch
        Intent intent = getIntent();
        final String defaultPageKey = intent.getStringExtra("default_key");
        HashMap<String, Page> pageList = (HashMap<String, Page>) intent.getSerializableExtra("page_list");

        JSONObject experienceOptions = new JSONObject();
        try {
            experienceOptions = new JSONObject(intent.getStringExtra("experience_options"));
        } catch (JSONException e) {
            Logger.error("RalnevanWebViewActivity", "Couldn't get options from intent");
        }

        PresentationStyle landscape = readPresentationStyle(intent, "presentation_style_landscape");
        PresentationStyle portrait = readPresentationStyle(intent, "presentation_style_portrait");
        boolean transparentBackground = intent.getBooleanExtra("transparent_background", false);
        String respId = intent.getStringExtra("response_id");
        boolean outside = intent.getBooleanExtra("canceled_on_touch_outside", true);

        final Activity thisActivity = this;
        shard = new RalnevanWebViewActivityShard(thisActivity, defaultPageKey, pageList, experienceOptions, landscape, portrait, transparentBackground, respId, outside,
                new IRalnevanWebViewShardCallback() {
                    @Override
                    public void onCreated() {
                        Logger.verbose("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onCreate()");

                        // Zero animation resources remove the transition when the shard is
                        // created.
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onFinished() {
                        // The guard makes onFinished do nothing once the activity is already
                        // finishing; otherwise it finishes without a transition and clears the
                        // static shard.
                        if (!thisActivity.isFinishing()) {
                            Logger.verbose("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onFinish()");
                            RalnevanWebViewActivity.this.finish();
                            RalnevanWebViewActivity.this.overridePendingTransition(0, 0);

                            shard = null;
                        }
                    }
                });
        this.setDelegate(shard);
    }

    /**
     * Returns null when the extra is missing or is not a PresentationStyle name, and logs the
     * second case.
     */
    private static PresentationStyle readPresentationStyle(Intent p_Intent, String p_sKey) {
        String s = p_Intent.getStringExtra(p_sKey);
        PresentationStyle result = null;
        if (s != null) {
            try {
                result = PresentationStyle.valueOf(s);
            } catch (IllegalArgumentException e) {
                Logger.error("RalnevanWebViewActivity", p_sKey + ": " + "Invalid presentation style requested: " + s);
            }
        }

        return result;
    }


}
