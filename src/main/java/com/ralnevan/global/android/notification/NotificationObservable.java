/*
 * setChanged is protected, so this subclass exists to call it before notifyObservers, which
 * otherwise does nothing and clears the changed flag after notifying.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.util.Logger;

import java.util.Observable;

final class NotificationObservable extends Observable {
    
	public NotificationObservable() {
	}
	
	public final void deliver(Notification notification) { 
		// Send msg to each observer
    	synchronized (this) {
	    	setChanged();
	    	notifyObservers(notification);	
	    	
	    	Logger.debug("NotificationCenter.NotificationCenterObservable", "postNotification: notified " + countObservers() + " observers.");	    	
    	}
	}
 
}
