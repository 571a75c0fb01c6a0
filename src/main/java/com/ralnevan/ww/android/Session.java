package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * The current session: credentials, the logged-in user and the cookies that every request of the
 * session shares.
 */
public final class Session {
    private Credentials credentials;
    private User currentUser;
    private CookieStore cookieStore;

    public synchronized void update(Credentials credentials, User currentUser, CookieStore cookieStore) {
        this.credentials = credentials;
        this.currentUser = currentUser;
        this.cookieStore = cookieStore;
    }

    /**
     * True while the credentials hold an OAuth token, which logging out clears.
     */
    public synchronized boolean isLoggedIn() {
        return credentials != null && credentials.hasOAuthToken();
    }

    public synchronized Credentials getCredentials() {
        return credentials;
    }

    public synchronized User getCurrentUser() {
        return currentUser;
    }

    public synchronized CookieStore getCookieStore() {
        return cookieStore;
    }
}
