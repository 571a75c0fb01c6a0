package com.ralnevan.global.android.webview;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.LoginRegHandler;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler that retries after a 401. It logs in again with the existing session, sets the new token
 * on the client and resends the same request. Every outcome of the retry is routed back into this
 * handler, and a second 401 is reported as a server error instead of starting another login.
 */
public abstract class AuthRetryResponseHandler extends JsonHttpResponseHandler {

  private ApiClient client;
  
  private HttpRequest request;

  private boolean retried;
  
  public AuthRetryResponseHandler(ApiClient client, HttpRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public final void onFailure(Throwable e, String body) {
    // A null body means no server response was read, so it is reported as NETWORK_UNAVAILABLE.
    if (body == null) {
      // The failure is a client-side problem
      e.printStackTrace();
      onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), (JSONObject) null);
      return;
    } else {
      try {
        final JSONObject json = new JSONObject(body);
        // getInt throws JSONException when "error" is missing or not numeric. That case lands in
        // the catch below as an unexpected response.
        if (json.getInt("error") == 401 && !retried) {
          retried = true;
          // Log in again with the existing session and retry the request with the new token
          Ralnevan.__private.loginWithExistingSession(new LoginRegHandler.SessionCallback() {
            @Override
            public void onSuccess(SessionData arg0, Credentials creds, CookieStore cookies) {
              client.setOAuth2Token(creds.getOAuth2Token());
              client.send(request, new JsonHttpResponseHandler() {
                @Override
                public void onSuccessObject(JSONObject response) {
                  AuthRetryResponseHandler.this.onSuccessObject(response);
                }
                
                @Override
                public void onFailure(Throwable e, String body) {
                  AuthRetryResponseHandler.this.onFailure(e, body);
                }
                
                @Override
                public void onError(Error error, JSONObject response) {
                  AuthRetryResponseHandler.this.onError(error, response);
                }
              });
            }
            
            @Override
            public void onError(Error error) {
              // NO_AUTH_TOKEN is reported together with the original 401 body. Any other login
              // error goes to onFailure with a null body, so it surfaces as NETWORK_UNAVAILABLE.
              if (error.getCode() == ErrorMap.NO_AUTH_TOKEN.getCode()) {
                AuthRetryResponseHandler.this.onError(error, json);
              } else {
                AuthRetryResponseHandler.this.onFailure(error, null);
              }
            }
            
            @Override
            public void onComplete() {
              // Passed on as a cancelled login with a null body. onFailure wraps that as
              // NETWORK_UNAVAILABLE.
              AuthRetryResponseHandler.this.onFailure(new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED), null);
            }
          });
        } else {            
          // Process errors reported by the server
          onError(new ServerError(0, body, e), json);
        }
      } catch (JSONException e2) {
        // The API returned a response with an invalid body
        Logger.error("BankHttpResponseHandler", e2.getLocalizedMessage(), e2);
        onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e2), (JSONObject) null);
      }
    }
  }
}
