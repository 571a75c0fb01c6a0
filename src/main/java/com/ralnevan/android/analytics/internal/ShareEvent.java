package com.ralnevan.android.analytics.internal;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * A share through the native app chooser. The data holds type, campaignId and code.
 */
@PrivateAPI
public class ShareEvent extends AnalyticsEvent {
	public ShareEvent(String type, String campaignId, String code) {
		super("share", type, campaignId, code);
	}
}
