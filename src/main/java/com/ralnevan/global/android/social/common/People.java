package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.FriendsApi;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The People module is used to fetch information about users and their friends.</p>
 *
 */
@PublicAPI
public class People extends CommonAPIBase {

    /**
     * <p>This callback handles the response to the {@link #getCurrentUser(com.ralnevan.global.android.social.common.People.IGetCurrentUserCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface IGetCurrentUserCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #getCurrentUser(com.ralnevan.global.android.social.common.People.IGetCurrentUserCallback)}
         * call has completed. The input to this method will include the User object for the current User.</p>
         *
         * @param status Result of the current User fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when fetching the current User.
         * @param user The current User.
         */
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    /**
     * <p>Get the current user, the user who is currently signed in.</p>
     *
     * <p>
     * If the user is not signed in, the callback receives an <code>error</code> status and a null user.
     * </p>
     *
     * @param completeCallback Completion routine called after fetching current User to process any errors
     *                         encountered, and to handle the current User.
     */
    public static void getCurrentUser(final IGetCurrentUserCallback completeCallback) {
        // When logged in, the user held by the session is returned directly. The server is asked
        // only when the session has no user yet.
        if(Ralnevan.__private.isLoggedIn()) {
            User u = Ralnevan.__private.getSession().getCurrentUser();
            // This uses the handler-based overload, which checks the session again. Any of its
            // failures reach the callback as an error status with a null user.
            if (u == null) {
                People.getCurrentUser(new IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
                    @Override
                    public void onComplete(User data) {
                        completeCallback.onComplete(SimpleAPIStatus.success, null, data);
                    }

                    @Override
                    public void onError(Error error) {
                        completeCallback.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
            }else{
                MBUParcelableUser.fromJson(u.toJson());
                // The cached path calls the callback before this method returns, on the caller's
                // thread.
                completeCallback.onComplete(SimpleAPIStatus.success, null, u);
            }
            // This return keeps the not-logged-in branch below from also running, so the callback
            // fires exactly once.
            return;
        }
        // Not logged in: the status is error, but the Error argument is null here. Callers must
        // test the status rather than the error object.
        Logger.error("People:", "Not Logged in");
        completeCallback.onComplete(SimpleAPIStatus.error, null, null);
    }

    /**
     * Handler form behind the callback overload. An invalid session or a credentials configuration
     * failure is reported through onError before this method returns. Otherwise the request goes
     * to FriendsApi with the social consumer key and the app key.
     */
    public static void getCurrentUser(final IRalnevanHttpResponseHandler.OnGetUserResponseHandler responseHandler) {
        if (!__private.isLoggedIn()) {

            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
            responseHandler.onError(error);

        } else {
            try {
                FriendsApi.getCurrentUser(Ralnevan.__private.createDefaultNetworkRequest(),
                        Ralnevan.__private.getSocialConsumerKey(),
                        Ralnevan.getInstance().getAppKey(), responseHandler);
            } catch (InvalidCredentialsConfigurationException e) {
                // A credentials configuration failure is reported as RALNEVAN_NOT_INITIALIZED,
                // wrapping the exception, and logged under the invalid_session message.
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
                Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
                responseHandler.onError(error);
            }
        }
    }

    /**
     * <p>This callback handles the response to the {@link #getUser(String, com.ralnevan.global.android.social.common.People.IGetUserCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface IGetUserCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #getUser(String, com.ralnevan.global.android.social.common.People.IGetUserCallback)}
         * call has completed. The input to this method will include the User object for the desired User.</p>
         *
         * @param status Result of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when fetching the User.
         * @param user The desired User.
         */
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    /**
     * <p>Get the user object information for a user.</p>
     *
     * @param userId  The Ralnevan-assigned user ID.
     * @param completeCallback Completion routine called after fetching User to process any errors encountered, and to handle the desired User.
     */
    public static void getUser(final String userId, final IGetUserCallback completeCallback) {
        // Adapts the handler result to the callback. Success carries the user, which is null when
        // the lookup found nothing. Error always carries a null user.
        getUser(userId, new IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
            @Override
            public void onComplete(User data) {
                completeCallback.onComplete(SimpleAPIStatus.success, null, data);
            }

            @Override
            public void onError(Error error) {
                completeCallback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Single-user lookup built on getUsers with a one-element list. The session is checked here
     * too, so an invalid session is reported without starting the batch call.
     */
    public static void getUser(final String userId, final IRalnevanHttpResponseHandler.OnGetUserResponseHandler responseHandler) {
        List<String> userIds = new ArrayList<String>();
        userIds.add(userId);
        if (!__private.isLoggedIn()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
            responseHandler.onError(error);
        } else {
            People.getUsers(userIds, new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
                @Override
                public void onComplete(List<User> rd, PageOptionsResult pageOptionsResult) {
                    // A null or empty list still completes as success, with a null user; only
                    // onError signals failure. Entries after the first are ignored.
                    if(rd != null && rd.size() > 0) {
                        responseHandler.onComplete(rd.get(0));
                    } else {
                        responseHandler.onComplete(null);
                    }
                }

                @Override
                public void onError(Error error) {
                    responseHandler.onError(error);
                }
            });
        }
    }

    /**
     * <p>This callback handles the response to the {@link #getUsers(java.util.List, com.ralnevan.global.android.social.common.People.IGetUsersCallback)} API call.</p>
     *
     */
    @PublicAPI
    public interface IGetUsersCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #getUsers(java.util.List, com.ralnevan.global.android.social.common.People.IGetUsersCallback)} call has completed.
         * The input to this method will include the List&lt;User&gt; object for the desired Users.</p>
         *
         * @param status Result of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when fetching the users.
         * @param users A list of user objects for the desired Users.
         */
        void onComplete(SimpleAPIStatus status, Error error, List<User> users);
    }


    /**
     * <p>Retrieve user objects for multiple ralnevan user ids.</p>
     *
     * @param userIds  List of user IDs to fetch.
     * @param completeCallback Completion routine called after fetching Users to process any errors encountered, and to handle the desired Users.
     */
    public static void getUsers(final List<String> userIds, final IGetUsersCallback completeCallback) {
        // The list is passed through unchanged, so it may be null or hold fewer users than
        // requested. The paging result is dropped.
        People.getUsers(userIds, new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
            @Override
            public void onComplete(List<User> rd, PageOptionsResult pageOptionsResult) {
                    completeCallback.onComplete(SimpleAPIStatus.success, null, rd);
            }

            @Override
            public void onError(Error error) {
                completeCallback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * An invalid session is reported before any request is built. A parameter rejection from
     * FriendsApi is mapped to COMMON_APIMETHOD_INVALID_ARGUMENT. Both are delivered through
     * onError before this method returns.
     */
    public static void getUsers(final List<String> userIds, final IRalnevanHttpResponseHandler.OnGetUsersResponseHandler responseHandler) {
        if (!__private.isLoggedIn()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
            responseHandler.onError(error);
        } else {
            try {
                FriendsApi.getUsers(userIds, Ralnevan.__private.createDefaultNetworkRequest(),
                        Ralnevan.__private.getSocialConsumerKey(),
                        Ralnevan.getInstance().getAppKey(), responseHandler);
            } catch (InvalidParameterException e) {
                // Every parameter rejection is logged under the missing_userid message, whatever
                // the rejected parameter was.
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("missing_userid")), error);
                responseHandler.onError(error);
            }
        }
    }


    /**
     * <p>This callback handles the response to the {@link #getFriends(String, int, int, com.ralnevan.global.android.social.common.People.IGetFriendsCallback)}
     * or {@link #getFriends(com.ralnevan.global.android.data.User, int, int, com.ralnevan.global.android.social.common.People.IGetFriendsCallback)}
     * API call.</p>
     *
     */
    @PublicAPI
    public interface IGetFriendsCallback {
        /**
         * <p>This method is executed after the asynchronous {@link #getFriends(String, int, int, com.ralnevan.global.android.social.common.People.IGetFriendsCallback)}
         * or {@link #getFriends(com.ralnevan.global.android.data.User, int, int, com.ralnevan.global.android.social.common.People.IGetFriendsCallback)}
         * call has completed. The input to this method will include the List&lt;User&gt; object for the desired Users.</p>
         *
         * @param status Result of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when fetching the Friends.
         * @param friends A list of user objects for the Users.
         * @param startIndex                The start index of the returned results, or -1 on error.
         * @param totalCount                The total count of results for the request, or -1 on error.
         */
        void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int startIndex, int totalCount);
    }

    /**
     * <p>Get the list of friends for a particular Ralnevan user.</p>
     *
     * @param userId  The Ralnevan-assigned user ID whose friends to fetch.
     * @param pageSize  The number of elements to return.
     * @param start  The start of the requested results.
     * @param completeCallback Completion routine called after fetching Users to process any errors encountered, and to handle the desired Users.
     */
    public static void getFriends(final String userId, final int pageSize, final int start, final IGetFriendsCallback completeCallback) {
        // PagingOption takes start first and pageSize second, the reverse of this method's
        // parameter order. For example, pageSize 20 with start 40 becomes new PagingOption(40,
        // 20).
        People.getFriends(userId, new PagingOption(start, pageSize), new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
            @Override
            public void onComplete(List<User> rd, PageOptionsResult pageOptionsResults) {
                // startIndex and totalCount come from the paging result. The error path below uses
                // -1 for both, so a non-negative pair marks success.
                completeCallback.onComplete(SimpleAPIStatus.success, null, rd, pageOptionsResults.getStart(), pageOptionsResults.getTotal());
            }

            @Override
            public void onError(Error error) {
                completeCallback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
            }
        });
    }

    /**
     * <p>Get the list of friends for a particular Ralnevan user.</p>
     *
     * @param user The User object of the user whose friends to fetch.
     * @param pageSize  The number of elements to return.
     * @param start  The start of the requested results.
     * @param completeCallback Completion routine called after fetching Users to process any errors encountered, and to handle the desired Friends.
     */
    public static void getFriends(final User user, final int pageSize, final int start, final IGetFriendsCallback completeCallback) {
        // user must be non-null. Only its id is used, so this behaves exactly like the String
        // overload.
        People.getFriends(user.getId(), pageSize, start, completeCallback);
    }

    /**
     * Handler form shared by both getFriends callback overloads. Three outcomes are reported
     * through onError before this method returns: an invalid session, a parameter the API rejects,
     * and a credentials configuration failure.
     */
    public static void getFriends(final String userId, final PagingOption pagingOption, final IRalnevanHttpResponseHandler.OnGetUsersResponseHandler responseHandler) {
        if (!People.__private.isLoggedIn()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
            responseHandler.onError(error);
        } else {
            try {
                FriendsApi.getFriends(userId, pagingOption, Ralnevan.__private.createDefaultNetworkRequest(),
                        Ralnevan.__private.getSocialConsumerKey(),
                        Ralnevan.getInstance().getAppKey(), responseHandler);
            } catch (InvalidParameterException e) {
                // A rejected parameter, such as the user id, becomes
                // COMMON_APIMETHOD_INVALID_ARGUMENT, wrapping the exception.
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("missing_userid")), error);
                responseHandler.onError(error);
            } catch (InvalidCredentialsConfigurationException e) {
                // A credentials configuration failure becomes RALNEVAN_NOT_INITIALIZED, as in
                // getCurrentUser.
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
                Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
                responseHandler.onError(error);
            }
        }
    }

