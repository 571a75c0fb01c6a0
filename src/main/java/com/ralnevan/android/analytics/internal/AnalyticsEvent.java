package com.ralnevan.android.analytics.internal;

import com.ralnevan.annotations.proguard.PrivateAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event name with its data. Subclasses may fill data after calling super.
 */
@PrivateAPI
public class AnalyticsEvent {
	final String name;
	protected JSONObject data = new JSONObject();

	public AnalyticsEvent(String name) {
		this.name = name;
	}

	/**
	 * The number is sent as data.value.
	 */
	public AnalyticsEvent(String name, int value) {
		this(name);
		try {
			data.put("value", value);
		} catch (JSONException e) {
			// put never fails for a non-null key
		}
	}

	public AnalyticsEvent(String name, JSONObject data) {
		this.name = name;
		this.data = data;
	}

	/**
	 * Shared by ShareEvent and ViralEvent.
	 */
	AnalyticsEvent(String name, String type, String campaignId, String code) {
		this(name);
		try {
			data.put("type", type).put("campaignId", campaignId).put("code", code);
		} catch (JSONException e) {
			// put never fails for a non-null key
		}
	}
}
