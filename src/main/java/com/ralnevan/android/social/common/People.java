package com.ralnevan.android.social.common;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The People API.
 *
 * The People API is used to request data about users.
 *
 */
@Deprecated
public class People {


    /**
     * OnGetUserComplete interface for callback function on getCurrentUser.
     */
    @Deprecated
    public interface OnGetUserComplete {

        /**
         * Callback function on successful completion.
         *
         * @param result A User object.
         */
        void onSuccess(User result);

        /**
         * Callback function on error.
         *
         * @param error the error that caused the failure
         */
        void onError(com.ralnevan.android.Error error);
    }

	/**
	 * This API draws out the profile for the current user.
	 *
	 * @param fields Not used.
	 * @param onComplete A function to be called when getCurrentUser completes.
	 */
	public static void getCurrentUser(User.Field[] fields,
			final OnGetUserComplete onComplete) {

		// fields is ignored, since the global call takes no field list. A null onComplete fails
		// only when the response arrives.
		com.ralnevan.global.android.social.common.People.getCurrentUser(
                 new IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
                @Override
                public void onComplete(com.ralnevan.global.android.data.User user) {
                    // Conversion runs inside the callback, so any exception from convertUser
                    // surfaces there rather than to the caller of getCurrentUser.
                    onComplete.onSuccess(convertUser(user));
                }
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error) {
                    com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                    onComplete.onError(newError);
                }
        });
	}

	/**
	 * This API draws out the profile for one specific user.
	 *
	 * @param fields Not used.
	 * @param onComplete A function to be called when getUser completes.
	 */
	public static void getUser(String userId,
                               User.Field[] fields,
                               final OnGetUserComplete onComplete) {
		
		// Only userId is sent; fields is ignored here as well.
		com.ralnevan.global.android.social.common.People.getUser(
                userId,
                new IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
                    @Override
                    public void onComplete(com.ralnevan.global.android.data.User user) {
                        onComplete.onSuccess(convertUser(user));
                    }
                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                        onComplete.onError(newError);
                    }
        });
	}
	
	/**
	 * OnGetUsersComplete interface for callback function on getFriends.
	 */
	@Deprecated
	public interface OnGetUsersComplete {

		/**
		 * Callback function on successful completion.
		 *
		 * @param result An array of User objects.
         * @param paging A PagingResult object.
		 */
		void onSuccess(ArrayList<User> result, PagingResult paging);

		/**
		 * Callback function on error.
		 *
		 * @param error the error that caused the failure
		 */
		void onError(com.ralnevan.android.Error error);
	}

    /**
     * This API draws out the profile for a set of users.
     *
     * @param userIds The IDs of the users to retrieve.
     * @param fields Not used.
     * @param onComplete A function to be called when getUsers completes.
     */
    public static void getUsers(ArrayList<String> userIds,
            User.Field[] fields,
            final OnGetUsersComplete onComplete) {

        // No paging option is sent for getUsers. The PagingResult below is built entirely from
        // what the response reports.
        com.ralnevan.global.android.social.common.People.getUsers(
                userIds,
                new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
                    @Override
                    public void onComplete(List<com.ralnevan.global.android.data.User> users, PageOptionsResult pageResult) {
                        // pageResult must be non-null, because its start, count and total are read
                        // unconditionally.
                        PagingResult page = new PagingResult();
                        page.PagingResultFromValues(pageResult.getStart(), pageResult.getCount(), pageResult.getTotal());

                        onComplete.onSuccess(convertMultipleUsers(users), page);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                        onComplete.onError(newError);
                    }
                });
    }

	/**
	 * This API draws out the friends connected to the specified user.
	 * 
	 * @param userId
	 *            The ID of the user whose friends you wish to retrieve.
	 * @param fields
	 *            Not used.
	 * @param pageOptions
	 *            Paging information.
	 * @param onComplete
	 *            A function to be called when getFriends completes.
	 */
	public static void getFriends(
			String userId,
			User.Field[] fields,
			PagingOption pageOptions,
			final OnGetUsersComplete onComplete) {

		// pageOptions is mapped before the request is sent, so a null value throws
		// NullPointerException here, synchronously. fields is ignored.
		com.ralnevan.global.android.social.common.People.getFriends(
				userId,
				mapOptions(pageOptions),
				new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
					@Override
					public void onComplete(
							List<com.ralnevan.global.android.data.User> users,
							PageOptionsResult pageResult) {
						PagingResult page = new PagingResult();
						page.PagingResultFromValues(
								pageResult.getStart(),
								pageResult.getCount(),
								pageResult.getTotal());
						onComplete.onSuccess(convertMultipleUsers(users), page);
					}

					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                        onComplete.onError(newError);
					}
				});
	}

	/**
	 * This API draws out the friends of the specified user that have the app.
	 * 
	 * @param userId
	 *            The ID of the user whose friends you wish to retrieve.
	 * @param fields
	 *            Not used.
	 * @param pageOptions
	 *            Paging information.
	 * @param onComplete
	 *            A function to be called when getFriendsWithGame completes.
	 */
	public static void getFriendsWithGame(
			String userId,
			User.Field[] fields,
			PagingOption pageOptions,
			final OnGetUsersComplete onComplete) {

		// Same shape as getFriends: paging is mapped up front, and the response paging is copied
		// into a new PagingResult.
		com.ralnevan.global.android.social.common.People.getFriendsWithGame(
				userId,
				mapOptions(pageOptions),
				new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {

					@Override
					public void onComplete(
							List<com.ralnevan.global.android.data.User> users,
							PageOptionsResult pageResult) {
						PagingResult page = new PagingResult();
						page.PagingResultFromValues(
								pageResult.getStart(),
								pageResult.getCount(),
								pageResult.getTotal());
						onComplete.onSuccess(convertMultipleUsers(users), page);
					}

					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
                        onComplete.onError(newError);
					}
				});
	}

	/**
	 * The output has the same length and order as the input, each entry looked up by the name
	 * returned from getKey(). A null array throws at currFields.length.
	 */
	private static com.ralnevan.global.android.data.User.Field[] mapFields(
			User.Field[] currFields) {
		int length = currFields.length;
		com.ralnevan.global.android.data.User.Field[] newFields;
		newFields = new com.ralnevan.global.android.data.User.Field[length];
		for (int i = 0; i < length; i++) {
			newFields[i] = com.ralnevan.global.android.data.User.Field
					.valueOf(currFields[i].getKey());
		}
		return newFields;
	}

	/**
	 * Only id, display name, nickname, about-me, age, birthday, hasApp and thumbnail URL are
	 * copied. Other data on the global user is not carried into the returned User.
	 */
	private static User convertUser(com.ralnevan.global.android.data.User currUser) {
		User returnUser = new User();
		returnUser.setId(currUser.getId());
		returnUser.setDisplayName(currUser.getDisplayName());
		returnUser.setNickname(currUser.getNickname());
		returnUser.setAboutMe(currUser.getAboutMe());
		returnUser.setAge(currUser.getAge());
		returnUser.setBirthday(currUser.getBirthday());
		returnUser.setHasApp(currUser.isHasApp());
		returnUser.setThumbnailUrl(currUser.getThumbnailUrl());
		// These two values are fixed, not read from currUser: every converted user reports not
		// age-restricted and verified.
		returnUser.setAgeRestricted(false);
		returnUser.setIsVerified(true);
		return returnUser;
	}

	/**
	 * Keeps input order. An empty list gives an empty list, and a null list throws
	 * NullPointerException.
	 */
	private static ArrayList<User> convertMultipleUsers(
			List<com.ralnevan.global.android.data.User> currUsers) {
		ArrayList<User> results = new ArrayList<User>();
		for (com.ralnevan.global.android.data.User userIter : currUsers) {
			results.add(convertUser(userIter));
		}
		return results;
	}

	/**
	 * Only start and count are copied; the caller's PagingOption is not kept.
	 */
	private static com.ralnevan.global.android.social.util.PagingOption mapOptions(PagingOption options) {
		return new com.ralnevan.global.android.social.util.PagingOption(options.start, options.count);
	}

}
