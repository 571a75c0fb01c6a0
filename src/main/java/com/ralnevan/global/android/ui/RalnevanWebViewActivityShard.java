/*
 * Shows a RalnevanWebView inside a Dialog over a host activity and reports exactly one result list
 * through a local broadcast. The constructor picks a presentation style for each orientation.
 * showDialogSafely then runs onActivityReady and onStart2 on the UI thread: these create the web
 * view and dialog, and the dialog is shown and hidden until onExperienceLaunched positions it and
 * shows it for real. Every ending, whether a web view callback, a cancel or a network failure,
 * goes through dismissWithResult. That method stores pendingResult and dismisses the dialog, whose
 * dismiss listener calls broadcastResult. The shared fields dismissRequested and pendingResult
 * make sure only the first result is sent.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts the web-based UI in a dialog on behalf of an activity.
 */
public final class RalnevanWebViewActivityShard extends ActivityLifeCycleHandler implements RalnevanWebView.WebViewCallback
{
    /**
     * Action string for the local broadcast that carries the result, e.g. "<canonical name of
     * RalnevanWebViewActivity>.Result"; receivers must filter on this exact value.
     */
    public static String getResultAction() {
        // broadcastResult builds its Intent with this same action, so the sender and the receivers
        // share one definition of the string.
        return RalnevanWebViewActivity.class.getCanonicalName() + ".Result";
    }
    
    /**
     * Lets the owner hear when hosting starts and ends; the constructor substitutes a no-op
     * implementation when none is given.
     */
    @PrivateAPI
    public interface IRalnevanWebViewShardCallback {
        /**
         * Called at the end of broadcastResult, after the result intent has been sent.
         */
        void onFinished();
        /**
         * Called from onActivityReady right after the web view is created and registered with
         * WebViewHelper, before any network check or dialog setup.
         */
        void onCreated();
    }
    
    /**
     * Each style carries the name of a window animation style, which is resolved with
     * Ralnevan.__private.getStyleId when relayout or onExperienceLaunched applies it to the dialog
     * window.
     */
    public static enum PresentationStyle
    {
        FullScreen("switchBackDialogAnimationNoFade"),
        FloatingWindow("switchBackDialogAnimationNoFade"),
        DrawerDockBottom("bottomDrawerDialogAnimationNoFade"),
        DrawerDockTop("topDrawerDialogAnimationNoFade"),
        DrawerDockLeft("afterShowDialogAnimationNoFade"),
        DrawerDockRight("switchBackDialogAnimationNoFade");
        
        /**
         * Set once by the constructor and read through getAnimations.
         */
        String mAnimations;
        
        PresentationStyle(String animations) {
            mAnimations = animations;
        }
        
        public String getAnimations() {
            return mAnimations;
        }
    }
    
    /**
     * Substituted for each orientation whose style argument is null.
     */
    private static final PresentationStyle defaultStyle = PresentationStyle.FullScreen;
    
    /**
     * Never null after construction, so every call on it can skip a null check.
     */
    private IRalnevanWebViewShardCallback callback = null;
    
    private Activity activity = null;
    /**
     * Null until onActivityReady runs; relayout does nothing while it is null.
     */
    RalnevanWebView webView = null;
    private RelativeLayout rootLayout = null;
    private String responseId = null;
    /**
     * Makes dismissWithResult act only once; it is set on the first call and reset to false only
     * at the end of a successful onActivityReady.
     */
    private boolean dismissRequested = false;
    private Dialog dialog = null;
    private boolean cancelOnTouchOutside = true;
    private PresentationStyle currentStyle = null;
    private PresentationStyle landscapeStyle = null;
    private PresentationStyle portraitStyle = null;
    private boolean transparentBackground = false;
    /**
     * Holds the result between dismissWithResult and the dialog's dismiss listener; null makes
     * broadcastResult send the default dismiss result instead.
     */
    private ArrayList<String> pendingResult = null;
    private String defaultPageKey;
    private HashMap<String, RalnevanWebView.Page> pages;
    private JSONObject experienceOptions;
    
