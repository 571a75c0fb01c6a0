package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.ActionResponseHandler;
import com.ralnevan.global.android.social.util.BooleanResponseHandler;
import com.ralnevan.global.android.social.util.RemoteNotificationResponseHandler;
import com.ralnevan.ww.android.social.RemoteNotificationHelper;

import java.util.List;

/**
 * Send remote notifications to users.
 *
 */
@PublicAPI
public class RemoteNotification extends CommonAPIBase {

    /**
     * <p>This callback handles the response to the {@link #send(String, com.ralnevan.global.android.data.RemoteNotificationPayload, com.ralnevan.global.android.social.common.RemoteNotification.ISendCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface ISendCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #send(String, RemoteNotificationPayload, com.ralnevan.global.android.social.common.RemoteNotification.ISendCallback)} call has completed.
         * The input to this method will include the payload of the remote notification response.</p>
         *
         * @param status Status of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when sending the remote notification.
         * @param response response received from the server, describing the message that was sent.
         */
        void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);

    }

    /**
     * <p>Send a remote notification to specified user.</p>
     *
     * @param recipientId  The user Id of the user to send the notification to.
     * @param data         The RemoteNotificationPayload Object. Make sure this Object is filled out before
     *                     sending it to the service.
     * @param completeCallback Completion routine called after sending the message.
     */
    public static void send(final String recipientId, final RemoteNotificationPayload data, final ISendCallback completeCallback) {
        // Sending goes through sendPayload, so an invalid session is reported through onError and
        // nothing is sent.
        __private.sendPayload(recipientId,data, new RemoteNotificationResponseHandler() {
            @Override
            public void onError(Error e) {
                Logger.error("RemoteNotification", "Error: ", e);
                completeCallback.onComplete(SimpleAPIStatus.error, e, null);
            }

            @Override
            public void onComplete(RemoteNotificationResponse response) {
                // response must be non-null on success, because its payload is read for the debug
                // log before the callback runs.
                Logger.debug("RemoteNotification", "Success: " + response + ", payload: " + response.getPayload());
                completeCallback.onComplete(SimpleAPIStatus.success, null, response);
            }
        });
    }

    /**
     * <p>This callback handles the response to the {@link #setRemoteNotificationsEnabled(boolean, com.ralnevan.global.android.social.common.RemoteNotification.ISetRemoteNotificationsEnabledCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface ISetRemoteNotificationsEnabledCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #setRemoteNotificationsEnabled(boolean, com.ralnevan.global.android.social.common.RemoteNotification.ISetRemoteNotificationsEnabledCallback)} call has completed.</p>
         *
         * @param status Status of the remote notification set - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when enabling remote notifications.
         */
        void onComplete(SimpleAPIStatus status, Error error);

    }

    /**
     * Callback form of __private.setRemoteNotificationsEnabled. Success carries a null error, and an
     * invalid session arrives as an error status.
     */
    public static void setRemoteNotificationsEnabled(final boolean enabled, final ISetRemoteNotificationsEnabledCallback completeCallback){
        __private.setRemoteNotificationsEnabled(enabled, new ActionResponseHandler() {
            @Override
            public void onError(Error error) {
                completeCallback.onComplete(SimpleAPIStatus.error, error);
            }

            @Override
            public void onComplete() {
                completeCallback.onComplete(SimpleAPIStatus.success, null);
            }
        });

    }

    /**
     * <p>This callback handles the response to the {@link #getRemoteNotificationsEnabled(com.ralnevan.global.android.social.common.RemoteNotification.IGetRemoteNotificationsEnabledCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface IGetRemoteNotificationsEnabledCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #getRemoteNotificationsEnabled(com.ralnevan.global.android.social.common.RemoteNotification.IGetRemoteNotificationsEnabledCallback)} call has completed.
         * The input to this method will include whether or not remote notifications are enabled for this user.</p>
         *
         * @param status Status of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when getting the status of remote notifications.
         * @param enabled Whether or not remote notifications are enabled for this user.
         */
        void onComplete(SimpleAPIStatus status, Error error, boolean enabled);

    }

    /**
     * <p>Gets whether or not the remote notifications are enabled by the app.</p>
     *
     * @param completeCallback Completion routine called after getting the value of enabled.
     */
    public static void getRemoteNotificationsEnabled(final IGetRemoteNotificationsEnabledCallback completeCallback){
        // On error enabled is reported as false, so false is meaningful only with a success
        // status.
        __private.fetchRemoteNotificationsEnabled(new BooleanResponseHandler() {
            @Override
            public void onError(Error error) {
                completeCallback.onComplete(SimpleAPIStatus.error, error, false);
            }

            @Override
            public void onSuccess(boolean enabled) {
                completeCallback.onComplete(SimpleAPIStatus.success, null, enabled);
            }
        }) ;
    }

    /**
     * Internal helpers. Here isLoggedIn is the method inherited from CommonAPIBase.__private.
     */
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {

        /**
         * <p>This callback handles the response to the {@link #sendRemoteNotification(String, String, int, String, String, String, String, List, List, com.ralnevan.global.android.social.common.RemoteNotification.__private.ISend2Callback)} and
         * {@link #sendRemoteNotificationToUser(com.ralnevan.global.android.data.User, String, int, String, String, String, String, List, List, com.ralnevan.global.android.social.common.RemoteNotification.__private.ISend2Callback)}API call.</p>
         *
         */
        @PrivateAPI
        public interface ISend2Callback {
            /**
             * <p>This method is executed after the asynchronous {@link #sendRemoteNotification(String, String, int, String, String, String, String, List, List, com.ralnevan.global.android.social.common.RemoteNotification.__private.ISend2Callback)} and
             * {@link #sendRemoteNotificationToUser(com.ralnevan.global.android.data.User, String, int, String, String, String, String, List, List, com.ralnevan.global.android.social.common.RemoteNotification.__private.ISend2Callback)} call has completed.
             * The input to this method will include the payload of the remote notification response.</p>
             *
             * <p>Special errors that may occur for this call:</p>
             *
             * <ul>
             *     <li>{@link com.ralnevan.global.android.lang.ErrorMap#INVALID_DATA}: The extras keys and extras values lists differ in length.</li>
             * </ul>
             *
             *
             * @param status Status of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
             * @param error The error that occurred when sending the remote notification.
             * @param response The server response after attempting to send a remote notification.
             */
            void onResult(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
        }

        /**
         * <p>
         *     Sends a remote notification to the user identified by userId.
         * </p>
         *
         * @param userId The user id of the user to which the notification will be sent.
         * @param message The simple message string to display.
         */
        public static void sendRemoteNotification(final String userId, final String message, final int badgeNumer, final String path, final String collapseKey, final String style, final String iconUrl, List<String> extrasKey, List<String> extrasValue, final ISend2Callback completeCallback) {

            // A null payload means the extras lists differ in length. It is reported as
            // INVALID_DATA without any request being made.
            RemoteNotificationPayload payload = buildPayload(message, badgeNumer, path, collapseKey,style, iconUrl, extrasKey, extrasValue);

            if(payload != null) {
                RemoteNotification.send(userId, payload, new ISendCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
                        completeCallback.onResult(status, error, response);
                    }
                });
            } else {
                // This callback runs before the method returns; the send path above may complete
                // later.
                completeCallback.onResult(SimpleAPIStatus.error,
                        new Error(ErrorMap.INVALID_DATA),
                        null);
            }
        }

        /**
         * Builds the payload from fixed fields plus paired extras. badge and sound are stored as
         * strings: badgeNumer 3 gives "3", and a null path gives "null" through string
         * concatenation. extrasKey and extrasValue must be non-null.
         */
        private static RemoteNotificationPayload buildPayload(String message, int badgeNumer, String path, String collapseKey, String style, String iconUrl, List<String> extrasKey, List<String> extrasValue) {
            RemoteNotificationPayload toRet = new RemoteNotificationPayload();
            toRet.setMessage(message);
            toRet.setStyle(style);
            toRet.setIconUrl(iconUrl);
            toRet.setCollapseKey(collapseKey);
            toRet.putExtra("badge", "" + badgeNumer);
            toRet.putExtra("sound", "" + path);
            // Pairs are matched by index, so keys [a, b] with values [x, y] add a=x and b=y.
            // Lengths 2 and 1 log an error and yield null instead of a partial payload.
            if(extrasKey.size() == extrasValue.size()) {
                for(int i = 0; i < extrasKey.size(); i++) {
                    toRet.putExtra(extrasKey.get(i), extrasValue.get(i));
                }
            } else {
                Logger.error("RemoteNotification", "extrasKeys and extrasValues do not have equal length");
                toRet = null;
            }
            return toRet;
        }

        /**
         * Same as sendRemoteNotification, with user.getId() as the recipient. user must be
         * non-null.
         */
        public static void sendRemoteNotificationToUser(final User user, final String message, final int badgeNumer, final String path, final String collapseKey, final String style, final String iconUrl, List<String> extrasKey, List<String> extrasValue, final ISend2Callback completeCallback){

            RemoteNotificationPayload payload = buildPayload(message, badgeNumer, path, collapseKey,style, iconUrl, extrasKey, extrasValue);

            if(payload != null) {
                RemoteNotification.send(user.getId(), payload, new ISendCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
                        completeCallback.onResult(status, error, response);
                    }
                });
            } else {
                completeCallback.onResult(SimpleAPIStatus.error,
                        new Error(ErrorMap.INVALID_DATA),
                        null);
            }
        }

        /**
         * <p>Sends the given payload as a remote notification to the destination user.</p>
         *
         * @param destination The user id of the recipient.
         * @param payload The notification payload to send.
         * @param responseHandler Handler called with the server response or an error.
         */
        public static void sendPayload(final String destination, final RemoteNotificationPayload payload, final RemoteNotificationResponseHandler responseHandler){
            // An invalid session is reported through onError before this method returns, and
            // nothing is sent.
            if (!isLoggedIn()) {
                Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("RemoteNotification", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
                responseHandler.onError(error);
            } else {
                // The helper takes the consumer key and app key before the network request, unlike
                // the FriendsApi calls.
                RemoteNotificationHelper.sendRemoteNotification(destination, payload, Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(),
                        Ralnevan.__private.createDefaultNetworkRequest(), responseHandler);
            }
        }

        /**
         * Set whether or not the remote notifications are enabled by the app. This operation will happen
         * asynchronously, and {@code responseHandler} will be called after the value has been set.
         *
         * @param enable True if remote notifications should be enabled for this device/app combo,
         *               false otherwise.
         * @param responseHandler Completion routine called after setting the value of enabled.
         */
        public static void setRemoteNotificationsEnabled(final boolean enable, final ActionResponseHandler responseHandler) {
            // As in sendPayload, an invalid session ends here without a request, and the value is
            // left unchanged.
            if (!isLoggedIn()) {
                Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("RemoteNotification", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
                responseHandler.onError(error);
            } else {
                RemoteNotificationHelper.setNotificationsEnabled(enable, Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(),
                        Ralnevan.__private.createDefaultNetworkRequest(), responseHandler);

            }
        }


        /**
         * <p>Gets whether or not the remote notifications are enabled by the app.</p>
         *
         * @param responseHandler Completion routine called after getting the value of enabled.
         */
        public static void fetchRemoteNotificationsEnabled(final BooleanResponseHandler responseHandler){
            // An invalid session is reported through onError, so the caller never receives a value
            // on this path.
            if (!isLoggedIn()) {
                Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("RemoteNotification", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
                responseHandler.onError(error);
            } else {
                RemoteNotificationHelper.getNotificationSettings(Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(),
                        Ralnevan.__private.createDefaultNetworkRequest(), responseHandler);
            }

        }

    }
}
