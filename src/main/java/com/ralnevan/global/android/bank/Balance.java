package com.ralnevan.global.android.bank;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the signed in user's current balance.
 */
@PrivateAPI
public class Balance {

  private static String TAG = "Balance";

  /**
   * The broadcastIntent's action to indicate that the user's balance might be updated.
   */
  public final static String ACTION_BALANCE_UPDATED = "BalanceMightBeUpdated";
  /**
   * The broadcastIntent's intent extra key for the int balance.
   */
  public final static String EXTRA_BALANCE = "balance";
  /**
   * An interface for the listener used by {@link Balance#refreshBalance(BalanceCallback)}
   */
  public interface BalanceCallback {
    /**
     * On a response whose "success" is false, neither method is called.
     */
    public void onBalance(int balance, String currency, String currencyIcon);
    public void onError(Error error);
  }
  
  /**
   * Name of the default currency.
   */
  public static final String CURRENCY = "MobaCoin";
  
  /**
   * This method asynchronously fetches the signed in user's current balance.
   * 
   * <p>
   * The onBalance callback provides the balance as a <code>int</code>. The onError callback provides an {@link com.ralnevan.global.android.lang.Error}, with diagnostic information about the error encountered.
   * For details about the specific error, see {@link com.ralnevan.global.android.lang.ErrorMap}.
   * <p>
   * @param balanceCallback Callback on what to do when the balance is fetched.
   */
  public static void refreshBalance(final BalanceCallback balanceCallback) {
    // With no analytics manager, no visit id is passed when creating the request.
    refreshBalance(null, balanceCallback);
  }

  /**
   * This method asynchronously fetches the signed in user's current balance.
   * <p>
   * The onBalance callback provides the balance as a <code>int</code>. The onError callback provides an {@link com.ralnevan.global.android.lang.Error}, with diagnostic information about the error encountered.
   * For details about the specific error, see {@link com.ralnevan.global.android.lang.ErrorMap}.
   * <p>
   * @param bankAnalyticsManager Used for analytics purpose, can be null
   * @param callback Callback on what to do when the balance is fetched.
   */
  public static void refreshBalance(final IBankAnalyticsManager bankAnalyticsManager, final BalanceCallback callback) {
    ApiClient client;
    try {
      client = Ralnevan.__private.createNetworkRequest(bankAnalyticsManager == null ? null : bankAnalyticsManager.getStorVisitId()).getApiClient(2);
    } catch (InvalidCredentialsConfigurationException e) {
      Logger.error(TAG, "Balance.get() exception:", e);
      // Invalid credentials are thrown synchronously as an unchecked exception, never delivered
      // through onError.
      throw new RuntimeException("Credentials are invalid");
    }

    // The base URL is built from the consumer secret and the app key.
    client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));
    HttpRequest httpRequest = new HttpRequest();
    httpRequest.setMethod("GET");
    httpRequest.setPath("bank/balance?os=Android");
    client.send(httpRequest, new AuthRetryResponseHandler(client, httpRequest) {
      @Override
      public void onSuccessObject(JSONObject response) {
        try {
          // A false "success" returns quietly without calling either callback.
          if (response.getBoolean("success")) {
            // The balance is read as a double and truncated toward zero, so 12.9 becomes 12.
            int balance = (int) response.getDouble("balance");
            String currency = response.getString("currency");
            String currencyIcon = response.getString("currency_icon");
            callback.onBalance(balance, currency, currencyIcon);
          }
        } catch (JSONException e1) {
          // Any missing or mistyped field, including "success", is reported as
          // SERVER_UNEXPECTED_RESPONSE.
          Logger.error("RalnevanJsonHttpResponseHandler", e1.getMessage(), e1);
          callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
        }
      }

      @Override
      public void onError(Error error, JSONObject errorResponse) {
        callback.onError(error);
      }
    });
  }

  /**
   * Fetches the balance without a callback; instead a broadcast with the new balance is sent.
   * Errors are ignored.
   */
  public static void refreshBalance() {
    // The cast selects the overload taking IBankAnalyticsManager. A bare null would fit both
    // single-argument overloads and not compile.
    refreshBalance((IBankAnalyticsManager) null);
  }

  /**
   * Fetches the balance without a callback; instead a broadcast with the new balance is sent.
   * Errors are ignored.
   * @param bankAnalyticsManager Used for analytical purpose, can be null
   */
  public static void refreshBalance(final IBankAnalyticsManager bankAnalyticsManager) {
    refreshBalance(bankAnalyticsManager, new BalanceCallback() {

      @Override
      public void onBalance(int balance, String currency, String currencyIcon) {
        // The broadcast stays inside this app. Receivers listen for ACTION_BALANCE_UPDATED and
        // read the int under EXTRA_BALANCE; currency and icon aren't sent.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent broadcastIntent = new Intent(ACTION_BALANCE_UPDATED);
        broadcastIntent.putExtra(EXTRA_BALANCE, balance);
        localBroadcastManager.sendBroadcast(broadcastIntent);
      }

      // Errors are dropped, so a failed fetch sends no broadcast.
      @Override
      public void onError(Error error) {
      }
    });
  }

}
