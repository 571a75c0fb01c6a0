/*
 * Holds paging bounds as public mutable fields, start and count, which default to 1 and 50.
 * toJsonObject serializes them under the keys start and count.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public final class PagingOption {

    public int start = 1;
    public int count = 50;

    public PagingOption() {
    	
    }
    
    public PagingOption(final int start, final int count) {
    	this.start = start;
    	this.count = count;
    }
    
    public final JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("start", start);
            jsonObject.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
