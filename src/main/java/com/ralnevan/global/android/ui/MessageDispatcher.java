/*
 * Takes batches of JSON messages sent by the JavaScript SDK in the web view, calls the matching
 * native SDK operation for each one, and sends results back to the page as JSON strings through
 * RalnevanWebViewClient.sendMessage. dispatch parses the batch, joins each message's interface and
 * method into a key, and picks a branch; most branches read a callback id from the "functions"
 * field and positional arguments from the "parameterValues" field. Calls that return data are
 * answered from an anonymous callback or a relay object, and the answer is built from the
 * toTunnelJson and list helpers near the end of the class. Object arguments have their keys
 * cleaned by sanitizeKeys before being loaded into model objects. The Notification bridge keeps a
 * static map from page-chosen identifiers to observers so a later deregistration can find the
 * observer to remove. A malformed field is logged and skips only the message it belongs to.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Blacklist;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.ui.USUserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; callers use dispatch and the protected serialization helpers without
 * holding any state apart from the observer map.
 */
public final class MessageDispatcher {
	/**
	 * Tag used for all Logger output from this class, so dispatcher log lines can be filtered
	 * together.
	 */
	private static final String LOG_TAG = "MBJSAPITunnel";

	/**
	 * Shared between registerObserver, which adds an entry, and deregisterObserver, which removes
	 * it; both lock on the map itself. The key is the identifier string sent by the page, so the
	 * page must send the same identifier to both calls to remove the right observer.
	 */
	private static final Map<String, Observer>	observersByIdentifier	= new HashMap<String, Observer>();

