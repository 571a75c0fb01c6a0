/*
 * Plain mutable holder for the start-up settings: each setter stores its value as given and each
 * getter returns it, with no checks, defaults or derived values, so every String reads null and
 * versionCode reads 0 until set.
 */
package com.ralnevan.ww.android;

/**
 * The settings the SDK was started with, plus the host app's version from its package.
 */
public final class AppConfig {
    /**
     * No method is synchronized, so values written on one thread and read on another need ordering
     * from the caller.
     */
    private String appKey;
    /**
     * appVersion is set apart from versionName and versionCode; nothing in this class keeps them
     * in step.
     */
    private String appVersion;
    private String socialServerUrl;
    private String bankServerUrl;
    private String consumerKey;
    private String consumerSecret;
    private int versionCode;
    private String versionName;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSocialServerUrl() {
        return socialServerUrl;
    }

    public void setSocialServerUrl(String socialServerUrl) {
        this.socialServerUrl = socialServerUrl;
    }

    public String getBankServerUrl() {
        return bankServerUrl;
    }

    public void setBankServerUrl(String bankServerUrl) {
        this.bankServerUrl = bankServerUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
