/*
 * Exposes leaderboard operations to games: reading leaderboard definitions, reading paged top and
 * friends score lists, reading one user's score, and updating or deleting the current user's
 * score. Each public static method takes a callback interface and hands the work to the nested
 * __private class. That class checks the session, builds the list of response fields and calls
 * LeaderboardApi with a new default network request, the social consumer key and the app key.
 * Results come back through response handlers, which the wrapper methods turn into a status, an
 * error and a result. Success carries a null error, and failure carries a null result.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.LeaderboardListCallback;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnDeleteCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetFriendsScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetTopScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnUpdateCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.social.LeaderboardApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no instance fields, so every request stands alone. The only shared
 * state a call needs is a logged-in session.
 */
@PublicAPI
public class Leaderboard extends CommonAPIBase {

    /**
     * Receives the outcome of getLeaderboard: status success with the leaderboard, or status error
     * with the Error and a null leaderboard.
     */
    @PublicAPI
    public interface IGetLeaderboardCallback {
        public void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard result);
    }

    /**
     * Adapts the handler-style private request to the public callback: onSuccess becomes status
     * success with a null error, and onError becomes status error with a null result. If the
     * session check fails, onComplete runs before this method returns.
     */
    public static void getLeaderboard(String leaderboardId, final IGetLeaderboardCallback onComplete) {
        __private.requestLeaderboard(leaderboardId,
                new IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler() {
                    @Override
                    public void onSuccess(GameLeaderboard result) {
                        onComplete.onComplete(SimpleAPIStatus.success, null, result);
                    }

                    @Override
                    public void onError(Error error) {
                        onComplete.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    @PublicAPI
    public interface IGetLeaderboardsCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> result);
    }

    /**
     * Passes the id list on as given. An empty list is rejected in requestLeaderboards with an
     * invalid-argument error delivered through onComplete, not with a thrown exception.
     */
    public static void getLeaderboards(List<String> leaderboardIds, final IGetLeaderboardsCallback onComplete) {
        __private.requestLeaderboards(leaderboardIds,
                new IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler() {
                    @Override
                    public void onSuccess(List<GameLeaderboard> result) {
                        onComplete.onComplete(SimpleAPIStatus.success, null, result);
                    }

                    @Override
                    public void onError(Error error) {
                        onComplete.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    @PublicAPI
    public interface IGetAllLeaderboardsCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> result);
    }

    /**
     * LeaderboardListCallback names its success method onLeaderboards rather than onSuccess, so
     * this adapter maps that name onto status success.
     */
    public static void getAllLeaderboards(final IGetAllLeaderboardsCallback onComplete) {
        __private.requestAllLeaderboards(new IRalnevanHttpResponseHandler.__private.LeaderboardListCallback() {
            @Override
            public void onLeaderboards(List<GameLeaderboard> result) {
                onComplete.onComplete(SimpleAPIStatus.success, null, result);
            }

            @Override
            public void onError(Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    @PublicAPI
    public interface IGetScoresCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<Score> result);
    }

    /**
     * Reads leaderboard.getId() at once, so a null leaderboard throws NullPointerException here,
     * before the session check. The callback is passed straight through, and
     * requestTopScoresWithCallback adapts it to a handler.
     */
    public static void getScores(GameLeaderboard leaderboard, int count, int startIndex,
                                 IGetScoresCallback onComplete) {
        __private.requestTopScoresWithCallback(leaderboard.getId(), count, startIndex, onComplete);
    }

    @PublicAPI
    public interface IGetFriendsScoresCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<Score> result);
    }

    /**
     * Same shape as getScores but for the friends score list. count and startIndex keep this order
     * until the PagingOption is built.
     */
    public static void getFriendsScores(GameLeaderboard leaderboard, int count, int startIndex,
                                        IGetFriendsScoresCallback onComplete) {
        __private.requestFriendsScoresWithCallback(leaderboard.getId(), count, startIndex, onComplete);
    }

    @PublicAPI
    public interface IGetScoreCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Score result);
    }

    /**
     * Both leaderboard and user are dereferenced for their ids before any request is made, so each
     * must be non-null.
     */
    public static void getScore(GameLeaderboard leaderboard, User user, IGetScoreCallback onComplete) {
        __private.requestScoreWithCallback(leaderboard.getId(), user.getId(), onComplete);
    }

    @PublicAPI
    public interface IUpdateCurrentUserScoreCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Score result);
    }

    /**
     * The score goes on as a double with no local check on range or sign. The Score reported on
     * success is the one the update handler delivers.
     */
    public static void updateCurrentUserScore(GameLeaderboard leaderboard, double score,
                                              IUpdateCurrentUserScoreCallback onComplete) {
        __private.updateUserScoreWithCallback(leaderboard.getId(), score, onComplete);
    }

    @PublicAPI
    public interface IDeleteCurrentUserScoreCallback {
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * The callback has no result parameter, so success is reported only by status success with a
     * null error.
     */
    public static void deleteCurrentUserScore(GameLeaderboard leaderboard,
                                              IDeleteCurrentUserScoreCallback onComplete) {
        __private.deleteUserScoreWithCallback(leaderboard.getId(), onComplete);
    }

    /***********************************************************************************************
	 * Private API
	 **********************************************************************************************/
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {

        /**
         * Runs two guards in order, the session first and then the empty id list, so a logged-out
         * caller with an empty list sees the session error. Each guard reports through
         * handler.onError on the calling thread and returns without any network call.
         */
        public static void requestLeaderboards(List<String> leaderboardIds,
                                               IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler handler) {
            // The Error is logged under the tag Leaderboard with a localized message looked up by
            // resource name. That same Error object is then handed to the handler.
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            // size() is called with no null check, so leaderboardIds must be non-null.
            if (0 == leaderboardIds.size()) {
                Error invalidArgumentError = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("missing_entries")),
                        invalidArgumentError);
                handler.onError(invalidArgumentError);
                return;
            }

            // Asks for the same thirteen leaderboard metadata fields that requestLeaderboard and
            // requestAllLeaderboards use. A new list is built on each call, so separate requests
            // never share one list.
            List<String> fields = new ArrayList<String>();
            String fieldList[] = {"id", "appId", "title", "unit", "scoreFormat", "scorePrecision", "iconUrl", "allowLowerScore", "reverse", "defaultScore", "archived", "published", "updated"};
            for (int i = 0; i < fieldList.length; i++) {
                fields.add(fieldList[i]);
            }

            // The social host and app key are read here, after the guard has passed.
            LeaderboardApi.getLeaderboards(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardIds, fields, handler);
        }

        /**
         * Only the session guard applies here. The single id is passed on unchecked, even when
         * empty.
         */
        public static void requestLeaderboard(String leaderboardId,
                                              OnGetLeaderboardResponseHandler handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            List<String> fields = new ArrayList<String>();
            String fieldList[] = {"id", "appId", "title", "unit", "scoreFormat", "scorePrecision", "iconUrl", "allowLowerScore", "reverse", "defaultScore", "archived", "published", "updated"};
            for (int i = 0; i < fieldList.length; i++) {
                fields.add(fieldList[i]);
            }

            // The handler goes to LeaderboardApi unchanged, so its onSuccess or onError is called
            // from there once the request ends.
            LeaderboardApi.getLeaderboard(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardId, fields, handler);
        }

        /**
         * Sends no id list, only the keys and the field list, so leaderboard selection is not
         * decided here.
         */
        public static void requestAllLeaderboards(LeaderboardListCallback handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            List<String> fields = new ArrayList<String>();
            String fieldList[] = {"id", "appId", "title", "unit", "scoreFormat", "scorePrecision", "iconUrl", "allowLowerScore", "reverse", "defaultScore", "archived", "published", "updated"};
            for (int i = 0; i < fieldList.length; i++) {
                fields.add(fieldList[i]);
            }

            LeaderboardApi.getAllLeaderboards(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), fields, handler);
        }

        /**
         * Builds the page first and then the field list. These five score fields are the same ones
         * requestFriendsScores and requestScore ask for.
         */
        public static void requestTopScores(String leaderboardId, int count, int startIndex,
                                            OnGetTopScoresListResponseHandler handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            // PagingOption takes startIndex first and count second, the reverse of this method's
            // parameter order. For example, getScores(board, 10, 20, cb) arrives here as count 10
            // and startIndex 20, and becomes new PagingOption(20, 10). Neither value is checked
            // locally, so zero or negative values reach PagingOption as given.
            PagingOption pagingOption = new PagingOption(startIndex, count);
            List<String> fields = new ArrayList<String>();
            String fieldList[] = {"userId", "value", "displayValue", "rank", "updated"};
            for (int i = 0; i < fieldList.length; i++) {
                fields.add(fieldList[i]);
            }

            LeaderboardApi.getTopScoresList(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardId, fields, pagingOption, handler);
        }

        /**
         * Bridges the public IGetScoresCallback to the handler type that requestTopScores expects.
         * The anonymous handler captures callback, which is why the parameter is final.
         */
        public static void requestTopScoresWithCallback(String leaderboardId, int count, int startIndex,
                                                        final IGetScoresCallback callback) {
            requestTopScores(leaderboardId, count, startIndex, new OnGetTopScoresListResponseHandler() {
                @Override
                public void onSuccess(List<Score> result) {
                    callback.onComplete(SimpleAPIStatus.success, null, result);
                }

                @Override
                public void onError(Error error) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }

        /**
         * Mirrors requestTopScores, but uses the friends list call and its handler type. The
         * session guard and the field list are the same.
         */
        public static void requestFriendsScores(String leaderboardId, int count, int startIndex,
                                                OnGetFriendsScoresListResponseHandler handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            // The same startIndex-then-count order as in requestTopScores applies here.
            PagingOption pagingOption = new PagingOption(startIndex, count);
            List<String> fields = new ArrayList<String>();
            String fieldList[] = {"userId", "value", "displayValue", "rank", "updated"};
            for (int i = 0; i < fieldList.length; i++) {
                fields.add(fieldList[i]);
            }

            LeaderboardApi.getFriendsScoresList(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardId, fields, pagingOption, handler);
        }

        public static void requestFriendsScoresWithCallback(String leaderboardId, int count, int startIndex,
                                                            final IGetFriendsScoresCallback callback) {
            requestFriendsScores(leaderboardId, count, startIndex, new OnGetFriendsScoresListResponseHandler() {
                @Override
                public void onSuccess(List<Score> result) {
                    callback.onComplete(SimpleAPIStatus.success, null, result);
                }

                @Override
                public void onError(Error error) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }

        /**
         * Asks for one user's entry with the same five score fields. No PagingOption is built,
         * because a single Score is expected.
         */
        public static void requestScore(String leaderboardId, String userId,
                                        OnGetScoreResponseHandler handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            List<String> fields = new ArrayList<String>();
            // The field names here must match those of the list requests, so that a Score read
            // alone and one read from a list carry the same data.
            String fieldList[] = {"userId", "value", "displayValue", "rank", "updated"};
            for (int i = 0; i < fieldList.length; i++) {
                fields.add(fieldList[i]);
            }

            LeaderboardApi.getScore(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardId, userId, fields, handler);
        }

        public static void requestScoreWithCallback(String leaderboardId, String userId,
                                                    final IGetScoreCallback callback) {
            requestScore(leaderboardId, userId, new OnGetScoreResponseHandler() {
                @Override
                public void onSuccess(Score result) {
                    callback.onComplete(SimpleAPIStatus.success, null, result);
                }

                @Override
                public void onError(Error error) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }

        /**
         * Unlike the read requests, no field list is passed. Only the leaderboard id and the score
         * go along with the keys.
         */
        public static void updateUserScore(String leaderboardId, double score,
                                           OnUpdateCurrentUserScoreResponseHandler handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            LeaderboardApi.updateCurrentUserScore(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardId, score, handler);
        }

        public static void updateUserScoreWithCallback(String leaderboardId, double score,
                                                       final IUpdateCurrentUserScoreCallback callback) {
            // A session failure inside updateUserScore reaches this handler's onError at once, so
            // the caller gets status error before this method returns.
            updateUserScore(leaderboardId, score, new OnUpdateCurrentUserScoreResponseHandler() {
                @Override
                public void onSuccess(Score result) {
                    callback.onComplete(SimpleAPIStatus.success, null, result);
                }

                @Override
                public void onError(Error error) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }

        /**
         * Takes only the leaderboard id. No user id is passed, so the user whose score is removed
         * is not chosen in this method.
         */
        public static void deleteUserScore(String leaderboardId,
                                           OnDeleteCurrentUserScoreResponseHandler handler) {
            if (!isLoggedIn()) {
                Error invalidSessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error(
                        "Leaderboard",
                        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")),
                        invalidSessionError);
                handler.onError(invalidSessionError);
                return;
            }

            LeaderboardApi.deleteCurrentUserScore(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), leaderboardId, handler);
        }

        /**
         * The success handler takes no argument, matching the result-free
         * IDeleteCurrentUserScoreCallback, so only status and error are forwarded.
         */
        public static void deleteUserScoreWithCallback(String leaderboardId,
                                                       final IDeleteCurrentUserScoreCallback callback) {
            deleteUserScore(leaderboardId, new OnDeleteCurrentUserScoreResponseHandler() {
                @Override
                public void onSuccess() {
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public void onError(Error error) {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        }
    }
}
