package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Result of an API call the user can cancel. The ordinal is the wire value.
 */
@PublicAPI
public enum CancelableAPIStatus {
  success,
  error,
  cancel
}
