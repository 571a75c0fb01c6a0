package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * An event reporter whose events carry one session id and source.
 */
@PrivateAPI
public interface IEventReporterSession extends IEventReporter {
	public String getSessionId();

	/**
	 * Reports an event with this name and no data.
	 */
	public void recordEvent(String name) throws EventReportException;
}
