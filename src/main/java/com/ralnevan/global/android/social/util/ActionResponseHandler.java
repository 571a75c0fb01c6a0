/*
 * Callback pair for a data-free action: completion, or an Error.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.lang.Error;

public interface ActionResponseHandler {
    void onComplete();
    void onError(Error error);
}
