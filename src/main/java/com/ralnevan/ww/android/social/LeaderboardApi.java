/*
 * Static helpers that send leaderboard and score requests through an ApiClient taken from a
 * NetworkRequest and turn the JSON replies into GameLeaderboard or Score objects for typed
 * callbacks. Each public method follows the same order: get the client, create an HttpRequest and
 * set its method, add optional query parameters, build the URL with UrlBuilder and set it as the
 * client's base URL, log the request line, then send with an anonymous JsonHttpResponseHandler.
 * Failures are mapped the same way in every method, so changing the mapping means changing all
 * seven copies. The only shared state is the log tag.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no per-request state, so concurrent calls share nothing here
 * except whatever ApiClient each NetworkRequest returns.
 */
public final class LeaderboardApi extends SocialBase {
    /**
     * Tag for the debug line that every public method writes before sending.
     */
    private static String logTag = "USCommonLeaderboardImpl";

    /**
     * Joins the list with commas and no trailing separator, for example ["id","name","value"]
     * gives "id,name,value", a single item gives that item alone, and an empty list gives an empty
     * string. It is used both for the fields query value and for the leaderboard id list placed in
     * the URL.
     */
    private static String joinFields(List<String> fields) {
        StringBuffer fieldBuffer = new StringBuffer();
        ListIterator<String> listIter = fields.listIterator();
        while (listIter.hasNext()) {
            fieldBuffer.append(listIter.next());
            // Checking hasNext after next() puts a comma only between items, so the last item is
            // never followed by one.
            if (listIter.hasNext()) {
                fieldBuffer.append(",");
            }
        }
        return fieldBuffer.toString();
    }

    /**
     * The fields list must not be null, because size() is called on it. An empty list adds no
     * "fields" parameter at all, so the request carries no empty "fields=" value.
     */
    private static void addFieldsParam(HttpRequest req, List<String> fields) {
        if (fields.size() > 0) {
            req.addQueryParam("fields", joinFields(fields));
        }
    }

