package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.ProfanityChecker;

/**
 * Checks if text contains vulgar language.
 *
 */
@PublicAPI
public class Profanity extends CommonAPIBase {

    /**
     * <p>This callback handles the response to the {@link #checkProfanity(String, com.ralnevan.global.android.social.common.Profanity.ICheckProfanityCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface ICheckProfanityCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #checkProfanity(String, com.ralnevan.global.android.social.common.Profanity.ICheckProfanityCallback)} call has completed.
         * The input to this method will include boolean of the acceptance of the text.</p>
         *
         * @param status Status of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when checking profanity.
         * @param isValid the acceptance of the text.
         */
        void onComplete(SimpleAPIStatus status, Error error, boolean isValid);
    }

    /**
     * <p>Checks for vulgar or inappropriate language in a string.</p>
     *
     * @param text        the string to check.
     * @param completeCallback Completion routine called after checking profanity
     */
    public static void checkProfanity(final String text, final ICheckProfanityCallback completeCallback) {
        // On error isValid is false. A false value therefore means rejected text only when the
        // status is success.
        Profanity.checkProfanity(text, new IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler() {
            @Override
            public void onComplete(boolean str) {
                completeCallback.onComplete(SimpleAPIStatus.success, null, str);
            }

            @Override
            public void onError(Error error) {
               completeCallback.onComplete(SimpleAPIStatus.error, error, false);
            }
        });
    }

    public static void checkProfanity(final String text, final IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler responseHandler) {
        // No session check is made here. Only a parameter rejection is caught; it is reported as
        // COMMON_APIMETHOD_INVALID_ARGUMENT through onError before this method returns.
        try {
            ProfanityChecker.checkProfanity(
                    text,
                    Ralnevan.__private.createDefaultNetworkRequest(),
                    Ralnevan.__private.getSocialConsumerKey(),
                    Ralnevan.getInstance().getAppKey(),
                    responseHandler);
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            // The log line uses the error's own description rather than a string resource.
            Logger.error("Profanity", error.getDescription(), error);
            responseHandler.onError(error);
        }
    }
}
