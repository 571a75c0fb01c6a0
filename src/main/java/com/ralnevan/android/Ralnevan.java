/*
 * Static facade for apps written against the older API: most calls forward to the Platform
 * singleton, which in turn forwards to the global SDK, while login and logout go straight to the
 * global SDK. It also defines the Region, ServerMode and MarketCode conversions and the
 * PlatformListener callbacks. initialize must come first: it records the current activity and then
 * initializes Platform. Login results fan out to every listener registered through
 * addPlatformListener.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.utils.MLog;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * Static entry point to the Ralnevan platform; delegates to {@link Platform}.
 * @deprecated Use {@link com.ralnevan.global.android.Ralnevan} instead.
 */
@Deprecated
public class Ralnevan {

    private static final String TAG = "Ralnevan";

    /**
     * region US, JP or CN
     */
    public static enum Region {
        US, JP, CN;
        /**
         * Linear search comparing against the case-sensitive names below; an unknown string such
         * as "us" or "EU" logs an error and falls back to JP.
         */
        public static Region fromString(String s) {
            Region rets[] = values();
            for (Region r : rets) {
                if (s.equals(r.toString())) {
                    return r;
                }
            }
            MLog.e(TAG, "unknown region:" + s);
            return JP;
        }
        public String toString() {
            switch(this) {
            case US:
                return "US";
            case JP:
                return "JP";
            case CN:
                return "CN";
            default:
                MLog.e(TAG, "unknown region:" + this);
                return "JP";
            }
        }
    }

    /**
     * server mode sandbox / production and reserved
     */
    public static enum ServerMode {
        SANDBOX, PRODUCTION, UNKNOWN,
        RESERVED0, RESERVED1, RESERVED2, RESERVED3,
        ;
        /**
         * Integer codes skip UNKNOWN, whose ordinal is 2, so reserved modes are matched at ordinal
         * minus one: RESERVED0 has ordinal 3 and maps from 2, and RESERVED3 has ordinal 6 and maps
         * from 5. Any other value logs a warning and returns UNKNOWN.
         */
        public static ServerMode fromInt(int i) {
            if (i == SANDBOX.ordinal()) {
                return SANDBOX;
            } else if (i == PRODUCTION.ordinal()) {
                return PRODUCTION;
            } else if (i == RESERVED0.ordinal() - 1) {
                return RESERVED0;
            } else if (i == RESERVED1.ordinal() - 1) {
                return RESERVED1;
            } else if (i == RESERVED2.ordinal() - 1) {
                return RESERVED2;
            } else if (i == RESERVED3.ordinal() - 1) {
                return RESERVED3;
            } else {
                MLog.w(TAG, "unknown server mode:" + Integer.toString(i));
                return UNKNOWN;
            }
        }

        /**
         * Inverse of fromInt for every mode but UNKNOWN, which falls out of the switch to -1;
         * fromInt(-1) yields UNKNOWN again, so the round trip holds for all seven constants.
         */
        public int toInt() {
            switch(this) {
            case SANDBOX: return 0;
            case PRODUCTION: return 1;
            case RESERVED0: return 2;
            case RESERVED1: return 3;
            case RESERVED2: return 4;
            case RESERVED3: return 5;
            }
            return -1;
        }
    }

    /**
     * Market Code for the application.
     */
    public enum MarketCode {
        RALNEVAN, GOOGLE_ANDROID_MARKET;
        public static MarketCode fromString(String s) {
            // Null or blank input defaults to RALNEVAN.
            if (s == null || s.trim().length() == 0) {
                return RALNEVAN;
            }

            // Trimmed and lower-cased, so " AMKT " still maps to GOOGLE_ANDROID_MARKET; any other
            // code logs a warning and yields RALNEVAN.
            String v = s.trim().toLowerCase();
            if (v.equals("amkt")) {
                return GOOGLE_ANDROID_MARKET;
            } else if (v.equals("mbga")) {
                return RALNEVAN;
            } else {
                MLog.w(TAG, "unknown market code:" + s);
            }
            return RALNEVAN;
        }

        /**
         * Produces the codes fromString accepts, so fromString(c.toString()) returns c: RALNEVAN
         * gives "mbga" and GOOGLE_ANDROID_MARKET gives "amkt".
         */
        @Override
        public String toString() {
            switch (this) {
            case RALNEVAN:
                return "mbga";
            case GOOGLE_ANDROID_MARKET:
                return "amkt";
            }
            return "mbga";
        }
    }

    /**
     * A listener interface for receiving life-cycle callbacks for its login process.
     */
    @Deprecated
    public interface PlatformListener {
        /**
         * Called when a user completes login process with its ID being userId.
         * @param userId A user ID of the user who completes login.
         */
        public void onLoginComplete(String userId);

