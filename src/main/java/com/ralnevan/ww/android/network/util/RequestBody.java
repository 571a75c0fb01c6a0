/*
 * Wraps a JSON string as a UTF-8 string entity and marks its content type as JSON with that
 * charset.
 */
package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * A JSON request body, sent as UTF-8.
 */
public final class RequestBody extends StringEntity {

    public RequestBody(String json) throws UnsupportedEncodingException {
        super(json, "UTF-8");
        setContentType("application/json; charset=UTF-8");
    }
}
