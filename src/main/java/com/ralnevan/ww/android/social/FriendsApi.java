/*
 * Wraps the social server's friends, user and invitation endpoints as static calls that report
 * back only through the given handler, never through a return value. Each public method checks its
 * arguments, builds an HttpRequest, sets the ApiClient's base URL from UrlBuilder and sends it.
 * The anonymous JsonHttpResponseHandler maps a parsed body to users or a completion, a transport
 * failure to NETWORK_UNAVAILABLE and a server error to the handler's onError. getUsers sends one
 * request per id and gathers the replies in a PendingRequests buffer keyed by a random UUID,
 * reporting once when all have arrived or on the first failure.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.MBUUser.Field;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.PendingRequests;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendsApi extends SocialBase {
  private static String LOG_TAG = "USCommonPeopleImpl";

  /**
   * Send a friend invitation to user through email.
   * 
   * @param email
   *          The email the invitation will be sent.
   */
  public static void sendFriendInviteToEmail(String email,
      NetworkRequest networkRequest, String appId, String accessToken,
      final OnSendFriendInviteToEmailIfPossibleResponseHandler handler) throws InvalidParameterException, InvalidCredentialsConfigurationException {

    if ("recipient_id".length() == 0) {
      throw new InvalidParameterException();
    }

    // Null and empty emails are rejected before any client is obtained, so no request is built for
    // them.
    if (email == null || email.length() == 0) {
      throw new InvalidParameterException();
    }



    // A credentials problem here propagates as InvalidCredentialsConfigurationException to the
    // caller rather than reaching the handler.
    final ApiClient client = networkRequest.getApiClient(1);

    HttpRequest request = new HttpRequest();
    request.setMethod("POST");

    // build request body
    JSONObject requestPayload = new JSONObject();
    // If building the JSON or the body fails, the exception is only printed and body stays null,
    // and the request is still sent with that null body.
    RequestBody body = null;
    try {
      // The email is sent under the recipient_id key of the JSON payload.
      requestPayload.put("recipient_id", email);
      body = new RequestBody(requestPayload.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    request.setBody(body);

    final String url = UrlBuilder.invitationsUrl(appId,accessToken);

    // The full invitations URL becomes the client's base URL, so it must be set before send is
    // called.
    client.setBaseUrl(url);

    Logger.debug(LOG_TAG, "sendFriendInviteToEmailIfPossible url:" + url);

    client.send(request, new JsonHttpResponseHandler(handler) {

      @Override
      public final void onSuccessObject(JSONObject response) {

        Logger.debug("RalnevanJsonHttpResponseHandler",
            "sendFriendInviteToEmailIfPossible response from server:"
                + response);

        // The success body is only logged; the handler's onComplete takes no data.
        handler.onComplete();

      }

      @Override
      public final void onFailure(Throwable e, String responseBody) {
        Logger
            .error(
                "RalnevanJsonHttpResponseHandler",
                "sendFriendInviteToEmailIfPossible request failure due to not connecting to the server: "
                    + e.getMessage());
        // A transport-level failure is reported as NETWORK_UNAVAILABLE with the cause attached,
        // whatever the response body was.
        handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
      }

      @Override
      public final void onError(Error err, JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler",
            "sendFriendInviteToEmailIfPossible request failure" + err.getCode()
                + err.getDescription());
        handler.onError(err);
      }

    });      	  

  }

  /**
   * Fetches the signed-in user, limited to the fields from getUserFields, and passes one MBUUser
   * to the handler. A credentials problem is thrown to the caller.
   */
  public static void getCurrentUser(NetworkRequest networkRequest,
      String appId, String accessToken,
      final OnGetUserResponseHandler handler) throws InvalidCredentialsConfigurationException {

    final ApiClient client = networkRequest.getApiClient(1);

    HttpRequest request = new HttpRequest();
    request.setMethod("GET");

    Field[] fields = getUserFields();
    if (fields != null) {
      // getUserFields never returns null, so the fields parameter is always added here.
      request.addQueryParam("fields", joinFieldKeys(fields));
    }

    // prepare the request url
    final String url = UrlBuilder.selfPersonUrl(appId,accessToken);

    client.setBaseUrl(url);

    Logger.debug(LOG_TAG, "getCurrentUser url:" + url);

    client.send(request, new JsonHttpResponseHandler() {

      @Override
      public final void onSuccessObject(JSONObject response) {

        Logger.debug("RalnevanJsonHttpResponseHandler",
            "getCurrentUser response from server:" + response);

        // call the handler with the resulting user
        MBUUser myUser = MBUUser.fromJson(response);

        // The whole response object is the user, unlike getFriends, which expects a paged list of
        // entries.
        handler.onComplete(myUser);
      }


      @Override
      public final void onFailure(Throwable e, String responseBody) {
        Logger.error("RalnevanJsonHttpResponseHandler",
            "getCurrentUser request failure due to not connecting to the server: "
                + e.getMessage());
        handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
      }

      @Override
      public final void onError(Error err, JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler",
            "getCurrentUser request failure" + err.getCode()
                + err.getDescription());
        handler.onError(err);
      }

    });

  }

  /**
   * Gets a page of the friends of the given user.
   */
  public static void getFriends(String userId, PagingOption pagingOption,
      NetworkRequest networkRequest, String appId, String accessToken,
      final OnGetUsersResponseHandler handler) throws InvalidParameterException, InvalidCredentialsConfigurationException {

    // Null or empty user ids are rejected with an exception before any network work.
    if (userId == null || userId.length() == 0) {
      throw new InvalidParameterException();
    }

    ApiClient client = networkRequest.getApiClient(1);

    HttpRequest request = new HttpRequest();
    request.setMethod("GET");

    Field[] fields = getUserFields();
    if (fields != null) {
      request.addQueryParam("fields", joinFieldKeys(fields));
    }

    // Without a paging option the server's default page is used; for count 20 and start 1 the
    // query gains count=20 and startIndex=1.
    if (pagingOption != null) {
      request.addQueryParam("count", "" + pagingOption.count);
      request.addQueryParam("startIndex", "" + pagingOption.start);
    }

    final String url = UrlBuilder.friendsUrl(appId, accessToken,
    		userId);

    Logger.debug(LOG_TAG, "getFriends url:" + url);

    client.setBaseUrl(url);

    client.send(request, new JsonHttpResponseHandler() {

      @Override
      public final void onSuccessObject(JSONObject response) {
        // result array
        ArrayList<User> userArr = new ArrayList<User>();
        Logger.debug("RalnevanJsonHttpResponseHandler",
            "getFriends response from server:" + response);
        PageOptionsResult pageOptionsResult = null;
        try {
          // parseResult also accepts a single bare entry, so a one-user reply still yields a
          // one-element list.
          pageOptionsResult = parseResult(response);
          if (pageOptionsResult == null) {
            // The early return keeps onComplete from also firing after this error.
            handler.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            return;
          }

          JSONArray array = pageOptionsResult.getEntry();
          // Each entry is turned into an MBUUser in server order; any malformed entry aborts the
          // whole page with SERVER_UNEXPECTED_RESPONSE.
          for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            User user = MBUUser.fromJson(obj);
            userArr.add(user);
          }

        } catch (JSONException e) {
          Error err = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);

          handler.onError(err);
          return;
        }

        // The page metadata is passed along so the caller can request the next page.
        handler.onComplete(userArr, pageOptionsResult);
      }

      @Override
      public final void onFailure(Throwable e, String responseBody) {
        Logger
            .error(
                "RalnevanJsonHttpResponseHandler",
                "getFriends request failure due to not connecting to the server: "
                    + e.getMessage());
        handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
      }

      @Override
      public final void onError(Error err, JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler",
            "getFriends request failure" + err.getCode()
                + err.getDescription());
        handler.onError(err);
      }

    });
  }

  /**
   * Returns the specified user details
   */
  public static void getUsers(final List<String> userIds,
      NetworkRequest networkRequest, final String appId,
      final String accessToken, final OnGetUsersResponseHandler handler) throws InvalidParameterException {

    // A null list is a caller error, but an empty list is answered at once with an empty result
    // and a null page result, without any request.
    if (userIds == null) {
      throw new InvalidParameterException();
    } 
    
    // if no input userIds, then just return empty
    if (userIds.isEmpty()) {
      handler.onComplete(new ArrayList<User>(), null);
      return;
    }

    // One request object, with the same fields query, is reused for every id; only the base URL
    // changes per id.
    HttpRequest request = new HttpRequest();
    Field[] fields = getUserFields();
    if (fields != null) {
      request.addQueryParam("fields", joinFieldKeys(fields));
    }

    // The random id keys this call's buffer in the shared PendingRequests map so concurrent
    // getUsers calls do not mix replies.
    final UUID requestId = UUID.randomUUID();
    // The number of ids fixes how many buffered replies complete the call; for three ids the third
    // reply triggers the aggregation.
    final int expected = userIds.size();
    PendingRequests.getBuffers().put(requestId,
        new Vector<>());

    // Loop through all user ids and make whole request multiple times and wait
    // until all request is done and then call the
    // onComplete(users,pageOptionsResult)
    for (String userId : userIds) {

      ApiClient client;
      try {
        // If the client cannot be obtained, removing the buffer makes replies to requests already
        // sent in earlier iterations find no buffer and return silently.
        client = networkRequest.getApiClient(1);
      } catch (InvalidCredentialsConfigurationException e) {
        e.printStackTrace();
        // Only the caller that actually removes the buffer reports, so the handler gets at most
        // one error.
        if (PendingRequests.getBuffers().remove(requestId) != null) {
          handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
        return;
      }

      // build the url path
      final String url = UrlBuilder.personSelfUrl(appId, accessToken, userId);

      Logger.debug(LOG_TAG, "getUsers url:" + url);

      // The per-user URL replaces the client's base URL just before each send.
      client.setBaseUrl(url);

      client.send(request, new JsonHttpResponseHandler(handler) {

        @Override
        public final void onSuccessObject(JSONObject response) {

          User user = null;
          Error err = null;

          // Both parse failure and an empty entry list leave user null, which later turns the
          // whole call into an error.
          PageOptionsResult pageOptionsResult = parseResult(response);
          if (pageOptionsResult != null) {
            JSONArray array = pageOptionsResult.getEntry();

            JSONObject obj = new JSONObject();
            if (array.length() > 0) {
              try {
                // On a malformed first entry obj stays an empty object, and a User is still
                // created from it.
                obj = array.getJSONObject(0);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              user = User.createFromJson(obj);
            }

          } else {
            err = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
          }

          // Every reply, good or bad, is buffered so the count check below is reached.
          UserEntry userEntry = new UserEntry();
          userEntry.setUser(user);
          userEntry.setResult(pageOptionsResult);
          Vector<UserEntry> buffer = (Vector) PendingRequests
              .getBuffers().get(requestId);
          // A missing buffer means the call already finished or failed, so late replies are
          // dropped.
          if (buffer == null) {
            return;
          }
          buffer.add(userEntry);

          // For example, ids a, b and c, each reply with count 1 and total 1, aggregate to start
          // 1, count 3, total 3 and a list of three users in arrival order.
          if (expected == buffer.size()) {

            boolean isSuccess = true;
            PageOptionsResult aggPageOptionsResult = new PageOptionsResult();
            aggPageOptionsResult.setStart(1);
            ArrayList<User> users = new ArrayList<User>();
            for (UserEntry userE : buffer) {
              // One reply without a user or page result fails the whole call and skips summing the
              // rest.
              if (userE.getUser() == null || userE.getResult() == null) {
                isSuccess = false;
                break;
              }

              users.add(userE.getUser());

              int counts = aggPageOptionsResult.getCount()
                  + userE.getResult().getCount();
              aggPageOptionsResult.setCount(counts);

              int totals = aggPageOptionsResult.getTotal()
                  + userE.getResult().getTotal();
              aggPageOptionsResult.setTotal(totals);
            }

            if (isSuccess) {

              // The buffer is removed before calling the handler so no later reply can report
              // again.
              PendingRequests
                  .getBuffers().remove(requestId);

              handler.onComplete(users, aggPageOptionsResult);

            } else {
              PendingRequests
                  .getBuffers().remove(requestId);

              Error aggErr = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
              handler.onError(aggErr);
            }
          } // end if(expected == buffer.size())

        }

        @Override
        public final void onFailure(Throwable e, String responseBody) {
          Logger
              .error(
                  "RalnevanJsonHttpResponseHandler",
                  "getUsers request failure due to not connecting to the server: "
                      + e.getMessage());
          // The first network failure ends the call; later replies then find no buffer and are
          // ignored.
          if (PendingRequests.getBuffers().remove(requestId) != null) {
            handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
          }
        }

        @Override
        public final void onError(Error err, JSONObject response) {
          // A server error for any one id is passed through unchanged, again only once per call.
          Logger.error("RalnevanJsonHttpResponseHandler",
              "getUsers request failure" + err.getCode() + err.getDescription());
          if (PendingRequests.getBuffers().remove(requestId) != null) {
            handler.onError(err);
          }
        }

        /** The data used to aggregate getUsers method response */
        final class UserEntry {
          private User user;
          private PageOptionsResult result;

          public final User getUser() {
            return user;
          }

          public final void setUser(User user) {
            this.user = user;
          }

          public final PageOptionsResult getResult() {
            return result;
          }

          public final void setResult(PageOptionsResult result) {
            this.result = result;
          }

        }

      });

    }

  }

  /**
   * Gets a page of the friends of the given user who have the current game.
   */
  public static void getFriendsWithGame(String userId,
      PagingOption pagingOption, NetworkRequest networkRequest, String appId,
      String accessToken, final OnGetUsersResponseHandler handler) throws InvalidParameterException {

    // Unlike getFriends, a credentials problem below is reported to the handler as
    // RALNEVAN_NOT_INITIALIZED instead of being thrown.
    if (userId == null || userId.length() == 0) {
      throw new InvalidParameterException();
    }
    
    ApiClient client;
    try {
      client = networkRequest.getApiClient(1);
    } catch (InvalidCredentialsConfigurationException e) {
      e.printStackTrace();
      handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      return;

    }
    HttpRequest request = new HttpRequest();
    request.setMethod("GET");

    Field[] fields = getUserFields();
    if (fields != null) {
      request.addQueryParam("fields", joinFieldKeys(fields));
    }

    if (pagingOption != null) {
      request.addQueryParam("count", "" + pagingOption.count);
      request.addQueryParam("startIndex", "" + pagingOption.start);
    }

    // do filter by
    request.addQueryParam("filterBy", "hasApp");
    // These three parameters ask the server for only friends whose hasApp field equals true.
    request.addQueryParam("filterOp", "equals");
    request.addQueryParam("filterValue", "true");

    final String url = UrlBuilder.friendsUrl(appId, accessToken,
    		userId);

    Logger.debug(LOG_TAG, "getFriendsWithGame url:" + url);

    client.setBaseUrl(url);

    client.send(request, new JsonHttpResponseHandler() {

      @Override
      public final void onSuccessObject(JSONObject response) {
        // result array
        ArrayList<User> userArr = new ArrayList<User>();
        Logger.debug("RalnevanJsonHttpResponseHandler",
            "getFriendsWithGame response from server:" + response);
        PageOptionsResult pageOptionsResult = null;
        try {
          // Only a full paged result is accepted here; a single bare entry raises JSONException
          // and becomes SERVER_UNEXPECTED_RESPONSE.
          pageOptionsResult = new PageOptionsResult(response);

          JSONArray array = pageOptionsResult.getEntry();
          for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            User user = MBUUser.fromJson(obj);
            userArr.add(user);
          }

        } catch (JSONException e) {
          Error err = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);

          handler.onError(err);
          return;
        }

        handler.onComplete(userArr, pageOptionsResult);
      }

      @Override
      public final void onFailure(Throwable e, String responseBody) {
        Logger
            .error(
                "RalnevanJsonHttpResponseHandler",
                "getFriendsWithGame request failure due to not connecting to the server: "
                    + e.getMessage());
        handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
      }

      @Override
      public final void onError(Error err, JSONObject response) {
        Logger
            .error("RalnevanJsonHttpResponseHandler",
                "getFriendsWithGame request failure" + err.getCode()
                    + err.getDescription());
        handler.onError(err);
      }

    });
  }

  // parse result from the JSonObject
  private static PageOptionsResult parseResult(JSONObject resultJSonObj) {

    // Returns null when the object is neither a paged result nor a single entry.
    PageOptionsResult pageOptionsResult = null;

    try {
      // First tries reading the object as a full paged result.
      pageOptionsResult = new PageOptionsResult(resultJSonObj);

    } catch (JSONException e) {

      try {

        // On failure the object itself is read as one entry and wrapped in a one-item result.
        ArrayList<PageOptionsEntry> entries = new ArrayList<PageOptionsEntry>();
        PageOptionsEntry entry = new PageOptionsEntry(resultJSonObj);
        entries.add(entry);

        pageOptionsResult = new PageOptionsResult(entries);
      } catch (JSONException ex) {

        ex.printStackTrace();

      }

    }

    return pageOptionsResult;
  }

  /**
   * Returns fields to be added in the request
   */
  private static Field[] getUserFields() {

    // A HashSet holds the fields, so repeated additions keep one copy and the array order follows
    // the set's iteration, not the order of these calls.
    Set<Field> fields = new HashSet<Field>();

    fields.add(Field.ID);
    fields.add(Field.USER_ID);
    fields.add(Field.NICKNAME);
    fields.add(Field.HAS_APP);
    fields.add(Field.THUMBNAIL_URL);
    fields.add(Field.DISPLAY_NAME);
    fields.add(Field.HAS_APP);
    fields.add(Field.AGE_RESTRICTED);
    fields.add(Field.AGE);

    // The array is sized to the set, so it has one slot per distinct field.
    return fields.toArray(new Field[fields.size()]);

  }

  /**
   * Helper function to join the field keys with comma
   */
  private static String joinFieldKeys(Field[] fields) {

    // Builds a comma-separated key list; the user_id key is sent as id, so fields with keys a and
    // user_id become "a,id".
    String joinedValue = "";
    String key = "";

    for (int i = 0; i < fields.length; i++) {
      key = fields[i].getKey();

      if (key.equalsIgnoreCase("user_id")) {
        key = "id";
      }

      joinedValue += key + ",";
    }

    // The trailing comma is cut off; an empty array gives an empty string.
    return !joinedValue.equals("") ? joinedValue.substring(0,
        joinedValue.lastIndexOf(",")) : joinedValue;
  }
}
