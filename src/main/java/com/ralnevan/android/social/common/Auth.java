package com.ralnevan.android.social.common;

import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * The Ralnevan Authentication API.
 *
 */
@Deprecated
public final class Auth {

    /**
     * This interface must be implemented in order to receive callbacks
     * from the authorizeToken function.
     *
     */
    @Deprecated
    public interface OnAuthorizeTokenComplete {
        /**
         * Callback function when authorizing token completes successfully.
         *
         * @param oauthVerifier Verifier returned for the authorized token.
         */
        void onSuccess(String oauthVerifier);

        /**
         * Callback function on error.
         *
         * @param error the error that caused the failure
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * This API authorizes the given token.
     *
     * @param authToken The token to authorize.
     * @param onComplete A function to be called when authorize token completes.
     */
    public static void authorizeToken(String authToken,
                                      final OnAuthorizeTokenComplete onComplete) {
        // Thin adapter over the global Auth call. The verifier string reaches onSuccess unchanged,
        // and errors are rebuilt from code and description only.
        com.ralnevan.global.android.social.common.Auth.authorizeToken(
                authToken,
                new IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler() {

                    @Override
                    public void onComplete(String verifier) {
                        onComplete.onSuccess(verifier);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        // No other data from the global error is kept.
                        com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                        onComplete.onError(newError);
                    }
                });
    }
}
