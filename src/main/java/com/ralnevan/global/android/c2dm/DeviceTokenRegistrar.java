/*
 * Reads the GCM registration id that C2DMBaseReceiver stored in shared preferences and, when it is
 * not empty, posts it to the Ralnevan backend together with the provider name, the device's
 * current UTC offset and its locale. The request goes through an ApiClient built from the default
 * network request, and its handler only logs the server's answer. The receiver calls
 * registerDeviceToken after storing a new id, either at once when the user is logged in or from a
 * one-shot login listener.
 */
package com.ralnevan.global.android.c2dm;

import android.content.Context;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.Locale;
import java.util.TimeZone;

///////////////////////////////////////////////////////////////////////
// Class: DeviceTokenRegistrar

/**
 * Utility class for registering a gcm device key with the backend.
 */
public final class DeviceTokenRegistrar
{
	/**
	 * Registers the device's GCM registration id with Ralnevan if the device id
	 * is available in the shared preferences.
	 * 
	 * @param context
	 *            The context.
	 * @return True if the registration request was sent, otherwise False.
	 */
	public static boolean registerDeviceToken(Context context)
	{
		final String token = C2DMBaseReceiver.__private.getRegistrationId(context);

		// The stored-id getter falls back to "" when no id was ever saved, so an empty token means
		// registration has not completed; nothing is sent and false tells the caller so.
		if ("".equals(token))
		{
			Logger.debug("C2DMReceiver", "Registering device token with Ralnevan server. Token is empty. Ignoring this call.");
			return false;
		}

		Logger.debug("C2DMReceiver", "Registering device token with Ralnevan server");

		ApiClient client;
		try
		{
			// The checked credentials exception is wrapped as unchecked, so it propagates out of
			// registerDeviceToken and out of the login listener that may call it.
			client = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
		}
		catch (InvalidCredentialsConfigurationException ex)
		{
			throw new RuntimeException(ex); // rethrow as unchecked exception
		}
		// The target endpoint is built by UrlBuilder from the social consumer key and the
		// application key, so both must be configured before this runs.
		client.setBaseUrl(UrlBuilder.remoteNotificationSelfUrl(Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey()));

		final TimeZone timezone = TimeZone.getDefault();
		String locale = java.util.Locale.getDefault().toString();
		// Locale.toString() yields an empty string only when the default locale has neither
		// language nor country, so en_US is sent instead of an empty field.
		if (locale.length() == 0)
		{
			locale = "en_US";
			Logger.error("C2DMReceiver", "Unable to get default locale for this device, using en_US instead");
		}

		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("provider", "GCM");
		// getOffset returns milliseconds for the current instant, daylight saving included, and
		// the integer division gives seconds: UTC+2 in summer is 7200000 ms, sent as "7200"; UTC-5
		// gives "-18000".
		params.put("utc_offset", "" + timezone.getOffset(System.currentTimeMillis()) / 1000);
		params.put("locale", locale);

		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.setBody(params);

		ResponseHandler responseHandler = new ResponseHandler()
		{
			@Override
			public void onSuccess(String responseBody)
			{
				Logger.debug("C2DMReceiver", "Sent device token to Ralnevan server, received response: " + responseBody);
			}

			@Override
			public void onFailure(Throwable e, String responseBody)
			{
				e.printStackTrace();
				// The token is captured as a final local so a failure can be logged with the id
				// that was rejected.
				Logger.debug("C2DMReceiver", "Error (device token: " + token + "): " + responseBody, e);
			}
		};

		// True only means the request was handed to the client; the server's answer is never
		// reported back to the caller.
		client.send(request, responseHandler);
		return true;
	}
}
