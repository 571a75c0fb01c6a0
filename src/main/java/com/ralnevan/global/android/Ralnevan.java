/*
 * Holds the SDK's global state and entry points, reached through the single INSTANCE and the
 * static __private holder. initialize saves its parameters to the "initParams" preferences, then
 * builds the app config, session credentials, analytics reporter and billing verifier. After that
 * it tries to restore a saved login and registers for push messages. The other helpers mostly
 * adapt results from the social client, Auth, People or FacebookSession into the status-and-error
 * callback interfaces declared here. The social client is built lazily, along with callbacks it is
 * given for session success and logout. Most calls read appConfig, appContext or
 * eventReporterSession, so initialize, or restoreInitParams, must run before them.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.iab.GoogleMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IabBilling;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.c2dm.DeviceTokenRegistrar;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.common.VariantFetcher;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnLinkUserResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.SocialCredentials;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.ui.DefaultDialogFactory;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.webview.WebviewUrlBuilder;
import com.ralnevan.us.android.data.BaseMessage;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.OfferConfirmMessage;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.HttpNetworkRequest;
import com.ralnevan.ww.android.network.NetworkFactory;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.AuthService;
import com.ralnevan.ww.android.social.LoginRegHandler;
import com.ralnevan.ww.android.social.LoginRegHandler.LogoutListener;
import com.ralnevan.ww.android.social.LoginRegHandler.SessionCallback;
import com.ralnevan.ww.android.social.LoginRegHandler.SimpleCallback;
import com.ralnevan.ww.android.social.LoginRegHandler.UserDataCallback;
import com.ralnevan.ww.android.social.UserUpdatesService;
import com.ralnevan.ww.android.util.MessageDialog;
import com.ralnevan.ww.android.util.ResourceLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a singleton, accessed by the members.
 * <p/>
 * It holds core SDK functions, both private and public
 */
@PublicAPI
public enum Ralnevan {

	/**
	 * The only constant. Its constructor runs once, when the enum class is first initialized, so a
	 * default network factory exists before any __private helper can ask for one.
	 */
	INSTANCE;

	public static final String TAG = "Ralnevan";

	/**
	 * Null until setUpSdk assigns it. Each URL lookup and every server-mode branch in this file
	 * reads it through getServerMode.
	 */
	private ServerMode serverMode;

	Ralnevan() {
		__private.ensureNetworkFactory();
	}

	/**
	 * @param activity
	 *            Parent activity using Ralnevan.
	 * @param mode
	 *            serverMode (Development, Production, ...)
	 * @param appKey
	 *            Ralnevan App Key
	 * @param appVersion
	 *            Game version
	 * @param socialConsumerKey
	 *            the social consumer key
	 * @param socialConsumerSecret
	 *            the social consumer secret
	 * @throws com.ralnevan.android.analytics.IEventReporter.EventReportException
	 */
	public final void initialize(Activity activity, ServerMode mode, String appKey, String appVersion,
			String socialConsumerKey, String socialConsumerSecret)
			throws IEventReporter.EventReportException, InvalidParameterException {
		// Stored before the once-only guard in initializeWithParams, so a repeated initialize
		// still swaps in the newer activity. That activity is used for the development-build
		// dialog, the guest welcome-back dialog, receipt checks and message queueing.
		__private.currentActivity = activity;
		// The two nulls keep the default billing factory and make initializeWithParams fall back
		// to ensureNetworkFactory.
		__private.initializeWithParams(activity, mode, appKey, appVersion, socialConsumerKey,
				socialConsumerSecret, null, null);

		// getSDKVersion resolves a string resource through appContext, which initializeWithParams
		// set. After a repeated call, appContext is still the context from the first call.
		Logger.info(TAG, "Initializing ralnevan NDK version: " + this.getSDKVersion());
	}

	public final void onPause() {
		// analyticsActivity is created in setUpSdk. These lifecycle forwarders may therefore only
		// be called after initialize, or they dereference null.
		__private.analyticsActivity.onPause();
	}

	public final void onResume() {
		__private.analyticsActivity.onResume();
	}

	public final void onStop() {
		__private.analyticsActivity.onStop();
	}

	public final void onDestroy() {
		__private.analyticsActivity.onStop();
	}

	/**
	 * A restarted host activity is mapped to onStart on the analytics activity, which pairs with
	 * the onStop sent from onStop.
	 */
	public final void onRestart() {
		__private.analyticsActivity.onStart();
	}

	/**
	 * Always false, so the SDK never consumes the back press and the host handles it itself.
	 */
	public final boolean onBackPressed() {
		return false;
	}

	/**
	 * @return The SDK version of this build of the plugin.
	 */
	public final String getSDKVersion() {
		// The resource named "sdkVersion" is looked up by name. If appContext is null,
		// getStringResource logs and returns "".
		return __private.getStringResource(__private.getStringId("sdkVersion"));
	}

	/**
	 * @return The game version that was sent during the initialize call
	 */
	public final String getAppVersion() {
		return __private.appConfig.getAppVersion();
	}

	/**
	 * @return The Ralnevan AppKey
	 */
	public final String getAppKey() {
		return __private.appConfig.getAppKey();
	}

	/**
	 * @return The singleton instance
	 */
	public static Ralnevan getInstance() {
		return INSTANCE;
	}

	/**
	 * @return true if Initialize has already been called
	 */
	public static boolean isInitialized() {
		// Turns true as soon as initializeWithParams wins its compare-and-set, which is before
		// setUpSdk runs. It stays true even if setup then throws.
		return __private.initialized.get();
	}

	/**
	 * Convenience method to create a AnalyticsActivity
	 */
	public final IAnalyticsActivity newAnalyticsActivity() {
		return newAnalyticsActivity("");
	}

	public final IAnalyticsActivity newAnalyticsActivity(String activityName) {
		// Throws RuntimeException while eventReporterSessionFactory is unset, that is, before
		// setUpSdk has run.
		return __private.createAnalyticsActivity(activityName);
	}

	/**
	 * Gets the API server.
	 * 
	 * @return the serverMode
	 */
	public final ServerMode getServerMode() {
		return serverMode;
	}

	/**
	 * Reuses the emitter already recorded for this activity. A new one is constructed only when
	 * none exists.
	 */
	public static ActivityLifeCycleEmitter registerAsUIHostingActivity(Activity activity) {
		ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
		return emitter == null ? new ActivityLifeCycleEmitter(activity) : emitter;
	}

	/**
	 * Every member is static, so all SDK state lives here for the whole process, and the enum's
	 * instance methods delegate to it.
	 */
	@PrivateAPI
	public static class __private {

		/**
		 * Built by loadDeviceId as "AID:" followed by the ANDROID_ID setting. A null setting
		 * becomes the text "AID:null" by string concatenation.
		 */
		private static String deviceId;
		/**
		 * Replaced with a fresh AppConfig on each setUpSdk. Values set on it earlier, such as
		 * those from loadAppVersion, do not carry over.
		 */
		private static AppConfig appConfig;
		private static IabBilling iabBilling;
		private static Context appContext;
		static EventReporterSessionFactory eventReporterSessionFactory;
		private static NetworkFactory networkFactory;
		private static IEventReporterSession eventReporterSession;
		private static IAnalyticsActivity analyticsActivity;
		/**
		 * Once-only guard for initializeWithParams. It is never reset in this class.
		 */
		private static AtomicBoolean initialized = new AtomicBoolean(false);
		/**
		 * One Session for the process. It is final, so callers receive this same object and change
		 * it through update.
		 */
		final static Session session = new Session();
		/**
		 * Replaced only when initializeWithParams receives a non-null factory.
		 */
		private static IMarketBillingServiceFactory billingServiceFactory = new GoogleMarketBillingServiceFactory();
		/**
		 * Set only by initialize. It stays null when the SDK is rebuilt through restoreInitParams.
		 */
		static Activity currentActivity = null;

