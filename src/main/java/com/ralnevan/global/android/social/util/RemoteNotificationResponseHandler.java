/*
 * Callback pair that receives a RemoteNotificationResponse on completion or an Error on failure.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;

public interface RemoteNotificationResponseHandler {
    void onComplete(RemoteNotificationResponse response);
    void onError(Error error);
}
