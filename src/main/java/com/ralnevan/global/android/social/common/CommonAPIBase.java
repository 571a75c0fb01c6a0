/*
 * Gives the social API classes shared static helpers: a login check that defers to Ralnevan, and
 * factories that each return a new Error for the not-initialized and invalid-session cases.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

public abstract class CommonAPIBase {
	
	@PrivateAPI
	public static class __private {

		/**
		 * Login state is read from Ralnevan on every call.
		 */
		public static boolean isLoggedIn() {
			return Ralnevan.__private.isLoggedIn();
		}

		public static Error notInitializedError() {
			return new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
		}

		/**
		 * Builds the same error code as invalidSessionError below, but only subclasses and this
		 * package can call it.
		 */
		protected static Error invalidSessionErrorProtected() {
			return new Error(ErrorMap.COMMON_APIINVALID_SESSION);
		}
		
		public static Error invalidSessionError() {
			return new Error(ErrorMap.COMMON_APIINVALID_SESSION);
		}
	}	
}