    /**
     * <p>This callback handles the response to the
     * {@link #getFriendsWithGame(String, int, int, com.ralnevan.global.android.social.common.People.IGetFriendsWithGameCallback)}
     * API call.</p>
     *
     */
    @PublicAPI
    public interface IGetFriendsWithGameCallback {
        /**
         * <p>This method is executed after the asynchronous
         * {@link #getFriendsWithGame(String, int, int, com.ralnevan.global.android.social.common.People.IGetFriendsWithGameCallback)}
         * call has completed. The input to this method will include the List&lt;User&gt; object for the desired Users.</p>
         *
         * @param status Result of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
         * @param error The error that occurred when fetching the Friends.
         * @param friends A list of user objects for the Users.
         * @param startIndex                The start index of the returned results, or -1 on error.
         * @param totalCount                The total count of results for the request, or -1 on error.
         */
        void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int startIndex, int totalCount);
    }

    /**
     * <p>Get the list of friends for a particular Ralnevan user who are also playing the current game.</p>
     *
     * @param userId The Ralnevan-assigned user ID whose friends to fetch.
     * @param pageSize  The number of elements to return.
     * @param start  The start of the requested results.
     * @param completeCallback Completion routine called after fetching Users to process any errors encountered,
     * and to handle the desired Users.
     */
    public static void getFriendsWithGame(final String userId, final int pageSize, final int start,
                                          final IGetFriendsWithGameCallback completeCallback) {
        // As in getFriends, start is passed before pageSize, and error results report -1 for both
        // paging values.
        People.getFriendsWithGame(userId, new PagingOption(start, pageSize),
                new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
                    @Override
                    public void onComplete(List<User> rd, PageOptionsResult pageOptionsResults) {
                        completeCallback.onComplete(SimpleAPIStatus.success, null, rd, pageOptionsResults.getStart(), pageOptionsResults.getTotal());
                    }

                    @Override
                    public void onError(Error error) {
                        completeCallback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
                    }
                });
    }

    /**
     * Same outcomes as the handler form of getFriends, except that an invalid session is reported
     * without a log entry. Only InvalidParameterException is caught here.
     */
    public static void getFriendsWithGame(final String userId, final PagingOption pagingOption, final IRalnevanHttpResponseHandler.OnGetUsersResponseHandler responseHandler) {
        if (!People.__private.isLoggedIn()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            responseHandler.onError(error);
        } else {
            try {
                FriendsApi.getFriendsWithGame(userId, pagingOption,
                        Ralnevan.__private.createDefaultNetworkRequest(),
                        Ralnevan.__private.getSocialConsumerKey(),
                        Ralnevan.getInstance().getAppKey(),
                        responseHandler);
            } catch (InvalidParameterException e) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("People", Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("missing_userid")), error);
                responseHandler.onError(error);
            }
        }
    }
	
	/**
	 * The unqualified __private.isLoggedIn() calls in People resolve to this nested class, and
	 * from here to the method inherited from CommonAPIBase.__private.
	 */
	@PrivateAPI
    public static class __private extends CommonAPIBase.__private {
        
        /**
         * <p>This callback handles the response to the {@link #fetchFriendsWithGame(com.ralnevan.global.android.data.User, int, int, com.ralnevan.global.android.social.common.People.__private.IFriendsPageCallback)}
         * API call.</p>
         *
         */
        public interface IFriendsPageCallback {
            /**
             * <p>This method is executed after the asynchronous {@link #fetchFriendsWithGame(com.ralnevan.global.android.data.User, int, int, com.ralnevan.global.android.social.common.People.__private.IFriendsPageCallback)}
             * call has completed.</p>
             *
             * @param state Result of the fetch - either <code>success</code> or <code>error</code>. The human-readable error detail is in error.
             * @param error The error that occurred when fetching the Friends.
             * @param pageData A list of user objects for the Users.
             * @param startIndex                The start index of the returned results, or -1 on error.
             * @param totalResultCount          The total count of results for the request, or -1 on error.
             */
            void onResult(SimpleAPIStatus state, Error error, List<User> pageData, int startIndex, int totalResultCount);
        }

        /**
         * Adapter over getFriendsWithGame. Status, error and the -1 error markers pass through
         * unchanged, and pageSize still comes before start. user must be non-null.
         */
        public static void fetchFriendsWithGame(User user, int pageSize, int start, final IFriendsPageCallback callback) {
            People.getFriendsWithGame(user.getId(), pageSize, start, new IGetFriendsWithGameCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int startIndex, int totalCount) {
                    callback.onResult(status, error, friends, startIndex, totalCount);
                }
            });
        }
        
        /**
         * <p>This callback handles the response to the {@link #sendFriendInviteToEmail(String, com.ralnevan.global.android.social.common.People.__private.IFriendInviteCallback)}
         * API call.</p>
         *
         */
        public interface IFriendInviteCallback {
            /**
             * <p>This method is executed after the asynchronous {@link #sendFriendInviteToEmail(String, com.ralnevan.global.android.social.common.People.__private.IFriendInviteCallback)}
             * call has completed.</p>
             *
             * @param status Whether or not the invite was sent.
             * @param error The error that occurred when sending the invite.
             */
            void onResult(SimpleAPIStatus status, Error error);
        }
        
        /**
         * <p>Send a friend invite request via email.</p>
         *
         * @param email The email address to send the invite to
         * @param completeCallback Completion routine called after sending the invite.
         */
        public static void sendFriendInviteToEmail(String email, final IFriendInviteCallback completeCallback) {
            // No session check is made before this request, unlike the other calls in this class.
            // Configuration and parameter problems arrive as exceptions and are mapped below.
            try {
                FriendsApi.sendFriendInviteToEmail(
                        email,
                        Ralnevan.__private.createDefaultNetworkRequest(),
                        Ralnevan.__private.getSocialConsumerKey(),
                        Ralnevan.getInstance().getAppKey(),
                        new IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler() {
                            @Override
                            public void onError(Error error) {
                                // Every failure reported by the request reaches the caller as
                                // SERVER_ERROR, wrapping the original error.
                                completeCallback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_ERROR, error));
                            }

                            @Override
                            public void onComplete() {
                                completeCallback.onResult(SimpleAPIStatus.success, null);
                            }
                        });
            } catch (InvalidParameterException e) {
                // Both exception paths call the callback before this method returns.
                completeCallback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e));
            } catch (InvalidCredentialsConfigurationException e) {
                completeCallback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }
}
