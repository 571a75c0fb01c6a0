package com.ralnevan.ww.android.network.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form fields, sent url-encoded in the order they were added. A name may occur more than once.
 */
public final class FormParams {
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public void add(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public List<NameValuePair> getParams() {
        return params;
    }
}
