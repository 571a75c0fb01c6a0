/*
 * Defines the UI-visibility notification RalnevanUIVisible, which carries one boolean. It also
 * holds the factory that Notification.createNotificationByName falls back to after the
 * authentication one. The name string appears in name(), in addObserver and in both factories, and
 * it must stay identical everywhere for posting and lookup to match. toJson and setFromJson
 * round-trip the flag under the key "visible", and initWithJson delegates to setFromJson.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.social.common.CommonAPIBase;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class RalnevanNotifications {

	
	@PublicAPI
	public static class RalnevanUIVisible extends Notification {
		@PrivateAPI
		public static class __private extends CommonAPIBase.__private {
			
			public static Notification createRalnevanUIVisible() {
				// Goes through the name lookup, so the result is typed Notification and needs a
				// cast before setVisible can be called.
				return Notification.__private.createNotificationByName("RalnevanUIVisible");
			}
		}		

		/*---------------------------------------------------
		 * Properties
		 *---------------------------------------------------
		 */
		public RalnevanUIVisible(){};
		
		public boolean getVisible() {
			return visible;
		}

		public void setVisible(boolean val) {
			visible = val;
		}	

		/*---------------------------------------------------
		 * Init
		 *---------------------------------------------------
		 */
		@Override
		public void initWithJson(JSONObject json) {
			setFromJson(json);
		}
		
		/*---------------------------------------------------
		 * Notification
		 *---------------------------------------------------
		 */
		@Override
		public String name() {
			return "RalnevanUIVisible";
		}
		
		public static Observer addObserver(NotificationCenter.INotificationCenterCallback callback) {
			return NotificationCenter.__private.getInstance().addObserver("RalnevanUIVisible", callback);
		}
		
		public static void removeObserver(Observer observer) {
			NotificationCenter.__private.getInstance().removeObserver(observer);
		}
		

		/*---------------------------------------------------
		 * Properties
		 *---------------------------------------------------
		 */
		
		private boolean visible;
		
		@Override
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("visible", getVisible());
			} catch (JSONException e) {
			}

			return json;
		}

		public void setFromJson(JSONObject json) {
			try {
				// getBoolean throws JSONException on a missing key or a value that can't be read
				// as a boolean; the exception is caught, so visible keeps its prior value, which
				// is false on a fresh instance.
				visible = json.getBoolean("visible");
			} catch (JSONException e) {
			}
		}

	}
	
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		/**
		 * Returns null for any name other than "RalnevanUIVisible". This is the last factory
		 * Notification.createNotificationByName tries.
		 */
		@PrivateAPI
		public static Notification createRalnevanNotification(String name) {
			Notification notification = null;

			// The match is exact and case-sensitive, a new instance is made per call, and a null
			// name throws NullPointerException.
			if (name.equals("RalnevanUIVisible")) {
				notification = new RalnevanUIVisible();
			}
			return notification;
		}
	}


}
