/*
 * Forwards blacklist query results from the SDK to native code through two proxies that store
 * native handles and call a matching native method from onComplete.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Blacklist;

import java.util.List;

public class BlacklistProxies {
    /**
     * Handles the is-user-blocked check; the SDK's boolean arrives in the native parameter named
     * blocked.
     */
    public static class checkBlacklistOfUserForUserCallback_Proxy implements
            Blacklist.__private.IIsBlockedUserCallback {

        private static final String TAG = "checkBlacklistOfUserForUserCallback_Proxy";
        private long pCallback;
        private long pResult;

        public checkBlacklistOfUserForUserCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, boolean blacklist) {
            checkBlacklistOfUserForUserCallback(pCallback, pResult, status, error, blacklist);
        }

    }
    
    /**
     * Handles a paged blacklist fetch: the user list plus startIndex and totalCount are passed
     * through untouched, so any paging arithmetic is left to native code.
     */
    public static class fetchBlacklistOfUserCallback_Proxy implements
            Blacklist.__private.ICheckBlacklist2Callback {

        private static final String TAG = "fetchBlacklistOfUserCallback_Proxy";
        private long pCallback;
        private long pResult;

        public fetchBlacklistOfUserCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int totalCount) {
            fetchBlacklistOfUserCallback(pCallback, pResult, status, error, users, startIndex, totalCount);
        }

    }
    
    /**
     * Native targets take the two handles first, then the SDK's arguments in the same order as the
     * proxy's onComplete.
     */
    public static native void checkBlacklistOfUserForUserCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, boolean blocked);
    
    public static native void fetchBlacklistOfUserCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, List<User> blocked, int startIndex, int totalCount);
}