    public RalnevanWebViewActivityShard(Activity activity, 
                                      String defaultPageKey,
                                      HashMap<String, RalnevanWebView.Page> pages,
                                      JSONObject experienceOptions,
                                      PresentationStyle landscapePresentationStyle,
                                      PresentationStyle portraitPresentationStyle,
                                      boolean transparentBackground, 
                                      String responseId,
                                      boolean canceledOnTouchOutside,
                                      IRalnevanWebViewShardCallback callback) {
        
        this.activity = activity;
        this.defaultPageKey = defaultPageKey;
        this.pages = pages;
        this.experienceOptions = experienceOptions;
        // A null callback becomes an empty anonymous implementation, so onCreated and onFinished
        // can always be called.
        this.callback = callback == null ? new IRalnevanWebViewShardCallback() {

            @Override
            public void onFinished() {
            }

            @Override
            public void onCreated() {
            }}
        : callback;
        if (this.activity == null) {
            Logger.warn("RalnevanWebViewActivity", "Activity passed to constructor is null!");
        }
        // Each orientation falls back to FullScreen on its own, so a caller may set only one of
        // the two styles.
        this.landscapeStyle = landscapePresentationStyle != null ? landscapePresentationStyle : defaultStyle;
        this.portraitStyle = portraitPresentationStyle != null ? portraitPresentationStyle : defaultStyle;
        // Setting currentStyle here matters because onActivityReady calls currentStyle.toString()
        // before any relayout runs.
        updatePresentationStyle(activity.getResources().getConfiguration().orientation);
        
        this.responseId = responseId;
        this.transparentBackground = transparentBackground;
        this.cancelOnTouchOutside = canceledOnTouchOutside;
    }
    