		/**
		 * Copy-on-write lists, so listeners can be added or removed while the social client's
		 * login and logout callbacks iterate over them.
		 */
		static List<ActivityLifeCycleListener> loginListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
		static List<ActivityLifeCycleListener> logoutListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
		/**
		 * Created lazily on the first addNotificationObserver. Keys are observer ids written as
		 * decimal strings, and values are the handles NotificationCenter returned.
		 */
		private static Map<String, Observer> notificationObservers = null;
		/**
		 * Shared guard that allows only one Ralnevan web UI at a time. It is claimed in
		 * openLoginActivity and released when the result broadcast arrives.
		 */
		public static final RalnevanUIBoolean uiVisible = new RalnevanUIBoolean(false);
		/**
		 * Claimed by loginWithOptions so that only one login attempt runs at a time. Each exit
		 * path of that flow sets it back to false: reestablished session, no network, UI already
		 * showing, or the web UI's result broadcast.
		 */
		public static final AtomicBoolean loginInFlight = new AtomicBoolean(false);
		/**
		 * Built on first use by getSocialClient and then kept for the life of the process.
		 */
		private static LoginRegHandler socialClient = null;

		@PrivateAPI
		public static class RalnevanUIBoolean {
			private AtomicBoolean visibleFlag;

			public RalnevanUIBoolean(boolean start) {
				visibleFlag = new AtomicBoolean(start);
			}

			/**
			 * Posts a notification on every call, including when the flag already held this value.
			 */
			public void setUIVisible(boolean visible) {
				visibleFlag.set(visible);
				RalnevanNotifications.RalnevanUIVisible msg = (RalnevanNotifications.RalnevanUIVisible) RalnevanNotifications.RalnevanUIVisible.__private
						.createRalnevanUIVisible();
				msg.setVisible(visible);

				NotificationCenter.__private.getInstance().postNotification(msg);
			}

			/**
			 * Posts only when the swap succeeds. A caller that loses the race gets false and
			 * causes no notification, so observers see one event per real change.
			 */
			public boolean compareAndSetVisible(boolean expected, boolean visible) {
				boolean ret = visibleFlag.compareAndSet(expected, visible);
				if (ret) {
					RalnevanNotifications.RalnevanUIVisible msg = (RalnevanNotifications.RalnevanUIVisible) RalnevanNotifications.RalnevanUIVisible.__private
							.createRalnevanUIVisible();
					msg.setVisible(visible);

					NotificationCenter.__private.getInstance().postNotification(msg);
				}
				return ret;
			}
		}

		/**
		 * Turns the checked exceptions from initialize into an unchecked RuntimeException, for
		 * callers that cannot declare them.
		 */
		public static void startInitialize(Activity activity, ServerMode mode, String appKey,
				String appVersion, String socialConsumerKey, String socialConsumerSecret) {
			try {
				Ralnevan.getInstance().initialize(activity, mode, appKey, appVersion,
						socialConsumerKey, socialConsumerSecret);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Builds the per-launch configuration. Both callers set appContext before calling it, and
		 * it needs that context for the device id, the ErrorMap and the analytics factory.
		 */
		public static void setUpSdk(ServerMode serverMode, String appKey, String appVersion,
				String socialConsumerKey, String socialConsumerSecret)
				throws InvalidParameterException, EventReportException {
			// Setup config
			try {
				Ralnevan.getInstance().serverMode = serverMode;
			} catch (Exception e) {
				Logger.error(TAG, "Received exception", e);
				throw new InvalidParameterException(getStringId("missing_server_mode"));
			}

			// A fresh config each time, filled from the arguments and from the server mode's URLs.
			appConfig = new AppConfig();
			appConfig.setAppKey(appKey);
			appConfig.setAppVersion(appVersion);

			// The URLs come from the chosen mode, so a null mode fails here with a
			// NullPointerException.
			appConfig.setSocialServerUrl(Ralnevan.getInstance().getServerMode().getSocialServerUrl());
			appConfig.setBankServerUrl(Ralnevan.getInstance().getServerMode().getBankServerUrl());
			appConfig.setConsumerKey(socialConsumerKey);
			appConfig.setConsumerSecret(socialConsumerSecret);

			// Needs appContext already set. initializeWithParams and restoreInitParams both assign
			// it before reaching this point.
			loadDeviceId(appContext);

			ErrorMap.Init(appContext);

			final BasicCookieStore store = new BasicCookieStore();
			// The shared session is updated with consumer-key-only credentials, a null user and a
			// new empty cookie store.
			session.update(buildCredentials(), null, store);

			// initialize event reporter session
			final String appKey1 = appConfig.getAppKey();
			final String version = appConfig.getAppVersion();
			final ServerMode serverMode1 = (Ralnevan.getInstance().getServerMode());
			// Maps the server mode to an analytics target. SANDBOX and DEVELOPMENT go to sandbox,
			// STAGING to staging and PRODUCTION to production. Any other mode throws
			// InvalidParameterException, after serverMode has already been stored.
			EventReporterSessionFactory.TargetServer ev_server;
			if (serverMode1 == ServerMode.SANDBOX || serverMode1 == ServerMode.DEVELOPMENT) {
				ev_server = EventReporterSessionFactory.TargetServer.sandbox;
			} else if (serverMode1 == ServerMode.STAGING) {
				ev_server = EventReporterSessionFactory.TargetServer.staging;
			} else if (serverMode1 == ServerMode.PRODUCTION) {
				ev_server = EventReporterSessionFactory.TargetServer.production;
			} else {
				throw new InvalidParameterException(getStringId("invalid_server_mode"));
			}

			// The analytics factory gets the region "US", the app key and version, the SDK version
			// and the webview base URL.
			eventReporterSessionFactory = new EventReporterSessionFactory(ev_server, "US", appKey1,
					version, Ralnevan.getInstance().getSDKVersion(), WebviewUrlBuilder.getBaseUrl(),
					appContext);
			// The default reporter session, returned by getEventReporter and used for the
			// analytics session id that network requests and the social client carry.
			eventReporterSession = eventReporterSessionFactory.createSession("Ralnevan");

			// The host-level analytics activity, named "Game", starts at once. The lifecycle
			// forwarders on the enum then pause, resume and stop it.
			analyticsActivity = Ralnevan.getInstance().newAnalyticsActivity("Game");
			analyticsActivity.onStart();
			// A failed boot event is only logged, so setup still completes.
			try {
				eventReporterSession.report(new AnalyticsEvent("ralnevanBoot"));
			} catch (IEventReporter.EventReportException e) {
				Logger.error(TAG, e.getMessage());

			}
		}

		/**
		 * Rebuilds the configuration from the values initializeWithParams saved, without needing
		 * an activity. It runs setUpSdk only. The initialized flag, billing verifier, session
		 * restore and push registration are left as they were.
		 */
		public static void restoreInitParams(Context context) throws InvalidParameterException,
				EventReportException {
			appContext = context;
			// Mode 0 is MODE_PRIVATE, and the file name matches the one written in
			// initializeWithParams.
			SharedPreferences prefs = context.getSharedPreferences("initParams", 0);
			// -1 marks a missing mode. Together with the null string defaults, any missing value
			// makes the restore throw InvalidParameterException.
			int serverModeInt = prefs.getInt("serverMode", -1);
			String appKey = prefs.getString("appKey", null);
			String appVersion = prefs.getString("appVersion", null);
			String socialConsumerKey = prefs.getString("socialConsumerKey", null);
			String socialConsumerSecret = prefs.getString("socialConsumerSecret", null);

			if (serverModeInt == -1 || appKey == null || appVersion == null
					|| socialConsumerKey == null || socialConsumerSecret == null) {
				throw new InvalidParameterException();
			}

			// The mode was saved as its ordinal, so values()[n] maps it back. Reordering
			// ServerMode constants changes what saved numbers mean, and an out-of-range number
			// throws ArrayIndexOutOfBoundsException.
			setUpSdk(ServerMode.values()[serverModeInt], appKey, appVersion, socialConsumerKey,
					socialConsumerSecret);
		}

		public static void initializeWithParams(Context context, ServerMode mode, String appKey,
				String appVersion, String socialConsumerKey, String socialConsumerSecret,
				IMarketBillingServiceFactory factory, final NetworkFactory providedNetworkFactory)
				throws IEventReporter.EventReportException, InvalidParameterException {

			// Only the first caller passes. Later calls return silently and their arguments,
			// including a different mode, are ignored.
			if (initialized.compareAndSet(false, true) == false) {
				return;
			}

			appContext = context;

			// The parameters are saved before setup so that restoreInitParams can rebuild the same
			// state later. commit writes them synchronously.
			SharedPreferences.Editor editor = context.getApplicationContext()
					.getSharedPreferences("initParams", Context.MODE_PRIVATE).edit();
			editor.putInt("serverMode", mode.ordinal());
			editor.putString("appKey", appKey);
			editor.putString("appVersion", appVersion);
			editor.putString("socialConsumerKey", socialConsumerKey);
			editor.putString("socialConsumerSecret", socialConsumerSecret);
			editor.commit();

			iabBilling = new PurchaseVerifier();
			// If this throws, the initialized flag is already true and the rest of this method is
			// skipped.
			setUpSdk(mode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);

			try {
				// A failed report is logged and setup continues.
				getEventReporter().report(new AnalyticsEvent("InitialSetupSession"));
			} catch (IEventReporter.EventReportException e) {
				Logger.error(TAG, e.getMessage(), e);
			}

			// Must run before loginWithExistingSession. getSocialClient passes networkFactory into
			// the LoginRegHandler it constructs on first use.
			if (providedNetworkFactory != null) {
				networkFactory = providedNetworkFactory;
			} else {
				ensureNetworkFactory();
			}

			// The callbacks are empty on purpose. The effects of a restored session come from the
			// wrapper in loginWithExistingSession and from the social client's own session
			// callbacks.
			loginWithExistingSession(new SessionCallback() {
				@Override
				public void onSuccess(SessionData sessionData, Credentials credentials,
						CookieStore cookieStore) {
				}

				@Override
				public void onError(Error error) {
				}

				@Override
				public void onComplete() {
				}
			});

			// Outside PRODUCTION, and only when an activity is known, a notice dialog is shown. It
			// is posted to the UI thread because initialize may be called from another thread.
			if (Ralnevan.getInstance().getServerMode() != ServerMode.PRODUCTION
					&& currentActivity != null) {
				final Activity activity = currentActivity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						MessageDialog.create(activity, getStringId("development_build")).show();
					}
				});
			}

