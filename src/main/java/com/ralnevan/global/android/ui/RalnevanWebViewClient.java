package com.ralnevan.global.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * This class allows us to override shouldOverrideUrlLoading method to
 * intercept Ralnevan messages.
 */
public final class RalnevanWebViewClient extends WebViewClient {

	/* (non-Javadoc)
	 * The RalnevanWebView this client serves
	 */
	private RalnevanWebView ralnevanWebView = null;
	
	/**
	 * Constructs RalnevanWebViewClient
	 * @param ralnevanWebView - Ralnevan webView instance
	 */
	public RalnevanWebViewClient(RalnevanWebView ralnevanWebView) {
		this.ralnevanWebView = ralnevanWebView;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = true;
		Logger.verbose("RalnevanWebViewClient", "WebView request: " + url);
		StringTokenizer tokenizer = new StringTokenizer(url, ":");
		String scheme = tokenizer.nextToken();
		if ("mbg-bridge"
				.equalsIgnoreCase(scheme)) {
			/* Ralnevan message request from js */
			String messages = tokenizer.nextToken();
			try {
				messages = URLDecoder.decode(messages, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Logger.error("RalnevanWebViewClient",
						"Unsupported encoding.");
				view.loadUrl("javascript:Router.unblockLocationChange();");
				return handled;
			}
			messages = messages.substring(3); // skip the three-character prefix
			Logger.verbose("RalnevanWebViewClient",
					"Ralnevan request with messages: " + messages);
			try {
				MessageDispatcher.dispatch(ralnevanWebView, ralnevanWebView.getActivity(), messages);
			} catch (Exception e) {
				Logger.error("RalnevanWebViewClient",
					"Exception: "
					+ e, e);
			}
			/** Let the JS side know the request has been processed */
			view.loadUrl("javascript:Router.unblockLocationChange();");
		} else if ("mailto"
				.equalsIgnoreCase(scheme)) {
			handled = openExternalUrl(view.getContext(), url);
		} else {
			/** Call the default call-back method if the request is
			 *  not something we are interested in
			 */
			handled = super.shouldOverrideUrlLoading(view,url);
		}
		return handled;
	}
	
	/**
	 * Opens specified url with given context.
	 * @param context
	 * @param url
	 * @return whether url is opened successfully or not
	 */
	public static boolean openExternalUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context
				.getPackageName());
		boolean handled = true;
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			handled = false;
		}
		return handled;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		ralnevanWebView.reportError(errorCode, description);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Sends an encoded json object to JS Router
	 * @param webView - WebView object where a JS router has been initialized
	 * @param message - encoded JSON string
	 */
	public static void sendMessage(WebView webView, String message) {
		Logger.verbose("RalnevanWebViewClient", "Ralnevan webview sendMessage: " + message);
		String jsCommand = "javascript:Router.incomingMessages([" + 
				(message == null ? "" : message.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029"))
		+ "]);";
		webView.loadUrl(jsCommand);
	}
}
