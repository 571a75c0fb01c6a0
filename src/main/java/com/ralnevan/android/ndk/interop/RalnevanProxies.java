/*
 * Registers and removes SDK notification observers for native code; each notification's observer
 * reference and payload go, with the captured cbPtr, to MBRalnevanUIVisibleNotification_Post.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.Ralnevan;

public class RalnevanProxies {
    public static void MBRalnevanUIVisibleNotification_AddObserver(final long cbPtr,
            long observerRef, String name) {

        // The anonymous observer keeps cbPtr, so that pointer must stay valid until the observer
        // is removed.
        Ralnevan.__private.addNotificationObserver(observerRef, name, new Ralnevan.__private.IRalnevanNotificationObserverCallback() {
            @Override
            public void onNotification(long ref, Object notification) {
                MBRalnevanUIVisibleNotification_Post(cbPtr, ref, notification);
            }
        });
    }

    public static void MBRalnevanUIVisibleNotification_RemoveObserver(long observerRef) {
        Ralnevan.__private.removeNotificationObserver(observerRef);
    }

    public static native void MBRalnevanUIVisibleNotification_Post(long cbPtr, long observerRef, Object notification);
}