    /**
     * Fetches one leaderboard and hands the whole JSON reply to the callback as a single
     * GameLeaderboard.
     */
    public static void getLeaderboard(NetworkRequest request, String userId, String groupId, String leaderboardId, List<String> fields, final IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler callback) {
        // Any InvalidCredentialsConfigurationException thrown anywhere in this block ends in the
        // catch at the bottom, which reports RALNEVAN_NOT_INITIALIZED to the callback before this
        // method returns.
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            // Query parameters are added before the URL is built and before the request is logged
            // and sent, so they are already on the request when it goes out.
            addFieldsParam(httpRequest, fields);
            String urlString = UrlBuilder.leaderboardUrl(userId, groupId, leaderboardId);
            // The full leaderboard URL, path included, becomes the client's base URL, so it must
            // be set before send on every call.
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "getLeaderboard url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            // The callback is also passed to the handler's constructor, and the overrides below
            // turn raw results into the typed callback calls.
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    // The reply is parsed as one object with no "entry" unwrapping, unlike the
                    // list methods below.
                    callback.onSuccess(new GameLeaderboard(response));
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        // An error body is expected to look like {"error":404,"error_msg":"Not
                        // found"}, which becomes ServerError(404, "Not found", cause).
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        // A body that is not JSON, or that lacks either key or has a non-integer
                        // "error", throws JSONException here and becomes BAD_REQUEST, keeping the
                        // original cause.
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        // Any other exception while reading the body becomes NETWORK_UNAVAILABLE,
                        // and this error does not carry the cause.
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    // Errors the handler has already classified pass through unchanged, and the
                    // JSON data is not used.
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            // The exception is printed and then wrapped, so the caller still gets exactly one
            // onError when no request is sent.
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Fetches several leaderboards in one request by putting a comma-joined id list into the URL.
     */
    public static void getLeaderboards(NetworkRequest request, String userId, String groupId, List<String> leaderboardIds, List<String> fields, final IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            addFieldsParam(httpRequest, fields);
            // For example ["lb1","lb2"] becomes "lb1,lb2" inside the URL path. An empty list gives
            // an empty id segment, because nothing here checks the list.
            String idString = joinFields(leaderboardIds);
            String urlString = UrlBuilder.leaderboardIdsUrl(userId, groupId, idString);
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "getLeaderboards url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    GameLeaderboard leaderboard;
                    List<GameLeaderboard> leaderboards = new ArrayList<>();
                    // optJSONArray returns null when "entry" is missing or is not an array, and
                    // that case leads to the single-object branch below.
                    JSONArray leaderboardsJSON = response.optJSONArray("entry");
                    if (leaderboardsJSON != null) {
                        for (int i = 0; i < leaderboardsJSON.length(); i++) {
                            // optJSONObject gives null for elements that are not objects, so those
                            // are skipped. For [{...}, 5, {...}] the list gets two leaderboards,
                            // so its size can be smaller than the array's.
                            JSONObject leaderboardJSON = leaderboardsJSON.optJSONObject(i);
                            if (leaderboardJSON != null) {
                                leaderboard = new GameLeaderboard(leaderboardJSON);
                            } else {
                                leaderboard = null;
                            }
                            if (leaderboard != null) {
                                leaderboards.add(leaderboard);
                            }
                        }
                    } else {
                        // A single leaderboard comes back as a plain object instead of an entry list
                        GameLeaderboard leaderboard2 = new GameLeaderboard(response);
                        // The plain reply is kept only when it parses to a non-empty id, so an
                        // empty object {} gives an empty list instead of a blank leaderboard.
                        if (leaderboard2.getId().length() > 0) {
                            leaderboards.add(leaderboard2);
                        }
                    }
                    // The callback runs once with a list that may be empty, never with null.
                    callback.onSuccess(leaderboards);
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Lists every leaderboard for a game and reports through onLeaderboards, not onSuccess.
     */
    public static void getAllLeaderboards(NetworkRequest request, String userId, String gameId, List<String> fields, final IRalnevanHttpResponseHandler.__private.LeaderboardListCallback callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            addFieldsParam(httpRequest, fields);
            String urlString = UrlBuilder.leaderboardsUrl(userId, gameId);
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "getAllLeaderboards url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    GameLeaderboard leaderboard;
                    List<GameLeaderboard> leaderboards = new ArrayList<>();
                    // Unlike getLeaderboards, there is no fallback for a single plain object: a
                    // reply without an "entry" array simply gives an empty list.
                    JSONArray leaderboardsJSON = response.optJSONArray("entry");
                    if (leaderboardsJSON != null) {
                        for (int i = 0; i < leaderboardsJSON.length(); i++) {
                            JSONObject leaderboardJSON = leaderboardsJSON.optJSONObject(i);
                            if (leaderboardJSON != null) {
                                leaderboard = new GameLeaderboard(leaderboardJSON);
                            } else {
                                leaderboard = null;
                            }
                            if (leaderboard != null) {
                                leaderboards.add(leaderboard);
                            }
                        }
                    }
                    callback.onLeaderboards(leaderboards);
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Fetches one page of top scores. paging must not be null, because count and start are read
     * from it directly.
     */
    public static void getTopScoresList(NetworkRequest request, String userId, String appId, String leaderboardId, List<String> fields, PagingOption paging, final IRalnevanHttpResponseHandler.__private.OnGetTopScoresListResponseHandler callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            addFieldsParam(httpRequest, fields);
            // Both paging values are always sent. For example count 20 and start 1 add count=20
            // and startIndex=1 next to any fields parameter.
            httpRequest.addQueryParam("count", String.valueOf(paging.count));
            httpRequest.addQueryParam("startIndex", String.valueOf(paging.start));
            String urlString = UrlBuilder.leaderboardAllScoresUrl(userId, appId, leaderboardId);
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "getTopScoresList url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    Score score;
                    List<Score> scores = new ArrayList<>();
                    // Score entries are read from "entry" the same way as leaderboards are.
                    // Non-object elements are skipped, and a missing array gives an empty list
                    // rather than an error.
                    JSONArray scoresJSON = response.optJSONArray("entry");
                    if (scoresJSON != null) {
                        for (int i = 0; i < scoresJSON.length(); i++) {
                            JSONObject scoreJSON = scoresJSON.optJSONObject(i);
                            if (scoreJSON != null) {
                                score = new Score(scoreJSON);
                            } else {
                                score = null;
                            }
                            if (score != null) {
                                scores.add(score);
                            }
                        }
                    }
                    callback.onSuccess(scores);
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Same paging and parsing as getTopScoresList, but the URL comes from the friends builder, so
     * the two methods differ only in which scores the server is asked for.
     */
    public static void getFriendsScoresList(NetworkRequest request, String userId, String appId, String leaderboardId, List<String> fields, PagingOption paging, final IRalnevanHttpResponseHandler.__private.OnGetFriendsScoresListResponseHandler callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            addFieldsParam(httpRequest, fields);
            // Paging is sent exactly as the caller gave it, with no range check here, so a zero or
            // negative count goes to the server unchanged.
            httpRequest.addQueryParam("count", String.valueOf(paging.count));
            httpRequest.addQueryParam("startIndex", String.valueOf(paging.start));
            String urlString = UrlBuilder.leaderboardFriendsUrl(userId, appId, leaderboardId);
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "getFriendsScoresList url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    Score score;
                    List<Score> scores = new ArrayList<>();
                    JSONArray scoresJSON = response.optJSONArray("entry");
                    if (scoresJSON != null) {
                        for (int i = 0; i < scoresJSON.length(); i++) {
                            JSONObject scoreJSON = scoresJSON.optJSONObject(i);
                            if (scoreJSON != null) {
                                score = new Score(scoreJSON);
                            } else {
                                score = null;
                            }
                            if (score != null) {
                                scores.add(score);
                            }
                        }
                    }
                    callback.onSuccess(scores);
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    public static void getScore(NetworkRequest request, String userId, String appId, String leaderboardId, String scoreId, List<String> fields, final IRalnevanHttpResponseHandler.__private.OnGetScoreResponseHandler callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            addFieldsParam(httpRequest, fields);
            // The score id is a URL segment here, not a query parameter, and the caller's fields
            // list still applies.
            String urlString = UrlBuilder.leaderboardUserUrl(userId, appId, leaderboardId, scoreId);
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "getScore url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    // The whole reply is parsed as one Score, with no "entry" unwrapping.
                    callback.onSuccess(new Score(response));
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Sends the current user's new score as a PUT with the JSON body {"value": score}. Unlike the
     * read methods, there is no caller-supplied fields list.
     */
    public static void updateCurrentUserScore(NetworkRequest request, String userId, String appId, String leaderboardId, double score, final IRalnevanHttpResponseHandler.__private.OnUpdateCurrentUserScoreResponseHandler callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("PUT");
            String urlString = UrlBuilder.leaderboardSelfUrl(userId, appId, leaderboardId);
            client.setBaseUrl(urlString);
            // The fields query is fixed to "value", whatever the caller wants, and the reply is
            // then parsed as a Score.
            httpRequest.addQueryParam("fields", "value");
            // Marks the body as UTF-8 JSON. Headers and query are set before the body is built,
            // but nothing is sent until client.send below.
            httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
            Logger.debug(logTag, "updateCurrentUserScore url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            try {
                JSONObject requestObj = new JSONObject();
                // JSONObject.put throws JSONException for NaN or infinite doubles, so such a score
                // never reaches the network. For example 1500.5 gives the body {"value":1500.5}.
                requestObj.put("value", score);
                RequestBody requestBody = new RequestBody(requestObj.toString());
                httpRequest.setBody(requestBody);
            } catch (JSONException e2) {
                e2.printStackTrace();
                // Body failures are reported as INVALID_DATA rather than as a credentials error.
                callback.onError(new Error(ErrorMap.INVALID_DATA, e2));
                // Returning here stops a request from going out without a body, and it prevents a
                // second callback.
                return;
            } catch (UnsupportedEncodingException e3) {
                e3.printStackTrace();
                callback.onError(new Error(ErrorMap.INVALID_DATA, e3));
                return;
            }
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    // The server's reply, not the value sent, is what becomes the Score given to
                    // the caller.
                    callback.onSuccess(new Score(response));
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e4) {
            e4.printStackTrace();
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e4));
        }
    }

    /**
     * Removes the current user's score with a DELETE that has no body and no query parameters.
     */
    public static void deleteCurrentUserScore(NetworkRequest request, String userId, String appId, String leaderboardId, final IRalnevanHttpResponseHandler.__private.OnDeleteCurrentUserScoreResponseHandler callback) {
        try {
            ApiClient client = request.getApiClient(1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("DELETE");
            String urlString = UrlBuilder.leaderboardMeUrl(userId, appId, leaderboardId);
            client.setBaseUrl(urlString);
            Logger.debug(logTag, "deleteCurrentUserScore url:" + httpRequest.getUriRequest(urlString).getRequestLine());
            client.send(httpRequest, new JsonHttpResponseHandler(callback) {
                @Override
                public final void onSuccessObject(JSONObject response) {
                    // The reply body is ignored on success, and the callback gets no data, only
                    // the signal that the call succeeded.
                    callback.onSuccess();
                }

                @Override
                public final void onFailure(Throwable cause, String data) {
                    // Failure handling matches the other methods, so a failed delete is reported
                    // with the same ServerError, BAD_REQUEST or NETWORK_UNAVAILABLE mapping.
                    try {
                        JSONObject responseObj = new JSONObject(data);
                        int errorCode = responseObj.getInt("error");
                        String errorMsg = responseObj.getString("error_msg");
                        callback.onError(new ServerError(errorCode, errorMsg, cause));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.BAD_REQUEST, cause));
                    } catch (Exception e2) {
                        Error e3 = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(e3);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject data) {
                    callback.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            // As in every method, a credentials problem is reported through onError, and no
            // request is sent.
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
}
