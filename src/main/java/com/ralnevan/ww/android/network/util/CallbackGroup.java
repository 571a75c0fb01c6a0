package com.ralnevan.ww.android.network.util;

/**
 * Marks the target of a JsonHttpResponseHandler as a group of callbacks.
 */
public final class CallbackGroup {
}
