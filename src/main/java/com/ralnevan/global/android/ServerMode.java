/*
 * Lists the server environments, each carrying the host names of four backends: social, bank,
 * assets and webview. The values hold bare hosts with no scheme or path. The getters return the
 * current hosts. Only DEVELOPMENT can have them replaced at run time, through setDevelopmentUrls.
 * An enum constant exists once per class loader, so a replacement is seen by every caller that
 * reads DEVELOPMENT afterwards.
 */
package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;

/**
 * &lt;p&gt;
 * Enum representing the server mode.
 * 
 * @exclude
 *
 * @include
 *
 */
@PublicAPI
public enum ServerMode {
    
  PRODUCTION(  "production", "app.service.example", "bank.service.example", "assets.service.example", "webview.service.example"),
  SANDBOX(     "sandbox", "app-sandbox.service.example", "bank-sandbox.service.example", "assets-sandbox.service.example", "webview.sandbox.service.example"),
  STAGING(     "staging", "app.staging.service.example", "bank.staging.service.example", "assets.staging.service.example", "webview.service.example"),
  /**
   * DEVELOPMENT starts with the same four hosts as SANDBOX and keeps them until setDevelopmentUrls
   * is called on it.
   */
  DEVELOPMENT( "development", "app-sandbox.service.example", "bank-sandbox.service.example", "assets-sandbox.service.example", "webview.sandbox.service.example");  //-> Will point to sandbox until explicitly set
  
  private String name;
  private String socialServerUrl;
  private String bankServerUrl;
  private String assetsServerUrl;
  private String webviewUrl;
  
  ServerMode(String name, 
             String socialServerUrl, 
             String bankServerUrl, 
             String assetsServerUrl, 
             String webviewUrl) {
    this.name = name;
    this.socialServerUrl = socialServerUrl;
    this.bankServerUrl = bankServerUrl;
    this.assetsServerUrl = assetsServerUrl;
    this.webviewUrl = webviewUrl;
  }
  
  /**
   * Defines the URLs to be used for a development server configuration.
   * The request is ignored for any server mode other than DEVELOPMENT.
   * @param socialServerUrl
   * @param bankServerUrl 
   * @param assetsServerUrl
   * @param webviewUrl
   */
  public final void setDevelopmentUrls(String socialServerUrl, 
                                       String bankServerUrl, 
                                       String assetsServerUrl, 
                                       String webviewUrl) {
    // The check compares identity with the constant. Calling this on, say, PRODUCTION only logs a
    // warning and leaves all four hosts unchanged.
    if (this == DEVELOPMENT) {
      
      Logger.verbose("ServerMode", "Setting URLs for server mode " + toString());
      
      // All four hosts are replaced together with no null check, so a null argument makes the
      // matching getter return null.
      this.socialServerUrl =  socialServerUrl;
      this.bankServerUrl = bankServerUrl;
      this.assetsServerUrl = assetsServerUrl;
      this.webviewUrl = webviewUrl;
    }
    
    else {
      Logger.warn("ServerMode", "Ignoring request to set URLs for server mode " + toString());
    }
  }
  
  public final String getSocialServerUrl() { return this.socialServerUrl; }
  public final String getBankServerUrl() { return this.bankServerUrl; }
  public final String getAssetsServerUrl() { return this.assetsServerUrl; }
  public final String getWebviewUrl() { return this.webviewUrl; }
}
