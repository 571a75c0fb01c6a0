package com.ralnevan.global.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;

///////////////////////////////////////////////////////////////////////
// Class: C2DMBaseReceiver

/**
 * Extension of BroadcastReceiver that handles C2DM registration and intents for
 * displaying the notification.
 * 
 * Applications extend this BroadcastReceiver in order to get the
 * BroadcastReceiver methods for handling intents and also includes methods to
 * get the registration token of the device.
 * 
 */
@PublicAPI
public class C2DMBaseReceiver extends BroadcastReceiver
{
	private static NotificationHandler	handler	= null;

	public C2DMBaseReceiver()
	{
		if (handler == null)
			handler = new NotificationEmitter();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		long timestamp = System.currentTimeMillis();
		Logger.verbose("C2DMBaseReceiver", "Received intent: " + intent.toString() + " (Extra's: " + intent.getExtras().size() + ")");

		String action = intent.getAction();
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			String deviceRegistrationID = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String removed = intent.getStringExtra("unregistered");

			if (error != null)
			{
				Logger.error("C2DMBaseReceiver", "Error on registration: " + error);
			}
			else if (removed != null)
			{
				Logger.error("C2DMBaseReceiver", "Error, unregistered: " + removed);
			}
			else
			{

				// set the device token we received in shared preferences.
				Logger.debug("C2DMBaseReceiver", "Received registration id:" + deviceRegistrationID);
				SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("registration_id", deviceRegistrationID);
				editor.commit();

				// update the device token with the Ralnevan server.
				Logger.debug("C2DMBaseReceiver", "C2DM Registration key set to: " + deviceRegistrationID);
				if (Ralnevan.__private.isLoggedIn())
					DeviceTokenRegistrar.registerDeviceToken(context);
				else
				{
					Ralnevan.__private.addLoginListener(new ActivityLifeCycleListener()
					{
						@Override
						public final void onRalnevanLogin()
						{
							DeviceTokenRegistrar.registerDeviceToken(context);
							Ralnevan.__private.removeLoginListener(this);
						}
					});
				}
			}
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			handler.handle(context, intent, timestamp);
		}

		if (isOrderedBroadcast())
		{
			setResult(Activity.RESULT_OK, null, null);
		}
	}

	/**
	 * Protects all APIs that are not for use by Ralnevan host applications.
	 */
	@PrivateAPI
	public static class __private
	{
		public static void setHandler(NotificationHandler handler)
		{
			C2DMBaseReceiver.handler = handler;
		}

		/**
		 * @return Registration id of the device.
		 */
		public static String getRegistrationId(Context context)
		{
			SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
			return prefs.getString("registration_id", "");
		}
	}
}
