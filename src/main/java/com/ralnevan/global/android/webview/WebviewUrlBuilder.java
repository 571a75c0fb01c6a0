/*
 * Builds webview page addresses from the current server mode's webview host and the device
 * language, falling back to English when the language is not listed as supported.
 */
package com.ralnevan.global.android.webview;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

import java.util.Locale;

/**
 * @exclude
 */
public final class WebviewUrlBuilder {

  public static String getBaseUrl() {
    return "http://" + Ralnevan.getInstance().getServerMode().getWebviewUrl() + "/android/3/";
  }
  
  public static String buildPageUrl(String page) {
    String language = Locale.getDefault().getLanguage();
    StringBuilder builder = new StringBuilder();
    Context context = Ralnevan.__private.getAppContext();
    int stringId = Ralnevan.__private.getStringId("supportedLanguages");
    // The supportedLanguages resource is split on single spaces, and each entry is compared by
    // exact string equality with the language code from the default Locale.
    String[] supportedLanguages = TextUtils.split(context.getString(stringId), " ");
    boolean found = false;
    for (String locale : supportedLanguages){
      if(locale.equals(language)){
        found = true;
        break;
      }
    }
    if(!found){
      Logger.error("WebviewUrlBuilder", "Locale "+language +" not supported");
      language = "en";
    } 
    builder.append(language)
           .append("/pages")
           .append("/")
           .append(page);
    String url = builder.toString();
    url = getBaseUrl() + url;
    return url;
  }
}