	/**
	 * This method is the central point for all incoming JavaScript SDK
	 * messages. It will handle all parsing, error handling and deserialization
	 * of parameters.
	 * 
	 * @param aMessage
	 *            The JSON encoded messages to dispatch. Must be an Array with
	 *            JavaScript notation.
	 */
	public static void dispatch(final RalnevanWebView webView, final Activity activity, final String aMessage) {
		// A whole batch arrives as one string; if it does not parse as a JSON array, nothing in it
		// is run, because the method returns before the loop.
		JSONArray messages;
		try {
			// Any JSON that is not an array, such as a single object or plain text, lands in the
			// catch below and the entire batch is dropped.
			messages = new JSONArray(aMessage);
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Tunnel expected an array of messages!");
			return;
		}

		// loop over each message
		JSONObject message;
		// Messages are handled in array order, one at a time; every failure inside a message ends
		// with continue or a helper's return, so a bad message at index 2 does not stop index 3
		// from running.
		for (int i = 0; i < messages.length(); i++) {
			String interfaceName, methodName;

			// fetch the payload
			try {
				// Both "interface" and "method" are required; a message that is not an object or
				// lacks either field is logged with its index and skipped.
				message = messages.getJSONObject(i);
				interfaceName = message.getString("interface");
				methodName = message.getString("method");
			} catch (final JSONException e) {
				Logger.error(LOG_TAG, "Unable to fetch message " + i + ", or it has no interface or method!");
				continue;
			}

			// check if the message binds to a method
			final String aKey = interfaceName + "_" + methodName;

			// The key joins the two names with an underscore, so interface "Auth" and method
			// "registerUser" give "Auth_registerUser". Each branch below compares against one such
			// literal; the Notification interface further down is matched on its interface name
			// alone.
			if ("Logger_log".equals(aKey)) {

				final String msg;
				// The error flag defaults to false, so a log message without an "error" field is
				// treated as a normal console line.
				boolean err = false;

				try {
					// The text is required; without it nothing is forwarded and the loop moves on.
					msg = message.getString("message");
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get message.");
					continue;
				}

				// The flag is optional: a missing or non-boolean "error" field is swallowed here
				// and err keeps its default of false.
				try {
					err = message.getBoolean("error");
				} catch (final JSONException e) {
					/* do nothing */
				}

				// Forwards the text and the error flag to the web view's console handler; no reply
				// is sent to the page.
				webView.onConsoleMessage(msg, err);

			} else if ("Analytics_reportEvent".equals(aKey)) {
				// Reports one analytics event named by parameter 0. No "functions" field is read,
				// so the page gets no callback for this call.
				Logger.verbose(LOG_TAG, "Analytics_reportEvent");

				//  fetch the parameters
				final JSONArray parameters;
				try {
					// "parameterValues" is read as a string and parsed a second time into an
					// array; the same two-step read is used by nearly every branch below.
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String theEventName;
				try {
					// An empty parameter array makes getString(0) throw, which the broad catch
					// turns into a logged skip.
					theEventName = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter event from incoming message: " + e.getMessage());
					continue;
				}

				// Fire-and-forget: the event name goes straight to the private recorder and
				// nothing is sent back.
				Ralnevan.__private.recordEvent(theEventName);

			} else if ("Analytics_getPlatformDynamicConfiguration".equals(aKey)) {
				// Takes no positional arguments; only the callback id and the parameter array are
				// captured and handed to the relay.
				Logger.verbose(LOG_TAG, "Analytics_getPlatformDynamicConfiguration");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				// The callback id is the first element of "functions" read as an int; optInt
				// returns -1 when the array is empty or the element is not numeric, so "[7]" gives
				// 7 and "[]" gives -1.
				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				// The relay receives the web view, the parsed parameters and the callback id, so
				// the asynchronous answer can be sent back to the right page.
				Ralnevan.__private.getPlatformDynamicConfiguration(new GetPlatformDynamicConfigurationRelay(webView, parameters, callbackId));

			} else if ("Appdata_deleteEntriesForKeys".equals(aKey)) {
				// Deletes stored app data for a list of keys given as a nested array in parameter
				// 0.
				Logger.verbose(LOG_TAG, "Appdata_deleteEntriesForKeys");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final List<String> theKeys;
				try {
					// Parameter 0 must itself be a JSON array; for example [["a","b"]] yields the
					// list a, b, while a plain string at index 0 fails and skips the message.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
					continue;
				}

				// Unlike the two neighbouring Appdata branches, this calls the public
				// deleteEntries method rather than a __private variant.
				Appdata.deleteEntries(theKeys, new DeleteEntriesRelay(webView, parameters, callbackId));

			} else if ("Appdata_getEntriesForKeys".equals(aKey)) {
				// Reads entries for a list of keys given as a nested array in parameter 0 and
				// answers through a relay.
				Logger.verbose(LOG_TAG, "Appdata_getEntriesForKeys");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final List<String> theKeys;
				try {
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
					continue;
				}

				Appdata.__private.getEntriesAsLists(theKeys, new GetEntriesAsListsRelay(webView, parameters, callbackId));

			} else if ("Appdata_updateEntries".equals(aKey)) {
				// Writes app data: parameter 0 is the key list and parameter 1 the value list,
				// matched by position; the two lengths are not compared before the call.
				Logger.verbose(LOG_TAG, "Appdata_updateEntries");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final List<String> theKeys;
				try {
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
					continue;
				}

				final List<String> theValues;
				try {
					// Values are read the same way as keys, so each value must be a string element
					// (or convertible by getString) of the nested array at index 1.
					theValues = getStringListParameter(parameters, 1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter theValues from incoming message: " + e.getMessage());
					continue;
				}

				Appdata.__private.updateEntriesAsLists(theKeys, theValues, new UpdateEntriesAsListsRelay(webView, parameters, callbackId));

			} else if ("Auth_authorizeToken".equals(aKey)) {
				// Authorizes a token given as the string in parameter 0.
				Logger.verbose(LOG_TAG, "Auth_authorizeToken");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String theToken;
				try {
					theToken = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter token from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.authorizeToken(theToken, new AuthorizeTokenRelay(webView, parameters, callbackId));

			} else if ("Auth_loginWithUsernameAndPassword".equals(aKey)) {
				// Logs in with the user name in parameter 0 and the password in parameter 1; both
				// must be present or the message is skipped.
				Logger.verbose(LOG_TAG, "Auth_loginWithUsernameAndPassword");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String theUsername;
				try {
					theUsername = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter theUsername from incoming message: " + e.getMessage());
					continue;
				}

				final String thePassword;
				try {
					thePassword = parameters.getString(1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter thePassword from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.loginWithUsernameAndPassword(theUsername, thePassword, new LoginWithUsernameAndPasswordRelay(webView, parameters, callbackId));

			} else if ("Auth_registerUser".equals(aKey)) {
				// Registers a user from four positional arguments: user name, password and email
				// address as strings at 0 to 2, and the opt-in flag as an int at 3.
				Logger.verbose(LOG_TAG, "Auth_registerUser");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String userName;
				try {
					userName = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter userName from incoming message: " + e.getMessage());
					continue;
				}

				final String password;
				try {
					password = parameters.getString(1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter password from incoming message: " + e.getMessage());
					continue;
				}

				final String emailAddress;
				try {
					emailAddress = parameters.getString(2);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter emailAddress from incoming message: " + e.getMessage());
					continue;
				}

				final int optIn;
				try {
					// getInt requires a numeric value; a non-numeric value at index 3 ends this
					// message before registerUser is called.
					optIn = parameters.getInt(3);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter optIn from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.registerUser(userName, password, emailAddress, optIn, new RegisterUserRelay(webView, parameters, callbackId));

			} else if ("Auth_registerGuestUser".equals(aKey)) {
				// Takes no arguments, but the parameter array must still parse because it is
				// handed to the relay.
				Logger.verbose(LOG_TAG, "Auth_registerGuestUser");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.registerGuestUser(new RegisterGuestUserRelay(webView, parameters, callbackId));

			} else if ("Auth_getNumberOfDeviceAssociatedUsers".equals(aKey)) {
				// Asks how many users are associated with this device; no positional arguments are
				// read.
				Logger.verbose(LOG_TAG, "Auth_getNumberOfDeviceAssociatedUsers");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.getNumberOfDeviceAssociatedUsers(new GetNumberOfDeviceAssociatedUsersRelay(webView, parameters, callbackId));

			} else if ("Auth_executeUserUpgrade".equals(aKey)) {
				// Needs the activity, which is passed through from dispatch, in addition to the
				// relay.
				Logger.verbose(LOG_TAG, "Auth_executeUserUpgrade");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.executeUserUpgrade(activity, new ExecuteUserUpgradeRelay(webView, parameters, callbackId));

			} else if ("Auth_getFacebookUserDetails".equals(aKey)) {
				// Fetches Facebook user details; only the callback id and parameter array are
				// captured.
				Logger.verbose(LOG_TAG, "Auth_getFacebookUserDetails");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.getFacebookUserDetails(new GetFacebookUserDetailsRelay(webView, parameters, callbackId));

			} else if ("Auth_upgradeGuestUser".equals(aKey)) {
				// Upgrades a guest account with nickname, password and email at indices 0 to 2 and
				// an int opt-in flag at index 3, the same layout as registerUser.
				Logger.verbose(LOG_TAG, "Auth_upgradeGuestUser");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String nickname;
				try {
					nickname = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter nickname from incoming message: " + e.getMessage());
					continue;
				}

				final String password;
				try {
					password = parameters.getString(1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter password from incoming message: " + e.getMessage());
					continue;
				}

				final String emailAddress;
				try {
					emailAddress = parameters.getString(2);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter emailAddress from incoming message: " + e.getMessage());
					continue;
				}

				final int optIn;
				try {
					optIn = parameters.getInt(3);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter optIn from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.upgradeGuestUser(nickname, password, emailAddress, optIn, new UpgradeGuestUserRelay(webView, parameters, callbackId));

			} else if ("Auth_upgradeGuestUserWithFacebook".equals(aKey)) {
				// Facebook variant of the guest upgrade: only the nickname at 0 and the int opt-in
				// flag at 1 are read.
				Logger.verbose(LOG_TAG, "Auth_upgradeGuestUserWithFacebook");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String nickname;
				try {
					nickname = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter nickname from incoming message: " + e.getMessage());
					continue;
				}

				final int optIn;
				try {
					optIn = parameters.getInt(1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter optIn from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.upgradeGuestUserWithFacebook(nickname, optIn, new UpgradeGuestUserWithFacebookRelay(webView, parameters, callbackId));

			} else if ("Auth_deleteGuestCredentials".equals(aKey)) {
				// Removes stored guest credentials; no positional arguments are read.
				Logger.verbose(LOG_TAG, "Auth_deleteGuestCredentials");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.deleteGuestCredentials(new DeleteGuestCredentialsRelay(webView, parameters, callbackId));

			} else if ("Auth_forgotPasswordForEmail".equals(aKey)) {
				// Starts password recovery for the email address given as the string in parameter
				// 0.
				Logger.verbose(LOG_TAG, "Auth_forgotPasswordForEmail");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String theEmail;
				try {
					theEmail = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter email from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.forgotPasswordForEmail(theEmail, new ForgotPasswordForEmailRelay(webView, parameters, callbackId));

			} else if ("Auth_loginToRalnevanWithFacebook".equals(aKey)) {
				// Logs in to the service using the Facebook session; no positional arguments are
				// read.
				Logger.verbose(LOG_TAG, "Auth_loginToRalnevanWithFacebook");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.loginToRalnevanWithFacebook(new LoginToRalnevanWithFacebookRelay(webView, parameters, callbackId));

			} else if ("Auth_registerUserWithFacebook".equals(aKey)) {
				// Registers a user through Facebook with the user name at index 0 and the int
				// opt-in flag at index 1.
				Logger.verbose(LOG_TAG, "Auth_registerUserWithFacebook");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String userName;
				try {
					userName = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter userName from incoming message: " + e.getMessage());
					continue;
				}

				final int optIn;
				try {
					optIn = parameters.getInt(1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter optIn from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.registerUserWithFacebook(userName, optIn, new RegisterUserWithFacebookRelay(webView, parameters, callbackId));

			} else if ("Auth_testRemoteGamername".equals(aKey)) {
				// Checks a user name given in parameter 0 against the server and answers through
				// the relay.
				Logger.verbose(LOG_TAG, "Auth_testRemoteGamername");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String userName;
				try {
					userName = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter userName from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.testRemoteGamername(userName, new TestRemoteGamernameRelay(webView, parameters, callbackId));

			} else if ("Auth_testRemoteEmailAddress".equals(aKey)) {
				// Checks an email address given in parameter 0 against the server and answers
				// through the relay.
				Logger.verbose(LOG_TAG, "Auth_testRemoteEmailAddress");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String email;
				try {
					email = parameters.getString(0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter email from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.testRemoteEmailAddress(email, new TestRemoteEmailAddressRelay(webView, parameters, callbackId));

			} else if ("Auth_linkCurrentUserToCurrentFacebookAccount".equals(aKey)) {
				// Links the signed-in user with the current Facebook account; no positional
				// arguments are read.
				Logger.verbose(LOG_TAG, "Auth_linkCurrentUserToCurrentFacebookAccount");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				Ralnevan.__private.linkCurrentUserToFacebook(new LinkCurrentUserToCurrentFacebookAccountRelay(webView, parameters, callbackId));

			} else if ("BankDebit_createTransactionForItem".equals(aKey)) {
				// Starts a purchase: parameter 0 is an item object, parameter 1 the quantity and
				// parameter 2 a comment string; the activity is passed on as well.
				Logger.verbose(LOG_TAG, "BankDebit_createTransactionForItem");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final ItemData itemToPurchase;
				try {
					// Keys are cleaned in place before ItemData reads them, so a field sent with
					// the interop prefix is read under its plain name.
					final JSONObject itemJson = sanitizeKeys(parameters.getJSONObject(0));
					itemToPurchase = new ItemData();
					itemToPurchase.updateWithJsonObjectFromTunnel(itemJson);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter itemToPurchase from incoming message: " + e.getMessage());
					continue;
				}

				final int quantity;
				try {
					// The quantity is read from index 1 as an int.
					quantity = getIntParameter(parameters, 1);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter quantity from incoming message: " + e.getMessage());
					continue;
				}

				final String comment;
				try {
					// The comment is read as a string from index 2; an absent comment skips the
					// whole purchase message.
					comment = getStringParameter(parameters, 2);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter comment from incoming message: " + e.getMessage());
					continue;
				}

				// All three arguments must have parsed before this call is reached; a failure in
				// any of them has already skipped the message.
				Debit.createTransactionForItem(activity, itemToPurchase, quantity, comment, new CreateTransactionForItemRelay(webView, parameters, callbackId));

			} else if ("BankDebit_openTransaction".equals(aKey)) {
				// Opens a transaction described by the object in parameter 0.
				Logger.verbose(LOG_TAG, "BankDebit_openTransaction");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final Transaction transaction;
				try {
					// parseTransaction reads the object at index 0, cleans its keys and loads it
					// into a new Transaction.
					transaction = parseTransaction(parameters);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter transaction from incoming message: " + e.getMessage());
					continue;
				}

				Debit.openTransaction(transaction, new OpenTransactionRelay(webView, parameters, callbackId));

			} else if ("BankDebit_closeTransaction".equals(aKey)) {
				// Closes the transaction described by the object in parameter 0.
				Logger.verbose(LOG_TAG, "BankDebit_closeTransaction");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final Transaction transaction;
				try {
					transaction = parseTransaction(parameters);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter transaction from incoming message: " + e.getMessage());
					continue;
				}

				Debit.closeTransaction(transaction, new CloseTransactionRelay(webView, parameters, callbackId));

			} else if ("BankDebit_continueTransaction".equals(aKey)) {
				// Continues a transaction; unlike open, close and cancel, this call also needs the
				// activity.
				Logger.verbose(LOG_TAG, "BankDebit_continueTransaction");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final Transaction transaction;
				try {
					transaction = parseTransaction(parameters);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter transaction from incoming message: " + e.getMessage());
					continue;
				}

				Debit.continueTransaction(activity, transaction, new ContinueTransactionRelay(webView, parameters, callbackId));

			} else if ("BankDebit_cancelTransaction".equals(aKey)) {
				// Cancels the transaction described by the object in parameter 0.
				Logger.verbose(LOG_TAG, "BankDebit_cancelTransaction");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final Transaction transaction;
				try {
					transaction = parseTransaction(parameters);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter transaction from incoming message: " + e.getMessage());
					continue;
				}

				Debit.cancelTransaction(transaction, new CancelTransactionRelay(webView, parameters, callbackId));

			} else if ("BankDebit_getTransaction".equals(aKey)) {
				// Looks up one transaction by the id string in parameter 0.
				Logger.verbose(LOG_TAG, "BankDebit_getTransaction");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String transactionId;
				try {
					transactionId = getStringParameter(parameters, 0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter transactionId from incoming message: " + e.getMessage());
					continue;
				}

				Debit.getTransaction(transactionId, new GetTransactionRelay(webView, parameters, callbackId));

			} else if ("BankInventory_getItemForId".equals(aKey)) {
				// Looks up one inventory item by the id string in parameter 0.
				Logger.verbose(LOG_TAG, "BankInventory_getItemForId");

				// fetch the functions so we can use the callback later
				final JSONArray functions;
				try {
					functions = new JSONArray(message.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
					continue;
				}

				final int callbackId = functions.optInt(0, -1);

				//  fetch the parameters
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
					continue;
				}

				final String itemId;
				try {
					itemId = getStringParameter(parameters, 0);
				} catch (final Exception e) {
					Logger.error(LOG_TAG, "Failed to get parameter itemId from incoming message: " + e.getMessage());
					continue;
				}

				Inventory.getItem(itemId, new GetItemRelay(webView, parameters, callbackId));

			} else if ("Blacklist_fetchBlacklistOfUser".equals(aKey)) {
				// From here on most branches delegate to private helpers that take the whole
				// message; a helper's return on bad input has the same effect as continue, since
				// the loop simply moves to the next message.
				fetchBlacklistOfUser(webView, message);
			} else if ("Blacklist_checkBlacklistOfUserForUser".equals(aKey)) {
				checkBlacklistOfUserForUser(webView, message);
			} else if ("FacebookInterface_isSessionValid".equals(aKey)) {
				isSessionValid(webView, message);
			} else if ("FacebookInterface_loginToFacebook".equals(aKey)) {
				loginToFacebook(webView, activity, message);
			} else if ("FacebookInterface_showShareDialog".equals(aKey)) {
				showShareDialog(webView, activity, message);
			} else if ("FacebookInterface_showInviteDialog".equals(aKey)) {
				showInviteDialog(webView, activity, message);
			} else if ("FacebookInterface_getFriends".equals(aKey)) {
				getFriends(webView, message);
			} else if ("Ralnevan_initializeRalnevanWithStandardParameters".equals(aKey)) {
				initializeRalnevanWithStandardParameters(activity, message);
			} else if ("People_getCurrentUser".equals(aKey)) {
				getCurrentUser(webView, message);
			} else if ("People_getUserForId".equals(aKey)) {
				getUserForId(webView, message);
			} else if ("People_getUsersForIds".equals(aKey)) {
				getUsersForIds(webView, message);
			} else if ("People_getFriendsForUser".equals(aKey)) {
				getFriendsForUser(webView, message);
			} else if ("People_getFriendsWithGameForUser".equals(aKey)) {
				getFriendsWithGameForUser(webView, message);
			} else if ("People_sendFriendInviteToUserIfPossible".equals(aKey)) {
				sendFriendInviteToUserIfPossible(webView, message);
			} else if ("Profanity_checkProfanity".equals(aKey)) {
				checkProfanity(webView, message);
			} else if ("RemoteNotification_sendToUserId".equals(aKey)) {
				sendToUserId(webView, message);
			} else if ("RemoteNotification_sendToUser".equals(aKey)) {
				sendToUser(webView, message);
			} else if ("RemoteNotification_getRemoteNotificationsEnabled".equals(aKey)) {
				getRemoteNotificationsEnabled(webView, message);
			} else if ("RemoteNotification_setRemoteNotificationsEnabled".equals(aKey)) {
				setRemoteNotificationsEnabled(webView, message);
			} else if ("Reward_redeemRewardCode".equals(aKey)) {
				redeemRewardCode(webView, message);
			} else if ("SocialService_openFriendPicker".equals(aKey)) {
				openFriendPicker(webView, activity, message);
			} else if ("SocialService_openPlayerInviter".equals(aKey)) {
				openPlayerInviter(webView, activity, message);
			} else if ("SocialService_executeLogin".equals(aKey)) {
				executeLogin(webView, activity, message);
			} else if ("SocialService_executeLoginWithParams".equals(aKey)) {
				executeLoginWithParams(webView, activity, message);
			} else if ("SocialService_executeLogout".equals(aKey)) {
				executeLogout(webView, message);
			} else if ("SocialService_openUserProfile".equals(aKey)) {
				openUserProfile(activity, message);
			} else if ("SocialService_showCommunityUI".equals(aKey)) {
				Logger.verbose(LOG_TAG, "SocialService_showCommunityUI");
				// Opens the community screen for the current activity; there are no arguments and
				// no reply.
				com.ralnevan.global.android.social.common.Service.__private.openCommunityUI(activity);
			} else if ("SocialService_showToast".equals(aKey)) {
				showToast(message);
			} else if ("SocialService_openBankDialog".equals(aKey)) {
				openBankDialog(webView, activity, message);
			} else if ("SocialService_showBalanceButton".equals(aKey)) {
				showBalanceButton(webView, activity, message);
			} else if ("SocialService_hideBalanceButton".equals(aKey)) {
				Logger.verbose(LOG_TAG, "SocialService_hideBalanceButton");
				// Removes the balance button from the activity; there are no arguments and no
				// reply.
				com.ralnevan.global.android.social.common.Service.__private.removeBalanceButton(activity);
			} else if ("SocialService_openOSViralChannel".equals(aKey)) {
				Logger.verbose(LOG_TAG, "SocialService_openOSViralChannel");
				// Opens the share screen for the activity; there are no arguments and no reply.
				com.ralnevan.global.android.social.common.Service.__private.openGlobalViralShare(activity);
			} else if ("UserSettings_presentProfileImagePicker".equals(aKey)) {
				presentProfileImagePicker(webView, activity, message);
			} else if ("UserSettings_saveAccountProfile".equals(aKey)) {
				saveAccountProfile(webView, message);
			} else if ("UserSettings_saveAccountSettings".equals(aKey)) {
				saveAccountSettings(webView, message);
			} else if ("JSUIWindow_presentTabWithOptions".equals(aKey)) {
				presentTabWithOptions(activity, message);
			} else if ("JSUIWindow_dismissWindow".equals(aKey)) {
				Logger.verbose(LOG_TAG, "JSUIWindow_dismissWindow");
				// Returns the embedded window to its start page; nothing is sent back to the page.
				WebViewHelper.showStartPage();
			} else if ("JSUIWindow_dismissAndReturnArrayToNative".equals(aKey)) {
				dismissAndReturnArrayToNative(message);
			} else if ("JSUIWindow_documentLoaded".equals(aKey)) {
				Logger.verbose(LOG_TAG, "JSUIWindow_documentLoaded");
				// Sent by the page when its document has loaded; this side reacts by calling
				// WebViewHelper.reload.
				WebViewHelper.reload();
			} else if ("JSUIWindow_quitApplication".equals(aKey)) {
				Logger.verbose(LOG_TAG, "JSUIWindow_quitApplication");
				// Quits the application through WebViewHelper using the current activity.
				WebViewHelper.quitApplication(activity);
			} else if ("JSUIWindow_openURL".equals(aKey)) {
				openURL(activity, message);
			} else if ("JSUIWindow_presentPageWithKey".equals(aKey)) {
				presentPageWithKey(activity, message);
			} else if ("CPIProduct_getProducts".equals(aKey)) {
				getProducts(webView, message);
			} else if ("CPIProduct_acceptOffer".equals(aKey)) {
				acceptOffer(webView, message);
			} else if ("Game_getGames".equals(aKey)) {
				getGames(webView, message);
			} else if ("Game_getCurrentGame".equals(aKey)) {
				getCurrentGame(webView, message);
			} else if ("Game_launchGame".equals(aKey)) {
				launchGame(webView, activity, message);
			} else if ("Game_showGameInStore".equals(aKey)) {
				showGameInStore(webView, activity, message);
			} else if ("GameLeaderboard_getLeaderboardForId".equals(aKey)) {
				getLeaderboardForId(webView, message);
			} else if ("GameLeaderboard_getLeaderboardsForIds".equals(aKey)) {
				getLeaderboardsForIds(webView, message);
			} else if ("GameLeaderboard_getAllLeaderboards".equals(aKey)) {
				getAllLeaderboards(webView, message);
			} else if ("GameLeaderboard_getScoresForLeaderboard".equals(aKey)) {
				getScoresForLeaderboard(webView, message);
			} else if ("GameLeaderboard_getFriendsScoresForLeaderboard".equals(aKey)) {
				getFriendsScoresForLeaderboard(webView, message);
			} else if ("GameLeaderboard_getScoreForLeaderboard".equals(aKey)) {
				getScoreForLeaderboard(webView, message);
			} else if ("GameLeaderboard_updateCurrentUserScoreForLeaderboard".equals(aKey)) {
				updateCurrentUserScoreForLeaderboard(webView, message);
			} else if ("GameLeaderboard_deleteCurrentUserScoreForLeaderboard".equals(aKey)) {
				deleteCurrentUserScoreForLeaderboard(webView, message);
			} else if ("RewardCampaign_getActiveCampaigns".equals(aKey)) {
				getActiveCampaigns(webView, message);
			} else if (interfaceName.equals("Notification")) {
				if (methodName.equals("registerObserver")) {
					registerObserver(webView, message);
				} else if (methodName.equals("deregisterObserver")) {
					deregisterObserver(message);
				} else if (methodName.equals("post")) {
					postNotification(message);
				}

			} else {
				// A key that matches no branch is logged with both names and the loop continues
				// with the next message.
				Logger.error(LOG_TAG, "No handler for " + interfaceName + "." + methodName);
			}
		}
	}

	// implementation of callback messages
	@SuppressWarnings("unused")
	private static void fetchBlacklistOfUser(final RalnevanWebView webView, final JSONObject message) {
		// Arguments: a user object at 0, a page size at 1 and a start offset at 2. The reply
		// carries status, error, the user list, the start index and the total count.
		Logger.verbose(LOG_TAG, "Blacklist_fetchBlacklistOfUser");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final User user;
		try {
			// parseUser cleans the object's keys and loads it into a fresh User; a non-object at
			// index 0 fails and ends the call.
			user = parseUser(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		final int howMany;
		try {
			howMany = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter howMany from incoming message: " + e.getMessage());
			return;
		}

		final int startOffset;
		try {
			startOffset = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter startOffset from incoming message: " + e.getMessage());
			return;
		}

		Blacklist.__private.checkBlacklistWithUsers(user, howMany, startOffset, new Blacklist.__private.ICheckBlacklist2Callback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<User> users, final int startIndex, final int totalCount) {
				// Reply layout used throughout this class: a "parameterValues" array whose slots
				// follow the callback's argument order, then a "callback" field. For an empty
				// result with status ordinal 0 and no error, the array part reads [0, null, [], 0,
				// 0].
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				// A null error serializes to a null String, which StringBuilder appends as the
				// text null, giving a JSON null in the reply.
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(usersToJson(users));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(startIndex));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(totalCount));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				// The finished string is handed to the web view client; no other copy is kept.
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void checkBlacklistOfUserForUser(final RalnevanWebView webView, final JSONObject message) {
		// Checks whether the user at index 0 has blocked the user at index 1; the reply carries
		// status, error and the boolean result.
		Logger.verbose(LOG_TAG, "Blacklist_checkBlacklistOfUserForUser");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final User user;
		try {
			user = parseUser(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		final User targetUser;
		try {
			targetUser = parseUser(parameters, 1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter targetUser from incoming message: " + e.getMessage());
			return;
		}

		Blacklist.__private.isBlockedUser(user, targetUser, new Blacklist.__private.IIsBlockedUserCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final boolean isBlocked) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(isBlocked));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void isSessionValid(final RalnevanWebView webView, final JSONObject message) {
		// Reports whether the Facebook session is valid; this reply has no error slot, only status
		// and the boolean.
		Logger.verbose(LOG_TAG, "FacebookInterface_isSessionValid");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		FacebookSession.checkSessionValid(new FacebookSession.IIsSessionValidCallback() {
			@Override
			public void onResult(final SimpleAPIStatus status, final boolean successful) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(successful));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void loginToFacebook(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Makes sure a Facebook session exists, using the activity for any interaction it needs,
		// and replies with status and error.
		Logger.verbose(LOG_TAG, "FacebookInterface_loginToFacebook");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		FacebookSession.ensureSession(activity, new FacebookSession.SessionCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void showShareDialog(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Shows the Facebook share dialog; the status is a CancelableAPIStatus, so its ordinal can
		// express a cancelled dialog.
		Logger.verbose(LOG_TAG, "FacebookInterface_showShareDialog");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		FacebookSession.showShareDialog(activity, new FacebookSession.IShowShareDialogCallback() {
			@Override
			public void onResult(final CancelableAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void showInviteDialog(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Shows the Facebook invite dialog for the string in parameter 0; the reply carries status
		// and error.
		Logger.verbose(LOG_TAG, "FacebookInterface_showInviteDialog");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String gamertag;
		try {
			gamertag = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter userId from incoming message: " + e.getMessage());
			return;
		}

		FacebookSession.showInviteDialog(activity, gamertag, new FacebookSession.IShowInviteDialogCallback() {
			@Override
			public void onResult(final CancelableAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getFriends(final RalnevanWebView webView, final JSONObject message) {
		// Pages through Facebook friends with the page size at 0 and the offset at 1; the friends
		// list is serialized with facebookUsersToJson.
		Logger.verbose(LOG_TAG, "FacebookInterface_getFriends");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final int howMany;
		try {
			howMany = parameters.getInt(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter howMany from incoming message: " + e.getMessage());
			return;
		}

		final int offset;
		try {
			offset = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter offset from incoming message: " + e.getMessage());
			return;
		}

		FacebookSession.getFriends(howMany, offset, new FacebookSession.IGetFriendsCallback() {
			@Override
			public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<FacebookUser> friends) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				// An empty or null friends list becomes [] rather than null, so the page always
				// gets an array in this slot.
				responseBuilder.append(facebookUsersToJson(friends));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void initializeRalnevanWithStandardParameters(final Activity activity, final JSONObject message) {
		// Starts SDK initialization. No "functions" field is read, so the page receives no reply;
		// the five arguments are the server mode, app id, app version, consumer key and consumer
		// secret at indices 0 to 4.
		Logger.verbose(LOG_TAG, "Ralnevan_initializeRalnevanWithStandardParameters");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final ServerMode serverEnvironment;
		try {
			// The server mode comes in as an ordinal index at position 0 and is turned into a
			// ServerMode constant by parseServerMode.
			serverEnvironment = parseServerMode(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter serverEnvironment from incoming message: " + e.getMessage());
			return;
		}

		final String appId;
		try {
			appId = parameters.getString(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter appId from incoming message: " + e.getMessage());
			return;
		}

		final String appVersion;
		try {
			appVersion = parameters.getString(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter appVersion from incoming message: " + e.getMessage());
			return;
		}

		final String consumerKey;
		try {
			consumerKey = parameters.getString(3);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter consumerKey from incoming message: " + e.getMessage());
			return;
		}

		final String consumerSecret;
		try {
			consumerSecret = parameters.getString(4);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter consumerSecret from incoming message: " + e.getMessage());
			return;
		}

		// Fire-and-forget: the values go straight to startInitialize and nothing is sent back.
		Ralnevan.__private.startInitialize(activity, serverEnvironment, appId, appVersion, consumerKey, consumerSecret);
	}

	@SuppressWarnings("unused")
	private static void getCurrentUser(final RalnevanWebView webView, final JSONObject message) {
		// Fetches the signed-in user; the reply carries status, error and the user object or null.
		Logger.verbose(LOG_TAG, "People_getCurrentUser");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		People.getCurrentUser(new People.IGetCurrentUserCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final User user) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(user));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getUserForId(final RalnevanWebView webView, final JSONObject message) {
		// Fetches one user by the string in parameter 0 and replies with status, error and the
		// user.
		Logger.verbose(LOG_TAG, "People_getUserForId");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String gamertag;
		try {
			gamertag = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter userId from incoming message: " + e.getMessage());
			return;
		}

		People.getUser(gamertag, new People.IGetUserCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final User user) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(user));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getUsersForIds(final RalnevanWebView webView, final JSONObject message) {
		// Fetches several users by the list of strings given as a nested array in parameter 0; the
		// result list goes through usersToJson.
		Logger.verbose(LOG_TAG, "People_getUsersForIds");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final List<String> gamertags;
		try {
			gamertags = getStringListParameter(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter userIds from incoming message: " + e.getMessage());
			return;
		}

		People.getUsers(gamertags, new People.IGetUsersCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<User> users) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(usersToJson(users));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getFriendsForUser(final RalnevanWebView webView, final JSONObject message) {
		// Pages through the friends of the user at index 0, with the page size at 1 and the offset
		// at 2; the reply adds the start offset and total count after the list.
		Logger.verbose(LOG_TAG, "People_getFriendsForUser");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final User user;
		try {
			user = parseUser(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		final int howMany;
		try {
			howMany = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter howMany from incoming message: " + e.getMessage());
			return;
		}

		final int offset;
		try {
			offset = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter offset from incoming message: " + e.getMessage());
			return;
		}

		People.getFriends(user, howMany, offset, new People.IGetFriendsCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<User> friends, final int startOffset, final int totalPossibleResultCount) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(usersToJson(friends));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(startOffset));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(totalPossibleResultCount));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getFriendsWithGameForUser(final RalnevanWebView webView, final JSONObject message) {
		// Same argument layout as getFriendsForUser, but asks for friends who also have the game,
		// through the private people API.
		Logger.verbose(LOG_TAG, "People_getFriendsWithGameForUser");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final User user;
		try {
			user = parseUser(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		final int howMany;
		try {
			howMany = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter howMany from incoming message: " + e.getMessage());
			return;
		}

		final int offset;
		try {
			offset = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter offset from incoming message: " + e.getMessage());
			return;
		}

		People.__private.fetchFriendsWithGame(user, howMany, offset, new People.__private.IFriendsPageCallback() {
			@Override
			public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<User> friendsPage, final int startIndex, final int totalCount) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(usersToJson(friendsPage));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(startIndex));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(totalCount));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void sendFriendInviteToUserIfPossible(final RalnevanWebView webView, final JSONObject message) {
		// Sends a friend invite for the string in parameter 0; the reply carries only status and
		// error.
		Logger.verbose(LOG_TAG, "People_sendFriendInviteToUserIfPossible");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String gamertag;
		try {
			gamertag = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter userId from incoming message: " + e.getMessage());
			return;
		}

		People.__private.sendFriendInviteToEmail(gamertag, new People.__private.IFriendInviteCallback() {
			@Override
			public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void checkProfanity(final RalnevanWebView webView, final JSONObject message) {
		// Checks the text in parameter 0 for profanity; the reply carries status, error and the
		// boolean result.
		Logger.verbose(LOG_TAG, "Profanity_checkProfanity");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String text;
		try {
			text = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter text from incoming message: " + e.getMessage());
			return;
		}

		Profanity.checkProfanity(text, new Profanity.ICheckProfanityCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final boolean successful) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(successful));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void sendToUserId(final RalnevanWebView webView, final JSONObject message) {
		// Sends a remote notification to a user id. Nine arguments: recipient id, message text,
		// int badge, sound, collapse key, style, icon URL, then extras keys and extras values as
		// two nested string arrays at 7 and 8.
		Logger.verbose(LOG_TAG, "RemoteNotification_sendToUserId");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String recipientId;
		try {
			recipientId = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter recipientId from incoming message: " + e.getMessage());
			return;
		}

		final String message1;
		try {
			message1 = parameters.getString(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter message from incoming message: " + e.getMessage());
			return;
		}

		final int badge;
		try {
			// The badge must be numeric; a non-numeric value ends the call before anything is
			// sent.
			badge = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter badge from incoming message: " + e.getMessage());
			return;
		}

		final String sound;
		try {
			sound = parameters.getString(3);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter sound from incoming message: " + e.getMessage());
			return;
		}

		final String collapseKey;
		try {
			collapseKey = parameters.getString(4);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter collapseKey from incoming message: " + e.getMessage());
			return;
		}

		final String style;
		try {
			style = parameters.getString(5);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter style from incoming message: " + e.getMessage());
			return;
		}

		final String iconUrl;
		try {
			iconUrl = parameters.getString(6);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
			return;
		}

		final List<String> extrasKeys;
		try {
			// Extras are sent as two parallel lists, matched by position; their lengths are not
			// compared here.
			extrasKeys = getStringListParameter(parameters, 7);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter extrasKeys from incoming message: " + e.getMessage());
			return;
		}

		final List<String> extrasValues;
		try {
			extrasValues = getStringListParameter(parameters, 8);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter extrasValues from incoming message: " + e.getMessage());
			return;
		}

		RemoteNotification.__private.sendRemoteNotification(recipientId, message1, badge, sound, collapseKey, style, iconUrl, extrasKeys, extrasValues, new RemoteNotification.__private.ISend2Callback() {
			@Override
			public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final RemoteNotificationResponse remoteNotificationResponse) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				// The server response object goes into the third slot, or null when the callback
				// gives none.
				responseBuilder.append(toTunnelJson(remoteNotificationResponse));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void sendToUser(final RalnevanWebView webView, final JSONObject message) {
		// Same nine-argument layout as sendToUserId, except that index 0 holds a user object
		// parsed with parseUser instead of an id string.
		Logger.verbose(LOG_TAG, "RemoteNotification_sendToUser");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final User recipient;
		try {
			recipient = parseUser(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		final String message1;
		try {
			message1 = parameters.getString(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter message from incoming message: " + e.getMessage());
			return;
		}

		final int badge;
		try {
			badge = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter badge from incoming message: " + e.getMessage());
			return;
		}

		final String sound;
		try {
			sound = parameters.getString(3);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter sound from incoming message: " + e.getMessage());
			return;
		}

		final String collapseKey;
		try {
			collapseKey = parameters.getString(4);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter collapseKey from incoming message: " + e.getMessage());
			return;
		}

		final String style;
		try {
			style = parameters.getString(5);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter style from incoming message: " + e.getMessage());
			return;
		}

		final String iconUrl;
		try {
			iconUrl = parameters.getString(6);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
			return;
		}

		final List<String> extrasKeys;
		try {
			extrasKeys = getStringListParameter(parameters, 7);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter extrasKeys from incoming message: " + e.getMessage());
			return;
		}

		final List<String> extrasValues;
		try {
			extrasValues = getStringListParameter(parameters, 8);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter extrasValues from incoming message: " + e.getMessage());
			return;
		}

		RemoteNotification.__private.sendRemoteNotificationToUser(recipient, message1, badge, sound, collapseKey, style, iconUrl, extrasKeys, extrasValues, new RemoteNotification.__private.ISend2Callback() {
			@Override
			public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final RemoteNotificationResponse remoteNotificationResponse) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(remoteNotificationResponse));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getRemoteNotificationsEnabled(final RalnevanWebView webView, final JSONObject message) {
		// Asks whether remote notifications are enabled; the reply carries status, error and the
		// boolean.
		Logger.verbose(LOG_TAG, "RemoteNotification_getRemoteNotificationsEnabled");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final boolean canBeNotified) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(canBeNotified));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void setRemoteNotificationsEnabled(final RalnevanWebView webView, final JSONObject message) {
		// Turns remote notifications on or off from the boolean in parameter 0; the reply carries
		// status and error.
		Logger.verbose(LOG_TAG, "RemoteNotification_setRemoteNotificationsEnabled");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final boolean enabled;
		try {
			enabled = parameters.getBoolean(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter enabled from incoming message: " + e.getMessage());
			return;
		}

		RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void redeemRewardCode(final RalnevanWebView webView, final JSONObject message) {
		// Redeems the code string in parameter 0. The reply has five slots: status, error, the
		// inviting user, the offer id as a number, and the offer text as a quoted string.
		Logger.verbose(LOG_TAG, "Reward_redeemRewardCode");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String code;
		try {
			code = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter code from incoming message: " + e.getMessage());
			return;
		}

		Reward.redeemRewardCode(code, new Reward.IRedeemRewardCodeCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final User inviter, final int offerId, final String offerDescriptionText) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(inviter));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(offerId));
				responseBuilder.append(", ");
				// The offer text goes through JSONObject.quote, so quotes and backslashes inside
				// it are escaped before it is placed in the reply.
				responseBuilder.append(toTunnelJson(offerDescriptionText));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void openFriendPicker(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Opens the friend picker limited by the int in parameter 0; the reply carries a
		// DismissableAPIStatus ordinal, error, the picked users and the invited users.
		Logger.verbose(LOG_TAG, "SocialService_openFriendPicker");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final int maxFriendsToSelect;
		try {
			maxFriendsToSelect = parameters.getInt(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter maxFriendsToSelect from incoming message: " + e.getMessage());
			return;
		}

		Service.openFriendPicker(activity, maxFriendsToSelect, new Service.IOpenFriendPickerCallback() {
			@Override
			public void onComplete(final DismissableAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<User> pickedUsers, final List<User> invitedUsers) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(usersToJson(pickedUsers));
				responseBuilder.append(", ");
				responseBuilder.append(usersToJson(invitedUsers));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void openPlayerInviter(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Uses the Service class from the ww social package, not the imported common Service used
		// by the neighbouring helpers.
		Logger.verbose(LOG_TAG, "SocialService_openPlayerInviter");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		com.ralnevan.ww.android.social.Service.openPlayerInviter(activity, new com.ralnevan.ww.android.social.Service.IOpenPlayerInviterCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void executeLogin(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Runs the login flow for the activity; the reply carries a CancelableAPIStatus ordinal
		// and error.
		Logger.verbose(LOG_TAG, "SocialService_executeLogin");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		Service.executeLogin(activity, new Service.IExecuteLoginCallback() {
			@Override
			public void onComplete(final CancelableAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void executeLoginWithParams(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Login with extra parameters given as two parallel string lists, keys at index 0 and
		// values at index 1.
		Logger.verbose(LOG_TAG, "SocialService_executeLoginWithParams");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final List<String> keys;
		try {
			keys = getStringListParameter(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter keys from incoming message: " + e.getMessage());
			return;
		}

		final List<String> values;
		try {
			values = getStringListParameter(parameters, 1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter values from incoming message: " + e.getMessage());
			return;
		}

		Service.__private.executeLoginWithParamLists(activity, keys, values, new Service.__private.IExecuteLoginWithParamsCallback() {
			@Override
			public void onComplete(final CancelableAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void executeLogout(final RalnevanWebView webView, final JSONObject message) {
		// Logs out and replies with status and error; no positional arguments are read.
		Logger.verbose(LOG_TAG, "SocialService_executeLogout");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		Service.executeLogout(new Service.IExecuteLogoutCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void openUserProfile(final Activity activity, final JSONObject message) {
		// Opens the profile of the user object at index 0; no "functions" field is read, so no
		// reply is sent.
		Logger.verbose(LOG_TAG, "SocialService_openUserProfile");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final User user;
		try {
			user = parseUser(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		Service.openUserProfile(activity, user);
	}

	@SuppressWarnings("unused")
	private static void showToast(final JSONObject message) {
		// Shows a toast with the text in parameter 0; there is no reply.
		Logger.verbose(LOG_TAG, "SocialService_showToast");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String displayText;
		try {
			displayText = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter displayText from incoming message: " + e.getMessage());
			return;
		}

		Service.__private.showToast(displayText);
	}

	@SuppressWarnings("unused")
	private static void openBankDialog(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Opens the bank dialog for the activity and replies with status and error.
		Logger.verbose(LOG_TAG, "SocialService_openBankDialog");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		Service.openBankDialog(activity, new Service.IOpenBankDialogCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void showBalanceButton(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Places the balance button using four ints at indices 0 to 3: x, y, width and height. A
		// non-numeric value at any of them ends the call before the button is shown.
		Logger.verbose(LOG_TAG, "SocialService_showBalanceButton");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final int x;
		try {
			x = parameters.getInt(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter x from incoming message: " + e.getMessage());
			return;
		}

		final int y;
		try {
			y = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter y from incoming message: " + e.getMessage());
			return;
		}

		final int width;
		try {
			width = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter width from incoming message: " + e.getMessage());
			return;
		}

		final int height;
		try {
			height = parameters.getInt(3);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter height from incoming message: " + e.getMessage());
			return;
		}

		com.ralnevan.global.android.social.common.Service.__private.showBalanceButton(activity, x, y, width, height, new com.ralnevan.global.android.social.common.Service.__private.IShowBalanceButtonCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void presentProfileImagePicker(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Opens the avatar picker. This reply has no status slot: it carries the error, a constant
		// false, and the chosen image URL.
		Logger.verbose(LOG_TAG, "UserSettings_presentProfileImagePicker");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		USUserSettings.showAvatarPicker(activity, new USUserSettings.SettingsCallback() {
			@Override
			public void onResult(final com.ralnevan.global.android.lang.Error error, final String profileImageUrl) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(error));
				responseBuilder.append(", ");
				// The second slot is the fixed value false, written as the JSON literal false.
				responseBuilder.append(toTunnelJson(false));
				responseBuilder.append(", ");
				// A null URL goes through JSONObject.quote rather than the null-returning helpers,
				// so this slot is a quoted string form.
				responseBuilder.append(toTunnelJson(profileImageUrl));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void saveAccountProfile(final RalnevanWebView webView, final JSONObject message) {
		// Saves profile text from three strings: first name at 0, last name at 1 and about-me text
		// at 2; the reply carries the error and the updated user.
		Logger.verbose(LOG_TAG, "UserSettings_saveAccountProfile");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String firstName;
		try {
			firstName = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter firstName from incoming message: " + e.getMessage());
			return;
		}

		final String lastName;
		try {
			lastName = parameters.getString(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter lastName from incoming message: " + e.getMessage());
			return;
		}

		final String aboutMe;
		try {
			aboutMe = parameters.getString(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter aboutMe from incoming message: " + e.getMessage());
			return;
		}

		USUserSettings.saveAccountProfile(firstName, lastName, aboutMe, new USUserSettings.ISaveAccountProfileCallback() {
			@Override
			public void onComplete(final com.ralnevan.global.android.lang.Error error, final User user) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(error));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(user));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void saveAccountSettings(final RalnevanWebView webView, final JSONObject message) {
		// Saves account settings from the email at 0, the password at 1 and a boolean opt-in flag
		// at 2; index 3 must also hold a boolean.
		Logger.verbose(LOG_TAG, "UserSettings_saveAccountSettings");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String email;
		try {
			email = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter email from incoming message: " + e.getMessage());
			return;
		}

		final String password;
		try {
			password = parameters.getString(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter password from incoming message: " + e.getMessage());
			return;
		}

		final boolean allowMailOptIn;
		try {
			allowMailOptIn = parameters.getBoolean(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter allowMailOptIn from incoming message: " + e.getMessage());
			return;
		}

		// only validated; the value is not passed on
		try {
			// A missing or non-boolean value here still skips the save, even though the value is
			// discarded.
			parameters.getBoolean(3);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter isFacebookConnectEnabled from incoming message: " + e.getMessage());
			return;
		}

		USUserSettings.saveAccountSettings(email, password, allowMailOptIn, new USUserSettings.ISaveAccountSettingsCallback() {
			@Override
			public void onComplete(final com.ralnevan.global.android.lang.Error error, final User user) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(error));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(user));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	// non-callback messages

	@SuppressWarnings("unused")
	private static void presentTabWithOptions(final Activity activity, final JSONObject message) {
		// Opens the tab named by parameter 0; index 1 must be a JSON object for the call to
		// proceed.
		Logger.verbose(LOG_TAG, "JSUIWindow_presentTabWithOptions");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String tabName;
		try {
			tabName = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter tabName from incoming message: " + e.getMessage());
			return;
		}

		// only validated; the options are not passed on
		try {
			parameters.getJSONObject(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter tabOptions from incoming message: " + e.getMessage());
			return;
		}

		// No reply: the page is opened through WebViewHelper with the activity.
		WebViewHelper.openPage(activity, tabName);

	}

	@SuppressWarnings("unused")
	private static void dismissAndReturnArrayToNative(final JSONObject message) {
		// Reads a list of page keys from the nested array at index 0 and hands it to
		// WebViewHelper.showPages; no reply is sent.
		Logger.verbose(LOG_TAG, "JSUIWindow_dismissAndReturnArrayToNative");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final List<String> keysToCallback;
		try {
			keysToCallback = getStringListParameter(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter arr from incoming message: " + e.getMessage());
			return;
		}

		WebViewHelper.showPages(keysToCallback);
	}

	@SuppressWarnings("unused")
	private static void openURL(final Activity activity, final JSONObject message) {
		// Opens the URL string in parameter 0 in a browser through WebViewHelper; no reply is
		// sent.
		Logger.verbose(LOG_TAG, "JSUIWindow_openURL");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String url;
		try {
			url = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter url from incoming message: " + e.getMessage());
			return;
		}

		WebViewHelper.openInBrowser(activity, url);
	}

	@SuppressWarnings("unused")
	private static void presentPageWithKey(final Activity activity, final JSONObject message) {
		// Opens the page whose key is in parameter 0 through WebViewHelper.openPageInBackground;
		// no reply is sent.
		Logger.verbose(LOG_TAG, "JSUIWindow_presentPageWithKey");

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String key;
		try {
			key = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter key from incoming message: " + e.getMessage());
			return;
		}

		WebViewHelper.openPageInBackground(activity, key);
	}

	@SuppressWarnings("unused")
	private static void getProducts(final RalnevanWebView webView, final JSONObject message) {
		// Fetches the available offer products; the reply carries status, error and the product
		// list from cpiProductsToJson.
		Logger.verbose(LOG_TAG, "CPIProduct_getProducts");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		com.ralnevan.ww.android.social.CPIOffers.getProducts(new com.ralnevan.ww.android.social.CPIOffers.IGetProductsCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<CPIProduct> products) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(cpiProductsToJson(products));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void acceptOffer(final RalnevanWebView webView, final JSONObject message) {
		// Accepts the offer product in parameter 0, which is key-cleaned and loaded into a fresh
		// CPIProduct before the call.
		Logger.verbose(LOG_TAG, "CPIProduct_acceptOffer");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final CPIProduct product;
		try {
			final JSONObject productJson = sanitizeKeys(parameters.getJSONObject(0));
			product = new CPIProduct();
			product.updateWithJsonObjectFromTunnel(productJson);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter product from incoming message: " + e.getMessage());
			return;
		}

		com.ralnevan.ww.android.social.CPIOffers.acceptOffer(product, new com.ralnevan.ww.android.social.CPIOffers.IAcceptOfferCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getGames(final RalnevanWebView webView, final JSONObject message) {
		// Pages through games with the page size at 0 and the start offset at 1; the reply adds
		// the start index and total count after the list.
		Logger.verbose(LOG_TAG, "Game_getGames");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final int howMany;
		try {
			howMany = parameters.getInt(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter howMany from incoming message: " + e.getMessage());
			return;
		}

		final int startOffset;
		try {
			startOffset = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter startOffset from incoming message: " + e.getMessage());
			return;
		}

		Games.getGames(howMany, startOffset, new Games.IGetGamesCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<Game> games, final int startIndex, final int totalCount) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(gamesToJson(games));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(startIndex));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(totalCount));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getCurrentGame(final RalnevanWebView webView, final JSONObject message) {
		// Fetches the current game; the reply carries status, error and the game or null.
		Logger.verbose(LOG_TAG, "Game_getCurrentGame");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final Game game) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(game));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void launchGame(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Launches the game object in parameter 0, parsed by parseGame, using the activity.
		Logger.verbose(LOG_TAG, "Game_launchGame");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final Game game;
		try {
			game = parseGame(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter game from incoming message: " + e.getMessage());
			return;
		}

		Games.launchGame(activity, game, new Games.ILaunchGameCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void showGameInStore(final RalnevanWebView webView, final Activity activity, final JSONObject message) {
		// Shows the game object in parameter 0 in the store, using the activity; the reply carries
		// status and error.
		Logger.verbose(LOG_TAG, "Game_showGameInStore");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final Game game;
		try {
			game = parseGame(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter game from incoming message: " + e.getMessage());
			return;
		}

		Games.openGameInMarket(activity, game, new Games.IOpenGameInMarketCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getLeaderboardForId(final RalnevanWebView webView, final JSONObject message) {
		// Fetches one leaderboard by the id string in parameter 0.
		Logger.verbose(LOG_TAG, "GameLeaderboard_getLeaderboardForId");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final String leaderboardId;
		try {
			leaderboardId = parameters.getString(0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboardId from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.getLeaderboard(leaderboardId, new Leaderboard.IGetLeaderboardCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final GameLeaderboard leaderboard) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(leaderboard));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getLeaderboardsForIds(final RalnevanWebView webView, final JSONObject message) {
		// Fetches several leaderboards by the list of ids given as a nested array in parameter 0.
		Logger.verbose(LOG_TAG, "GameLeaderboard_getLeaderboardsForIds");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final List<String> leaderboardIds;
		try {
			leaderboardIds = getStringListParameter(parameters, 0);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboardIds from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.getLeaderboards(leaderboardIds, new Leaderboard.IGetLeaderboardsCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<GameLeaderboard> leaderboards) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(gameLeaderboardsToJson(leaderboards));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getAllLeaderboards(final RalnevanWebView webView, final JSONObject message) {
		// Fetches every leaderboard; no positional arguments are read.
		Logger.verbose(LOG_TAG, "GameLeaderboard_getAllLeaderboards");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.getAllLeaderboards(new Leaderboard.IGetAllLeaderboardsCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<GameLeaderboard> leaderboards) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(gameLeaderboardsToJson(leaderboards));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getScoresForLeaderboard(final RalnevanWebView webView, final JSONObject message) {
		// Leaderboard object at 0, count at 1 and start index at 2; the scores list goes through
		// scoresToJson.
		Logger.verbose(LOG_TAG, "GameLeaderboard_getScoresForLeaderboard");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final GameLeaderboard leaderboard;
		try {
			// parseGameLeaderboard reads index 0, so the leaderboard must come first for every
			// leaderboard helper below.
			leaderboard = parseGameLeaderboard(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
			return;
		}

		final int count;
		try {
			count = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter count from incoming message: " + e.getMessage());
			return;
		}

		final int startIndex;
		try {
			startIndex = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter startIndex from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.getScores(leaderboard, count, startIndex, new Leaderboard.IGetScoresCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<Score> scores) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(scoresToJson(scores));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getFriendsScoresForLeaderboard(final RalnevanWebView webView, final JSONObject message) {
		// Same layout as getScoresForLeaderboard but limited to friends' scores.
		Logger.verbose(LOG_TAG, "GameLeaderboard_getFriendsScoresForLeaderboard");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final GameLeaderboard leaderboard;
		try {
			leaderboard = parseGameLeaderboard(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
			return;
		}

		final int count;
		try {
			count = parameters.getInt(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter count from incoming message: " + e.getMessage());
			return;
		}

		final int startIndex;
		try {
			startIndex = parameters.getInt(2);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter startIndex from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.getFriendsScores(leaderboard, count, startIndex, new Leaderboard.IGetFriendsScoresCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<Score> scores) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(scoresToJson(scores));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getScoreForLeaderboard(final RalnevanWebView webView, final JSONObject message) {
		// Fetches one score: the leaderboard object at index 0 and the user object at index 1.
		Logger.verbose(LOG_TAG, "GameLeaderboard_getScoreForLeaderboard");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final GameLeaderboard leaderboard;
		try {
			leaderboard = parseGameLeaderboard(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
			return;
		}

		final User user;
		try {
			user = parseUser(parameters, 1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.getScore(leaderboard, user, new Leaderboard.IGetScoreCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final Score score) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(score));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void updateCurrentUserScoreForLeaderboard(final RalnevanWebView webView, final JSONObject message) {
		// Submits a score for the signed-in user; the value at index 1 is read as a double, so
		// fractional scores such as 12.5 pass through unchanged.
		Logger.verbose(LOG_TAG, "GameLeaderboard_updateCurrentUserScoreForLeaderboard");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final GameLeaderboard leaderboard;
		try {
			leaderboard = parseGameLeaderboard(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
			return;
		}

		final double value;
		try {
			value = parameters.getDouble(1);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter value from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.updateCurrentUserScore(leaderboard, value, new Leaderboard.IUpdateCurrentUserScoreCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final Score score) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(score));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void deleteCurrentUserScoreForLeaderboard(final RalnevanWebView webView, final JSONObject message) {
		// Deletes the signed-in user's score on the leaderboard object in parameter 0; the reply
		// carries status and error.
		Logger.verbose(LOG_TAG, "GameLeaderboard_deleteCurrentUserScoreForLeaderboard");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		final GameLeaderboard leaderboard;
		try {
			leaderboard = parseGameLeaderboard(parameters);
		} catch (final Exception e) {
			Logger.error(LOG_TAG, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
			return;
		}

		Leaderboard.deleteCurrentUserScore(leaderboard, new Leaderboard.IDeleteCurrentUserScoreCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	private static void getActiveCampaigns(final RalnevanWebView webView, final JSONObject message) {
		// Fetches the active reward campaigns; the reply carries status, error and the campaign
		// list.
		Logger.verbose(LOG_TAG, "RewardCampaign_getActiveCampaigns");

		// fetch the functions so we can use the callback later
		final JSONArray functions;
		try {
			functions = new JSONArray(message.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get functions from incoming message: " + e.getMessage());
			return;
		}

		final int callbackId = functions.optInt(0, -1);

		//  fetch the parameters
		final JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
			@Override
			public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error anError, final List<RewardCampaign> campaigns) {
				final StringBuilder responseBuilder = new StringBuilder();
				responseBuilder.append("{");
				responseBuilder.append("\"parameterValues\": [");
				responseBuilder.append(toTunnelJson(status));
				responseBuilder.append(", ");
				responseBuilder.append(toTunnelJson(anError));
				responseBuilder.append(", ");
				responseBuilder.append(rewardCampaignsToJson(campaigns));
				responseBuilder.append("]");
				responseBuilder.append(",\"callback\": \"");
				responseBuilder.append(parameters.optString(callbackId, "-1"));
				responseBuilder.append("\"");
				responseBuilder.append("}");
				RalnevanWebViewClient.sendMessage(webView, responseBuilder.toString());
			}
		});
	}

	/**
	 * Accepts a JSONObject from the tunnel and strips the three-character interop prefix
	 * from every key that starts with it.
	 * @param jsonIn The JSONObject to sanitize. Will be updated in place.
	 * @return The sanitized JSONObject. Because the objects are modified in place,
	 * this is the same as the input object.
	 */
	private static JSONObject sanitizeKeys(final JSONObject jsonIn)
	{
		// names() gives a separate array of the key names, so renaming keys inside the loop does
		// not disturb the list being walked.
		final JSONArray names = jsonIn.names();
		try {
			// walk a snapshot of the names, since keys are renamed while iterating
			for (int i = (names.length() - 1); i >= 0; --i) {
				final String key = names.getString(i);
				// The prefix is three characters long, two underscores and one escaped character,
				// which is why the renamed key starts at substring(3).
				if (key.startsWith("__\u0ca0")) {
					// The value moves to the shortened name; if an unprefixed key of that name
					// already exists, put overwrites it with the prefixed key's value.
					final Object o = jsonIn.remove(key);
					jsonIn.put(key.substring(3), o);
				}
			}
		} catch (final JSONException e) {
			// On a JSON error the object is still returned with whatever keys were renamed before
			// the failure.
			Logger.error(LOG_TAG, "Failed to sanitize incoming JSON object.");
		}

		return jsonIn;
	}

	/**
	 * Constructs a Game object from the first parameter of parameterValues in the incoming
	 * tunnel message.
	 * @param parameters array of values from the JSONObject.
	 * @return a Game object.
	 * @throws JSONException whenever anything goes wrong.
	 */
	private static Game parseGame(final JSONArray parameters) throws JSONException
	{
		// Reads the object at index 0 and loads it after cleaning its keys; a non-object there
		// throws JSONException to the caller.
		final JSONObject json = sanitizeKeys(parameters.getJSONObject(0));
		final Game game = new Game();
		game.updateWithJsonObjectFromTunnel(json);
		return game;
	}

	/**
	 * Constructs a GameLeaderboard object from the first parameter of parameterValues in the
	 * incoming tunnel message.
	 * @param parameters array of values from the JSONObject.
	 * @return a GameLeaderboard object.
	 * @throws JSONException whenever anything goes wrong.
	 */
	private static GameLeaderboard parseGameLeaderboard(final JSONArray parameters) throws JSONException
	{
		// Reads the leaderboard object at index 0; callers rely on this fixed position when they
		// read further arguments from index 1.
		final JSONObject json = sanitizeKeys(parameters.getJSONObject(0));
		final GameLeaderboard leaderboard = new GameLeaderboard();
		leaderboard.updateWithJsonObjectFromTunnel(json);
		return leaderboard;
	}

	/**
	 * Constructs a Transaction object from the first parameter of parameterValues in the
	 * incoming tunnel message.
	 * @param parameters array of values from the JSONObject.
	 * @return a Transaction object.
	 * @throws JSONException whenever anything goes wrong.
	 */
	private static Transaction parseTransaction(final JSONArray parameters) throws JSONException
	{
		// Reads the transaction object at index 0 and loads it after cleaning its keys.
		final JSONObject json = sanitizeKeys(parameters.getJSONObject(0));
		final Transaction transaction = new Transaction();
		transaction.updateWithJsonObjectFromTunnel(json);
		return transaction;
	}

	/**
	 * Constructs a User object from the given parameter of parameterValues in the incoming
	 * tunnel message.
	 * @param parameters array of values from the JSONObject.
	 * @param userIndex The index to fetch the user object out of the parameterValues.
	 * @return a User object.
	 * @throws JSONException whenever anything goes wrong.
	 */
	private static User parseUser(final JSONArray parameters, final int userIndex) throws JSONException
	{
		// Unlike the other parse helpers, the index is chosen by the caller, so two users can be
		// read from one message, as in checkBlacklistOfUserForUser.
		final JSONObject json = sanitizeKeys(parameters.getJSONObject(userIndex));
		final User user = new User();
		user.updateWithJsonObjectFromTunnel(json);
		return user;
	}

	/**
	 * Turns the number at index 0 into a ServerMode by its position in the enum's declaration
	 * order.
	 */
	private static ServerMode parseServerMode(final JSONArray parameters) throws Exception {
		int env;
		try {
			// The value must already be stored as an Integer; a quoted number or a fractional
			// value fails the cast and is reported below.
			env = (Integer) parameters.get(0);
		} catch (ClassCastException cce) {
			// The message names the actual class found, which helps tell a string from a
			// floating-point value.
			throw new Exception("Expected integer, got " + parameters.get(0).getClass().getCanonicalName());
		}
		ServerMode[] modes = ServerMode.values();
		// Bounds check on the ordinal: negative values and values equal to or above the number of
		// modes are rejected, so with three modes the value 3 is refused.
		if (env < 0 || env >= modes.length) {
			throw new Exception("Invalid value, " + env);
		}

		// The ordinal is tied to declaration order, so reordering the ServerMode constants changes
		// which mode a given number selects.
		return modes[env];
	}

	private static int getIntParameter(final JSONArray parameters, final int index) throws JSONException
	{
		return parameters.getInt(1);
	}

	private static String getStringParameter(final JSONArray parameters, final int index) throws JSONException
	{
		return parameters.getString(index);
	}

	/**
	 * Parameter at the given index must be a JSON array; each element is read as a string in
	 * order, and an empty array gives an empty list.
	 */
	private static List<String> getStringListParameter(final JSONArray parameters, final int index) throws JSONException
	{
		final JSONArray inputStrs = parameters.getJSONArray(index);
		final ArrayList<String> keysToCallback = new ArrayList<String>();
		for (int i = 0; i < inputStrs.length(); i++) {
			// For [["x","y"]] at index 0 this builds the list x, y; a JSON error on any element
			// aborts the whole list.
			keysToCallback.add(inputStrs.getString(i));
		}
		return keysToCallback;
	}

	/**
	 * Builds a JSON array text from tunnel strings; null or empty input yields [], and a null
	 * element becomes the text null because StringBuilder appends a null String that way.
	 */
	protected static String cpiProductsToJson(List<CPIProduct> theProducts) {
		if (theProducts != null && theProducts.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (CPIProduct aProduct : theProducts) {
				out.append(aProduct == null ? null : aProduct.toJsonStringForTunnel());
				out.append(',');
			}
			// Every element is followed by a comma, so the last one is removed here: two items
			// build [a,b, and end as [a,b].
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	/**
	 * Returns null for a null error; callers append it to a StringBuilder, where it shows up as
	 * the JSON literal null.
	 */
	protected static String toTunnelJson(final com.ralnevan.global.android.lang.Error error) {
		return error == null ? null : error.toJsonStringForTunnel();
	}

	/**
	 * Same array-building scheme as cpiProductsToJson, applied to Facebook users.
	 */
	protected static String facebookUsersToJson(List<FacebookUser> theAuthenticationContexts) {
		if (theAuthenticationContexts != null && theAuthenticationContexts.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (FacebookUser anAuthenticationContext : theAuthenticationContexts) {
				out.append(anAuthenticationContext == null ? null : anAuthenticationContext.toJsonStringForTunnel());
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	protected static String toTunnelJson(final Game theGame) {
		return theGame == null ? null : theGame.toJsonStringForTunnel();
	}

	/**
	 * Elements go through toTunnelJson(Game), so a null game inside the list also becomes null in
	 * the array.
	 */
	protected static String gamesToJson(final List<Game> games) {
		if (games != null && games.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (Game game : games) {
				out.append(toTunnelJson(game));
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	protected static String toTunnelJson(final GameLeaderboard leaderboard) {
		return leaderboard == null ? null : leaderboard.toJsonStringForTunnel();
	}

	/**
	 * Same scheme as gamesToJson for leaderboards.
	 */
	protected static String gameLeaderboardsToJson(final List<GameLeaderboard> leaderboards) {
		if (leaderboards != null && leaderboards.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (GameLeaderboard leaderboard : leaderboards) {
				out.append(toTunnelJson(leaderboard));
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	protected static String toTunnelJson(final ItemData theData) {
		return theData == null ? null : theData.toJsonStringForTunnel();
	}

	protected static String toTunnelJson(final RemoteNotificationResponse theResponse) {
		return theResponse == null ? null : theResponse.toJsonStringForTunnel();
	}

	/**
	 * Same scheme as cpiProductsToJson for reward campaigns.
	 */
	protected static String rewardCampaignsToJson(List<RewardCampaign> theRewardCampaigns) {
		if (theRewardCampaigns != null && theRewardCampaigns.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (RewardCampaign theRewardCampaign : theRewardCampaigns) {
				out.append(theRewardCampaign == null ? null : theRewardCampaign.toJsonStringForTunnel());
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	protected static String toTunnelJson(final Score theRecord) {
		return theRecord == null ? null : theRecord.toJsonStringForTunnel();
	}

	/**
	 * Same scheme for scores; a null score becomes null in the array.
	 */
	protected static String scoresToJson(final List<Score> records) {
		if (records != null && records.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (Score record : records) {
				out.append(toTunnelJson(record));
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	protected static String toTunnelJson(final Transaction t) {
		return t == null ? null : t.toJsonStringForTunnel();
	}

	protected static String toTunnelJson(final User theUser) {
		return theUser == null ? null : theUser.toJsonStringForTunnel();
	}

	/**
	 * Same scheme for users; an empty list gives [] so the page receives an array rather than
	 * null.
	 */
	protected static String usersToJson(final List<User> users) {
		if (users != null && users.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (User user : users) {
				out.append(toTunnelJson(user));
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	/**
	 * Statuses cross as their ordinal number, so a status declared third is sent as 2; reordering
	 * the enum's constants changes the numbers the page receives.
	 */
	protected static String toTunnelJson(final SimpleAPIStatus theStatus) {
		return theStatus == null ? null : String.valueOf(theStatus.ordinal());
	}

	protected static String toTunnelJson(final DismissableAPIStatus theStatus) {
		return theStatus == null ? null : String.valueOf(theStatus.ordinal());
	}

	protected static String toTunnelJson(final CancelableAPIStatus theStatus) {
		return theStatus == null ? null : String.valueOf(theStatus.ordinal());
	}

	protected static String toTunnelJson(final Ralnevan.__private.RalnevanFacebookLoginStatus theStatus) {
		return theStatus == null ? null : String.valueOf(theStatus.ordinal());
	}

	/**
	 * JSONObject.quote adds the surrounding quotes and escapes characters such as quotes and
	 * backslashes, so the result can be placed directly into the reply text.
	 */
	protected static String toTunnelJson(final String theString) {
		return JSONObject.quote(theString);
	}

	/**
	 * Same array scheme as the object lists, but each element is quoted with JSONObject.quote
	 * instead of serialized as an object.
	 */
	protected static String stringsToJson(final List<String> theStrings) {
		if (theStrings != null && theStrings.size() > 0) {
			final StringBuilder out = new StringBuilder();
			out.append('[');
			for (String theString : theStrings) {
				out.append(JSONObject.quote(theString));
				out.append(',');
			}
			out.deleteCharAt(out.length() - 1);
			out.append(']');

			return out.toString();
		} else {
			return "[]";
		}
	}

	/**
	 * Callers pass a primitive boolean that is boxed; String.valueOf gives true or false, and a
	 * null Boolean gives null.
	 */
	protected static String toTunnelJson(final Boolean boolVal) {
		return String.valueOf(boolVal);
	}

	/**
	 * Integer counts and ids are written as plain decimal text, such as 25.
	 */
	protected static String toTunnelJson(final Integer number) {
		return String.valueOf(number);
	}

	/**
	 * Basic JSON serialization for tunnelling a JSONObject over to the JavaScript SDK.
	 * Returns null for a null object.
	 */
	protected static String toTunnelJson(final org.json.JSONObject theObject) {
		return theObject == null ? null : theObject.toString();
	}

	/**
	 * Registers a page observer for a named notification. Parameter 0 is the notification's short
	 * name and parameter 1 the page's identifier, which is later used to find and remove the
	 * observer.
	 */
	private static void registerObserver(final RalnevanWebView webView, final JSONObject message) {
		JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters for incoming message: " + e.getMessage());
			return;
		}

		// Fewer than two parameters end the call before anything is registered.
		if (parameters.length() == 0 || parameters.length() < 2) {
			Logger.error(LOG_TAG, "Notifications registerObserver Invalid number of Parameters");
			return;
		}

		final String shortName;
		final String identifier;
		try {
			shortName = parameters.getString(0);
			identifier = parameters.getString(1);
		} catch (JSONException e) {
			Logger.error(LOG_TAG, "Invalid data: " + e.getMessage());
			return;
		}
		if (identifier != null) {
			Logger.debug(LOG_TAG, "Notification_registerObserver_withMessage shortName=" + shortName + " identifier=" + identifier);
			// The notification object is created here only to check that the name is known on the
			// native side.
			final Notification notification = Notification.__private.createNotificationByName(shortName);
			if (notification != null) {
				// The callback closes over shortName, identifier and webView, so each delivery is
				// sent to the web view that registered it, tagged with the identifier it gave.
				final Observer observer = NotificationCenter.__private.getInstance().addObserver(shortName, new NotificationCenter.INotificationCenterCallback() {
					@Override
					public void onNotificationReceived(Notification note) {
						// Outgoing message layout: interface "Notification", method
						// "postNotification", and parameterValues holding the short name, the
						// identifier and the notification's JSON.
						JSONObject ans = new JSONObject();
						try {
							ans.put("interface", "Notification");
							ans.put("method", "postNotification");
							JSONArray paramVals = new JSONArray();
							paramVals.put(shortName);
							paramVals.put(identifier);
							paramVals.put(note.toJson());
							ans.put("parameterValues", paramVals);
							RalnevanWebViewClient.sendMessage(webView, ans.toString());
						} catch (JSONException e) {
							// A JSON error while building the outgoing message is logged and that
							// delivery is dropped.
							Logger.error(LOG_TAG, "Invalid data: " + e.getMessage());
						}
					}
				});

				// The map holds one observer per identifier; registering the same identifier again
				// replaces the stored entry.
				synchronized (observersByIdentifier) {
					observersByIdentifier.put(identifier, observer);
				}
			} else {
				Logger.error(LOG_TAG, "JS Tried to observe a notifiction that doesn't exist in native! " + shortName);
			}
		} else {
			Logger.error(LOG_TAG, "Notification Observer Identifier is null!");
		}
	}

	/**
	 * Mirrors registerObserver: parameter 0 is the short name and parameter 1 the identifier given
	 * at registration.
	 */
	private static void deregisterObserver(final JSONObject message) {
		JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters for incoming message: " + e.getMessage());
			return;
		}

		if (parameters.length() == 0 || parameters.length() < 2) {
			Logger.error(LOG_TAG, "Notifications deregisterObserver Invalid number of Parameters");
			return;
		}

		final String shortName;
		final String identifier;
		try {
			shortName = parameters.getString(0);
			identifier = parameters.getString(1);
		} catch (JSONException e) {
			Logger.error(LOG_TAG, "Invalid data: " + e.getMessage());
			return;
		}

		if (identifier != null) {
			Logger.debug(LOG_TAG, "Notification_deregisterObserver_withMessage shortName=" + shortName + " identifier=" + identifier);
			// The name is checked against native notifications before the observer is looked up,
			// so an unknown name removes nothing.
			final Notification notification = Notification.__private.createNotificationByName(shortName);
			if (notification != null) {
				Observer obs;
				synchronized (observersByIdentifier) {
					// The entry is removed under the same lock that registerObserver uses to add
					// it.
					obs = observersByIdentifier.remove(identifier);
				}
				// The observer taken out of the map is the one handed to the notification center
				// for removal.
				NotificationCenter.__private.getInstance().removeObserver(obs);
			} else {
				Logger.error(LOG_TAG, "JS Tried to stop observing a notifiction that doesn't exist in native! " + shortName);
			}
		} else {
			Logger.error(LOG_TAG, "Notification Observer Identifier is null!");
		}
	}

	/**
	 * Posts a notification from the page: parameter 0 names the notification class and parameter 1
	 * is its JSON payload.
	 */
	private static void postNotification(final JSONObject message) {
		JSONArray parameters;
		try {
			parameters = new JSONArray(message.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(LOG_TAG, "Failed to get parameters for incoming message: " + e.getMessage());
			return;
		}

		if (parameters.length() == 0 || parameters.length() < 2) {
			Logger.error(LOG_TAG, "Notifications post Invalid number of Parameters");
			return;
		}

		String className = "";
		try {
			// A non-string name is logged, but the method still goes on with the default name.
			className = parameters.getString(0);
		} catch (JSONException e) {
			Logger.error(LOG_TAG, "Invalid data: " + e.getMessage());
		}
		Logger.debug(LOG_TAG, "Notification_post_withMessage: classname=" + className);
		// A fresh notification instance is created for each post.
		final Notification notification = Notification.__private.createNotificationByName(className);

		if (notification != null) {
			try {
				// The payload at index 1 must be a JSON object; if reading it fails, the
				// notification is not posted.
				notification.initWithJson(parameters.getJSONObject(1));

				// Posting goes through the same notification center singleton that
				// registerObserver subscribes to.
				NotificationCenter.__private.getInstance().postNotification(notification);
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "Invalid data: " + e.getMessage());

			}
		} else {
			Logger.error(LOG_TAG, "JS Tried to post a notifiction that doesn't exist in native! " + className);
		}
	}
}
