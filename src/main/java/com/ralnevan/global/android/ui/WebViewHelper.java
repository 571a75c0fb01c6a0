/*
 * Keeps one static RalnevanWebView reference so other parts of the SDK can use it to open pages,
 * show a list of pages, reload or quit. Each call does nothing until setWebView has stored a
 * non-null view.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to interact with the WebView wrapper from other parts of the SDK.
 */
public final class WebViewHelper {

  /**
   * Each setWebView call replaces this reference; passing null makes every helper a no-op again.
   */
  private static RalnevanWebView webView = null;

  public static void setWebView(RalnevanWebView webView) {
    WebViewHelper.webView = webView;
  }

  public static void openPage(Activity activity, String page) {
    if (webView != null) {
      webView.presentPage(activity, page);
    }
  }

  public static void openPageInBackground(Activity activity, String page) {
    if (webView != null) {
      webView.showPage(activity, page);
    }
  }

  public static void showStartPage() {
    if (webView != null) {
      webView.forwardMessage(RalnevanWebViewActivityShard.createDismissResult());
    }
  }

  public static void showPages(List<String> pages) {
    if (webView != null) {
      // The list is forwarded as a new ArrayList, so later changes to the caller's list are not
      // seen.
      webView.forwardMessage(new ArrayList(pages));
    }
  }

  public static void reload() {
    if (webView != null) {
      webView.onDocumentLoaded();
    }
  }

  public static void quitApplication(Activity activity) {
    if (webView != null) {
      webView.forwardQuitApplication(activity);
    }
  }

  public static void openInBrowser(Activity activity, String url) {
    // This starts an ACTION_VIEW intent for the URL on the given activity, but only while a web
    // view is registered.
    if (webView != null) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
  }
}
