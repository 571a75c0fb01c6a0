package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.social.BlacklistService;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points for blacklist queries. Every call reports through its callback, never by
 * return value.
 */
@PublicAPI
public final class Blacklist extends CommonAPIBase {

	/**
	 * This allows you to check if a user has blacklisted another user.
	 * 
	 * @param pageSize
	 *            The maximum size of result list.
	 * @param start
	 *            The start index of the page to be fetched.
	 * @param onComplete
	 *            If the user IS NOT blacklisted by any of the target user IDs,
	 *            the targetUserIds will not be returned.
	 *            <p>
	 *            If the user IS blacklisted by one or more of the target user
	 *            IDs, it will indicate to you which of the target user IDs have
	 *            blacklisted the user.
	 */
	public static void checkBlacklist(String userId,
			String targetUserId, int pageSize, int start,
			ICheckBlacklistCallback onComplete) {
		// PagingOption takes start first, so pageSize and start swap places here. The handler
		// reduces each page entry to its target ID.
		checkBlacklist(userId, targetUserId, new PagingOption(start, pageSize), new IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler() {
			
			@Override
			public void onComplete(PageOptionsResult result) {
				List<String> userIds = new ArrayList<String>();
				
				// One entry without a "targetId" discards the whole page. The callback gets an
				// error and none of the IDs already collected.
				for(PageOptionsEntry e : result.getEntries()){
					String userId = e.getValue().optString("targetId", null);
					if(userId == null){
						Logger.error("Blacklist", "Invalid json object is returned :" + e.getValue().toString());
						Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
						onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
						return;
					}else{
						userIds.add(userId);
					}
				}
				// start and count echo the server's page, not the length of userIds.
				onComplete.onComplete(SimpleAPIStatus.success, null, userIds, result.getStart(), result.getCount());
			}
			
			@Override
			public void onError(Error error) {
				// Failures always report -1 for start and pageSize, as the bad-entry case above
				// does.
				onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
			}
		});
	}
	
	@PublicAPI
	public static interface ICheckBlacklistCallback {
		void onComplete(SimpleAPIStatus status, Error error, List<String> userIds, int start, int pageSize);
	}
	
	/**
	 * Lower-level form that hands the raw page to the handler. The session check comes first, so a
	 * logged-out call with a null userId reports an invalid session rather than an invalid
	 * argument. targetUserId may be null, and the single-user overload passes null.
	 */
	public static void checkBlacklist(String userId,
			String targetUserId, PagingOption paging, IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler onComplete) {
		if (!Blacklist.__private.isLoggedIn()) {
			Error error = new Error(
					ErrorMap.COMMON_APIINVALID_SESSION);
			onComplete.onError(error);
			return;
		}
		if (userId == null) {
			Error error = new Error(
					ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
			Logger.error("Blacklist", "Missing user ID", error);
			onComplete.onError(error);
			return;
		}
		BlacklistService.checkBlacklist(userId, targetUserId, paging, Ralnevan.__private
				.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(),
				Ralnevan.getInstance().getAppKey(), onComplete);
	}


	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {

		/**
		 * This allows you to check if any of the target users have blacklisted
		 * the user. <br><br>
		 * 
		 * @param pageSize
		 *            The maximum size of result list.
		 * @param start
		 *            The start index of the page to be fetched.
		 * @param callback
		 *            If the user IS NOT blacklisted by any of the target users,
		 *            the targetUserIds will not be returned.
		 *            <p>
		 *            If the user IS blacklisted by one or more of the target users,
		 *            it will indicate to you which of the target users have
		 *            blacklisted the user.
		 */
		public static void checkBlacklistWithUsers(String userId,
				String targetUserId, int pageSize, int start, final ICheckBlacklist2Callback callback) {
			// Same lookup as checkBlacklist, but the IDs are then resolved to User objects through
			// People.getUsers. Success therefore needs a second request after the blacklist page
			// arrives.
			checkBlacklist(userId, targetUserId, new PagingOption(start, pageSize), new IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler() {

				@Override
				public void onComplete(PageOptionsResult result) {
					List<String> userIds = new ArrayList<String>();
					for(PageOptionsEntry e : result.getEntries()){
						String userId = e.getValue().optString("targetId", null);
						if(userId == null){
							Logger.error("Blacklist", "Invalid json object is returned :" + e.getValue().toString());
							// A bad entry here reports SERVER_ERROR, while the public
							// checkBlacklist reports SERVER_UNEXPECTED_RESPONSE for the same case.
							Error error = new Error(ErrorMap.SERVER_ERROR);
							callback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
							return;
						}else{
							userIds.add(userId);
						}
					}
					People.getUsers(userIds, new People.IGetUsersCallback(){

						@Override
						public void onComplete(SimpleAPIStatus status, Error error,
								List<User> userList) {
							if(status == SimpleAPIStatus.error){
								callback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
							}else{
								// start and count still come from the blacklist page, and userList
								// need not match its length.
								callback.onComplete(SimpleAPIStatus.success, null, userList, result.getStart(), result.getCount());
							}
						}
						
					});
				}

				@Override
				public void onError(Error error) {
					callback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
				}
			});
		}

		public static void checkBlacklistWithUsers(User user,
				User targetUser, int pageSize, int start, ICheckBlacklist2Callback callback) {
			checkBlacklistWithUsers(user.getId(), targetUser.getId(), pageSize, start, callback);
		}

		public static void checkBlacklistWithUsers(User user, int pageSize,
				int start, ICheckBlacklist2Callback callback) {
			// With no target user, targetUserId goes down as null.
			checkBlacklistWithUsers(user.getId(), null, pageSize, start, callback);
		}

		@PrivateAPI
		public static interface ICheckBlacklist2Callback {
			void onComplete(SimpleAPIStatus status, Error error, List<User> users, int start, int pageSize);
		}

		public static void isBlockedUser(String userId,
				String targetUserId, final IIsBlockedUserCallback callback) {
			// Adapts the boolean response handler to the status callback.
			Blacklist.__private.isBlockedUser(userId, targetUserId, new IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler() {
				
				@Override
				public void onComplete(boolean status) {
					callback.onComplete(SimpleAPIStatus.success, null, status);
				}
				
				@Override
				public void onError(Error error) {
					// isBlocked is false on failure as well, so callers must check status before
					// trusting it.
					callback.onComplete(SimpleAPIStatus.error, error, false);
				}
			});
		}

		public static void isBlockedUser(User user,
				User targetUser, IIsBlockedUserCallback callback) {
			Blacklist.__private.isBlockedUser(user.getId(), targetUser.getId(), callback);
		}

		@PrivateAPI
		public static interface IIsBlockedUserCallback {
			void onComplete(SimpleAPIStatus status, Error error, boolean isBlocked);
		}
		
		/**
		 * Only the session is checked here. A null userId goes on to the service unchanged. Unlike
		 * checkBlacklist, this path also logs the session error.
		 */
		public static void isBlockedUser(String userId,
				String targetUserId, IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler onComplete) {
			if (!isLoggedIn()) {
				Error error = new Error(
						ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Blacklist", error.getDescription(), error);
				onComplete.onError(error);
				return;
			}
			BlacklistService.isBlockedUser(userId, targetUserId, Ralnevan.__private
					.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(),
					Ralnevan.getInstance().getAppKey(), onComplete);
		}
		
	}

}
