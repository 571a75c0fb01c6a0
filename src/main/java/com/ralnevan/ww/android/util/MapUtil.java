package com.ralnevan.ww.android.util;

import java.util.HashMap;
import java.util.List;

public final class MapUtil {

    /**
     * Pairs keys and values by index; entries past the shorter list are dropped.
     */
    public static <K, V> HashMap<K, V> fromLists(List<K> keys, List<V> values) {
        HashMap<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < Math.min(keys.size(), values.size()); i++) {
            map.put(keys.get(i), values.get(i));
        }
        return map;
    }
}
