package com.ralnevan.ww.android.network.lang;

/**
 * Thrown when a request can't be signed because the credentials are missing or incomplete.
 */
public class InvalidCredentialsConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException(String message) {
        super(message);
    }
}
