package com.ralnevan.global.android.social.util;

/**
 * Thrown when an API is called with a missing or invalid parameter.
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
    }

    /**
     * @param messageResId id of the string resource that describes the problem
     */
    public InvalidParameterException(int messageResId) {
        super("Invalid parameter, message resource " + messageResId);
    }
}
