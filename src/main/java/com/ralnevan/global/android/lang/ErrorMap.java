/*
 * Lists the error kinds, each with a numeric code and an English description, and keeps a shared
 * table of localized texts keyed by code. Init fills that table from Android string resources;
 * until it runs, getLocalizedDescription returns null, which Error.getLocalizedDescription covers
 * by falling back to the English text. Error copies the code and both descriptions from a constant
 * when built from one.
 */
package com.ralnevan.global.android.lang;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.ww.android.util.ResourceLookup;

import java.util.HashMap;

@PublicAPI
public enum ErrorMap {
  SERVER_DOWN(109, "Server Down"),
  UPGRADE_REQUIRED(110, "Upgrade Required"),
  USER_BANNED(111, "User Banned"),
  AGREEMENT_NEEDED(112, "Agreement Needed"),
  BAD_REQUEST(400, "Bad Request"),
  UNAUTHORIZED(401, "Unauthorized"),
  PERMISSION_DENIED(403, "Permission Denied"),
  RECORD_NOT_FOUND(404, "Record Not Found"),
  SERVER_ERROR(10001, "Server Error"),
  NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
  MISSING_DATA(10003, "Missing Data"),
  INVALID_DATA(10004, "Invalid Data"),
  UNKNOWN_ERROR(10005, "Unknown Error"),
  PARSE_ERROR(10006, "Parse Error"),
  NO_AUTH_TOKEN(10007, "No Auth Token"),
  NO_CONSUMER_KEY(10008, "No Consumer Key"),
  RALNEVAN_NOT_INITIALIZED(10009, "Ralnevan Is Not Initialized"),
  SERVER_UNEXPECTED_RESPONSE(10010, "Server returned unexpected response"),
  NO_ACTIVE_CAMPAIGNS(10011, "No active campaigns available"),
  COMMON_APIINVALID_SESSION(20001, "Common API Invalid Session"),
  COMMON_APIMETHOD_MISSING_ARGUMENT(20002, "Common API Method Missing Argument"),
  COMMON_APIMETHOD_INVALID_ARGUMENT(20003, "Common API Method Invalid Argument"),
  COMMON_APIMETHOD_NOT_IMPLEMENTED(20004, "Common API Method Not Implemented"),
  COMMON_APIMETHOD_NOT_SUPPORTED(20005, "Common API Method Not Supported"),
  ANALYTICS_INVALID_RESPONSE(30001, "Analytics Invalid Response"),
  ANALYTICS_SERVER_REJECTED_EVENT(30002, "Analytics Server Rejected Event"),
  ANALYTICS_SERVER_EVENT_SIZE_TOO_LARGE(30003, "Analytics Server Event Size Too Large"),
  ANALYTICS_SERVER_EVENT_PROPERTY_SIZE_TOO_LARGE(30004, "Analytics Server Event Property Size Too Large"),
  ANALYTICS_SERVER_EVENT_CONTAINS_ARRAY(30005, "Analytics Server Event Contains Array"),
  BANK_ERROR_INVALID_STATE_TRANSITION(40001, "Bank Error Invalid State Transition"),
  BANK_ERROR_DEAD_TRANSACTION(40002, "Bank Error Dead Transaction"),
  BANK_ERROR_GET_ITEM_FAIL(40003, "Bank Error Get Item Fail"),
  BANK_ERROR_PURCHASE_FAIL(40004, "Bank Error Purchase Fail"),
  BANK_ERROR_CREDIT_FAIL(40005, "Bank Error Credit Fail"),
  BANK_ERROR_OPEN_TRANSACTION(40006, "Bank Error Transaction Already Open"),
  BANK_ERROR_PROCESS_FAILURE(40007, "Bank Error Process Failure"),
  BANK_ERROR_INVALID_CREDENTIALS(40008, "Bank Error Invalid Credentials"),
  TRANSACTION_LOCKED(40009, "Bank Error Transaction Locked"),
  CACHE_DISK_FAILED(50001, "Cache Disk Failed"),
  INVALID_CONFIGURATION(50002, "Invalid Configuration"),
  UI_ACTIVITY_ALREADY_SHOWING(60001, "UI Activity Already Showing"),
  USER_CANCELLED(60002, "User Cancelled"),
  LOGINREG_LOGIN_CANCELLED(70001, "Login Cancelled"),
  LOGINREG_NAME_TAKEN(70002, "Name Taken"),
  LOGINREG_REGISTRATION_CANCELLED(70003, "Registration Cancelled"),
  FACEBOOK_INVALID_SESSION(70004, "Facebook Invalid Session"),
  FACEBOOK_ERROR(70005, "Facebook Error"),
  FACEBOOK_CANCEL(70006, "Facebook Cancel"),
  LOGINREG_ALREADY_IN_FLIGHT(70007,"Login already in progress"),
  LOGGED_IN_WITH_A_DIFFERENT_USER(80001, "Logged in with a different user."),
  GAME_NOT_OPENED_IN_MARKET(80002, "Could not open game in market"),
  TOO_MANY_FAILED_LOGIN_ATTEMPTS(90001, "Too many failed attempts. Please try again later.");

  /**
   * Shared by every constant and keyed by code; the listed codes are all distinct, so each
   * constant has its own entry.
   */
  private static HashMap<Integer, String> localizedDescriptions = new HashMap<Integer, String>();

  /**
   * For each constant the resource name is "error_" plus the code, so SERVER_DOWN looks up
   * "error_109". Running it again replaces each entry with the text from the new context.
   */
  public static void Init(Context context) {
    for (ErrorMap err : values()) {
      String resourceName = "error_" + err.code;
      int resourceId = ResourceLookup.getStringId(context, resourceName);
      localizedDescriptions.put(err.code, context.getString(resourceId));
    }
  }

  private int code;
  private String description;

  /**
   * A new constant needs a matching "error_" plus code string resource, since Init looks one up
   * for every constant and passes its id to getString.
   */
  ErrorMap(int code, String description) {
    this.code = code;
    this.description = description;
  }

  public final int getCode() {
    return this.code;
  }

  public final String getDescription() {
    return this.description;
  }

  /**
   * Appends caller text after a colon, so BAD_REQUEST.getCustomDescription("no id") gives "Bad
   * Request:no id".
   */
  public final String getCustomDescription(String cust) {
    return getDescription() + ":" + cust;
  }

  /**
   * Reads the shared table by code, so it returns null before Init has run or when Init stopped
   * before reaching this constant.
   */
  public final String getLocalizedDescription() {
    return localizedDescriptions.get(this.code);
  }
}