			if (factory != null) {
				billingServiceFactory = factory;
			}

			// Installs the default dialog factory as DialogInstance's provider.
			DialogInstance.setProvider(new DefaultDialogFactory());

			// Registration for push notifications
			if (android.os.Build.VERSION.SDK_INT <= 7) {
				// API level 7 or lower skips C2DM push registration with an error log. Otherwise
				// registration needs the RECEIVE permission granted to this package.
				Logger.error("C2DMReceiver",
						"Android API Level needs to be 8 or higher for push notifications to work - disabeling");
			} else if (context.getPackageManager().checkPermission(
					"com.google.android.c2dm.permission.RECEIVE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

				// The C2DM register intent carries a broadcast PendingIntent identifying the app,
				// plus the sender id, and is sent with startService.
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0,
						new Intent(), 0));
				registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
				context.startService(registrationIntent);
				Logger.debug("C2DMReceiver", "Started registration intent");
			} else {
				Logger.error("C2DMReceiver",
						"Expected to have permission com.google.android.c2dm.permission.RECEIVE");
			}

			// The Facebook session starts with the app id that matches the current server mode.
			FacebookSession.init(context, getFacebookAppId(), (String[]) null);
		}

		/**
		 * The login and logout listeners are called from the social client's session callbacks,
		 * after the UserLogin or UserLogout notification has been posted.
		 */
		public static void addLoginListener(ActivityLifeCycleListener listener) {
			loginListeners.add(listener);
		}

		public static void removeLoginListener(ActivityLifeCycleListener listener) {
			loginListeners.remove(listener);
		}

		public static void addLogoutListener(ActivityLifeCycleListener listener) {
			logoutListeners.add(listener);
		}

		public static void removeLogoutListener(ActivityLifeCycleListener listener) {
			logoutListeners.remove(listener);
		}

		public static void setAppContext(Context ctx) {
			appContext = ctx;
		}

		/**
		 * Reads the ANDROID_ID secure setting through the given context's content resolver.
		 */
		public static void loadDeviceId(Context ctx) {
			deviceId = "AID:"
					+ Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		/**
		 * Holds only the app-level consumer key and secret from appConfig, so it needs setUpSdk to
		 * have run.
		 */
		public static Credentials buildCredentials() {
			Credentials cred = new Credentials();
			cred.setConsumerKey(appConfig.getConsumerKey());
			cred.setConsumerSecret(appConfig.getConsumerSecret());
			return cred;
		}

		public static void setEventReporterSessionFactory(
				EventReporterSessionFactory eventReporterSessionFactory) {
			__private.eventReporterSessionFactory = eventReporterSessionFactory;
		}

		/**
		 * Returns this app's event reporter session factory, for creating
		 * new application-specific reporter sessions to track events. This
		 * method is intended to provide direct access to the underlying API to
		 * cover use cases beyond what
		 * {@link IEventReporter} exposes.
		 * 
		 * @return the application's event reporter
		 */
		public static EventReporterSessionFactory getEventReporterSessionFactory() {
			return eventReporterSessionFactory;
		}

		/**
		 * The default application-specific event reporter. For other event
		 * reporters, see {@link #getEventReporterSessionFactory()}.
		 * 
		 * @see IEventReporter
		 * @see #getEventReporterSessionFactory
		 * 
		 * @return the application's default event reporter
		 */
		public static IEventReporter getEventReporter() {
			// The session created in setUpSdk. It is null before that.
			return eventReporterSession;
		}

		/**
		 * Asks the social client to restore a stored session. A wrapper adds the guest welcome
		 * message, a UserSessionReestablished notification and an analytics event, then forwards
		 * each outcome to the caller's callback.
		 */
		public static void loginWithExistingSession(final SessionCallback callback) {
			Logger.debug(TAG, "Attempting to login with existing session");

			try {
				getSocialClient().reestablishSession(new SessionCallback() {

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						Logger.debug(TAG,
								"User from existing session was " + sessionData.user.getNickname());
						// Saved guest credentials are compared with the restored user. Only a
						// non-empty saved nickname and password whose nickname equals the
						// session's nickname trigger the welcome dialog. This path needs
						// currentActivity to be set.
						final String guestUsername = MBUUser.getSavedNickname(appContext);
						final String guestPassword = MBUUser.getSavedPassword(appContext);
						if (guestUsername != null && guestPassword != null
								&& guestUsername.length() > 0 && guestPassword.length() > 0
								&& guestUsername.equals(sessionData.user.getNickname())) {
							currentActivity.runOnUiThread(new Runnable() {
								public void run() {
									String welcomeMessage = getStringResource(
											getStringId("welcome_back_guest_username"))
											.replaceAll("__guestusername__", guestUsername);
									MessageDialog.create(appContext, welcomeMessage).show();
								}
							});
						}

						// The notification is posted and the event reported before the caller's
						// onSuccess. A reporting failure is logged without stopping the forward.
						try {
							NotificationCenter.__private
									.getInstance()
									.postNotification(
											AuthNotifications.UserSessionReestablished.__private
													.createUserSessionReestablished());
							getEventReporter().report(new AnalyticsEvent("ReturningUserLoggedIn"));
						} catch (IEventReporter.EventReportException e) {
							Logger.error(TAG, e.getMessage());
						}

						callback.onSuccess(sessionData, credentials, cookieStore);
					}

					@Override
					public void onError(Error error) {
						Logger.error(TAG,
								"Failed to login with existing session - " + error.getDescription());
						callback.onError(error);
					}

					@Override
					public void onComplete() {
						callback.onComplete();
					}
				});
			} catch (InvalidConfigurationException e) {
				Logger.error(TAG, "Error, no consumer key at - " + e);
				callback.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
			}
		}

		public static String getFacebookAppId() {
			// PRODUCTION gets its own app id, and every other mode shares the second one.
			if (Ralnevan.getInstance().getServerMode() == ServerMode.PRODUCTION) {
				return "YOUR_FACEBOOK_APP_ID_PRODUCTION";
			} else {
				return "YOUR_FACEBOOK_APP_ID_DEVELOPMENT";
			}
		}

		/**
		 * Installs a factory that creates HttpNetworkRequest, but only when none is present. The
		 * enum constructor and initializeWithParams both call it, and setNetworkFactory can
		 * replace the factory afterwards.
		 */
		public static void ensureNetworkFactory() {
			if (networkFactory == null) {
				networkFactory = new NetworkFactory() {

					@Override
					public NetworkRequest create(Credentials credentials, CookieStore cookieStore,
							String analyticsSession, String targetURL, String appKey,
							String appGameVersion, String sdkVersion) {
						return new HttpNetworkRequest(credentials, cookieStore, analyticsSession,
								targetURL, appKey, appGameVersion, sdkVersion);
					}
				};
			}
		}

		/**
		 * Recording failures are only logged. Calling this before setUpSdk dereferences a null
		 * session.
		 */
		public static void recordEvent(String name) {
			try {
				eventReporterSession.recordEvent(name);
			} catch (EventReportException e) {
				Logger.error(TAG, "Event could not be recorded.", e);
			}
		}

		public static void getPlatformDynamicConfiguration(
				final IGetPlatformDynamicConfigurationCallback callback) {
			// Passes the variant fetcher's status, error and JSON straight to the caller.
			VariantFetcher.fetchVariants(new VariantFetcher.VariantCallback() {
				@Override
				public void onResult(SimpleAPIStatus simpleAPIStatus, Error error,
						JSONObject variantObj) {
					callback.onResult(simpleAPIStatus, error, variantObj);
				}
			});
		}

		public static String getSocialConsumerKey() {
			return appConfig.getSocialServerUrl();
		}

		public static String getSocialConsumerSecret() {
			return appConfig.getBankServerUrl();
		}

		public static String getAppSecret() {
			return appConfig.getVersionName();
		}

		public static AppConfig getAppConfig() {
			return appConfig;
		}

		/**
		 * Returns "" when there is no context yet, so callers such as getSDKVersion get an empty
		 * string rather than an exception.
		 */
		public static String getStringResource(int resId) {
			String resourceString = "";
			if (appContext != null) {
				resourceString = appContext.getString(resId);
			} else {
				Logger.error(TAG,
						"getString - context is null. Please call Ralnevan.initialize first");
			}
			return resourceString;
		}

		/**
		 * Requires all of these: initialization started, a logged-in session, and a current user.
		 */
		public static boolean isLoggedIn() {
			return (Ralnevan.isInitialized() && (getSession() != null) && getSession().isLoggedIn()
					&& getSession().getCurrentUser() != null);
		}

		public static Session getSession() {
			return session;
		}

		/**
		 * False without a context, without a connectivity service or without an active network.
		 * Otherwise it reports whether that active network is connected.
		 */
		public static boolean hasNetwork() {
			if (appContext == null) {
				Logger.error(TAG,
						"hasNetwork - context is null. Please call Ralnevan.initialize first");
				return false;
			}

			if (appContext == null) {
				return false;
			}
			final ConnectivityManager connectivity = (ConnectivityManager) appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return false;
			}

			final NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
				return false;
			}
			return info.isConnected();
		}

		public static AnalyticsActivity createAnalyticsActivity(String source) {
			if (eventReporterSessionFactory == null) {
				throw new RuntimeException("Ralnevan is not fully initialized.");
			}
			return new AnalyticsActivity(source, eventReporterSessionFactory);
		}

		/**
		 * Read from the default reporter session, so it is only valid after setUpSdk.
		 */
		public static String getAnalyticsSessionId() {
			// Session ID of the default application-specific event reporter session
			return eventReporterSession.getSessionId();
		}

		/**
		 * Copies versionCode and versionName from the package manager into appConfig. It must run
		 * after setUpSdk, which replaces appConfig. A missing package is only logged.
		 */
		public static void loadAppVersion(Activity activity) {
			String packageName = activity.getPackageName();
			Logger.debug(TAG, "calcAppVersion:Application's package name=" + packageName);
			try {
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName,
						PackageManager.GET_META_DATA);
				appConfig.setVersionCode(packageInfo.versionCode);
				appConfig.setVersionName(packageInfo.versionName);
				Logger.debug(TAG, "calcAppVersion:Application version=" + packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error(TAG, "AppVersion error:" + packageName, e);
			}
		}

		public static Context getAppContext() {
			return appContext;
		}

		public static IabBilling getIabBilling() {
			return iabBilling;
		}

		public static String getDeviceId() {
			return deviceId;
		}

		public static void notImplemented(boolean val) {
			throw new RuntimeException("Not implemented");
		}

		/**
		 * Each id is resolved by resource name against appContext. getSDKVersion, for example,
		 * uses getStringId("sdkVersion").
		 */
		public static final int getStringId(String name) {
			return ResourceLookup.getStringId(appContext, name);
		}

		public static final int getDrawableId(String name) {
			return ResourceLookup.getDrawableId(appContext, name);
		}

		public static final int getLayoutId(String name) {
			return ResourceLookup.getLayoutId(appContext, name);
		}

		public static final int getStyleId(String name) {
			return ResourceLookup.getStyleId(appContext, name);
		}

		public static final int getColorId(String name) {
			return ResourceLookup.getColorId(appContext, name);
		}

		public static final int getDimenId(String name) {
			return ResourceLookup.getDimenId(appContext, name);
		}

		public static final int getViewId(String name) {
			return ResourceLookup.getViewId(appContext, name);
		}

		/**
		 * Each request is built from the session's current credentials and cookie store, the
		 * analytics session id, and the app key, app version and SDK version. A null target is
		 * passed as-is by createDefaultNetworkRequest.
		 */
		public static NetworkRequest createNetworkRequest(String target) {
			return networkFactory.create(getSession().getCredentials(), getSession().getCookieStore(),
					eventReporterSession.getSessionId(), target, Ralnevan.getInstance().getAppKey(), Ralnevan
							.getInstance().getAppVersion(), Ralnevan.getInstance().getSDKVersion());
		}

		public static NetworkRequest createDefaultNetworkRequest() {
			return createNetworkRequest(null);
		}

		public static NetworkFactory getNetworkFactory() {
			return networkFactory;
		}

		public static IMarketBillingServiceFactory getBillingServiceFactory() {
			return billingServiceFactory;
		}

		public static void setNetworkFactory(NetworkFactory newFactory) {
			networkFactory = newFactory;
		}

		public static void logout() {
			// The logout result is discarded. The social client's logout callbacks are where the
			// analytics user is cleared and listeners are notified.
			Service.executeLogout(new Service.IExecuteLogoutCallback() {
				@Override
				public void onComplete(SimpleAPIStatus simpleAPIStatus, Error error) {
				}
			});

		}

		public static void loginWithHandler(String username, String password,
				final OnLoginResponseHandler handler) throws InvalidConfigurationException {
			// Only the initialized flag is checked. It becomes true before setup finishes.
			if (!initialized.get()) {
				handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
				return;
			}
			LoginRegHandler socialClient = getSocialClient();
			SessionCallback callback = createLoginCallback(handler);
			socialClient.loginWithUsername(username, password, callback);
		}

		public static void loginWithSocialCredentials(String serviceName, String token,
				String consumerKey, String consumerSecret, final UserDataCallback callback)
				throws InvalidConfigurationException {
			if (!initialized.get()) {
				callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
				return;
			}
			// The consumer key and server URL go as separate arguments, and the token, service
			// name and consumer secret are wrapped in SocialCredentials. On success the shared
			// session is updated before the caller hears of it.
			getSocialClient().loginWithSocialAccount(
					new SocialCredentials(token, serviceName, consumerSecret),
					consumerKey, appConfig.getSocialServerUrl(), appConfig.getAppKey(), new UserDataCallback() {
						@Override
						public void onSuccess(SessionData sessionData, Credentials credentials,
								CookieStore cookieStore) {
							getSession().update(credentials, sessionData.user, cookieStore);
							callback.onSuccess(sessionData, credentials, cookieStore);
						}

						@Override
						public void onError(Error error) {
							callback.onError(error);
						}

						@Override
						public void onComplete() {
							callback.onComplete();
						}

						@Override
						public void onErrorWithUserData(Error error, UserData userData) {
							callback.onErrorWithUserData(error, userData);
						}
					});
		}

		public static void loginWithUsernameAndPassword(String username, String password,
				final ILoginWithUsernameAndPasswordCallback callback) {
			try {
				// Flattens the handler's three outcomes into status and error. A cancel is
				// reported as an error carrying LOGINREG_LOGIN_CANCELLED.
				loginWithHandler(username, password, new OnLoginResponseHandler() {
					@Override
					public void onCancel() {
						Logger.debug(TAG, "loginWithUsernameAndPassword: onCancel");
						callback.onResult(
								SimpleAPIStatus.error,
								new Error(
										com.ralnevan.global.android.lang.ErrorMap.LOGINREG_LOGIN_CANCELLED));
					}

					@Override
					public void onComplete(User user) {
						Logger.debug(TAG, "loginWithUsernameAndPassword: onComplete");
						callback.onResult(SimpleAPIStatus.success, null);
					}

					@Override
					public void onError(Error error) {
						Logger.error(TAG, "loginWithUsernameAndPassword: onError", error);
						callback.onResult(SimpleAPIStatus.error, error);
					}
				});
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA));
			}
		}

		public static void registerUser(String gamertag, String password, String email,
				int isAge13Plus, final IRegisterUserCallback callback) {
			// A non-zero isAge13Plus means the user is 13 or older, matching the int flag used by
			// registerUserWithFacebook.
			MBUUser user = new MBUUser();
			user.setGamertag(gamertag);
			user.setPassword(password);
			user.setEmail(email);
			user.setAge13Plus(isAge13Plus != 0);

			try {
				getSocialClient().registerUser(user, new SessionCallback() {
					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						callback.onResult(SimpleAPIStatus.success, null);
					}

					@Override
					public void onError(Error error) {
						callback.onResult(SimpleAPIStatus.error, error);
					}

					// The social client's onComplete without a success is treated as the user
					// cancelling. It is reported as a LOGINREG_REGISTRATION_CANCELLED error.
					@Override
					public void onComplete() {
						callback.onResult(
								SimpleAPIStatus.error,
								new Error(
										com.ralnevan.global.android.lang.ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
					}
				});
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA));
			}
		}

		public static void registerGuestUser(final IRegisterGuestUserCallback callback) {

			try {
				// Guest registration uses the same outcome mapping as registerUser.
				getSocialClient().registerLiteAccount(new SessionCallback() {
					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						callback.onResult(SimpleAPIStatus.success, null);
					}

					@Override
					public void onError(Error error) {
						callback.onResult(SimpleAPIStatus.error, error);
					}

					@Override
					public void onComplete() {
						callback.onResult(
								SimpleAPIStatus.error,
								new Error(
										com.ralnevan.global.android.lang.ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
					}
				});
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA));
			}
		}

		public static void getNumberOfDeviceAssociatedUsers(
				final IGetNumberOfDeviceAssociatedUsersCallback callback) {
			// Looks up how many users are tied to this device id and hands back the raw JSON
			// result.
			AuthService.fetchAuthInfo(getDeviceId(), getSocialConsumerKey(),
					Ralnevan.getInstance().getAppKey(), new AuthService.AuthInfoCallback() {
						@Override
						public void onResult(SimpleAPIStatus simpleAPIStatus, Error error,
								JSONObject jsonObject) {
							callback.onResult(simpleAPIStatus, error, jsonObject);
						}
					});
		}

		public static void upgradeGuestUser(String email, String password, String username,
				int optIn, final IUpgradeGuestUserCallback callback) {

			Auth.upgradeGuestUser(email, password, username, optIn,
					new Auth.IUpgradeGuestUserCallback() {
						@Override
						public void onComplete(SimpleAPIStatus simpleAPIStatus, Error error) {
							callback.onResult(simpleAPIStatus, error);
						}
					});
		}

		public static void getFacebookUserDetails(final IGetFacebookUserDetailsCallback callback) {

			Auth.getFacebookUserDetails(new Auth.IGetFacebookUserDetailsCallback() {
				@Override
				public void onComplete(SimpleAPIStatus simpleAPIStatus, Error error,
						JSONObject facebookUserDetailsObj) {
					callback.onResult(simpleAPIStatus, error, facebookUserDetailsObj);
				}
			});
		}

		public static void upgradeGuestUserWithFacebook(String email, int optIn,
				final IUpgradeGuestUserWithFacebookCallback callback) {

			Auth.upgradeGuestUserWithFacebook(email, optIn,
					new Auth.IUpgradeGuestUserWithFacebookCallback() {
						@Override
						public void onComplete(SimpleAPIStatus simpleAPIStatus, Error error) {
							callback.onResult(simpleAPIStatus, error);
						}
					});
		}

		public static void executeUserUpgrade(final Activity activity,
				final IExecuteUserUpgradeCallback callback) {
			Auth.executeUserUpgrade(activity, new Auth.IExecuteUserUpgradeCallback() {
				@Override
				public void onComplete(CancelableAPIStatus status, Error error) {
					callback.onResult(status, error);
				}
			});

		}

		/**
		 * Clears the saved guest user synchronously and always reports success.
		 */
		public static void deleteGuestCredentials(final IDeleteGuestCredentialsCallback callback) {

			MBUUser.clearGuestUser(Ralnevan.__private.getAppContext());

			callback.onResult(SimpleAPIStatus.success, null);

		}

		/**
		 * These interfaces are the callback shapes that the bridge methods in this class report
		 * through. Each receives a status, an error that is null on success, and sometimes a
		 * payload.
		 */
		@PrivateAPI
		public static interface IDeleteGuestCredentialsCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface IExecuteUserUpgradeCallback {
			public void onResult(CancelableAPIStatus status, Error error);
		}

		@PrivateAPI
		public static interface IUpgradeGuestUserWithFacebookCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface IGetFacebookUserDetailsCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error,
					JSONObject facebookUserDetailsObj);
		}

		@PrivateAPI
		public static interface IUpgradeGuestUserCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface IGetNumberOfDeviceAssociatedUsersCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error,
					JSONObject variantObj);
		}

		@PrivateAPI
		public static interface ILoginWithUsernameAndPasswordCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		public static interface IRegisterUserCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface IGetPlatformDynamicConfigurationCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error,
					JSONObject variantObj);
		}

		@PrivateAPI
		public static interface IRegisterGuestUserCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface IForgotPasswordForEmailCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		/**
		 * Outcome of loginToRalnevanWithFacebook. The two email statuses come with the string
		 * array from the server's user data.
		 */
		public enum RalnevanFacebookLoginStatus {
			success, error, newEmailAddress, takenEmailAddress, cancelled
		}

		@PrivateAPI
		public static interface ILoginToRalnevanWithFacebookCallback {
			public void onResult(RalnevanFacebookLoginStatus status, Error error,
					List<String> validGamertags, User ralnevanUser);
		}

		@PrivateAPI
		public static interface IRegisterUserWithFacebookCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error, User user);
		}

		@PrivateAPI
		public static interface ITestRemoteGamernameCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error,
					List<String> validGamertags);
		}

		@PrivateAPI
		public static interface ITestRemoteEmailAddressCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface ILinkCurrentUserToCurrentFacebookAccountCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error);
		}

		@PrivateAPI
		public static interface IRalnevanNotificationObserverCallback {
			public void onNotification(long observerId, Object obj);
		}

		public static void forgotPasswordForEmail(final String email,
				final IForgotPasswordForEmailCallback callback) {
			try {
				// A password-reset request has only success or error, each mapped to status and
				// error.
				getSocialClient().requestPasswordReset(email, new SimpleCallback() {
					@Override
					public void onSuccess() {
						callback.onResult(SimpleAPIStatus.success, null);
					}

					@Override
					public void onError(Error error) {
						callback.onResult(SimpleAPIStatus.error, error);
					}
				});
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA));
			}
		}

		public static void loginToRalnevanWithFacebook(
				final ILoginToRalnevanWithFacebookCallback callback) {
			// Maps the Facebook login outcomes. onComplete without a success counts as cancelled,
			// and a success returns the session's user with no gamertag list.
			FacebookSession.loginWithFacebook(new UserDataCallback() {
				@Override
				public void onComplete() {
					callback.onResult(
							RalnevanFacebookLoginStatus.cancelled,
							new Error(
									com.ralnevan.global.android.lang.ErrorMap.LOGINREG_LOGIN_CANCELLED),
							null, null);
				}

				@Override
				public void onSuccess(SessionData sessionData, Credentials credentials,
						CookieStore cookieStore) {
					callback.onResult(RalnevanFacebookLoginStatus.success, null, null,
							sessionData.user);
				}

				@Override
				public void onError(Error error) {
					callback.onResult(RalnevanFacebookLoginStatus.error, error, null, null);
				}

				@Override
				public void onErrorWithUserData(Error error, UserData userData) {
					// Code 106 maps to takenEmailAddress and 117 to newEmailAddress, and both pass
					// along userData's string array. Any other code becomes a plain error.
					if (error.getCode() == 106) {
						callback.onResult(RalnevanFacebookLoginStatus.takenEmailAddress, error,
								userData.getDataStringArray(), null);
					} else if (error.getCode() == 117) {
						callback.onResult(RalnevanFacebookLoginStatus.newEmailAddress, error,
								userData.getDataStringArray(), null);
					} else {
						callback.onResult(RalnevanFacebookLoginStatus.error, error, null, null);
					}
				}
			});
		}

		public static void registerUserWithFacebook(String email, int isAge13Plus,
				final IRegisterUserWithFacebookCallback callback) {
			// The int age flag becomes a boolean. A cancel is reported as a
			// LOGINREG_REGISTRATION_CANCELLED error with no user.
			FacebookSession.registerWithFacebook(email, isAge13Plus != 0,
					new OnLoginResponseHandler() {
						@Override
						public void onCancel() {
							callback.onResult(
									SimpleAPIStatus.error,
									new Error(
											com.ralnevan.global.android.lang.ErrorMap.LOGINREG_REGISTRATION_CANCELLED),
									null);
						}

						@Override
						public void onComplete(User user) {
							callback.onResult(SimpleAPIStatus.success, null, user);
						}

						@Override
						public void onError(Error error) {
							callback.onResult(SimpleAPIStatus.error, error, null);
						}
					});
		}

		public static void testRemoteGamername(String gamertag,
				final ITestRemoteGamernameCallback callback) {
			try {
				getSocialClient().validateGamerTag(gamertag,
						new OnValidateGamerTagResponseHandler() {
							@Override
							public void onSuccess() {
								callback.onResult(SimpleAPIStatus.success, null, null);
							}

							@Override
							public void onError(Error error) {
								callback.onResult(SimpleAPIStatus.error, error, null);
							}

							// A name with suggestions counts as taken. The caller gets a
							// LOGINREG_NAME_TAKEN error with a new list copied from the
							// suggestions.
							@Override
							public void onSuggestions(Collection<String> validGamertags) {
								callback.onResult(SimpleAPIStatus.error, new Error(
										com.ralnevan.global.android.lang.ErrorMap.LOGINREG_NAME_TAKEN),
										new ArrayList<String>(validGamertags));
							}
						});
			} catch (InvalidConfigurationException e) {
				// The two configuration exceptions map to different errors: an invalid social
				// setup gives INVALID_DATA, and missing credentials give RALNEVAN_NOT_INITIALIZED.
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA), null);
			} catch (InvalidCredentialsConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
			}
		}

		public static void testRemoteEmailAddress(String email,
				final ITestRemoteEmailAddressCallback callback) {
			try {
				// Email validation follows the same error mapping as testRemoteGamername, minus
				// the suggestions.
				getSocialClient().validateEmail(email, new OnValidateEmailResponseHandler() {
					@Override
					public void onSuccess() {
						callback.onResult(SimpleAPIStatus.success, null);
					}

					@Override
					public void onError(Error error) {
						callback.onResult(SimpleAPIStatus.error, error);
					}
				});
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA));
			} catch (InvalidCredentialsConfigurationException e) {
				e.printStackTrace();
				callback.onResult(SimpleAPIStatus.error, new Error(
						com.ralnevan.global.android.lang.ErrorMap.RALNEVAN_NOT_INITIALIZED));
			}
		}

		public static void linkCurrentUserToFacebook(
				final ILinkCurrentUserToCurrentFacebookAccountCallback callback) {
			// Linking reports success on onComplete and passes errors through.
			FacebookSession.linkFacebookAccount(new OnLinkUserResponseHandler() {
				@Override
				public void onError(Error error) {
					callback.onResult(SimpleAPIStatus.error, error);
				}

				@Override
				public void onComplete() {
					callback.onResult(SimpleAPIStatus.success, null);
				}
			});
		}

		public static void showLoginDialog(Activity activity,
				OnLoginResponseHandler loginResponseHandler) {
			// Empty options, so the default login experience is used.
			HashMap<String, String> perScreenOptions = new HashMap<String, String>();
			loginWithOptions(activity, perScreenOptions, loginResponseHandler);
		}

		/**
		 * Tries to restore a saved session first and opens the web login UI only if that fails.
		 * The loginInFlight claim rejects overlapping attempts with LOGINREG_ALREADY_IN_FLIGHT.
		 */
		public static void loginWithOptions(final Activity activity,
				final HashMap<String, String> perScreenOptions,
				final OnLoginResponseHandler loginResponseHandler) {
			if (!Ralnevan.isInitialized()) {
				loginResponseHandler
						.onError(CommonAPIBase.__private
								.notInitializedError());
			} else if (loginInFlight.compareAndSet(false, true) == false) {
				loginResponseHandler.onError(new Error(
						com.ralnevan.global.android.lang.ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
			} else {
				final SessionCallback callback = createLoginCallback(loginResponseHandler);

				// A restored session clears the in-flight flag and completes through
				// createLoginCallback, which fetches the user. A cancel or error leaves the flag
				// set and goes to openLoginActivity, which clears it on its own exits.
				loginWithExistingSession(new SessionCallback() {
					@Override
					public void onComplete() {
						Logger.debug(TAG,
								"tryReestablishSession calls cancel. ignoring opening login activity");
						openLoginActivity(activity, perScreenOptions, loginResponseHandler);
					}

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						Logger.debug(TAG, "OpenLoginDialog success");
						loginInFlight.set(false);
						callback.onSuccess(sessionData, credentials, cookieStore);
					}

					@Override
					public void onError(Error error) {
						Logger.error(
								TAG,
								"tryReestablishSession reports error. Ignoring and opening login activity",
								error);
						openLoginActivity(activity, perScreenOptions, loginResponseHandler);
					}
				});
			}
		}

		public static void showUpgradeDialog(Activity activity,
				OnLoginResponseHandler loginResponseHandler) {
			// Unlike loginWithOptions, this goes straight to the web UI with the upgrade options.
			// It skips both the in-flight claim and the session restore.
			if (!Ralnevan.isInitialized()) {
				loginResponseHandler
						.onError(CommonAPIBase.__private
								.notInitializedError());
			} else {
				HashMap<String, String> perScreenOptions = new HashMap<String, String>();
				perScreenOptions.put("UPGRADE_EXPERIENCE", "upgrade");
				perScreenOptions.put("LOGIN_OPTIONALITY", "optional");
				openLoginActivity(activity, perScreenOptions, loginResponseHandler);
			}
		}

		/**
		 * Shows the web login UI and waits for its result as a local broadcast. The network check,
		 * the single-UI guard and the per-call response id make sure the handler is called once
		 * per attempt.
		 */
		private static void openLoginActivity(final Activity activity,
				HashMap<String, String> perScreenOptions,
				final OnLoginResponseHandler loginResponseHandler) {
			// Without a network the in-flight flag is released and the handler gets
			// NETWORK_UNAVAILABLE before any UI is claimed.
			if (!Ralnevan.__private.hasNetwork()) {
				loginInFlight.set(false);
				loginResponseHandler.onError(new Error(
						com.ralnevan.global.android.lang.ErrorMap.NETWORK_UNAVAILABLE));
				return;
			}

			// Another SDK web UI is already on screen. The flag is released and the handler gets
			// UI_ACTIVITY_ALREADY_SHOWING.
			if (uiVisible.compareAndSetVisible(false, true) == false) {
				loginInFlight.set(false);
				loginResponseHandler.onError(new Error(
						com.ralnevan.global.android.lang.ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
			} else {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(RalnevanWebViewActivityShard.getResultAction());

				// A random id passed to the web activity. The receiver acts only on broadcasts
				// echoing this same id, so results meant for other attempts are ignored.
				final String responseId = UUID.randomUUID().toString();

				final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						final String receivedResponseId = intent
								.getStringExtra("responseId");

						if (receivedResponseId != null && receivedResponseId.equals(responseId)) {
							Logger.verbose(TAG, "Received broadcast result.");

							ArrayList<String> result = intent
									.getStringArrayListExtra("array");

							loginInFlight.set(false);

							// -1 means the result array was missing or empty, and that case is
							// treated as dismiss.
							int statusCode = -1;
							if (result != null && result.size() > 0) {
								statusCode = Integer.parseInt(result.get(0));
							}

							DismissableAPIStatus dismissStatus = DismissableAPIStatus.dismiss;
							if (statusCode != -1) {
								// The first entry is a DismissableAPIStatus ordinal in text. A
								// non-numeric entry makes parseInt throw, and a number outside the
								// constants throws ArrayIndexOutOfBoundsException.
								dismissStatus = DismissableAPIStatus.values()[statusCode];
							}

							switch (dismissStatus) {
								case success: {
									Logger.verbose(TAG, "Success!");
									// The web UI reported success, so the logged-in user is
									// fetched and passed to onComplete.
									fetchCurrentUserAndNotify(loginResponseHandler);
									break;
								}
								case error: {
									// Entries 1 and 2 hold the error code and message. Either one
									// falls back to "(none given)" when the array is too short.
									String errorCode = (result != null && result.size() > 1) ? result
											.get(1) : "(none given)";
									String errorMsg = (result != null && result.size() > 2) ? result
											.get(2) : "(none given)";
									Logger.verbose(TAG, "Failure!");
									Logger.verbose(TAG, "   Error code: " + errorCode);
									Logger.verbose(TAG, "   Error desc: " + errorMsg);

									// A missing or non-numeric code becomes 0, as for a server error without one.
									loginResponseHandler.onError(new ServerError(errorCode.matches("-?\\d+") ? Integer
											.parseInt(errorCode) : 0, errorMsg));
									break;
								}
								case dismiss: {
									Logger.verbose(TAG, "Dismiss!");
									loginResponseHandler.onCancel();
									break;
								}
							}

							// The UI guard is released only after the handler has run. The
							// receiver then unregisters itself, so it acts at most once.
							uiVisible.setUIVisible(false);

							LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
						}
					}
				};
				// Registered on the application context before the activity starts, so a fast
				// result is not missed and the receiver does not depend on the calling activity.
				LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(
						broadcastReceiver, intentFilter);

				HashMap<String, RalnevanWebView.Page> pages = new HashMap<String, RalnevanWebView.Page>();

				// The per-screen options become a flat JSON object of strings. A JSONException is
				// logged, and options not yet copied are left out.
				JSONObject perScreenOptionsJson = new JSONObject();
				try {
					for (String key : perScreenOptions.keySet()) {
						perScreenOptionsJson.put(key, perScreenOptions.get(key));
					}
				} catch (JSONException e) {
					Logger.error(TAG, "Error creating options json", e);
				}

				// "ralnevan" is the start page key passed to RalnevanWebViewActivity.start below.
				pages.put("ralnevan", new RalnevanWebView.Page(
						WebviewUrlBuilder.buildPageUrl("registration.html"), true));
				// The terms and privacy pages use %1$s format URLs and false as their flag, unlike
				// the registration page, which is built by WebviewUrlBuilder.
				pages.put("TermsOfService", new RalnevanWebView.Page(
						"http://app.platform.example/terms?%1$s", false));
				pages.put("Privacy", new RalnevanWebView.Page("http://app.platform.example/privacy?%1$s",
						false));

				RalnevanWebViewActivity.start(activity, "ralnevan", pages, perScreenOptionsJson,
						RalnevanWebViewActivityShard.PresentationStyle.FullScreen, responseId);
			}
		}

		/**
		 * Converts session-callback results into handler calls. Success ignores the session data
		 * and fetches the current user, and onComplete is reported as a cancel.
		 */
		private static SessionCallback createLoginCallback(
				final OnLoginResponseHandler handler) {
			return new SessionCallback() {
				@Override
				public void onError(Error error) {
					Logger.error(TAG, "InternalOnLoginResponseHandler: error: ", error);
					handler.onError(error);
				}

				@Override
				public void onSuccess(SessionData sessionData, Credentials credentials,
						CookieStore cookieStore) {
					Logger.debug(TAG, "InternalOnLoginResponseHandler: onComplete");
					fetchCurrentUserAndNotify(handler);
				}

				@Override
				public void onComplete() {
					Logger.debug(TAG, "InternalOnLoginResponseHandler: onCancel");
					handler.onCancel();
				}
			};
		}

		/**
		 * onComplete gets a fully fetched User, and a failed fetch becomes onError even though the
		 * login itself worked.
		 */
		private static void fetchCurrentUserAndNotify(final OnLoginResponseHandler handler) {
			// Fetch the logged-in user's User object and return it as part
			// of onComplete
			People.getCurrentUser(new People.IGetCurrentUserCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus simpleAPIStatus, Error error,
						final User user) {
					if (simpleAPIStatus == SimpleAPIStatus.error) {
						handler.onError(error);
					} else {
						handler.onComplete(user);
					}
				}
			});
		}

		/**
		 * Registers a NotificationCenter observer for the given name that forwards each
		 * notification with the caller's id. A later add with the same id replaces the map entry.
		 */
		public static void addNotificationObserver(final long observerId, String observerName,
				final IRalnevanNotificationObserverCallback callback) {
			Logger.debug(TAG, "addRalnevanNotificationObserver");
			if (notificationObservers == null) {
				notificationObservers = new HashMap<String, Observer>();
			}
			Observer observer = NotificationCenter.__private.getInstance().addObserver(observerName,
					new NotificationCenter.INotificationCenterCallback() {
						@Override
						public void onNotificationReceived(Notification notification) {
							callback.onNotification(observerId, notification);
						}
					});

			if (observer != null) {
				synchronized (notificationObservers) {
					notificationObservers.put(Long.toString(observerId), observer);
				}
			}
			Logger.debug(TAG, "addRalnevanNotificationObserver exit");
		}

		/**
		 * Removes the mapping for this id and unregisters its observer. An unknown id, or one
		 * never added, does nothing.
		 */
		public static void removeNotificationObserver(long observerId) {
			Logger.debug(TAG, "addRalnevanNotificationObserver");
			if (notificationObservers != null) {
				Logger.debug(TAG, "addRalnevanNotificationObserver have observers");
				Observer observer;
				synchronized (notificationObservers) {
					observer = notificationObservers.remove(Long.toString(observerId));
				}

				if (observer != null) {
					Logger.debug(TAG, "addRalnevanNotificationObserver found observer");
					NotificationCenter.__private.getInstance().removeObserver(observer);
				}
			}
			Logger.debug(TAG, "addRalnevanNotificationObserver exit");
		}

		@PrivateAPI
		public interface IAuthorizeTokenCallback {
			public void onResult(SimpleAPIStatus simpleAPIStatus, Error error, String token);
		}

		public static void authorizeToken(String token, final IAuthorizeTokenCallback callback) {
			// The token exchange returns the new token on success and null on error.
			Auth.authorizeToken(token, new OnAuthorizeTokenResponseHandler() {
				@Override
				public void onError(Error error) {
					callback.onResult(SimpleAPIStatus.error, error, null);
				}

				@Override
				public void onComplete(String newToken) {
					callback.onResult(SimpleAPIStatus.success, null, newToken);
				}
			});
		}

		/**
		 * Downloads pending user updates and turns the known keys into messages for
		 * MessageQueueController. Offer messages are de-duplicated by offer id within one batch,
		 * and other keys or entries without data are only logged.
		 */
		static void fetchAndEnqueueMessages() {
			// Pull any messages from the server and push them onto the
			// message queue

			UserUpdatesService.pushUserUpdates(Ralnevan.__private.createDefaultNetworkRequest(),
					getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(),
					new UserUpdatesService.UserUpdatesCallback() {
						@Override
						public void onResult(SimpleAPIStatus simpleAPIStatus, JSONArray array) {
							if (simpleAPIStatus == SimpleAPIStatus.success) {
								// A set scoped to this batch. If two entries carry the same offer
								// id, only the first is queued, and later batches start fresh.
								Set<String> seenOfferIds = new HashSet<String>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject updateObj = array.optJSONObject(i);

									if (updateObj != null) {

										BaseMessage msg = null;

										String key = updateObj.optString("key");
										JSONObject data = updateObj.optJSONObject("data");

										if (data != null && key != null) {
											if (key.equals("com.plusplus.system_message")) {
												msg = SystemMessage.fromJSON(data);
											} else if (key.equals("com.ralnevan.cpi.offer")) {
												OfferConfirmMessage offerConfirmMsg = OfferConfirmMessage
														.fromJSON(data);
												if (seenOfferIds.contains(offerConfirmMsg
														.getOfferId())) {
													// an offer already seen in this
													// batch is not queued again
													Logger.info(
															TAG,
															"Skipped CPI message. Already seen:"
																	+ data.toString());
												} else {
													seenOfferIds
															.add(offerConfirmMsg.getOfferId());
													msg = offerConfirmMsg;
												}
											} else if (key.equals("com.ralnevan.cpi.redeem")) {
												// Redeem updates are parsed as SystemMessage, the
												// same as system messages.
												msg = SystemMessage.fromJSON(data);
											}
										}
										if (msg != null) {
											try {
												MessageQueueController.getInstance().enqueue(
														currentActivity, msg);
											} catch (InterruptedException e) {
												Logger.error(TAG, "Interrupted", e);
												Thread.interrupted();
											}
										} else {
											Logger.debug(TAG, "No message enqueue for update"
													+ updateObj.toString());
										}
									}
								}
							}
						}
					});

		}

		/**
		 * Synchronized lazy creation, so concurrent first calls build one client. It needs
		 * setUpSdk to have run for the session credentials, the analytics session id and the app
		 * key.
		 */
		public static synchronized LoginRegHandler getSocialClient()
				throws InvalidConfigurationException {
			if (socialClient == null) {
				Ralnevan instance = Ralnevan.getInstance();

				List<SessionCallback> autorunCallbacks = new ArrayList<SessionCallback>();
				// Copies the session's credentials and user into the shared Session, using a clone
				// of the credentials. This happens only while initialized is set; otherwise an
				// error is logged.
				autorunCallbacks.add(new SessionCallback() {
					@Override
					public void onError(Error error) {
					}

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						if (isInitialized()) {
							session.update((Credentials) credentials.clone(), sessionData.user, cookieStore);
						} else {
							Logger.error(TAG, getStringResource(
									getStringId("cannot_insert_cred_and_user_data")));
						}
					}

					@Override
					public void onComplete() {
					}
				});

				// Tags analytics with the user. The user id must be numeric text, or
				// Long.parseLong throws NumberFormatException.
				autorunCallbacks.add(new SessionCallback() {
					@Override
					public void onError(Error error) {
					}

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						if (sessionData.user != null) {
							Long uid = Long.parseLong(sessionData.user.getId());
							eventReporterSessionFactory.setUser(uid.longValue(), sessionData.user.getNickname());
						}
					}

					@Override
					public void onComplete() {
					}
				});

				// Checks for an unverified purchase receipt when an activity is known, then
				// retries analytics requests that failed before. Retry errors are only logged.
				autorunCallbacks.add(new SessionCallback() {
					@Override
					public void onError(Error error) {
					}

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {

						// Check for a purchase receipt left unverified
						if (currentActivity != null) {
							new CreditPurchaseCoordinator(currentActivity, new GoogleResponseHandler(),
									BankAnalyticsManagerFactory.getInstance().getAnalytics(true, true), null)
									.checkOrphanedReceipt();
						}

						Logger.info(TAG, "Retrying previously failed requests");
						try {
							eventReporterSessionFactory.getDispatcher().retryFailedRequests();
						} catch (EventReportException ignored) {
							Logger.error(TAG,
									"Exception while retrying failed requests",
									ignored);
						}

					}

					@Override
					public void onComplete() {
					}
				});

				// Queues the system messages that came with the session, then pulls further
				// updates from the server. An interrupt restores the thread's interrupt flag and
				// skips the remaining session messages.
				autorunCallbacks.add(new SessionCallback() {
					@Override
					public void onError(Error error) {
					}

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						try {
							for (SystemMessage msg : sessionData.messages) {
								MessageQueueController.getInstance().enqueue(currentActivity, msg);
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}

						fetchAndEnqueueMessages();
					}

					@Override
					public void onComplete() {
					}
				});

				// Registers this device's push token.
				autorunCallbacks.add(new SessionCallback() {
					@Override
					public void onError(Error error) {
					}

					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						DeviceTokenRegistrar.registerDeviceToken(getAppContext());
					}

					@Override
					public void onComplete() {
					}
				});

				// Posts UserLogin, then calls every registered login listener.
				autorunCallbacks.add(new SessionCallback() {
					@Override
					public void onSuccess(SessionData sessionData, Credentials credentials,
							CookieStore cookieStore) {
						NotificationCenter.__private.getInstance().postNotification(
								AuthNotifications.UserLogin.__private.createUserLogin());
						for (ActivityLifeCycleListener listener : loginListeners) {
							listener.onRalnevanLogin();
						}
					}

					@Override
					public void onComplete() {
					}

					@Override
					public void onError(Error error) {

					}
				});

				// Logout callbacks clear the analytics user, then post UserLogout and notify the
				// logout listeners.
				List<LogoutListener> logoutCallbacks = new ArrayList<LogoutListener>();
				logoutCallbacks.add(new LogoutListener() {
					@Override
					public void onLogout() {
						if (eventReporterSessionFactory != null) {
							eventReporterSessionFactory.clearUser();
						} else {
							Logger.error(TAG, "EventReporterSessionFactory is null");
						}

					}
				});

				logoutCallbacks.add(new LogoutListener() {
					@Override
					public void onLogout() {
						NotificationCenter.__private.getInstance().postNotification(
								AuthNotifications.UserLogout.__private.createUserLogout());
						for (ActivityLifeCycleListener listener : logoutListeners) {
							listener.onUserLogout();
						}
					}
				});

				// The credentials, analytics session id, device id and server URL are passed once,
				// when the client is built.
				socialClient = new LoginRegHandler(getAppContext(), getSession().getCredentials(),
						networkFactory, getAnalyticsSessionId(), getDeviceId(),
						instance.serverMode.getSocialServerUrl(),
						instance.getAppKey(), instance.getAppVersion(), instance.getSDKVersion(),
						autorunCallbacks, logoutCallbacks);
			}
			// Every call after the first returns this same client.
			return socialClient;
		}
	}
}
