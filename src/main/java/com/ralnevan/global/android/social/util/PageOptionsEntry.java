package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a paged server result.
 */
@PublicAPI
public final class PageOptionsEntry {

    private JSONObject value;

    /**
     * Takes a reply that holds a single entry: the object under "entry" when there is one,
     * otherwise the reply itself. Throws when "entry" is there but is not an object.
     */
    public PageOptionsEntry(final JSONObject json) throws JSONException {
        value = json.has("entry") ? json.getJSONObject("entry") : json;
    }

    public final JSONObject getValue() {
        return value;
    }
}
