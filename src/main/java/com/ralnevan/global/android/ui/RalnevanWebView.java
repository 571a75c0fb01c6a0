/*
 * Hosts a locked-down WebView that shows one of a keyed set of pages and starts a JavaScript
 * experience inside it once the page is ready. presentPage checks the URL on a background thread.
 * Back on the UI thread it either hands the URL to an external opener or loads it while showing a
 * progress dialog, arming a one-minute timeout for internal pages. The experience starts only when
 * the page load has reached 100 percent, the document-loaded pingback has arrived or is not
 * needed, and it has not launched yet. Errors, messages and quit requests leave through the
 * WebViewCallback.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.PingUrlResult;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.MessageDialog;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class RalnevanWebView extends WebView {
    private String defaultPageKey = null;

    private Page currentPage = null;

    private boolean transparentBackground = false;

    /**
     * Pages keyed by name, built by initPages with the cache buster already applied; handleBack
     * matches back-history URLs against these resolved URLs.
     */
    private HashMap<String, Page> pages = null;

    /**
     * At most one pending document-ready timeout: presentPage, maybeLaunchExperience and release
     * all go through cancelDocumentReadyTimer first.
     */
    private Timer documentReadyTimer = null;

    /**
     * Set by maybeLaunchExperience and cleared when a pingback page is presented; while false,
     * console errors count as a failed load and handleExit does nothing.
     */
    private boolean experienceLaunched = false;

    private String experienceName;

    private JSONObject experienceOptions;

    WebViewCallback callback = null;

    private boolean documentLoaded = false;

    private boolean progressComplete = false;

    private Activity activity;

    private String progressDialogTag = "ralnevan_webview_progress_dialog";

    private ProgressDialogFragment progressDialog = null;

    /**
     * Remembers between suspendProgressDialog and resumeProgressDialog whether the dialog was on
     * screen, so it is re-shown only if it was.
     */
    private boolean progressDialogWasShown = false;

    /**
     * A URL plus an internal flag: internal pages load in this WebView and are expected to send
     * the document-loaded pingback, while external ones go to openExternalUrl.
     */
    public static class Page implements Parcelable {
        private String url = "";

        private String tabName;

        private JSONObject tabOptions = new JSONObject();

        private boolean internal = true;

        /**
         * Reads fields in the same order writeToParcel writes them; only url and internal are
         * parcelled, so tabName and tabOptions come back as their defaults.
         */
        private Page(Parcel p_Parcel) {
            this.url = p_Parcel.readString();
            this.internal = (p_Parcel.readInt() != 0);
        }

        public Page(String url) {
            this(url, true);
        }

        public Page(String url, boolean internal) {
            this.url = url;
            this.internal = internal;
        }

        public String getUrl() {
            return this.url;
        }

        public boolean hasIssuesPingback() {
            return this.internal;
        }

        public boolean isInternalPage() {
            return this.internal;
        }

        public boolean isExternal() {
            return !this.internal;
        }

        /**
         * Replaces every literal %1$s placeholder with the given text and reports whether anything
         * changed. For example, index.html?%1$s with cacheBuster=4242 becomes
         * index.html?cacheBuster=4242 and returns true; a URL without the placeholder is unchanged
         * and returns false.
         */
        public boolean applyCacheBuster(String p_sCacheBuster) {
            boolean hasCacheBuster = false;
            if (this.url != null && p_sCacheBuster != null) {
                String originalUrl = this.url;
                this.url = this.url.replace("%1$s", p_sCacheBuster);
                hasCacheBuster = !this.url.equals(originalUrl);
            }
            return hasCacheBuster;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel p_Out, int flags) {
            p_Out.writeString(this.url);
            p_Out.writeInt(this.internal ? 1 : 0);
        }

        public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
            @Override
            public Page createFromParcel(Parcel in) {
                return new Page(in);
            }

            @Override
            public Page[] newArray(int size) {
                return new Page[size];
            }
        };
    }

    /**
     * Loads a javascript: URL that wraps the script in an immediately invoked function, so
     * variables it declares stay local to that function.
     */
    private void runJavaScript(String javaScript) {
        loadUrl("javascript:(function(){" + javaScript + "})()");
    }

    /**
     * Builds the three-string list [status, code, text], where status is the ordinal of
     * DismissableAPIStatus.error; for code 7 and text Timeout it holds that ordinal, then 7, then
     * Timeout.
     */
    public static ArrayList<String> createErrorList(int a_iErrorCode, String a_sErrorMessage) {
        ArrayList<String> l_hErrorList = new ArrayList<String>();
        l_hErrorList.add(String.valueOf(DismissableAPIStatus.error.ordinal()));
        l_hErrorList.add(String.valueOf(a_iErrorCode));
        l_hErrorList.add(a_sErrorMessage);
        return l_hErrorList;
    }

    public static ArrayList<String> createErrorListFor(ErrorMap p_hErrorCode) {
        return createErrorList(p_hErrorCode.getCode(), p_hErrorCode.getLocalizedDescription());
    }

    public interface WebViewCallback {
        void onExperienceLaunched();

        void onDocumentReadyTimeout();

        void onError(int code, String message);

        void onQuitApplication(Activity a_Activity);

        void onMessage(List<String> message);
    }

    /**
     * The callback and page table are stored before presentPage runs because the ping thread and
     * its UI-thread continuation read them. When constructed on the UI thread, loadUrl is posted
     * back from the ping thread, so it runs after the client, settings and layer type below are in
     * place.
     */
    public RalnevanWebView(Activity a_Activity, String defaultPageKey, HashMap<String, Page> pages, JSONObject p_hExperienceOptions,
                         WebViewCallback a_WebViewCallback) {
        super(a_Activity);
        this.activity = a_Activity;
        this.callback = a_WebViewCallback;

        this.defaultPageKey = defaultPageKey;
        if (this.defaultPageKey == null) {
            Logger.warn("RalnevanWebView", "Default page key passed to constructor is null!");
        }

        initPages(pages);

        this.experienceOptions = p_hExperienceOptions;

        if (this.defaultPageKey != null) {
            Logger.verbose("RalnevanWebView", "Default page key: " + this.defaultPageKey);
            presentPage(a_Activity, this.defaultPageKey);
        }

        setWebViewClient(new RalnevanWebViewClient(this));

        // Feeds load progress into setProgress, which at 100 marks progressComplete and may launch
        // the experience. If the activity is finishing, or the network is gone, the dialog is
        // closed instead, and the lost network is reported as NETWORK_UNAVAILABLE.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (activity.isFinishing()) {
                    dismissProgressDialog();
                } else if (!Ralnevan.__private.hasNetwork()) {
                    dismissProgressDialog();
                    callback
                            .onError(ErrorMap.NETWORK_UNAVAILABLE.getCode(),
                                    ErrorMap.NETWORK_UNAVAILABLE
                                            .getLocalizedDescription());
                } else {
                    setProgress(progress);
                }
            }
        });

        // Returning true consumes every long click, so the WebView's default long-press handling
        // never runs.
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Passing true clears disk files as well as the memory cache.
        clearCache(true);

        if (this.transparentBackground) {
            setBackgroundColor(0x00000000);
        } else {
            setBackgroundColor(0xff000000);
        }

        WebSettings l_Settings = getSettings();
        l_Settings.setJavaScriptEnabled(true);
        l_Settings.setDefaultTextEncodingName("utf-8");
        l_Settings.setSupportZoom(false);
        l_Settings.setBuiltInZoomControls(false);
        l_Settings.setDomStorageEnabled(true);

        // setLayerType is looked up by reflection and invoked with 1, the value of
        // View.LAYER_TYPE_SOFTWARE, so the view renders in software; any failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method method = this.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class);
                Logger.verbose("RalnevanWebView", "Disabling hardware acceleration for WebView.");
                method.invoke(this, 1, null);
            } catch (Throwable e) {
                Logger.error("RalnevanWebView", "Couldn't disable hardware acceleration", e);
            }
        } else {
            Logger.info("RalnevanWebView", "API level too low to disable hardware acceleration; omitting.");
        }

        this.setDrawingCacheEnabled(true);
        this.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_AUTO);

    }

    public void forwardMessage(List<String> message) {
        this.callback.onMessage(message);
    }

    public void forwardQuitApplication(Activity a_Activity) {
        this.callback.onQuitApplication(a_Activity);
    }

    /**
     * Tears down in this order: hide the dialog, stop loading, cancel the pending timeout so it
     * cannot fire callbacks later, then turn JavaScript off.
     */
    public void release() {
        dismissProgressDialog();
        stopLoading();
        cancelDocumentReadyTimer();

        getSettings().setJavaScriptEnabled(false);
    }

    public boolean isExperienceLaunched() {
        return this.experienceLaunched;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void reportError(int a_iErrorCode, String a_sErrorMessage) {
        this.callback.onError(a_iErrorCode, a_sErrorMessage);
    }

    /**
     * Copies the caller's map into a fresh one, taking Page values as they are, wrapping bare
     * String values in internal Pages and dropping anything else. One random number from 0 to
     * 99999 is drawn per call, so every page of this view gets the same cacheBuster value.
     */
    private void initPages(HashMap<String, Page> p_hPages) {
        String cacheBuster = String.format("cacheBuster=%1$d", new Random().nextInt(100000));

        Set<String> keys = p_hPages.keySet();
        Iterator<String> itr = keys.iterator();

        this.pages = new HashMap<String, Page>();
        String currentKey;
        Page currentPage;
        Object currentPageObj;

        while (itr.hasNext()) {
            currentKey = itr.next();
            currentPageObj = p_hPages.get(currentKey);

            // Exact class equality is used, so an instance of a Page subclass falls to the drop
            // branch.
            if (currentPageObj.getClass() == Page.class) {
                currentPage = (Page) currentPageObj;
            } else if (currentPageObj.getClass() == String.class) {
                Logger.warn("RalnevanWebView", "Page with key '" + currentKey + "' is a string. Creating Page object for it.");
                currentPage = new Page((String) currentPageObj);
            } else {
                Logger.error("RalnevanWebView", "Page with key '" + currentKey + "' is not a Page or String object. Dropping it.");
                currentPage = null;
            }

            if (currentPage != null) {
                Logger.verbose("RalnevanWebView", "Page with key '" + currentKey + "' added. (Issues pingback: "
                        + currentPage.hasIssuesPingback() + ")");

                currentPage.applyCacheBuster(cacheBuster);
                this.pages.put(currentKey, currentPage);
            }
        }
    }

    /**
     * Returns true when it consumed the back press. With history, it reads the entry one before
     * the current index (or ? if there is none), goes back, then sets currentPage to the page
     * whose resolved URL equals that entry, or to null if none matches. Without history it defers
     * to handleExit.
     */
    public boolean handleBack() {
        if (canGoBack()) {
            WebBackForwardList backForwardList = copyBackForwardList();
            int currIndex = backForwardList.getCurrentIndex() - 1;
            String currUrl = "?";
            if (currIndex >= 0)
                currUrl = backForwardList.getItemAtIndex(currIndex).getUrl();

            Logger.info("RalnevanWebView", "WebView go back to " + currUrl);
            goBack();
            Iterator<Map.Entry<String, Page>> it = pages.entrySet().iterator();
            currentPage = null;
            while (it.hasNext()) {
                Map.Entry<String, RalnevanWebView.Page> pairs = it.next();
                if (pairs.getValue().getUrl().equals(currUrl)) {

                    currentPage = pairs.getValue();
                    break;
                }
            }
            return true;
        } else
            return handleExit();
    }

    /**
     * Only a launched experience on an internal page takes the exit: it calls the page's own
     * handleExit function if one exists, otherwise JSUIWindow.dismissWindow, and returns true.
     * Otherwise it returns false so the caller can close normally.
     */
    boolean handleExit() {
        boolean result = false;
        if (experienceLaunched && currentPage != null && currentPage.isInternalPage()) {
            Logger.info("RalnevanWebView", "Have to exit app, handle exit");
            loadUrl("javascript:(function() { if (typeof handleExit == 'function') {handleExit();} else { JSUIWindow.dismissWindow(); }})()");
            result = true;
        }

        return result;
    }

    /**
     * A null table or an unknown key is only logged. Otherwise the dialog is shown at 0, the URL
     * is pinged off the UI thread, and the outcome is handled back on the UI thread, where loadUrl
     * and the dialog are touched.
     */
    public void presentPage(Activity activity, String p_sPageKey) {
        if (this.pages == null) {
            Logger.error("RalnevanWebView", "Cannot present page. Page table is null.");
            return;
        }

        final Page page = this.pages.get(p_sPageKey);

        final String url = page == null ? null : page.getUrl();
        if (url != null) {
            showProgressDialog(0);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final PingUrlResult l_ePingUrlResult = pingUrl(url);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (l_ePingUrlResult.isSuccess()) {
                                // Clears the readiness flags and any earlier timeout before the
                                // new load, so progress from the previous page cannot launch this
                                // one.
                                documentLoaded = false;
                                progressComplete = false;
                                cancelDocumentReadyTimer();

                                // Pingback pages wait for onDocumentLoaded; other pages count as
                                // loaded at once, so only progress reaching 100 is still needed.
                                if (page.hasIssuesPingback()) {
                                    experienceLaunched = false;

                                    // Give up waiting for the document-loaded pingback after one minute
                                    documentReadyTimer = new Timer("waitForDocumentReady");
                                    // The task runs on the timer's own thread, so the callback and
                                    // the dialog work are posted back to the UI thread.
                                    documentReadyTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onDocumentReadyTimeout();
                                                    dismissProgressDialog();
                                                }
                                            });
                                        }
                                    }, 60000);
                                } else {
                                    documentLoaded = true;
                                }

                                if (page.isExternal()) {
                                    dismissProgressDialog();
                                    RalnevanWebViewClient.openExternalUrl(getContext(), url);
                                } else {
                                    loadUrl(url);
                                }
                                Logger.verbose("RalnevanWebView", "Load page with key '" + p_sPageKey + "'. URL: " + url);
                                // Set after the load starts; maybeLaunchExperience reads its
                                // tabName and tabOptions.
                                currentPage = page;
                            }
                            else {
                                // A network failure shows a message dialog; any other failed ping
                                // is reported to the callback as error -1.
                                if (l_ePingUrlResult.isNetworkFailure()) {
                                    dismissProgressDialog();
                                    MessageDialog.create(activity, Ralnevan.__private.getStringId("no_network_message")).show();
                                } else {
                                    dismissProgressDialog();
                                    Logger.error("RalnevanWebView", "Page with key '" + p_sPageKey + "' gave invalid response. URL: "
                                            + url);
                                    callback.onError(-1, "Invalid URL response.");
                                }

                            }
                        }
                    });
                }
            }).start();


        } else {
            Logger.error("RalnevanWebView", "Cannot present page. No page with key '" + p_sPageKey + "' found.");
        }
    }

    public void showPage(Activity activity, String key) {
        presentPage(activity, key);
    }

    private PingUrlResult pingUrl(String sURL) {
        PingUrlResult ePingUrlResult;

        Logger.info("RalnevanWebView", "Checking HTTP response of GET " + sURL.toString());

        if (sURL.startsWith("file:///")) {
            ePingUrlResult = PingUrlResult.Success;
        } else {
            try {
                Context l_hContext = this.getContext();
                if (l_hContext != null) {
                    ConnectivityManager l_hConMan = (ConnectivityManager) l_hContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (l_hConMan != null) {
                        NetworkInfo l_hNetInfo = l_hConMan.getActiveNetworkInfo();

                        if (l_hNetInfo != null) {
                            if (l_hNetInfo.isConnectedOrConnecting()) {
                                HttpURLConnection l_hConnection = (HttpURLConnection) new URL(sURL).openConnection();
                                HttpURLConnection.setFollowRedirects(true);
                                l_hConnection.setConnectTimeout(30000);
                                int responseCode;
                                try {
                                    l_hConnection.connect();

                                    responseCode = l_hConnection.getResponseCode();
                                } finally {
                                    l_hConnection.disconnect();
                                }

                                if (responseCode >= 200 && responseCode < 300)
                                    ePingUrlResult = PingUrlResult.Success;
                                else
                                    ePingUrlResult = PingUrlResult.InvalidResponseCodeReturned;

                                Logger.info("RalnevanWebView", "Response Code for " + responseCode + " -> "
                                        + (ePingUrlResult == PingUrlResult.Success ? "ok" : "not ok"));
                            } else {
                                Logger.info("RalnevanWebView", "Network not connected.");
                                ePingUrlResult = PingUrlResult.NetworkNotConnected;
                            }
                        } else {
                            Logger.info("RalnevanWebView", "No network");
                            ePingUrlResult = PingUrlResult.NetworkUnavailable;
                        }
                    } else {
                        Logger.info("RalnevanWebView", "No ConnectivityManager");
                        ePingUrlResult = PingUrlResult.NoConnectivityManager;
                    }
                } else {
                    Logger.info("RalnevanWebView", "No Context");
                    ePingUrlResult = PingUrlResult.NoContext;
                }
            } catch (IOException e) {
                Logger.error("RalnevanWebView", "Error checking HTTP response for " + sURL.toString(), e);
                ePingUrlResult = PingUrlResult.ConnectToUrlFailed;
            } catch (Exception e) {
                Logger.error("RalnevanWebView", "Exception when validating url " + sURL + "\n", e);
                ePingUrlResult = PingUrlResult.GeneralException;
            }
        }

        return ePingUrlResult;
    }

    /**
     * cancel stops future runs and purge drops the cancelled task; nulling the field makes later
     * calls no-ops.
     */
    void cancelDocumentReadyTimer() {
        if (this.documentReadyTimer != null) {
            this.documentReadyTimer.cancel();
            this.documentReadyTimer.purge();
            this.documentReadyTimer = null;
        }
    }

    /**
     * Called when the page reports it is ready; the launch still waits until progress has reached
     * 100.
     */
    public void onDocumentLoaded() {
        Logger.verbose("RalnevanWebView", "Document loaded pingback received.");
        documentLoaded = true;
        maybeLaunchExperience();
    }

    /**
     * Launches at most once per presented page: all three conditions must hold, and launching
     * first cancels the timeout, sets experienceLaunched and hides the dialog. The values are
     * concatenated into script source, so JSON objects arrive as object literals, and the two
     * hooks are called only if the page defines them.
     */
    private void maybeLaunchExperience() {
        if (!this.experienceLaunched && documentLoaded && progressComplete) {
            cancelDocumentReadyTimer();

            experienceLaunched = true;
            progressDialogWasShown = false;

            dismissProgressDialog();

            callback.onExperienceLaunched();

            getSettings().setJavaScriptEnabled(true);
            runJavaScript("JSUIWindow.experienceName=" + experienceName);
            runJavaScript("JSUIWindow.experienceOptions=" + experienceOptions);
            runJavaScript("JSUIWindow.tabName=" + currentPage.tabName);
            runJavaScript("JSUIWindow.tabOptions=" + currentPage.tabOptions);
            runJavaScript("(JSUIWindow.onExperienceLaunched||function(){})()");
            runJavaScript("(JSUIWindow.onShown||function(){})()");
        }
    }

    /**
     * Before launch, any console error counts as a failed load and is reported as error -3; every
     * message is also logged at error or verbose level.
     */
    public void onConsoleMessage(String message, boolean isError) {
        if (isError && !this.experienceLaunched) {
            Logger.error("RalnevanWebView", "console.error() on document load. Tearing down WebView");
            callback.onError(-3, message);
        }

        if (isError) {
            Logger.error("RalnevanWebView", message);
        } else {
            Logger.verbose("RalnevanWebView", message);
        }
    }

    /**
     * One fragment is reused and reset on each show. It is re-added under the tag when it is not
     * added. Committing with state loss allows the show even after
     * onSaveInstanceState. initialProgress outside 0..100 is ignored, and 100 can trigger a
     * launch.
     */
    private void showProgressDialog(int initialProgress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("indeterminate", false);
            progressDialog.setArguments(args);
            progressDialog.setCancelable(false);
        }
        progressDialog.reset();

        if (progressDialog != null && !progressDialog.isAdded()) {
            FragmentTransaction ft = FragmentHelper.getFragmentManagerForActivity(activity).beginTransaction();

            Logger.info("RalnevanWebView", "ProgressDialogFragment show");
            ft.add(progressDialog, progressDialogTag);
            ft.commitAllowingStateLoss();

        }

        if (initialProgress >= 0 && initialProgress <= 100) {
            setProgress(initialProgress);
        }
    }

    /**
     * Dismisses with state loss so it still works after onSaveInstanceState; a dialog that is not
     * added is left alone.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isAdded()) {
            Logger.info("RalnevanWebView", "ProgressDialogFragment dismiss");
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Does nothing until showProgressDialog has created the fragment. Reaching 100 marks the load
     * complete and clears progressDialogWasShown, so a later resume will not bring the dialog
     * back.
     */
    private void setProgress(int progress) {
        if (progressDialog != null) {
            Logger.verbose("RalnevanWebView", "ProgressDialogFragment set progress to " + progress);
            progressDialog.setProgress(progress);
            if (progress >= 100) {
                progressDialogWasShown = false;
                progressComplete = true;
                maybeLaunchExperience();
            }
        }
    }

    /**
     * Records whether the dialog was on screen before hiding it; resumeProgressDialog uses that
     * record.
     */
    public void suspendProgressDialog() {
        progressDialogWasShown = (progressDialog != null && progressDialog.isAdded());
        dismissProgressDialog();
    }

    /**
     * Re-shows the dialog only if suspendProgressDialog saw it on screen and it is not on screen
     * now, restoring the saved progress; a load that already hit 100 stays hidden. The flag is
     * cleared first, so one suspend allows at most one re-show.
     */
    public void resumeProgressDialog() {
        if (progressDialogWasShown) {
            progressDialogWasShown = false;
            if (progressDialog == null || !progressDialog.isAdded()) {
                int progress = progressDialog.getProgress();
                if (progress < 100) {
                    showProgressDialog(progress);
                }
            }
        }

    }
}
