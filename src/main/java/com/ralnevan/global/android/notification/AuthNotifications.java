/*
 * Declares four authentication notifications as Notification subclasses: user login, logout,
 * session re-established and grade upgrade. It also holds the name-to-instance factory that
 * Notification.__private.createNotificationByName tries first. Each type's name string is repeated
 * in name(), its nested factory, its addObserver call and createAuthNotification;
 * NotificationCenter routes by name(), so all copies must match. Only UserGradeUpgrade carries
 * data, two nicknames and two grades, which toJson and setFromJson map to fixed JSON keys; the
 * other three serialize to an empty object and ignore input. The static addObserver and
 * removeObserver helpers forward to the NotificationCenter singleton.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.social.common.CommonAPIBase;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class AuthNotifications {
	
		
	@PublicAPI
	public static class UserGradeUpgrade extends Notification {
		@PrivateAPI
		public static class __private extends CommonAPIBase.__private {

			/**
			 * Uses the shared name lookup instead of the constructor, so the result is typed
			 * Notification and must be cast before the grade setters can be used.
			 */
			public static Notification createUserGradeUpgrade() {
				return Notification.__private.createNotificationByName("UserGradeUpgrade");
			}
		}
		

		/*---------------------------------------------------
		 * Properties
		 *---------------------------------------------------
		 */
		
		public UserGradeUpgrade(){};

		public String getPreviousNickname() {
			return previousNickname;
		}

		public void setPreviousNickname(String val) {
			previousNickname = val;
		}

		public int getPreviousGrade() {
			return previousGrade;
		}

		public void setPreviousGrade(int val) {
			previousGrade = val;
		}

		public String getCurrentNickname() {
			return currentNickname;
		}

		public void setCurrentNickname(String val) {
			currentNickname = val;
		}

		public int getCurrentGrade() {
			return currentGrade;
		}

		public void setCurrentGrade(int val) {
			currentGrade = val;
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
			// NotificationCenter finds observers by this string, so it must stay equal to the key
			// in addObserver below and to the match in createAuthNotification, or posts reach no
			// one.
			return "UserGradeUpgrade";
		}
		
		public static Observer addObserver(NotificationCenter.INotificationCenterCallback callback) {
			// Each call wraps the callback in a new CallbackObserver, so adding the same callback
			// twice makes it fire twice per post; keep the returned Observer for removeObserver.
			return NotificationCenter.__private.getInstance().addObserver("UserGradeUpgrade", callback);
		}
		
		public static void removeObserver(Observer observer) {
			// Removes the observer from every notification name, not just this one, so any
			// Observer returned by addObserver can be passed here.
			NotificationCenter.__private.getInstance().removeObserver(observer);
		}
		

		/*---------------------------------------------------
		 * Properties
		 *---------------------------------------------------
		 */
		
		private String previousNickname;
		
		/**
		 * The grades are primitives, so an instance never filled from JSON reports 0, and toJson
		 * writes 0.
		 */
		private int previousGrade;
		
		private String currentNickname;
		
		private int currentGrade;

		@Override
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				// JSONObject.put with a null value removes the key instead of storing null, so a
				// nickname that was never set is absent from the output.
				json.put("previousNickname", getPreviousNickname());
				json.put("previousGrade", getPreviousGrade());
				json.put("currentNickname", getCurrentNickname());
				json.put("currentGrade", getCurrentGrade());
			} catch (JSONException e) {
			}

			return json;
		}

		public void setFromJson(JSONObject json) {
			try {
				// Keys are read in this order, and the first missing or unconvertible one throws
				// JSONException, which is caught; every field after it keeps its previous value.
				// Example: {"previousNickname":"a","previousGrade":2} sets those two fields and
				// leaves both current fields untouched.
				previousNickname = json.getString("previousNickname");
				previousGrade = json.getInt("previousGrade");
				currentNickname = json.getString("currentNickname");
				currentGrade = json.getInt("currentGrade");
			} catch (JSONException e) {
			}
		}

	}
	
	@PublicAPI
	public static class UserLogin extends Notification {
		@PrivateAPI
		public static class __private extends CommonAPIBase.__private {

			public static Notification createUserLogin() {
				return Notification.__private.createNotificationByName("UserLogin");
			}
		}

		public UserLogin(){};

		@Override
		public void initWithJson(JSONObject json) {
			setFromJson(json);
		}

		@Override
		public String name() {
			return "UserLogin";
		}
		
		public static Observer addObserver(NotificationCenter.INotificationCenterCallback callback) {
			return NotificationCenter.__private.getInstance().addObserver("UserLogin", callback);
		}
		
		public static void removeObserver(Observer observer) {
			NotificationCenter.__private.getInstance().removeObserver(observer);
		}
		
		
		/**
		 * UserLogin has no payload: toJson always returns an empty object and setFromJson ignores
		 * its input, as do UserLogout and UserSessionReestablished.
		 */
		@Override
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			return json;
		}

		public void setFromJson(JSONObject json) {
		}

	}
	
	@PublicAPI
	public static class UserLogout extends Notification {
		@PrivateAPI
		public static class __private extends CommonAPIBase.__private {
			
			public static Notification createUserLogout() {
				return Notification.__private.createNotificationByName("UserLogout");
			}
		}

		public UserLogout(){};

		@Override
		public void initWithJson(JSONObject json) {
			setFromJson(json);
		}

		@Override
		public String name() {
			return "UserLogout";
		}
		
		public static Observer addObserver(NotificationCenter.INotificationCenterCallback callback) {
			return NotificationCenter.__private.getInstance().addObserver("UserLogout", callback);
		}
		
		public static void removeObserver(Observer observer) {
			NotificationCenter.__private.getInstance().removeObserver(observer);
		}
		

		@Override
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			return json;
		}

		public void setFromJson(JSONObject json) {
		}

	}
	
	@PublicAPI
	public static class UserSessionReestablished extends Notification {
		@PrivateAPI
		public static class __private extends CommonAPIBase.__private {
			
			public static Notification createUserSessionReestablished() {
				return Notification.__private.createNotificationByName("UserSessionReestablished");
			}
		}

		public UserSessionReestablished(){};

		@Override
		public void initWithJson(JSONObject json) {
			setFromJson(json);
		}

		@Override
		public String name() {
			return "UserSessionReestablished";
		}
		
		public static Observer addObserver(NotificationCenter.INotificationCenterCallback callback) {
			return NotificationCenter.__private.getInstance().addObserver("UserSessionReestablished", callback);
		}
		
		public static void removeObserver(Observer observer) {
			NotificationCenter.__private.getInstance().removeObserver(observer);
		}
		

		@Override
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			return json;
		}

		public void setFromJson(JSONObject json) {
		}

	}

	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		/**
		 * Returns null for any unknown name, which lets Notification.createNotificationByName fall
		 * back to RalnevanNotifications. name must be non-null.
		 */
		@PrivateAPI
		public static Notification createAuthNotification(String name) {
			// Names are matched exactly and case-sensitively, and each call returns a new
			// instance.
			Notification notification = null;

			if (name.equals("UserSessionReestablished")) {
				notification = new UserSessionReestablished();
			} else if (name.equals("UserLogin")) {
				notification = new UserLogin();
			} else if (name.equals("UserLogout")) {
				notification = new UserLogout();
			} else if (name.equals("UserGradeUpgrade")) {
				notification = new UserGradeUpgrade();
			}
			return notification;
		}
	}
	
}
