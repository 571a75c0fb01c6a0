/*
 * Callback pair that delivers either a boolean result or an Error.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.lang.Error;

public interface BooleanResponseHandler {
    void onSuccess(boolean result);
    void onError(Error error);
}
