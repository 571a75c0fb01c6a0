package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Reports the life cycle of an activity, and its events, under one analytics session.
 */
@PublicAPI
public interface IAnalyticsActivity {
	public void onStart();
	public void onStop();
	public void onPause();
	public void onResume();
	public void report(AnalyticsEvent event) throws EventReportException;
}
