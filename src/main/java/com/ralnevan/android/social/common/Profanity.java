package com.ralnevan.android.social.common;

import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * The Ralnevan Profanity API.
 * <p/>
 * The Ralnevan Profanity API is used to validate text before display.
 *
 */
@Deprecated
public final class Profanity {

    /**
     * OnCheckProfanityComplete interface for callback function on checkProfanity.
     */
    @Deprecated
    public interface OnCheckProfanityComplete {

        /**
         * Callback function on successful completion.
         *
         * @param result the boolean result from the Check Profanity call.
         */
        void onSuccess(boolean result);

        /**
         * Callback function on error.
         *
         * @param error the error that caused the failure
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Test to see if the provided text breaches the profanity filter.
     *
     * @param text the string to be queried
     * @param onComplete A function to be called when checkProfanity completes.
     */
    public static void checkProfanity(String text,
                                      final OnCheckProfanityComplete onComplete) {
        // Thin adapter over the global Profanity call. The boolean is passed to onSuccess
        // unchanged, and errors keep only code and description.
        com.ralnevan.global.android.social.common.Profanity.checkProfanity(
                text,
                new IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler() {

                    @Override
                    public void onComplete(boolean valid) {
                        onComplete.onSuccess(valid);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        // A new error object is built because the callback interface uses the
                        // com.ralnevan.android.Error type, not the global one.
                        com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                        onComplete.onError(newError);
                    }
                });

    }

}
