package com.ralnevan.global.android.social.util;

/**
 * Thrown when the SDK is used before it has been configured properly.
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
