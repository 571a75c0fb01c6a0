package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

/**
 * Reports an activity's life cycle as the events activityStart, activityStop, activityPause and
 * activityResume, in a session of its own whose source is the given name.
 */
@PrivateAPI
public class AnalyticsActivity implements IAnalyticsActivity {
	private static final String TAG = "AnalyticsActivity";

	private final IEventReporterSession session;

	public AnalyticsActivity(String source, EventReporterSessionFactory factory) {
		session = factory.createSession(source);
	}

	@Override
	public void onStart() {
		recordLifeCycle("activityStart");
	}

	@Override
	public void onStop() {
		recordLifeCycle("activityStop");
	}

	@Override
	public void onPause() {
		recordLifeCycle("activityPause");
	}

	@Override
	public void onResume() {
		recordLifeCycle("activityResume");
	}

	@Override
	public void report(AnalyticsEvent event) throws EventReportException {
		session.report(event);
	}

	private void recordLifeCycle(String name) {
		try {
			session.recordEvent(name);
		} catch (EventReportException e) {
			Logger.error(TAG, "Could not report " + name, e);
		}
	}
}
