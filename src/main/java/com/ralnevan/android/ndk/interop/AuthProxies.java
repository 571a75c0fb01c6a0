/*
 * Links user authentication events to native code in two ways. Two proxy classes hold a pair of
 * long values and hand each single result (token authorization, user upgrade) to a native
 * callback. Four AddObserver/RemoveObserver pairs register a notification observer under a
 * caller-given identifier and remove it by the observer value. Each registered callback posts
 * every notification it receives to that pair's native Post method, together with the cbPtr
 * captured at registration. RemoveObserver is expected to get the same observer value that was
 * passed to AddObserver.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public class AuthProxies
{

	public static native void authorizeTokenCallback(long cbPtr, long resultsPtr, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String accessToken);

	public static native void executeUserUpgradeCallback(long cbPtr, long resultsPtr, CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);

	/**
	 * cbPtr is captured by the anonymous callback, so it is fixed when the callback is registered.
	 */
	public static void MBUserGradeUpgradeNotification_AddObserver(final long cbPtr, final long observer, final String identifier) {
		Ralnevan.__private.addNotificationObserver(observer, identifier, new Ralnevan.__private.IRalnevanNotificationObserverCallback() {
			@Override
			public void onNotification(long observer, Object notification) {
				// The observer passed here is the callback's own parameter, which shadows the
				// outer observer argument, so the value delivered with the notification is the one
				// forwarded.
				MBUserGradeUpgradeNotification_Post(cbPtr, observer, notification);
			}
		});
	}

	/**
	 * Removal uses only the observer value; neither cbPtr nor the identifier is needed.
	 */
	public static void MBUserGradeUpgradeNotification_RemoveObserver(final long observer) {
		Ralnevan.__private.removeNotificationObserver(observer);
	}

	public static native void MBUserGradeUpgradeNotification_Post(long cbPtr, long observer, Object notification);


	/**
	 * Same pattern as the grade-upgrade pair; only the native Post target differs, and the
	 * identifier still comes from the caller.
	 */
	public static void MBUserLoginNotification_AddObserver(final long cbPtr, final long observer, final String identifier) {
		Ralnevan.__private.addNotificationObserver(observer, identifier, new Ralnevan.__private.IRalnevanNotificationObserverCallback() {
			@Override
			public void onNotification(long observer, Object notification) {
				MBUserLoginNotification_Post(cbPtr, observer, notification);
			}
		});
	}

	public static void MBUserLoginNotification_RemoveObserver(final long observer) {
		Ralnevan.__private.removeNotificationObserver(observer);
	}

	public static native void MBUserLoginNotification_Post(long cbPtr, long observer, Object notification);


	/**
	 * Same pattern again, posting to the logout Post method.
	 */
	public static void MBUserLogoutNotification_AddObserver(final long cbPtr, final long observer, final String identifier) {
		Ralnevan.__private.addNotificationObserver(observer, identifier, new Ralnevan.__private.IRalnevanNotificationObserverCallback() {
			@Override
			public void onNotification(long observer, Object notification) {
				MBUserLogoutNotification_Post(cbPtr, observer, notification);
			}
		});
	}

	public static void MBUserLogoutNotification_RemoveObserver(final long observer) {
		Ralnevan.__private.removeNotificationObserver(observer);
	}

	public static native void MBUserLogoutNotification_Post(long cbPtr, long observer, Object notification);


	/**
	 * Same pattern, posting to the session-reestablished Post method.
	 */
	public static void MBUserSessionReestablishedNotification_AddObserver(final long cbPtr, final long observer, final String identifier) {
		Ralnevan.__private.addNotificationObserver(observer, identifier, new Ralnevan.__private.IRalnevanNotificationObserverCallback() {
			@Override
			public void onNotification(long observer, Object notification) {
				MBUserSessionReestablishedNotification_Post(cbPtr, observer, notification);
			}
		});
	}

	public static void MBUserSessionReestablishedNotification_RemoveObserver(final long observer) {
		Ralnevan.__private.removeNotificationObserver(observer);
	}

	public static native void MBUserSessionReestablishedNotification_Post(long cbPtr, long observer, Object notification);


    /**
     * Forwards the access token string, along with the status and error, to the native
     * authorizeTokenCallback.
     */
    public static class authorizeTokenCallback_Proxy implements Ralnevan.__private.IAuthorizeTokenCallback
	{
	    private final static String TAG = "authorizeTokenCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public authorizeTokenCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onResult(SimpleAPIStatus simpleAPIStatus, com.ralnevan.global.android.lang.Error err, String auth) {
	        authorizeTokenCallback(pCallback, pResult, simpleAPIStatus, err, auth);
	    }

	}

	/**
	 * Unlike the token proxy, it receives a CancelableAPIStatus and carries no payload beyond the
	 * error.
	 */
	public static class executeUserUpgradeCallback_Proxy implements Ralnevan.__private.IExecuteUserUpgradeCallback
	{
	    private final static String TAG = "executeUserUpgradeCallback_Proxy";
	    private long pCallback;
	    private long pResult;
	
	    public executeUserUpgradeCallback_Proxy(long pCallback, long pResult) {
	        this.pCallback = pCallback;
	        this.pResult = pResult;
	    }
	    
	    @Override
	    public void onResult(CancelableAPIStatus simpleAPIStatus, com.ralnevan.global.android.lang.Error err) {
	        // The status is passed as a CancelableAPIStatus even though the parameter is named
	        // simpleAPIStatus.
	        executeUserUpgradeCallback(pCallback, pResult, simpleAPIStatus, err);
	    }

	}

}
