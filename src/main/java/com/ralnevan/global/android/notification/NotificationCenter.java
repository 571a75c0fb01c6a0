package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.common.CommonAPIBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

@PublicAPI
public class NotificationCenter {
    public static final String TAG = "NotificationCenter";
    
    /**
     * Created on first call to __private.getInstance().
     */
    private static NotificationCenter instance = null;
    
    /**
     * One observable per notification name. An entry is created by the first addObserver for that
     * name and stays even after all its observers are removed.
     */
    private Map<String, NotificationObservable> observables = null;
     
    private NotificationCenter() {
    	observables = new HashMap<String, NotificationObservable>();
	}
 
    /**
     * Adds an observer (callback) to listen for notifications.  
     * 
     * @param notificationName The name of the notification to be observed, for a list of predefined notifications 
     * 		see RalnevanNotifications and AuthNotifications.
     * @param callback The INotificationCenterCallback interface to receive the notification.
     * @return Observer The instance of the newly created observer instance.
     */
     public synchronized Observer addObserver(String notificationName, INotificationCenterCallback callback) {
    	 Logger.debug(TAG, "addObserver: " + notificationName);
    	 if (!observables.containsKey(notificationName)) {
    		 NotificationObservable observable = new NotificationObservable();
    		 observables.put(notificationName, observable);
    	 }
    	 
    	 CallbackObserver observer = new CallbackObserver(callback);
    	 observables.get(notificationName).addObserver(observer);
    	 
    	 return observer;
    }
    
    /**
     * Removes an observer from the center.  This must be called when the Observer is no longer used
     * to prevent memory leaks.
     * 
     * @param observer The object to be removed.  This should be the object returned from addObserver
     */
    public synchronized void removeObserver(Observer observer) {
    	
    	Logger.debug(TAG, "removeObserver: " + (observer != null ? observer.toString() : "null"));
   	 	// The observer does not record its name, so every observable is searched.
   	 	for (NotificationObservable observable : observables.values()) {
   	 		observable.deleteObserver(observer);
   	 	}
    }
    
    /**
     * Posts a notification to all of its observers.
     * 
     * @param note The notification to post; null is logged and ignored
     */
    public void postNotification(Notification note) {
    	if (note == null) {
    		Logger.error(TAG, "postNotification: Null notification posted - ignoring.");
    	} else {
    		NotificationObservable observable = null;
	    	// Only the lookup holds the center's lock. Delivery happens outside it on the posting
	    	// thread, so callbacks can call addObserver or removeObserver on the center.
	    	synchronized (this) {
	    		if (observables.containsKey(note.name())) {
	    			observable = observables.get(note.name());
	    		}
	    	}
	    	
	    	if (observable != null) {
	    		observable.deliver(note);	    		
	        	// Logged after delivery, so this line comes after all callbacks have returned.
	        	Logger.debug(TAG, "postNotification: Observable found, posting: " + note.toJson().toString());
	    	} else {
	    		Logger.debug(TAG, "postNotification: No observable found.");
	    	}
    	}
    }
    
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {
        /**
         * Returns the only instance of this class.
         * 
         * @return the only instance of this class
         */
        @PrivateAPI
        public static synchronized NotificationCenter getInstance() {
        	if (NotificationCenter.instance == null) {
        		NotificationCenter.instance = new NotificationCenter();
        	}

            return NotificationCenter.instance;
        }
    }
    
    /**
     * Interface for the Callback that will be called to notify listeners.
     */
    @PublicAPI
    public interface INotificationCenterCallback {
        
    	/**
         * This method will be called when a registered notification occurs.
         * 
         * @param notification The notification information is stored in the notification object
         */
        void onNotificationReceived(Notification notification);
    }
}
