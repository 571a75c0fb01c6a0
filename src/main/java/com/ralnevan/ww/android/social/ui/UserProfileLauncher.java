package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.WebviewUrlBuilder;
import com.ralnevan.us.android.data.MBUUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the profile pages in a Ralnevan web view drawer. The handler is told the outcome through a
 * local broadcast matched by a random id.
 */
public final class UserProfileLauncher
{
	/**
	 * Opens a Ralnevan web view that presents the user's profile information pages
	 * 
	 * @param activity
	 *            - the activity that will be presented modally on top of
	 * @param user
	 *            - the MBUUser to do the lookup on
	 * @param isCurrentUser
	 *            - whether to present the current user's own pages
	 * @param selectedContainerId
	 *            - override which page to show initially
	 * @param handler
	 *            - a callback to receive the Ralnevan error on failure or the dismissal
	 */
	public static void openUserProfile(final Activity activity, MBUUser user, boolean isCurrentUser,
			String selectedContainerId, final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler)
	{
		final String STATIC = "com.ralnevan.ww.android.social.ui.USUserProfileTabActivity";

		// A blank container id is treated like null, so the default page is chosen.
		if (selectedContainerId != null && selectedContainerId.trim().length() <= 0)
		{
			selectedContainerId = null;
		}

		HashMap<String, RalnevanWebView.Page> containers = new HashMap<String, RalnevanWebView.Page>();
		HashMap<String, String> options = new HashMap<String, String>();

		containers.put("GamesList", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("game_list.html"),
				true));
		containers.put("TermsOfService", new RalnevanWebView.Page(
				"http://app.socialgames.example/terms?%1$s", false));
		containers.put("Privacy", new RalnevanWebView.Page(
				"http://app.socialgames.example/privacy?%1$s", false));
		containers.put("Profile", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("settings_profile.html"),
				true));
		containers.put("AccountSettings", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("settings_account.html"),
				true));
		containers.put("UpgradeGuest", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("registration.html"),
				true));
		containers.put("OtherProfile", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("settings_profile_other.html"),
				true));

		// A fresh id for each launch, so that a broadcast from another web view session is
		// ignored.
		final String resultId = UUID.randomUUID().toString();

		String presentationPageId = null;
		boolean isPresentingSelf = isCurrentUser;

		if (isPresentingSelf)
		{
			// A grade below 2 defaults to UpgradeGuest and adds the upgrade chrome option. An
			// explicitly given container id still wins.
			if (user.getGrade() < 2)
			{
				presentationPageId = (selectedContainerId == null ? "UpgradeGuest"
						: selectedContainerId);
				options.put("UPGRADE_EXPERIENCE", "upgradeChrome");
			}
			else
			{
				presentationPageId = (selectedContainerId == null ? "Profile"
						: selectedContainerId);
			}
		}
		else
		{
			presentationPageId = (selectedContainerId == null ? "OtherProfile"
					: selectedContainerId);
		}

		// The viewed user's id is passed in every case, own profile or not.
		options.put("userId", user.getId());

		JSONObject presentationOptions = new JSONObject();

		try
		{
			for (String key : options.keySet())
			{
				presentationOptions.put(key, options.get(key));
			}
		}
		catch (JSONException e)
		{
			Logger.error(STATIC, "Error creating options json", e);
		}
		
		// Create filter to receive the web view's results
		IntentFilter filter = new IntentFilter();
		filter.addAction(RalnevanWebViewActivityShard.getResultAction());

		BroadcastReceiver resultReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String receivedResultId = intent.getStringExtra("responseId");

				// Unregisters on the first broadcast of this action, even one whose id does not
				// match.
				LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);

				if (receivedResultId == null || !receivedResultId.equals(resultId))
				{
					return;
				}

				Logger.verbose(STATIC, "Received broadcast result.");

				ArrayList<String> result = intent.getStringArrayListExtra("array");

				// If the activity is finishing, the handler is never called.
				if (activity.isFinishing())
					return;

				// Set default result type
				int value = -1;
				// The first array element is the DismissableAPIStatus ordinal as a string. A
				// missing or empty array means dismiss.
				if (result != null && result.size() > 0)
				{
					value = Integer.parseInt(result.get(0));
				}

				DismissableAPIStatus status = value != -1 ? DismissableAPIStatus.values()[value]
						: DismissableAPIStatus.dismiss;

				switch (status)
				{
					case success:
					{
						Logger.verbose(STATIC, "Success!");
						// Success and dismiss both end in onDismiss, so the handler cannot tell
						// them apart.
						handler.onDismiss();
						break;
					}
					case error:
					{
						// On error, element 1 is the numeric server code and element 2 is its
						// description. For example, ["<error ordinal>", "404", "Not found"] gives
						// ServerError(404, "Not found").
						String errorCode = (result != null && result.size() > 1) ? result.get(1)
								: "(none given)";
						String errorDescription = (result != null && result.size() > 2) ? result
								.get(2) : "(none given)";

						Logger.verbose(STATIC, "Failure!");
						Logger.verbose(STATIC, "   Error code: " + errorCode);
						Logger.verbose(STATIC, "   Error desc: " + errorDescription);

						// A missing or non-numeric code becomes 0, as for a server error without one.
						Error error = new ServerError(errorCode.matches("-?\\d+") ? Integer.parseInt(errorCode) : 0,
								errorDescription);
						handler.onError(error);
						break;
					}
					case dismiss:
					{
						Logger.verbose(STATIC, "Ralnevan webview was dismissed");
						handler.onDismiss();
						break;
					}
					default:
					{
						Logger.verbose(STATIC, "Unknown result was received!");
						break;
					}

				}

				// Unregister the result receiver
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			}
		};

		// Register the filter to receive results
		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(resultReceiver, filter);
		
		// Launch the webview to present the pages
		RalnevanWebViewActivity.launch(activity, presentationPageId, containers, presentationOptions,
				RalnevanWebViewActivityShard.PresentationStyle.DrawerDockRight,
				DeviceInfo.isTablet(activity) ? RalnevanWebViewActivityShard.PresentationStyle.DrawerDockRight
						: RalnevanWebViewActivityShard.PresentationStyle.DrawerDockBottom, resultId,
				true);

	}
}
