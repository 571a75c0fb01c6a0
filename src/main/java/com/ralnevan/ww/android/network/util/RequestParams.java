package com.ralnevan.ww.android.network.util;

import java.util.LinkedHashMap;

/**
 * Form fields by name, sent url-encoded in the order they were first put. Putting a name again
 * replaces its value.
 */
public final class RequestParams extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
