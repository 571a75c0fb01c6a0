package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is used before it is ready.
 */
@Deprecated
public class SDKException extends Exception {
    public SDKException(String message) {
        super(message);
    }
}
