package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates event reporter sessions. Each reported event is POSTed on its own as a JSON object to
 * baseUrl + "analytics/events": name, data, sessionId, source, appKey, appVersion, sdkVersion,
 * region, server, timestamp (milliseconds), and userId and nickname while a user is set.
 */
@PrivateAPI
public final class EventReporterSessionFactory {
	private static final String TAG = "EventReporterSessionFactory";

	@PrivateAPI
	public static enum TargetServer {
		sandbox, staging, production
	}

	private final TargetServer server;
	private final String region;
	private final String appKey;
	private final String appVersion;
	private final String sdkVersion;
	private final Dispatcher dispatcher = new Dispatcher();
	private Long userId;
	private String nickname;

	/**
	 * The context is not needed: reports that could not be sent are kept in memory only.
	 */
	public EventReporterSessionFactory(TargetServer server, String region, String appKey,
			String appVersion, String sdkVersion, String baseUrl, Context context) {
		this.server = server;
		this.region = region;
		this.appKey = appKey;
		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		dispatcher.client.setBaseUrl(baseUrl);
	}

	/**
	 * @param source Sent with every event of the session
	 * @return a session with a new random id
	 */
	public IEventReporterSession createSession(final String source) {
		final String sessionId = UUID.randomUUID().toString();
		return new IEventReporterSession() {
			@Override
			public String getSessionId() {
				return sessionId;
			}

			@Override
			public void recordEvent(String name) throws EventReportException {
				report(new AnalyticsEvent(name));
			}

			@Override
			public void report(AnalyticsEvent event) throws EventReportException {
				try {
					// put drops a key whose value is null, so no user means no userId or nickname.
					JSONObject json = new JSONObject().put("name", event.name).put("data", event.data)
							.put("sessionId", sessionId).put("source", source).put("userId", userId)
							.put("nickname", nickname).put("appKey", appKey).put("appVersion", appVersion)
							.put("sdkVersion", sdkVersion).put("region", region)
							.put("server", server.name()).put("timestamp", System.currentTimeMillis());
					dispatcher.send(json.toString());
				} catch (JSONException e) {
					throw new EventReportException("Could not build event " + event.name, e);
				} catch (UnsupportedEncodingException e) {
					throw new EventReportException("Could not build event " + event.name, e);
				}
			}
		};
	}

	/**
	 * Events reported from now on carry this user.
	 */
	public void setUser(long userId, String nickname) {
		this.userId = userId;
		this.nickname = nickname;
	}

	public void clearUser() {
		userId = null;
		nickname = null;
	}

	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	/**
	 * Sends the events and keeps, in memory, those that could not be sent.
	 */
	@PrivateAPI
	public static final class Dispatcher {
		final HttpClient client = new HttpClient();
		private final List<String> failed = new ArrayList<String>();

		void send(final String event) throws UnsupportedEncodingException {
			HttpRequest request = new HttpRequest();
			request.setMethod("POST");
			request.setPath("analytics/events");
			request.setBody(new RequestBody(event));
			client.execute(request, new ResponseHandler() {
				@Override
				public void onSuccess(String responseBody) {
					Logger.debug(TAG, "Event sent");
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Logger.warn(TAG, "Event kept for a retry: " + error);
					synchronized (failed) {
						failed.add(event);
					}
				}
			});
		}

		/**
		 * Sends the kept events again. Those that fail again are kept again.
		 */
		public void retryFailedRequests() throws EventReportException {
			List<String> events;
			synchronized (failed) {
				events = new ArrayList<String>(failed);
				failed.clear();
			}
			try {
				for (String event : events) {
					send(event);
				}
			} catch (UnsupportedEncodingException e) {
				throw new EventReportException("Could not resend events", e);
			}
		}
	}
}
