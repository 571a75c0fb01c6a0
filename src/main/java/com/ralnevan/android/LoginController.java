package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.ww.android.network.util.Credentials;

/**
 * An abstraction for a specific governance model.
 * Defines abstract methods which must be implemented for each governance model.
 * @deprecated Use {@link com.ralnevan.global.android.Ralnevan} instead.
 */
@Deprecated
public abstract class LoginController {
    /**
     * Single shared instance held in a static field; none is created here, so one must be supplied
     * through setInstance.
     */
    private static LoginController sInstance = null;

    /**
     * @return the instance for the current governance model.
     * @throws SDKException if no instance has been set yet
     */
    public static LoginController getInstance() throws SDKException{
        // Callers fail until setInstance has run; setting null makes this throw again.
        if (sInstance == null) {
            throw new SDKException("LoginController is not initialized yet.");
        }
        return sInstance;
    }

    /**
     * Replaces any previous instance without checks; null is accepted.
     */
    public static void setInstance(LoginController instance) {
        sInstance = instance;
    }

    /**
     * This method is called from SDK to show a dialog for Login.
     * @throws SDKException 
     */
    public abstract void showLoginDialog() throws SDKException;

    /**
     * This method is called to check user login status.
     * @throws SDKException
     */
    public abstract void checkLoginStatus() throws SDKException;

    /**
     * This method is called from SDK to logout.
     */
    public abstract void logout();

    /**
     * Returns the OAuth credentials.
     * @return OAuth credentials  
     */
    public abstract Credentials getCredentials();

    /**
     * Set cookies before calling an SDK API.
     */
    public abstract void setSDKCookies();

    /**
     * Called when login is complete.
     * @param userId User ID of the user who logs in
     */
    public abstract void onLoginComplete(String userId);

    /**
     * Show a splash screen.
     * @param layoutId layout to show as the splash screen
     */
    public abstract void showSplashScreen(int layoutId);

    /**
     * Hide the splash screen that was shown previously.
     */
    public abstract void hideSplashScreen();

    /**
     * This method is called internally to register APIs to dispatch the response to
     * the handlers.
     * @param response API response
     */
    public abstract void handleOutgoingResponse(String response);

    /**
     * These handlers take the raw response string; the ones declaring SDKException may throw it
     * back to the caller.
     */
    public abstract void handleSsoLoginResponse(String response) throws SDKException;

    public abstract void handleLaunchingResponse(String response);

    public abstract void handleSessionResponse(String response) throws SDKException;

    public abstract void handleLoginCancelResponse(String response) throws SDKException;

    public abstract void handleTokenUpdateResponse(String response);

	/**
	 * This method is called from SDK to authenticate a user.
	 * @param token_key token key issued by Ralnevan auth server
	 * @param token_secret token secret
	 * @param token_expires_at token expire date
	 */
	public abstract void setAuthToken(String token_key, String token_secret,
                                      int token_expires_at);
	/**
	 * This method is called from SDK to authenticate by user name and password.
	 * @param id user name in Ralnevan
	 * @param password password for the user name
	 */
	public abstract void loginWithUsernameAndPassword(String id, String password);

    public abstract void setConsumerInfo(String cosumerKey, String consumerSecret);

    public abstract void onPause();

    public abstract void onResume();
}
