package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.OAuthSigner;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sends requests of one API version with the session's cookies, to the base URL plus the
 * request's path plus its query. Version 1 (social) requests carry an OAuth 1.0 header signed with
 * the credentials, version 2 (bank) requests the OAuth 2.0 token as a bearer token.
 */
public final class ApiClient {
    private final int version;
    private final Credentials credentials;
    private final List<Header> headers;
    private CookieStore cookieStore;
    private String baseUrl = "";
    private String oauth2Token;

    ApiClient(int version, Credentials credentials, CookieStore cookieStore, List<Header> headers) {
        this.version = version;
        this.credentials = credentials;
        this.cookieStore = cookieStore;
        this.headers = headers;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Replaces the credentials' OAuth 2.0 token for the requests this client sends.
     */
    public void setOAuth2Token(String oauth2Token) {
        this.oauth2Token = oauth2Token;
    }

    public void send(HttpRequest request, ResponseHandler handler) {
        HttpUriRequest uriRequest = request.getUriRequest(baseUrl);
        for (Header header : headers) {
            uriRequest.addHeader(header);
        }
        String token = oauth2Token != null ? oauth2Token : credentials.getOAuth2Token();
        if (version == 1) {
            // The signed URL is the one without the query; the query and form parameters are signed
            // as parameters.
            uriRequest.setHeader("Authorization", new OAuthSigner(credentials).buildAuthorizationHeader(
                            request.getMethod(), baseUrl + request.getPath(), request.getSignedParams()));
        } else if (token != null && token.length() > 0) {
            uriRequest.setHeader("Authorization", "Bearer " + token);
        }
        HttpClient.dispatch(uriRequest, cookieStore, handler);
    }
}
