/*
 * Routes Appdata completion results back into native code. Each proxy class is built with two long
 * values and keeps them. When the Appdata layer calls its onComplete, it passes those values back
 * unchanged to the matching native static method declared here, together with the status, error
 * and lists. The Java side neither reads nor alters the status, error or lists before forwarding
 * them.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

public class AppdataProxies
{
    /**
     * Implemented in native code through JNI. The first two arguments are the values the proxy was
     * constructed with.
     */
    public static native void updateEntriesCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keysList);

    /**
     * Like updateEntriesCallback, but also carries the values list, passed exactly as received
     * next to the keys list.
     */
    public static native void getEntriesForKeysCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keysList, List<String> valuesList);

    public static native void deleteEntriesForKeysCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keysList);

    /**
     * Only the constructor assigns pCallback and pResult, so every onComplete call on one instance
     * forwards the same pair.
     */
    public static class updateEntriesCallback_Proxy implements Appdata.__private.IUpdateEntriesAsListsCallback
    {
        private final static String TAG = "updateEntriesCallback_Proxy";
        private long pCallback;
        private long pResult;

        public updateEntriesCallback_Proxy(long pCallback, long pResult)
        {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keysList)
        {
            // Runs on whatever thread the Appdata layer uses to call onComplete; no thread switch
            // happens here.
            updateEntriesCallback(pCallback, pResult, status, error, keysList);
        }

    }

    /**
     * Same shape as the update proxy, but it implements the two-list get interface and forwards
     * both lists.
     */
    public static class getEntriesForKeysCallback_Proxy implements Appdata.__private.IGetEntriesAsListsCallback
    {
        private final static String TAG = "getEntriesForKeysCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getEntriesForKeysCallback_Proxy(long pCallback, long pResult)
        {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keysList, List<String> valuesList)
        {
            getEntriesForKeysCallback(pCallback, pResult, status, error, keysList, valuesList);
        }

    }

    /**
     * Implements the public IDeleteEntriesCallback with onComplete, like the two __private
     * interfaces above.
     */
    public static class deleteEntriesForKeysCallback_Proxy implements Appdata.IDeleteEntriesCallback
    {
        private final static String TAG = "deleteEntriesForKeysCallback_Proxy";
        private long pCallback;
        private long pResult;

        public deleteEntriesForKeysCallback_Proxy(long pCallback, long pResult)
        {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keysList)
        {
            // Forwards the deleted keys list as received, with the stored pair.
            deleteEntriesForKeysCallback(pCallback, pResult, status, error, keysList);
        }

    }

}
