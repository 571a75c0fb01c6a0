package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicHeader;

/**
 * The default NetworkRequest. Its clients share the credentials and the cookie store, and every
 * request names the analytics session, the target, the app and the SDK in its headers.
 */
public class HttpNetworkRequest implements NetworkRequest {
    private final Credentials credentials;
    private final CookieStore cookieStore;
    private final List<Header> headers = new ArrayList<Header>();

    public HttpNetworkRequest(Credentials credentials, CookieStore cookieStore, String analyticsSessionId,
                    String targetUrl, String appKey, String appVersion, String sdkVersion) {
        this.credentials = credentials;
        this.cookieStore = cookieStore;
        String[] values = { analyticsSessionId, targetUrl, appKey, appVersion, sdkVersion };
        String[] names = { "X-Analytics-Session", "X-Target", "X-App-Key", "X-App-Version", "X-Sdk-Version" };
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                headers.add(new BasicHeader(names[i], values[i]));
            }
        }
    }

    /**
     * Version 1 needs the consumer key and secret to sign with; both versions need credentials.
     */
    @Override
    public ApiClient getApiClient(int version) throws InvalidCredentialsConfigurationException {
        if (credentials == null || (version != 1 && version != 2) || (version == 1
                        && (isEmpty(credentials.getConsumerKey()) || isEmpty(credentials.getConsumerSecret())))) {
            throw new InvalidCredentialsConfigurationException("No credentials for API version " + version);
        }
        return new ApiClient(version, credentials, cookieStore, headers);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
