package com.ralnevan.android.analytics.internal;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * A viral invite through a social network. The data holds type, campaignId and code.
 */
@PrivateAPI
public class ViralEvent extends AnalyticsEvent {
	public ViralEvent(String type, String campaignId, String code) {
		super("viral", type, campaignId, code);
	}
}
