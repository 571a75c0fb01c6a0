package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of a server result: its entries, the start index, the count on the page and the total.
 */
@PublicAPI
public final class PageOptionsResult {

    private List<PageOptionsEntry> entries = new ArrayList<PageOptionsEntry>();
    private int start;
    private int count;
    private int total;

    public PageOptionsResult() {
    }

    /**
     * Reads a paged reply: "entry" must be an array of objects, or JSONException is thrown.
     * "startIndex", "itemsPerPage" and "totalResults" default to 0, the entry count and the
     * entry count.
     */
    public PageOptionsResult(final JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("entry");
        for (int i = 0; i < array.length(); i++) {
            entries.add(new PageOptionsEntry(array.getJSONObject(i)));
        }
        start = json.optInt("startIndex");
        count = json.optInt("itemsPerPage", entries.size());
        total = json.optInt("totalResults", entries.size());
    }

    /**
     * A page holding just these entries: count and total are their number.
     */
    public PageOptionsResult(final List<PageOptionsEntry> entries) {
        this.entries = entries;
        count = total = entries.size();
    }

    public final List<PageOptionsEntry> getEntries() {
        return entries;
    }

    /**
     * The entries' values as a new JSONArray.
     */
    public final JSONArray getEntry() {
        JSONArray array = new JSONArray();
        for (PageOptionsEntry e : entries) {
            array.put(e.getValue());
        }
        return array;
    }

    public final int getStart() {
        return start;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }
}
