package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.common.CommonAPIBase;

import org.json.JSONObject;

/**
 * A subclass's name() must match both its observer registration string and a branch in one of the
 * factories, or it can be neither posted to observers nor created by name.
 */
@PublicAPI
public abstract class Notification {
    public static final String TAG = "Notification";

    /**
     * The notification is initialized from the json that is passed in.
     * 
     * @param obj JSONObject used to initialize the notification
     */
    abstract public void initWithJson(JSONObject obj);
     
    /**
     * 
     * @return - the unique name for this notification.
     */
    abstract public String name();
    
    /**
     * The notification is converted to json.
     * 
     * @return JSONObject converted from the notification
     */
    abstract public JSONObject toJson();   

    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {
        @PrivateAPI
        public static Notification createNotificationByName(String name) {
        	Notification notification = AuthNotifications.__private.createAuthNotification(name);
        	if (notification == null) {
        		notification = RalnevanNotifications.__private.createRalnevanNotification(name);
        	}
        	
        	if(notification == null)
        	{
        		Logger.error(TAG, "Notification " + name + 
        				"could not be found - returning null");
        	}

        	return notification;
        }
    }

}
