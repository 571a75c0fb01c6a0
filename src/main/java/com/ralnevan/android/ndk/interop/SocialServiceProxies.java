/*
 * Adapts seven callback interfaces from the social Service APIs to native code, each through a
 * static native method paired with a nested proxy class. A proxy is built with two long values and
 * keeps them in its fields. On onComplete it calls its paired native method with those longs
 * first, then the callback's arguments in their declared order. The proxies share no state with
 * one another, and each forwards the same stored pair every time it completes.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;

import java.util.List;

public class SocialServiceProxies {
	
	
	/**
	 * The parameters after the two longs mirror the interface's onComplete, so the proxy's
	 * forwarding call compiles only while the two signatures agree.
	 */
	public static native void showBalanceButtonCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
	
	
	
	/**
	 * Implements the interface method onComplete by forwarding its arguments to the native method as they
	 * arrive, with no checks or conversion.
	 */
	public static class showBalanceButtonCallback_Proxy implements Service.__private.IShowBalanceButtonCallback {
		/**
		 * Set once in the constructor and never reassigned, so every onComplete from this proxy
		 * passes the same pair to native code.
		 */
		private long pCallback;
		private long pResult;
		private static final String TAG = "showBalanceButtonCallback_Proxy";
		
		/**
		 * The constructor only stores the two values and does not check them, so zero or any other
		 * long is accepted.
		 */
		public showBalanceButtonCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( SimpleAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error) {
			SocialServiceProxies.showBalanceButtonCallback(pCallback, pResult, arg_status, arg_error);
		}
	}
	//---END showBalanceButtonCallback_Proxy---
	public static native void openBankDialogCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
	
	
	
	/**
	 * Implements the public Service.IOpenBankDialogCallback and forwards to
	 * openBankDialogCallback, which has the same SimpleAPIStatus and Error parameters as the
	 * balance-button native method.
	 */
	public static class openBankDialogCallback_Proxy implements Service.IOpenBankDialogCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "openBankDialogCallback_Proxy";
		
		public openBankDialogCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( SimpleAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error) {
			// Uses this instance's own stored pair, so two bank-dialog proxies built with
			// different values report to native code separately.
			SocialServiceProxies.openBankDialogCallback(pCallback, pResult, arg_status, arg_error);
		}
	}
	//---END openBankDialogCallback_Proxy---
	public static native void executeLogoutCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
	
	
	
	/**
	 * Forwards the logout result through executeLogoutCallback in the same two-argument shape as
	 * the bank-dialog proxy.
	 */
	public static class executeLogoutCallback_Proxy implements Service.IExecuteLogoutCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "executeLogoutCallback_Proxy";
		
		public executeLogoutCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( SimpleAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error) {
			SocialServiceProxies.executeLogoutCallback(pCallback, pResult, arg_status, arg_error);
		}
	}
	//---END executeLogoutCallback_Proxy---
	public static native void executeLoginWithParamsCallback(long pCallback, long pResult, CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);
	
	
	
	/**
	 * Like the login proxy below, but implements the __private interface; its status is a CancelableAPIStatus, not a
	 * SimpleAPIStatus.
	 */
	public static class executeLoginWithParamsCallback_Proxy implements Service.__private.IExecuteLoginWithParamsCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "executeLoginWithParamsCallback_Proxy";
		
		public executeLoginWithParamsCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( CancelableAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error) {
			// The status is forwarded as a CancelableAPIStatus, so native code receives that type
			// rather than the SimpleAPIStatus passed by the balance, bank, logout and inviter
			// proxies.
			SocialServiceProxies.executeLoginWithParamsCallback(pCallback, pResult, arg_status, arg_error);
		}
	}
	//---END executeLoginWithParamsCallback_Proxy---
	public static native void executeLoginCallback(long pCallback, long pResult, CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);
	
	
	
	/**
	 * Forwards the same way as executeLoginWithParamsCallback_Proxy, but for the public
	 * Service.IExecuteLoginCallback and through its own native method, executeLoginCallback.
	 */
	public static class executeLoginCallback_Proxy implements Service.IExecuteLoginCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "executeLoginCallback_Proxy";
		
		public executeLoginCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( CancelableAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error) {
			SocialServiceProxies.executeLoginCallback(pCallback, pResult, arg_status, arg_error);
		}
	}
	//---END executeLoginCallback_Proxy---
	public static native void openPlayerInviterCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
	
	
	
	/**
	 * Implements the Service interface from com.ralnevan.ww.android.social rather than the imported
	 * common Service, so its callback type differs from the other proxies here.
	 */
	public static class openPlayerInviterCallback_Proxy implements com.ralnevan.ww.android.social.Service.IOpenPlayerInviterCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "openPlayerInviterCallback_Proxy";
		
		public openPlayerInviterCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( SimpleAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error) {
			// The interface comes from a different Service type, yet the native method it calls
			// keeps the SimpleAPIStatus and Error shape used by the balance, bank and logout
			// callbacks.
			SocialServiceProxies.openPlayerInviterCallback(pCallback, pResult, arg_status, arg_error);
		}
	}
	//---END openPlayerInviterCallback_Proxy---
	public static native void openFriendPickerCallback(long pCallback, long pResult, DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error, List<User> users, List<User> invitedUsers);
	
	
	
	/**
	 * The only proxy in this class with more than two callback arguments; its native method takes
	 * a DismissableAPIStatus, an Error and two List<User> values.
	 */
	public static class openFriendPickerCallback_Proxy implements Service.IOpenFriendPickerCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "openFriendPickerCallback_Proxy";
		
		public openFriendPickerCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( DismissableAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error,  List<User> arg_users,  List<User> arg_invitedUsers) {
			// Both lists are passed as the same references received, since this method makes no
			// copy of them, and users comes before invitedUsers as in the native declaration.
			SocialServiceProxies.openFriendPickerCallback(pCallback, pResult, arg_status, arg_error, arg_users, arg_invitedUsers);
		}
	}
	//---END openFriendPickerCallback_Proxy---
	

}