    /**
     * Posts to the UI thread and does nothing if the activity is already finishing.
     * onActivityReady runs first, with a null saved state, and then onStart2, because onStart2
     * reads the webView that onActivityReady creates.
     */
    public void showDialogSafely() {
        final Activity activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    RalnevanWebViewActivityShard.this.onActivityReady(null, activity);
                    RalnevanWebViewActivityShard.this.onStart2();
                }
            }
        });
    }
    
    /**
     * Only ORIENTATION_LANDSCAPE selects landscapeStyle; portrait and every other value select
     * portraitStyle.
     */
    private void updatePresentationStyle(int orientation) {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        currentStyle = landscape ? landscapeStyle : portraitStyle;
    }
    
    /**
     * Computes a width, a height and a single RelativeLayout anchor rule for the web view from
     * currentStyle. A width or height of zero or less means the size is unknown, and the visible
     * display frame of the activity's window is used in its place. The new parameters are applied
     * later on the UI thread.
     */
    public void relayout(final int orientation, int availableWidth, int availableHeight) {
        final boolean tablet = DeviceInfo.isTablet(activity);

        updatePresentationStyle(orientation);
        // Before onActivityReady has built the dialog and web view, only currentStyle is updated.
        if ((currentStyle != null) && (dialog != null) && (webView != null))
        {
            // position the (dialog's) content in the window 
            Logger.verbose("RalnevanWebViewActivity", "Fixing layout for " + currentStyle + ", orientation " + orientation);
            int w = LayoutParams.FILL_PARENT;
            int h = LayoutParams.FILL_PARENT;
            Display disp = activity.getWindowManager().getDefaultDisplay();
            int rpoint = RelativeLayout.CENTER_IN_PARENT;
            String relativePointName = "center in parent";
            
            // onExperienceLaunched passes 0 and 0 to reach this branch, while the frame's
            // onSizeChanged passes its real size.
            if ((availableWidth <= 0) || (availableHeight <= 0)) {
                Rect rct = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rct);
                availableWidth = rct.width();
                availableHeight = rct.height();
            }
            
            switch (currentStyle) {
                case FullScreen:
                    w = LayoutParams.FILL_PARENT;
                    h = LayoutParams.FILL_PARENT;
                    break;
                    
                // Example at density 2.0 with 600 x 1000 available: w = 640 is limited to 600, and
                // h = (int)(480 * 2.0 * 0.8) = 768 fits, giving 600 x 768 centered.
                case FloatingWindow:
                {
                    // Floating window is 320 dp wide and 80% of 480 dp high,
                    // limited to the available size
                    DisplayMetrics metrics = new DisplayMetrics();
                    disp.getMetrics(metrics);    
                    w = (int)(320 * metrics.density);
                    h = (int)(480 * metrics.density * 0.8f);
                    w = Math.min(w, availableWidth);
                    h = Math.min(h, availableHeight);
                    break;
                }
                
                case DrawerDockBottom:
                    w = LayoutParams.FILL_PARENT;
                    // Takes 80% of the available height at full width, e.g. 1000 px available
                    // gives an 800 px drawer anchored to the bottom.
                    h = (int)(availableHeight * 0.8f);
                    rpoint = RelativeLayout.ALIGN_PARENT_BOTTOM;
                    relativePointName = "align parent bottom";
                    
                    break;
                    
                case DrawerDockTop:
                    // Full width like DrawerDockBottom (-1 is the FILL_PARENT value), but anchored
                    // to the top.
                    w = -1;
                    h = (int)(availableHeight * 0.8f);
                    rpoint = RelativeLayout.ALIGN_PARENT_TOP;
                    relativePointName = "align parent top";
                    
                    break;
                    
                // Tablets get 480 dp limited to the available width. Phones in portrait get 80% of
                // the available width, e.g. 720 gives 576. Phones in any other orientation use the
                // display's height in pixels as the width.
                case DrawerDockLeft:
                    if (tablet) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        disp.getMetrics(metrics);
                        
                        w = (int)(480 * metrics.density);
                        w = Math.min(w, availableWidth);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        w = (int)(availableWidth * 0.8f);
                    }
                    else {
                        w = disp.getHeight();
                    }
                    h = LayoutParams.FILL_PARENT;
                    rpoint = RelativeLayout.ALIGN_PARENT_LEFT;
                    relativePointName = "align parent left";
                    break;
                    
                // Computes the width exactly as DrawerDockLeft does but anchors the drawer to the
                // right edge.
                case DrawerDockRight:
                    if (tablet) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        disp.getMetrics(metrics);
                        
                        w = (int)(480 * metrics.density);
                        w = Math.min(w, availableWidth);
                    }
                    else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        w = (int)(availableWidth * 0.8f);
                    } else {
                        w = disp.getHeight();
                    }
                    
                    h = LayoutParams.FILL_PARENT;
                    rpoint = RelativeLayout.ALIGN_PARENT_RIGHT;
                    relativePointName = "align parent right";
                    
                    break;
            }
            Logger.info("RalnevanWebViewActivity xyzzy",
                    String.format(  "Positioning WebView at [%4d x %4d]\n" +
                                    "                within [%4d x %4d], "
                                    + relativePointName, w, h, availableWidth, availableHeight)); 
            // Only one anchor rule is added; alignWithParent lets that rule fall back to the
            // parent's edges.
            final LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.addRule(rpoint, RelativeLayout.TRUE);
            layoutParams.alignWithParent = true;
            
            // Apply the layout and animations shortly afterwards on the UI thread
            final Timer timer = new Timer();
            // The 1 ms delay runs the update on the Timer's background thread, so it is posted
            // again to the UI thread before any view is touched. currentStyle is read when the
            // update runs, not when it is scheduled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the one-shot task lets the Timer's thread end once the
                    // task is done.
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.setLayoutParams(layoutParams);
                            dialog.getWindow().setWindowAnimations(Ralnevan.__private.getStyleId(currentStyle.getAnimations()));
                        }
                    });
                }
            }, 1);
        } 
    }
    