        /**
         * Called when user's login is cancelled.
         */
        public void onLoginCancel();

        /**
         * Called when user's login is required.
         */
        public void onLoginRequired();

        /**
         * Called when an error occurs on login process.
         * @param e The error that occurred on login process.
         */
        public void onLoginError(Error e);

        /**
         * Called when splashscreen complete
         */
        public void onSplashComplete();
    }

    public static MarketCode getMarketCode() {
        return Platform.getInstance().getMarketCode();
    }

    public static String getSdkVersion() {
        return Platform.getInstance().getSdkVersion();
    }

    public static void loginWithUsernameAndPassword(String id, String password) {
        throw new RuntimeException("loginWithUsernameAndPassword not implemented");
    }

    /**
     * Shared across the process and read by Platform's resource check and by showLoginDialog;
     * setCurrentActivity also hands it to the global SDK as its context, which a direct assignment
     * to this field skips.
     */
    public static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity newCurrentActivity) {
        currentActivity = newCurrentActivity;
        com.ralnevan.global.android.Ralnevan.__private.setAppContext(newCurrentActivity);
    }

    public static void registerResources(int splashLayoutId,
            int closeButtonId,
            int coinBlueId,
            int coinWhiteId) {
        Platform.getInstance().registerResources(splashLayoutId, closeButtonId, coinBlueId, coinWhiteId);
    }

    public static void initialize(Region region, ServerMode mode, String consumerKey, String consumerSecret, String appId, Activity activity) {
        // Must precede Platform.initialize, whose resource check reads currentActivity rather than
        // the activity argument.
        setCurrentActivity(activity);
        Platform.getInstance().initialize(activity, appId, region, mode, consumerKey, consumerSecret);
    }

    public static void tick() {
        // NOP
    }

    public static void registerTick() {
        // NOP
    }

    public static void addPlatformListener(PlatformListener listener) {
        Platform.getInstance().addPlatformListener(listener);
    }

    public static void removePlatformListener(PlatformListener listener) {
        Platform.getInstance().removePlatformListener(listener);
    }

    public static void checkLoginStatus() {
        showLoginDialog();
    }

    /**
     * The handler fans each outcome out to every registered listener: the user's id on success, an
     * Error built from the code and description on failure, and onLoginCancel on cancel. An
     * exception thrown while opening the dialog is only logged, so callers get no signal of it.
     */
    public static void showLoginDialog() {
        try {
            Service.openLoginDialog(currentActivity, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
                @Override
                public void onComplete(User paramUser) {
                    MLog.e(TAG, "Successfully logged in as " + paramUser.getNickname());
                    // Iterates the live map from Platform.getListeners, so a listener must not add
                    // or remove listeners inside this callback.
                    for(PlatformListener listener : Platform.getInstance().getListeners().keySet()) {
                        listener.onLoginComplete(paramUser.getId());
                    }
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error paramError) {
                    MLog.e(TAG, "Error logging in " + paramError.getDescription());
                    for(PlatformListener listener : Platform.getInstance().getListeners().keySet()) {
                        listener.onLoginError(new Error(paramError.getCode(), paramError.getDescription()));
                    }
                }

                @Override
                public void onCancel() {
                    for(PlatformListener listener : Platform.getInstance().getListeners().keySet()) {
                        listener.onLoginCancel();
                    }
                }
            });
        } catch ( Exception e ) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    @Deprecated
    public interface OnLogoutComplete {
        void onSuccess();
        void onCancel();
    }

    /**
     * Logs out through the global SDK, then reports success at once on the calling thread; this
     * method never calls onCancel, and onComplete must be non-null.
     */
    public static void showLogoutDialog(final OnLogoutComplete onComplete) {
        com.ralnevan.global.android.Ralnevan.__private.logout();
        onComplete.onSuccess();
    }

    public static void hideSplashScreen() {
        // NOP
    }

    /**
     * Each life-cycle call goes through Platform, which records the pause state and forwards to
     * the global SDK.
     */
    public static void onPause() {
        Platform.getInstance().pause();
    }

    public static void onResume() {
        Platform.getInstance().resume();
    }

    public static void onStop() {
        Platform.getInstance().stop();
    }

    public static void onDestroy() {
        Platform.getInstance().destroy();
    }

    public static void onRestart() {
        Platform.getInstance().restart();
    }

    /**
     * When you handle back key press event on your Activity onKeyDown
     * with Back key, you should call this method.
     * @return true if the SDK consumed the back key event
     */
    public static boolean onBackPressed() {
        return Platform.getInstance().onBackPressed();
    }

    /**
     * Reflects Platform's ready flag, which initialize sets even when the global SDK failed to
     * start, and which setReady can also change.
     */
    public static boolean isInitialized() {
        return Platform.getInstance().isReady();
    }
}
