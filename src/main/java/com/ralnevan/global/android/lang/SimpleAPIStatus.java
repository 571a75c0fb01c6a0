package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Result of an API call. The ordinal is the wire value: success is 0, error is 1.
 */
@PublicAPI
public enum SimpleAPIStatus {
  success,
  error
}