//  =============================================================================================
//    Activity / context event handler
//  =============================================================================================
    
    @Override
    public void onNetworkUnavailable(Activity currentActivity) {
        // The host found no network before the web view was created.
        dismissWithResult(RalnevanWebView.createErrorListFor(ErrorMap.NETWORK_UNAVAILABLE));
    }
    
    /**
     * Creates the RalnevanWebView and the dialog that hosts it.
     */
    @Override
    public void onActivityReady(Bundle savedInstanceState, final Activity activity) {
        // Setup order matters here: the web view is created and registered, the owner is told, the
        // base handler runs, and only then is the network checked and the dialog built.
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onCreate()");
        // Passing this as the WebViewCallback sends the web view's events back to
        // onExperienceLaunched, onError, onMessage and the other callbacks below.
        webView = new RalnevanWebView(activity, defaultPageKey, pages, experienceOptions, this);
        WebViewHelper.setWebView(webView);
        this.callback.onCreated();
        
        super.onCreate2(savedInstanceState, activity);
        Logger.verbose("RalnevanWebViewActivity", "onCreate");
        
       // With no network, no dialog is created, so dismissWithResult broadcasts the error
       // directly; dismissRequested stays true because the reset at the end is skipped.
       if (!Ralnevan.__private.hasNetwork()) {
            Logger.info("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
            dismissWithResult(RalnevanWebView.createErrorListFor(ErrorMap.NETWORK_UNAVAILABLE));
        } else {
            Logger.verbose("RalnevanWebViewActivity", "Transparent background: " + transparentBackground);
            Logger.verbose("RalnevanWebViewActivity", "Create WebView dialog with presentation style " + currentStyle.toString());
            
            // setup the dialog
            String dialogStyle = transparentBackground ? "WebView.Translucent" : "WebView.Opaque";
            // The translucent or opaque dialog theme is looked up by name, in the same way as the
            // animation styles.
            int dialogStyleId = Ralnevan.__private.getStyleId(dialogStyle);
            
            final Dialog webViewDialog = new Dialog(this.activity, dialogStyleId) {
                // These flags make each of Back and Search reach the Dialog's default handling at
                // most once; later presses are consumed by returning true.
                private boolean backPressed = false;
                private boolean searchPressed = false;
                
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent evt) /* Android-specific */ {
                    // Starts as true, so every path that does not call super reports the key as
                    // handled.
                    boolean result = true;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Back pressed");
                    }
                    // Back is first offered to webView.handleBack(); if the web view handles it,
                    // nothing else happens and true is returned. Other keys skip this step.
                    if (    (keyCode != KeyEvent.KEYCODE_BACK) || 
                            !(webView != null ? webView.handleBack() : false)){
                        // Synchronizes on the dialog instance so each press flag is checked and
                        // set as one step.
                        synchronized (this) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:  
                                    // Only the first Back not handled by the web view goes on to
                                    // the default Dialog handling; repeated presses while the
                                    // dialog closes have no further effect.
                                    if (backPressed) { 
                                        Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Back - Swallow"); 
                                    } else {
                                        Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Back - Send to super");
                                        backPressed = true;
                                        result = super.onKeyDown(keyCode, evt); 
                                    }
                                    break;
                                    
                                case KeyEvent.KEYCODE_SEARCH:  
                                    if (searchPressed) { 
                                        Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Search - Swallow"); 
                                    } else {
                                        Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Search - Send to super");
                                        searchPressed = true;
                                        result = super.onKeyDown(keyCode, evt); 
                                    }
                                    break;
                                    
                                default:
                                    Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Other - Send to super");
                                    result = super.onKeyDown(keyCode, evt);
                                    break;
                            }
                        }
                    }
                    return result;
                }
                
                @Override
                public void onBackPressed() /* Android-specific */ {
                    Logger.info("RalnevanWebViewActivity", "WebView dialog onBackPressed");
                    super.onBackPressed();
                }
                
                // Returning false keeps the search UI from opening over the dialog.
                @Override
                public boolean onSearchRequested() {
                    Logger.info("RalnevanWebViewActivity", "WebView dialog onSearchRequested - Blocking");
                    return false;
                }
                
                @Override
                public void cancel() {
                    // The web view can veto a cancel: only when handleExit() returns false does
                    // super.cancel run and fire the cancel listener. Back and touches outside the
                    // web view both arrive here.
                    if (!webView.handleExit()) {
                        super.cancel();
                    }
                }
                
            };
            
            // Window features must be requested before setContentView is called below.
            webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Top-left gravity together with the full-size window makes the RelativeLayout frame
            // span the window, so only the web view's layout parameters decide its place.
            webViewDialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
            
            // The dialog is owned by the hosting activity
            webViewDialog.setOwnerActivity(this.activity);

            // The dialog provides a frame on screen (see relayout() for positioning)
            rootLayout = new RelativeLayout(this.activity) {
                // re-layout the web view whenever the frame changes size
                @Override
                protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
                {
                    Logger.info("RalnevanWebViewActivity xyzzy", "Frame - onSizeChanged(" + oldWidth + " x " + oldHeight + " -> " + width + " x " + height + ")");
                    super.onSizeChanged(width, height, oldWidth, oldHeight);
                    
                    // The frame's own size is passed in, so the web view is placed inside the
                    // dialog's frame and not inside the activity's visible area.
                    relayout(getResources().getConfiguration().orientation, width, height);
                }
            };

            webViewDialog.setContentView(rootLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // The window is also set to fill the screen, so the frame gets the whole area and can
            // place drawers against its edges.
            webViewDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

            {
                // Dim behind the dialog and keep the activity's fullscreen flag
                int originalActyFlags = (this.activity != null) &&
                                        (this.activity.getWindow() != null) && 
                                        (this.activity.getWindow().getAttributes() != null) ? 
                                            this.activity.getWindow().getAttributes().flags : 0;
                // Dim is always on, and the fullscreen bit is copied only when the activity has
                // it. For example, an activity with FLAG_FULLSCREEN gives DIM_BEHIND | FULLSCREEN.
                // Because the mask equals the flags, no other window flags are changed.
                int flags =   WindowManager.LayoutParams.FLAG_DIM_BEHIND 
                            | (originalActyFlags & 
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        
                webViewDialog.getWindow().setFlags(flags, flags);
                // Writes straight into the window's attributes object after the flags are set,
                // darkening the content behind the dialog by 60%.
                webViewDialog.getWindow().getAttributes().dimAmount = 0.6f;
            }
            
            // Add the web view, initially filling the frame
            rootLayout.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // Taps on the frame that the web view does not consume go through the overridden
            // cancel, so the web view can still veto them.
            if (cancelOnTouchOutside) {
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.info("RalnevanWebViewActivity", "WebView frame onClick");
                        webViewDialog.cancel();
                    }
                });
            }
            
            // A cancel becomes the default dismiss result, which then goes through
            // dismissWithResult and the dismiss listener.
            webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Logger.info("RalnevanWebViewActivity", "WebView dialog onCancel");
                    dismissWithResult(createDismissResult());
                }
            });
            
            // When a dialog exists, this is the only place that sends the result; the web view is
            // released before broadcasting.
            webViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.info("RalnevanWebViewActivity", "WebView dialog onDismiss");
                    webView.release();
                    broadcastResult();
                }
            });
            
            webView.setDrawingCacheEnabled(true);
            webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            
            // Showing and then hiding creates and lays out the dialog window while it is
            // invisible, which starts onSizeChanged and relayout. onExperienceLaunched shows it
            // again later.
            dialog = webViewDialog;
            dialog.show();
            dialog.hide();
            
            // Re-arms dismissWithResult for this newly built dialog.
            dismissRequested = false;
        }
    }
    
    @Override
    public void onResume() {
        // Registers this shard's web view with WebViewHelper again on each resume, as
        // onActivityReady did.
        WebViewHelper.setWebView(webView);
        super.onResume();
    }
    
    @Override
    public void onStart2() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStart()");
        // Expects onActivityReady to have run, since webView is dereferenced here.
        Logger.verbose("RalnevanWebViewActivity", "onStart. Document loaded: " + webView.isExperienceLaunched() + ". Has network: " + Ralnevan.__private.hasNetwork() + ".");
        super.onStart2();
        
        // Dismisses only while the experience has not launched yet; losing the network after
        // launch does not close the dialog from here.
        if (    (!webView.isExperienceLaunched()) &&
                (!Ralnevan.__private.hasNetwork())) {
            Logger.info("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
            dismissWithResult(RalnevanWebView.createErrorListFor(ErrorMap.NETWORK_UNAVAILABLE));
        }
    }
    
    /**
     * Builds the default two-element result: the ordinal of DismissableAPIStatus.dismiss as a
     * decimal string, followed by null.
     */
    public static ArrayList<String> createDismissResult() {
        ArrayList<String> array = new ArrayList<String>();
        array.add(String.valueOf(DismissableAPIStatus.dismiss.ordinal()));
        array.add(null);
        return array;
    }
    
    /**
     * The first call wins and any later result is dropped. With a dialog, the result is sent later
     * by the dismiss listener; without one, it is sent at once.
     */
    public void dismissWithResult(ArrayList<String> array) {
        if (!dismissRequested)
        {
            dismissRequested = true;
            pendingResult = array;
            // With a dialog, its dismiss listener broadcasts the result;
            // otherwise broadcast it directly
            if (dialog != null) {
                dialog.dismiss();
            } else {
                broadcastResult();
            }
        }
    }
    
    /**
     * Stops the web view's document-ready timer, then sends the pending or default result to local
     * receivers with the extras "responseId" and "array", using the app context held by
     * Ralnevan.__private.
     */
    public void broadcastResult() {
        if (webView != null) {
            webView.cancelDocumentReadyTimer();
        }
        
        ArrayList<String> arrayToBroadcast = (pendingResult == null) ? 
                                                createDismissResult() :
                                                pendingResult;
        Logger.verbose("RalnevanWebViewActivity", "Broadcasting array to receivers.");
        
        Intent intent = new Intent(RalnevanWebViewActivityShard.getResultAction());
        intent.putExtra("responseId", responseId);
        intent.putStringArrayListExtra("array", arrayToBroadcast);
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcast(intent);
        // Cleared so any later broadcast falls back to the default dismiss result.
        pendingResult = null;
        
        // The owner is told only after the intent has been sent.
        callback.onFinished();
    }

    @Override
    public void onPause2() {
        Logger.warn("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPause()");
        // The progress dialog is suspended before the base pause handling and resumed after the
        // base post-resume handling in onPostResume2.
        webView.suspendProgressDialog();
        super.onPause2();
    }
    
    @Override
    public void onPostResume2() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostResume()");
        super.onPostResume2();
        webView.resumeProgressDialog();
    }
    
