/*
 * Adapts a notification callback to java.util.Observer: update casts the Observable's data
 * argument to Notification and passes it on, so only Notification payloads may be delivered.
 */
package com.ralnevan.global.android.notification;

import java.util.Observable;
import java.util.Observer;

final class CallbackObserver implements Observer {

	private NotificationCenter.INotificationCenterCallback callback = null;
	
	public CallbackObserver(NotificationCenter.INotificationCenterCallback callback) {
		this.callback = callback;
	}
		
	@Override
	public final void update(Observable observable, Object data) {
		callback.onNotificationReceived((Notification) data);
	}

}
