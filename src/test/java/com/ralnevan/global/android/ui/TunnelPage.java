package com.ralnevan.global.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.ralnevan.test.GameHost;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the page (whose script is the web-view server's) in the web view that the SDK
 * shows: navigates to the tunnel's URLs as the page's script would, and reads what the SDK loads
 * back into the page. Test classes that read what was loaded register {@link Recorder}.
 */
public final class TunnelPage {

  /** Keeps every URL loaded into a web view, in order (ShadowWebView keeps only the last). */
  @Implements(WebView.class)
  public static class Recorder extends ShadowWebView {
    final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      loaded.add(url);
      super.loadUrl(url);
    }
  }

  private static int calls;

  private TunnelPage() {
  }

  /** The web view that the SDK's screen shows now (the SDK keeps it in a private static). */
  public static RalnevanWebView view() {
    return ReflectionHelpers.getStaticField(WebViewHelper.class, "webView");
  }

  static List<String> loaded() {
    return ((Recorder) Shadow.extract(view())).loaded;
  }

  /** The dialog that holds the web view. */
  static Dialog dialog() {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.getWindow().getDecorView() == view().getRootView()) {
        return d;
      }
    }
    return null;
  }

  /** Waits until the page came from the web-view server. */
  static void load() {
    GameHost.await("page load", () -> view() != null
        && loaded().stream().anyMatch(u -> u.contains("/android/3/en/pages/")));
  }

  /** The page finishes loading: the engine reports full progress, the page's script its pingback. */
  static void launch() throws Exception {
    load();
    shadowOf((WebView) view()).getWebChromeClient().onProgressChanged(view(), 100);
    send("{\"interface\":\"JSUIWindow\",\"method\":\"documentLoaded\"}");
  }

  /** The page navigates to a tunnel URL carrying these messages (a JSON array or its items). */
  public static void send(String messages) throws Exception {
    String array = messages.startsWith("[") ? messages : "[" + messages + "]";
    shadowOf((WebView) view()).getWebViewClient().shouldOverrideUrlLoading(view(),
        "mbg-bridge:" + URLEncoder.encode("///" + array, "utf-8"));
  }

  /** Calls interface.method with a callback as the last parameter; returns the answer's values. */
  static JSONArray call(String iface, String method, Object... params) throws Exception {
    String callback = "cb" + (++calls);
    JSONArray values = new JSONArray();
    for (Object p : params) {
      values.put(p);
    }
    values.put(callback);
    send(new JSONObject().put("interface", iface).put("method", method)
        .put("functions", new JSONArray().put(params.length)).put("parameterValues", values).toString());
    JSONObject[] answer = new JSONObject[1];
    GameHost.await(iface + "_" + method, () -> (answer[0] = answer(callback)) != null);
    return answer[0].getJSONArray("parameterValues");
  }

  /** The message that the SDK sent to the page's callback, or null. */
  static JSONObject answer(String callback) {
    String prefix = "javascript:Router.incomingMessages(";
    for (String url : loaded()) {
      if (url.startsWith(prefix)) {
        try {
          JSONObject message = new JSONArray(url.substring(prefix.length(), url.length() - 2)).getJSONObject(0);
          if (callback.equals(message.optString("callback"))) {
            return message;
          }
        } catch (JSONException e) {
          throw new AssertionError("not JSON: " + url, e);
        }
      }
    }
    return null;
  }
}
