package com.ralnevan.ww.android.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Buffers that gather the answers of a group of requests, under the group's id. Safe to use from
 * any thread.
 */
public final class PendingRequests {
    private static final Map<UUID, Object> BUFFERS = new ConcurrentHashMap<UUID, Object>();

    public static Map<UUID, Object> getBuffers() {
        return BUFFERS;
    }
}
