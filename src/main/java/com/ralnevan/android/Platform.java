/*
 * Keeps process-wide platform state for the older API: a lazily created singleton records the app
 * id, device id, carrier, app version and registered resource ids, and forwards life-cycle calls
 * to the global SDK. initialize gathers the device data, creates the listener map and then starts
 * the global SDK, marking the object ready even if that start fails. Listeners are stored as map
 * keys; they are notified of splash completion here and of login results by Ralnevan through
 * getListeners. Portal, profile and purchase calls are handed to the Regional object held in
 * mRegional.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the platform state and forwards life-cycle calls to the global Ralnevan SDK.
 *
 */
@Deprecated
public class Platform {
    private static final String TAG = "Platform";

    /**
     * Created lazily by getInstance; every static Ralnevan method reaches platform state through
     * this one object.
     */
    private static Platform sInstance = null;

    /**
     * A split-out version of Platform, for region-specific behavior
     */
    @Deprecated
    public interface Regional {


        public void launchPortalApp(Service.OnDialogComplete onComplete) throws SDKException;

        /**
         * Open UserProfile.
         */
        public void openUserProfile(String userId, Service.OnDialogComplete onComplete) throws SDKException;

        /**
         * Purchase Item.
         */
        public void purchaseItem(Ralnevan.MarketCode marketCode, String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete onCancel);

        public void stop();

        public void restart();

        public void onBillingSupported(boolean support);

    }

    private static final String SDK_VERSION = "1.0";

    /**
     * The first call builds an empty Platform whose listener map stays null until initialize runs.
     */
    public static Platform getInstance() {
        if (sInstance == null) {
            sInstance = new Platform();
        }
        return sInstance;
    }

    private int mSplashLayoutId;
    private int mCloseButtonId;
    private int mCoinBlueId;
    private int mCoinWhiteId;
    private String mUserId;
    private Ralnevan.MarketCode mMarketCode = Ralnevan.MarketCode.RALNEVAN;
    private Regional mRegional;

    /**
     * Only stores the four ids; until this runs each getter below returns 0, the default for int
     * fields.
     */
    public void registerResources(int splashLayoutId,
            int closeButtonId,
            int coinBlueId,
            int coinWhiteId) {
        mSplashLayoutId = splashLayoutId;
        mCloseButtonId = closeButtonId;
        mCoinBlueId = coinBlueId;
        mCoinWhiteId = coinWhiteId;
    }

    public int getSplashLayoutId() {
        return mSplashLayoutId;
    }
    public int getCloseButtonId() {
        return mCloseButtonId;
    }
    public int getCoinBlueId() {
        return mCoinBlueId;
    }
    public int getCoinWhiteId() {
        return mCoinWhiteId;
    }

    /**
     * Initialize the Platform object.
     * @param appId App ID issued by Ralnevan.
     * @param serverMode Server Mode issued by Ralnevan.
     */
    public void initialize(Activity activity, String appId, Ralnevan.Region region, Ralnevan.ServerMode serverMode, String consumerKey, String consumerSecret) {
        mAppId = appId;
        calcDeviceId(activity);
        calcCarrier(activity);
        // calcAppVersion must run before the global initialize call, which receives the version
        // code as a string: versionCode 12 becomes "12".
        calcAppVersion(activity);
        // The map is created here, so addPlatformListener, removePlatformListener and
        // onSplashComplete need initialize to have run first; a second initialize replaces the map
        // and drops earlier listeners.
        mListeners =
            new HashMap<Ralnevan.PlatformListener, String>();
        // Tell developer if the US resource files are missing
        checkResourceFilesExistence();
        try {
            // Only PRODUCTION maps to the global production mode; SANDBOX, UNKNOWN and the
            // reserved modes all map to SANDBOX. The region argument is not passed on.
            com.ralnevan.global.android.Ralnevan.getInstance().initialize(activity, (serverMode == Ralnevan.ServerMode.PRODUCTION) ? com.ralnevan.global.android.ServerMode.PRODUCTION : com.ralnevan.global.android.ServerMode.SANDBOX, appId, new Integer(mAppVersion).toString(), consumerKey, consumerSecret);
        } catch ( Exception e ) {
            MLog.e(TAG, "com.ralnevan.ww.android.Ralnevan.getInstance().initialize:", e);
        }

        // Set after the try, so isReady reports true even when the global initialize threw and was
        // only logged.
        mIsReady = true;
    }

    private static void checkResourceFilesExistence() {
        try {
            // Reads Ralnevan.currentActivity rather than the activity passed to initialize, so that
            // field must already be set. A missing asset only shows a long Toast; initialization
            // continues.
            Ralnevan.currentActivity.getResources().getAssets().open("ralnevan/us/images/mobagelogotm.png").close();
        } catch (IOException e) {
            Toast.makeText(Ralnevan.currentActivity,"resource files for US is missing! ", Toast.LENGTH_LONG).show();
        }
    }

    public void setShouldSkipNextReport(boolean b) {
        throw new RuntimeException("Not implemented!");
    }


    @Deprecated
    public void registerTick () {
        // nop
    }