//  =============================================================================================
//    Web view callbacks
//  =============================================================================================
    
    @Override
    public void onExperienceLaunched() {
        // Passing 0 x 0 makes relayout measure the visible display frame. The animation is set
        // here at once, before show, while relayout's delayed task sets it again later.
        relayout(activity.getResources().getConfiguration().orientation, 0, 0);
        dialog.getWindow().setWindowAnimations(Ralnevan.__private.getStyleId(currentStyle.getAnimations()));
        // This depends on onActivityReady having built the dialog, which happens only on its
        // network-available path.
        dialog.show();
    }

    @Override
    public void onDocumentReadyTimeout() {
        Logger.error("RalnevanWebViewActivity", "Document failed to load (no pingback (via JSUIWindow.documentLoaded()))");
        // Posted to the UI thread because dismissWithResult may dismiss the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWithResult(RalnevanWebView.createErrorList(-2, "No pingback from document."));
            }
        });
    }

    @Override
    public void onError(int errorCode, String desc) {
        Logger.info("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
        // The error code and description from the web view are turned into the result list and
        // sent through the usual single dismiss.
        dismissWithResult(RalnevanWebView.createErrorList(errorCode, desc));
    }
    
    @Override
    public void onMessage(List<String> message) {
        // A null message sends the default dismiss result; otherwise the list is copied into an
        // ArrayList because putStringArrayListExtra needs that type.
        if (message == null) {
            dismissWithResult(createDismissResult());
        } else {
            dismissWithResult(new ArrayList<String>(message));
        }
    }

    @Override
    public void onQuitApplication(Activity minimizeActivity) {
        Logger.info("RalnevanWebViewActivity", "Quitting application (send to back)");
        boolean movedToBack = false;
        if (minimizeActivity != null) {
            // Sends the whole task to the back, not just the root activity, and dismisses only
            // when an activity was given; a false return or a null activity is logged as an error.
            movedToBack = minimizeActivity.moveTaskToBack(true);
            dismissWithResult(createDismissResult());
        }
        if (!movedToBack) {
            Logger.error("RalnevanWebViewActivity", "Couldn't move task to back");
        }
    }
    
//  =============================================================================================
//    Background
//  =============================================================================================

    @Override
    public void onSaveInstanceState2(Bundle outState) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onSaveInstanceState()");
        super.onSaveInstanceState2(outState);
        
        // Always store a value in the saved state
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }
    
    @Override
    public void onRestoreInstanceState2(Bundle savedInstanceState) {
        // These lifecycle hooks only log and delegate to ActivityLifeCycleHandler; apart from the
        // extra saved-state entry in onSaveInstanceState2, they add no behavior of their own.
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestoreInstanceState()");
        super.onRestoreInstanceState2(savedInstanceState);
    }

    @Override
    public void onPostCreate2(Bundle savedInstanceState) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostCreate()");
        super.onPostCreate2(savedInstanceState);
    }
    
    @Override
    public void onRestart2() {
        Logger.warn("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestart()");
        super.onRestart2();
    }
    
    @Override
    public void onStop2() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStop()");
        super.onStop2();
    }
    
    @Override
    public void onDestroy2() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onDestroy()");
        super.onDestroy2();
    }
    
    @Override
    public void onUserLeaveHint2() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onUserLeaveHint()");
        super.onUserLeaveHint2();
    }
    
    @Override
    public void onNewIntent2(Intent intent) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onNewIntent()");
        super.onNewIntent2(intent);
    }
    
    @Override
    public void onConfigurationChanged2(Configuration newConfig) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onConfigurationChanged()");
        super.onConfigurationChanged2(newConfig);
    }
    
    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onActivityResult()");
        super.onActivityResult2(requestCode, resultCode, data);
    }
    
    /**
     * Classifies the outcome of checking a URL. Every value except Success is a failure, and the
     * predicates below split the failures into network, local and ping groups.
     */
    protected enum PingUrlResult {
        NoConnectivityManager,
        NoContext,
        NetworkUnavailable,
        NetworkNotConnected,
        Success,
        InvalidResponseCodeReturned,
        ConnectToUrlFailed,
        GeneralException;
        
        public boolean isSuccess() {
            return this == Success;
        }
        
        /**
         * The exact negation of isSuccess, so GeneralException counts as a failure.
         */
        public boolean isFailure() {
            return this != Success;
        }

        /**
         * GeneralException belongs to none of the network, local or ping groups; only isFailure
         * reports it.
         */
        public boolean isNetworkFailure() {
            return (this == NetworkUnavailable) || (this == NetworkNotConnected);
        }
        
        public boolean isLocalFailure() {
            return (this == NoConnectivityManager) || (this == NoContext);
        }
        
        public boolean isPingFailure() {
            return (this == ConnectToUrlFailed) || (this == InvalidResponseCodeReturned);
        }
    }
}
