package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Reports analytics events to the analytics server.
 */
@PublicAPI
public interface IEventReporter {

	/**
	 * Sends the event. A report that cannot be delivered is kept for a later retry, so this
	 * throws only when the event itself cannot be built.
	 */
	public void report(AnalyticsEvent event) throws EventReportException;

	@PublicAPI
	public static class EventReportException extends Exception {
		private static final long serialVersionUID = 1L;

		public EventReportException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
