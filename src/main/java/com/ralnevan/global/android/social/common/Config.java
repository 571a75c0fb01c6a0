/*
 * Holds one deprecated server-environment method whose body is empty.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public class Config {

	/**
	 * Does nothing.
	 */
	@Deprecated
	public static void getServerEnvironment() {
	}
}
