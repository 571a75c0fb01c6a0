package com.ralnevan.ww.android.network.util;

import android.text.TextUtils;

import java.util.List;

public final class ListUtils {

    /**
     * Joins the items with commas, for example "a,b,c"; an empty list gives "".
     */
    public static String join(List<String> items) {
        return TextUtils.join(",", items);
    }
}
