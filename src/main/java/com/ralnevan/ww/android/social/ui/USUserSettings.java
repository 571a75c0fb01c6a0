/*
 * Sends edits of the signed-in user's account to the users service and mirrors accepted changes
 * into the session's user object. Each save builds an API client on the users URL and sends a PUT
 * to the path of the current user's id with form parameters. A JSON object reply yields the
 * updated user, an array yields SERVER_UNEXPECTED_RESPONSE, a server error passes its error
 * through, a transport failure yields NETWORK_UNAVAILABLE, and a credentials problem while
 * building the client yields RALNEVAN_NOT_INITIALIZED. The avatar flow first waits for a local
 * broadcast from the picker, then uploads or deletes a photo, and only then PUTs the resulting
 * badge id.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.PhotoUploader;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class USUserSettings
{
	protected static final String TAG = null;
	
	public interface ISaveAccountProfileCallback extends Serializable
	{
		public void onComplete(Error error, User user);
	}
	
	public static void saveAccountProfile(final String firstName, final String lastName, final String aboutMe, final ISaveAccountProfileCallback callback)
	{
		try
		{
			final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getCurrentUser();
			
			ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
			client.setBaseUrl(UrlBuilder.usersUrl(
					Ralnevan.__private.getSocialConsumerKey(),
					Ralnevan.getInstance().getAppKey()));
			
			HttpRequest request = new HttpRequest();
			request.setMethod("PUT");
			request.setPath("/" + user.getId());
			
			RequestParams params = new RequestParams();
			// Null turns into an empty string, so all three keys are always present in the body.
			params.put(MBUUser.Field.FIRST_NAME.getKey(), firstName == null ? "" : firstName);
			params.put(MBUUser.Field.LAST_NAME.getKey(), lastName == null ? "" : lastName);
			params.put(MBUUser.Field.ABOUT_ME.getKey(), aboutMe == null ? "" : aboutMe);

			request.setBody(params);

			client.send(request, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccessObject(JSONObject response)
				{
					Logger.debug("RalnevanJsonHttpResponseHandler", "Success! Response: " + response.toString());

					// Local fields change only after the server answers with an object, so a
					// failed save leaves the session user untouched. They take the values as
					// passed, nulls included, not the empty strings that were sent.
					user.setAboutMe(aboutMe);
					user.setFirstName(firstName);
					user.setLastName(lastName);
					callback.onComplete(null, user);
				}

				@Override
				public void onSuccessArray(JSONArray response)
				{
					// An array reply is not the expected user object, so it counts as an error and
					// no user is returned.
					callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
				}

				@Override
				public void onError(Error error, JSONObject errorResponse)
				{
					callback.onComplete(error, null);
				}

				@Override
				public void onFailure(Throwable e)
				{
					// Any transport failure is reported as NETWORK_UNAVAILABLE, and the throwable
					// is not passed on.
					callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
				}
			});
		}
		catch (InvalidCredentialsConfigurationException e)
		{
			Logger.error(TAG, "Invalid credentials creating client");
			// Thrown while building the client, before anything is sent, so no request goes out.
			callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
		}
	}

	public interface ISaveAccountSettingsCallback extends Serializable
	{
		public void onComplete(Error error, User user);
	}
	
	public static void saveAccountSettings(final String email, final String password, final boolean optIn, final ISaveAccountSettingsCallback callback)
	{
		final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getCurrentUser();
		
		try
		{
			ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
			client.setBaseUrl(UrlBuilder.usersUrl(
					Ralnevan.__private.getSocialConsumerKey(),
					Ralnevan.getInstance().getAppKey()));
			
			HttpRequest request = new HttpRequest();
			request.setMethod("PUT");
			request.setPath("/" + user.getId());
			
			RequestParams params = new RequestParams();
			// Email is sent only when non-empty and different from the stored one. For example,
			// the same address as getEmail() leaves the key out while opt_in is still sent.
			if (email != null && email.length() > 0 && ! email.equals(user.getEmail()))
				params.put("email", email == null ? "" : email);
			// opt_in is always sent, as the text true or false.
			params.put("opt_in", String.valueOf(optIn));
			// Password and its confirmation are sent together, and only for a non-empty password,
			// so an empty field sends neither key.
			if (password != null && password.length() > 0)
			{
				params.put("password", password);
				params.put("password_confirmation", password);
			}
			
			request.setBody(params);

			// The body may hold the password, so it is not logged
			Logger.debug(TAG, "Sending request");
			client.send(request, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccessObject(JSONObject response)
				{
					// On success the local user takes all three passed values, including any that
					// were left out of the body.
					user.setEmail(email);
					user.setOptIn(optIn);
					user.setPassword(password);

					callback.onComplete(null, user);
				}

				@Override
				public void onSuccessArray(JSONArray response)
				{
					callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
				}

				@Override
				public void onError(Error error, JSONObject errorResponse)
				{
					callback.onComplete(error, null);
				}

				@Override
				public void onFailure(Throwable e, String responseBody)
				{
					callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
				}
			});
		}
		catch (InvalidCredentialsConfigurationException e)
		{
			// A credentials problem while building the client is reported before any request is
			// sent.
			callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
		}
	}
	
	public interface SettingsCallback
	{
		public void onResult(Error error, String url);
	}

	/**
	 * Shows the avatar picker. A picked image that lies in the app's files directory is uploaded;
	 * any other picked value is handed to the uploader directly. The result is then stored as the
	 * user's badge id.
	 * 
	 * @param activity
	 *            - the activity used to start the avatar picker
	 * @param callback
	 *            - SettingsCallback that receives the resulting string or a Ralnevan Error object
	 */
	public static void showAvatarPicker(final Activity activity, final SettingsCallback callback)
	{
		Context context = activity;

		// The picker starts before the receiver is registered, and its result arrives later as a
		// broadcast with action ACTION_SHOW_AVATAR_PICKER.
		USAvatarPickerActivity.show(activity);

		// Listen for the result so we can return the result to the user
		IntentFilter filter = new IntentFilter("ACTION_SHOW_AVATAR_PICKER");

		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String callbackData = intent.getStringExtra("RESULT_EXTRA_URL");

				// Unregistering at once means each call handles a single picker result.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

				// The picker closed without a pick
				if (callbackData == null)
				{
					callback.onResult(new Error(ErrorMap.USER_CANCELLED), null);
					return;
				}

				// Receives the upload or delete reply, and its success paths decide what value is
				// stored as the badge id.
				JsonHttpResponseHandler usersHandler = new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccessObject(JSONObject response)
					{
						// An object reply hands back the picked value without sending a badge id
						// update.
						callback.onResult(null, callbackData);
					}

					@Override
					public void onSuccess(String responseBody)
					{
						final String result;

						// A body such as "{...}" keeps the picked value as the result and clears
						// the photo URL, while any other body text is used as the result
						// unchanged.
						if (responseBody.startsWith("{"))
						{
							// A JSON object response: keep the picked value instead
							result = callbackData;

							// Clear the stored photo URL
							MBUUser user = (MBUUser) Ralnevan.__private.getSession().getCurrentUser();
							user.setPhotoUrl("");
						}
						else
						{
							result = responseBody;
						}

						try
						{
							final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getCurrentUser();

							ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
							client.setBaseUrl(UrlBuilder.usersUrl(
									Ralnevan.__private.getSocialConsumerKey(),
									Ralnevan.getInstance().getAppKey()));

							HttpRequest request = new HttpRequest();
							request.setMethod("PUT");
							request.setPath("/" + user.getId());

							RequestParams params = new RequestParams();
							// The chosen result is stored under the badge id field of the current
							// user.
							params.put(MBUUser.Field.BADGE_ID.getKey(), result);
							request.setBody(params);

							client.send(request, new JsonHttpResponseHandler()
							{
								@Override
								public void onSuccessObject(JSONObject response)
								{
									// The photo URL is cleared again once the badge id is
									// accepted, then the result goes to the caller.
									user.setPhotoUrl("");
									callback.onResult(null, result);
								}

								@Override
								public void onError(Error error, JSONObject errorResponse)
								{
									callback.onResult(error, null);
								}

								@Override
								public void onFailure(Throwable e)
								{
									callback.onResult(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), null);
								}
							});
						}
						catch (InvalidCredentialsConfigurationException e)
						{
							e.printStackTrace();
							callback.onResult(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
						}
					}

					@Override
					public void onError(Error error, JSONObject errorResponse)
					{
						callback.onResult(error, null);
					}

					@Override
					public void onFailure(Throwable e)
					{
						callback.onResult(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), null);
					}
				};

				try
				{
					// If the photo lies in the app's files directory, upload it.
					// Otherwise, the picked value is handed to the uploader directly.
					ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
					// The uploader's client points at the root URL, not the users URL used for the
					// profile PUTs.
					client.setBaseUrl(UrlBuilder.rootUrl(Ralnevan.__private.getSocialConsumerKey(), Ralnevan
							.getInstance().getAppKey()));

					File image = new File(callbackData);
					User user = Ralnevan.__private.getSession().getCurrentUser();
					PhotoUploader uploader = new PhotoUploader(client, user.getId(), image,
							usersHandler);

					// With a files directory of /data/x/files, a pick of /data/x/files/a.png is
					// uploaded, while any value outside that prefix goes to deletePhoto.
					if (callbackData.startsWith(activity.getFilesDir().getAbsolutePath()))
					{
						uploader.uploadPhoto();
					}
					else
					{
						// Both branches report to usersHandler, so the badge update follows either
						// the upload or the delete.
						uploader.deletePhoto(usersHandler);
					}
				}
				catch (InvalidCredentialsConfigurationException e)
				{
					// A credentials failure here is reported as NETWORK_UNAVAILABLE, not
					// RALNEVAN_NOT_INITIALIZED.
					callback.onResult(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), null);
				}
			}
		}, filter);
	}

}
