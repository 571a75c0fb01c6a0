package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Result of an API call the user can dismiss. The ordinal is the wire value.
 */
@PublicAPI
public enum DismissableAPIStatus {
  success,
  error,
  dismiss
}
