/*
 * Passes user and friend lookup results from the SDK back to native code. Each nested proxy is
 * constructed with two native handles and implements one People callback interface. On completion
 * it calls the native method named like the proxy with those handles plus the SDK's arguments in
 * order. The handles are stored as longs and never interpreted in Java, so the native side must
 * keep them valid until the callback arrives.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;

import java.util.List;

public class PeopleProxies {

    /**
     * Current-user result; the User is forwarded as received.
     */
    public static class getCurrentUserCallback_Proxy implements People.IGetCurrentUserCallback {

        private static final String TAG = "getCurrentUserCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getCurrentUserCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, User user) {
            getCurrentUserCallback(pCallback, pResult, status, error, user);
        }
    }

    /**
     * Single user by id; same payload as the current-user proxy but a separate native entry point.
     */
    public static class getUserForIdCallback_Proxy implements People.IGetUserCallback {

        private static final String TAG = "getUserForIdCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getUserForIdCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, User user) {
            getUserForIdCallback(pCallback, pResult, status, error, user);
        }
    }

    /**
     * Batch lookup by ids, forwarding the whole List in one native call.
     */
    public static class getUsersForIdsCallback_Proxy implements People.IGetUsersCallback {

        private static final String TAG = "getUsersForIdsCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getUsersForIdsCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, List<User> users) {
            getUsersForIdsCallback(pCallback, pResult, status, error, users);
        }
    }

    /**
     * Paged friends list; startIndex and totalCount are passed through with the users, leaving
     * paging decisions to native code.
     */
    public static class getFriendsForUserCallback_Proxy implements People.IGetFriendsCallback {

        private static final String TAG = "getFriendsForUserCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getFriendsForUserCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, List<User> users,
                int startIndex, int totalCount) {
            getFriendsForUserCallback(pCallback, pResult, status, error, users, startIndex,
                    totalCount);
        }
    }

    /**
     * Implements the private friends-page interface, whose method is onResult rather than
     * onComplete.
     */
    public static class getFriendsWithGameForUserCallback_Proxy implements People.__private.IFriendsPageCallback {

        private static final String TAG = "getFriendsWithGameForUserCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getFriendsWithGameForUserCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onResult(SimpleAPIStatus status, Error error, List<User> friends,
                int offset, int limit) {
            // offset and limit are passed by position into the native parameters named startIndex
            // and totalCount.
            getFriendsWithGameForUserCallback(pCallback, pResult, status, error, friends, offset,
                    limit);
        }
    }

    /**
     * Native implementations take the two handles first, then the SDK's arguments in onComplete or
     * onResult order.
     */
    public static native void getCurrentUserCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, User user);

    public static native void getUserForIdCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, User user);

    public static native void getUsersForIdsCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, List<User> users);

    /**
     * Receives the paging values exactly as the SDK reported them; nothing here checks them
     * against the list size.
     */
    public static native void getFriendsForUserCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, List<User> users, int startIndex, int totalCount);

    public static native void getFriendsWithGameForUserCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, List<User> friends, int startIndex,
            int totalCount);

}
