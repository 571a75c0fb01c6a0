package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * Creates the NetworkRequest for a session; HttpNetworkRequest is the default.
 */
public interface NetworkFactory {
    NetworkRequest create(Credentials credentials, CookieStore cookieStore, String analyticsSessionId,
                    String targetUrl, String appKey, String appVersion, String sdkVersion);
}