    public Ralnevan.MarketCode getMarketCode() {
        return mMarketCode;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void launchPortalApp(Service.OnDialogComplete onComplete) throws SDKException {
        mRegional.launchPortalApp(onComplete);
    }

    public void openUserProfile(String userId, Service.OnDialogComplete onComplete) throws SDKException {
        mRegional.openUserProfile(userId, onComplete);
    }

    // ///////////////////////////////////////////////////////////////////////
    // information
    // ///////////////////////////////////////////////////////////////////////
    private boolean mIsReady;
    /*
     * Application ID (Defined when registering)
     */
    private String mAppId;
    /*
     * Telephony device ID, or the Wi-Fi MAC address as fallback
     */
    private String mDeviceId;
    /*
     * Network operator name
     */
    private String mCarrier;
    /*
     * Application version
     */
    private int mAppVersion;
    private String mAppVersionName;


    /**
     * Used as a set: only keys matter, and addPlatformListener stores the empty string as each
     * value.
     */
    HashMap<Ralnevan.PlatformListener, String> mListeners;

    public void setReady(boolean ready) {
        mIsReady = ready;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Tries three sources in order and keeps the first non-null one: the telephony device id, then
     * the Wi-Fi MAC address, then the fixed literal below, logged as an error.
     */
    public void calcDeviceId(Activity activity) {

        // If we have TelephonyManager ID return it
        TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String id = tMgr.getDeviceId();
        if (id != null) {
            mDeviceId = id;
            return;
        }

        // Fall back to the Wi-Fi MAC address
        WifiManager wMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        id = wMgr.getConnectionInfo().getMacAddress();
        if (id != null) {
            mDeviceId = id;
            return;
        } else {
            MLog.e(TAG, "device has no Telephony or Wifi id");
            mDeviceId = "DEAD-BEEF";
        }
    }

    public String getCarrier() {
        return mCarrier;
    }

    /**
     * Null or empty operator names become "unknown", so after this runs getCarrier returns a
     * non-empty string.
     */
    public void calcCarrier(Activity activity) {
        String carrier = ((TelephonyManager)
            activity.getSystemService(
                Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        if (carrier == null || carrier.length() <= 0) {
            carrier = "unknown";
        }
        mCarrier = carrier;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    /**
     * On NameNotFoundException both fields keep their earlier values (0 and null on a first call),
     * and the final log shows that version.
     */
    public void calcAppVersion(Activity activity) {

        PackageManager manager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        MLog.d(TAG, "calcAppVersion:Application's package name=" + packageName);
        try {
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            mAppVersion = info.versionCode;
            mAppVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e(TAG, "AppVersion error:" + packageName, e);
        }
        MLog.d(TAG, "calcAppVersion:Application version=" + mAppVersion);
    }

    public void calcMarketCode(Activity activity) {
        // Only logs; mMarketCode is never reassigned, so getMarketCode always returns RALNEVAN.
        MLog.d(TAG, "calcMarketCode:Application's market code=" + mMarketCode);
    }

    /**
     * Null is rejected up front; adding an equal listener twice keeps one entry, because HashMap
     * keys are unique.
     */
    public void addPlatformListener(Ralnevan.PlatformListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is null.");
        mListeners.put(listener, "");
    }

    public void removePlatformListener(Ralnevan.PlatformListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls each listener in HashMap order, which is unspecified; a listener that adds or removes
     * listeners during this loop makes the iterator throw ConcurrentModificationException.
     */
    public void onSplashComplete() {
        Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while (ite.hasNext()) {
            com.ralnevan.android.Ralnevan.PlatformListener listener = ite.next();
            listener.onSplashComplete();
        }
    }

    /**
     * Is JP Region
     */
    public boolean isJP() {
        // Fixed answers: this class always reports the US region, whatever region initialize
        // received.
        return false;
    }

    /**
     * Is US Region
     */
    public boolean isUS() {
        return true;
    }

    public void purchaseItem(String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete onCancel) {
        mRegional.purchaseItem(getMarketCode(), orderId, productId, type, unitPrice, onCancel);
    }

    /**
     * Starts true and is set by pause and resume before each forwards to the global SDK.
     */
    boolean mOnPause = true;

    public void pause() {
        mOnPause = true;
        com.ralnevan.global.android.Ralnevan.getInstance().onPause();
    }

    public void resume() {
        mOnPause = false;
        com.ralnevan.global.android.Ralnevan.getInstance().onResume();
    }

    public void stop() {
        com.ralnevan.global.android.Ralnevan.getInstance().onStop();
    }


    /**
     * Does nothing, so Ralnevan.onDestroy never reaches the global SDK.
     */
    public void destroy() {
    }


    public void restart() {
        com.ralnevan.global.android.Ralnevan.getInstance().onRestart();
    }


    public void onBillingSupported(boolean support) {
        if (mRegional != null) {
            mRegional.onBillingSupported(support);
        }
    }

    /**
     * Suppresses the long press MENU key event on the SC-03D model.
     * @return true if the event was suppressed
     */
    public static boolean dispatchKeyEventDeviceDependPatch(KeyEvent ev) {
        // The model must match exactly; other models, other keys or a short press return false, so
        // the caller handles the event normally.
        String model = Build.MODEL;
        if (model.equals("SC-03D")) {
            if (ev.getKeyCode() == KeyEvent.KEYCODE_MENU &&
                    (ev.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                MLog.d(TAG, model + ":Suppressing LONG PRESS MENU key event.");
                return true;
            }
        }

        return false;
    }

    /**
     * When you handle back key press event on your Activity onKeyDown
     * with Back key, you should call this method.
     * @return true if the SDK consumed the back key event
     */
    public boolean onBackPressed() {
        // Always false: the back key is never consumed here.
        return false;
    }

    public HashMap<Ralnevan.PlatformListener, String> getListeners() {
        // Returns the live map, not a copy; Ralnevan iterates it when login callbacks fire.
        return this.mListeners;
    }
}
