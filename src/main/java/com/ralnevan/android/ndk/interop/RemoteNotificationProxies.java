/*
 * Carries remote-notification setting and send results from the SDK to native code. Each of the
 * three proxies stores two native handles at construction. When the SDK reports back, the proxy
 * calls the same-named native method with those handles followed by the SDK's arguments.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;

public class RemoteNotificationProxies {
    /**
     * Setting the enabled flag reports only status and error, so no payload is forwarded.
     */
    public static class setRemoteNotificationsEnabledCallback_Proxy implements
            RemoteNotification.ISetRemoteNotificationsEnabledCallback {

        private static final String TAG = "setRemoteNotificationsEnabledCallback_Proxy";
        /**
         * Native handles, stored but never read in Java.
         */
        private long pCallback;
        private long pResult;

        public setRemoteNotificationsEnabledCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error) {
            setRemoteNotificationsEnabledCallback(pCallback, pResult, status, error);
        }
    }

    /**
     * Forwards the current enabled flag as a Java boolean, which JNI receives as jboolean.
     */
    public static class getRemoteNotificationsEnabledCallback_Proxy implements
            RemoteNotification.IGetRemoteNotificationsEnabledCallback {

        private static final String TAG = "getRemoteNotificationsEnabledCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getRemoteNotificationsEnabledCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, boolean enabled) {
            getRemoteNotificationsEnabledCallback(pCallback, pResult, status, error, enabled);
        }
    }

    /**
     * Implements a private interface whose method is onResult; the RemoteNotificationResponse goes
     * to native code unchanged.
     */
    public static class sendToUserCallback_Proxy implements RemoteNotification.__private.ISend2Callback {

        private static final String TAG = "sendToUserCallback_Proxy";
        private long pCallback;
        private long pResult;

        public sendToUserCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onResult(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
            // Runs on whichever thread the SDK uses to call onResult, since the native call is
            // made directly.
            sendToUserCallback(pCallback, pResult, status, error, response);
        }
    }

    /**
     * Native targets; parameter order matches the proxies' calls above, handles first.
     */
    public static native void setRemoteNotificationsEnabledCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error);

    public static native void getRemoteNotificationsEnabledCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, boolean enabled);

    public static native void sendToUserCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
}
