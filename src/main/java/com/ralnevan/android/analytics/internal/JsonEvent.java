package com.ralnevan.android.analytics.internal;

import com.ralnevan.annotations.proguard.PrivateAPI;

import org.json.JSONObject;

/**
 * An event named "JsonEvent" whose data is the given object.
 */
@PrivateAPI
public class JsonEvent extends AnalyticsEvent {
	public JsonEvent(JSONObject data) {
		super("JsonEvent", data);
	}
}
