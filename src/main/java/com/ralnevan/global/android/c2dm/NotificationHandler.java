package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Handles a received push (the C2DM RECEIVE intent) for C2DMBaseReceiver.
 */
public interface NotificationHandler
{
	void handle(Context context, Intent intent, long timestampMs);
}
