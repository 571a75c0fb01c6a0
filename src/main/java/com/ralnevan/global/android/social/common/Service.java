package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.ShareEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnDialogResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.bank.ui.USBalanceButton2;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.UserRequests;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.UserProfileLauncher;
import com.ralnevan.ww.android.util.MapUtil;
import com.ralnevan.ww.android.util.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@PublicAPI
public final class Service extends CommonAPIBase {


	public static final int RESULT_CODE_SHOW_BANK_UI = 11000;
	
	/**
	 * One flag is shared by every Ralnevan screen opened here, so only one of them can show at a
	 * time. Each opener claims it with compareAndSetVisible(false, true) and must clear it with
	 * setUIVisible(false) on every outcome. Otherwise later openers fail with
	 * UI_ACTIVITY_ALREADY_SHOWING.
	 */
	static final Ralnevan.__private.RalnevanUIBoolean uiActivityGate = Ralnevan.__private.uiVisible;
	
	/**
	 * <p>
	 * Shows the login dialog.
	 * </p>
	 * 
	 * @param activity
	 * @param responseHandler
	 *            The callback object to get notified when an event happens
	 *            during the Login.
	 */
	public static void openLoginDialog(final Activity activity,
			final OnLoginResponseHandler responseHandler) {
		Ralnevan.__private.showLoginDialog(activity, responseHandler);
	}

	@PublicAPI
	public static interface IOpenLoginDialogCallback {
		void onComplete(CancelableAPIStatus status, Error error, User user);
	};

	/**
	 * <p>
	 * Shows the login dialog.
	 * </p>
	 * 
	 * @param activity
	 * @param onComplete
	 * 
	 */
	public static void openLoginDialog(final Activity activity,
			final IOpenLoginDialogCallback onComplete) {
		// Handler events map onto the status enum. Error carries only the error, success only the
		// user, and cancel neither.
		openLoginDialog(activity, new OnLoginResponseHandler() {

			@Override
			public final void onError(final Error error) {
				onComplete.onComplete(CancelableAPIStatus.error, error, null);
			}

			@Override
			public final void onComplete(final User user) {
				onComplete.onComplete(CancelableAPIStatus.success, null, user);
			}

			@Override
			public final void onCancel() {
				onComplete.onComplete(CancelableAPIStatus.cancel, null, null);
			}
		});

	}
	
	@PublicAPI
	public static interface IExecuteLoginCallback {
		void onComplete(CancelableAPIStatus status, Error error);
	};

	/**
	 * <p>
	 * Performs login through the login dialog and reports only the outcome.
	 * </p>
	 * 
	 * @param activity
	 * @param onComplete
	 * 
	 */
	public static void executeLogin(final Activity activity,
			final IExecuteLoginCallback onComplete) {
		Ralnevan.__private.showLoginDialog(activity, new OnLoginResponseHandler() {

			@Override
			public final void onError(final Error error) {
				onComplete.onComplete(CancelableAPIStatus.error, error);
			}

			@Override
			public final void onComplete(final User user) {
				// The logged-in user is dropped; only the status reaches the caller.
				onComplete.onComplete(CancelableAPIStatus.success, null);
			}

			@Override
			public final void onCancel() {
				onComplete.onComplete(CancelableAPIStatus.cancel, null);
			}
		});

	}
	
	@PublicAPI
	public static interface IExecuteLoginWithParamsCallback {
		void onComplete(CancelableAPIStatus status, Error error);
	};
	
	/**
	 * <p>
	 * Performs login, passing the given key/value options along.
	 * </p>
	 * 
	 * @param activity
	 * @param options
	 *            Optional parameters to pass along with the login
	 * @param onComplete
	 * 
	 */
	public static void executeLoginWithParams(final Activity activity,
			final HashMap<String, String> options,
			final IExecuteLoginWithParamsCallback onComplete) {
		Ralnevan.__private.loginWithOptions(activity, options,
				new OnLoginResponseHandler() {

					@Override
					public final void onError(final Error error) {
						onComplete.onComplete(CancelableAPIStatus.error, error);
					}

					@Override
					public final void onComplete(final User user) {
						onComplete.onComplete(CancelableAPIStatus.success,
								null);
					}

					@Override
					public final void onCancel() {
						onComplete.onComplete(CancelableAPIStatus.cancel, null);
					}
				});

	}

	@PublicAPI
	public static interface IExecuteLogoutCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	};
	
	/**
	 * <p>
	 * Performs logout: clears the tokens of the current session, logs the
	 * social client out (clearing the cached session and running the logout
	 * listeners), then logs out of Facebook. Fails if a login is already in flight.
	 * </p>
	 * 
	 * @param onComplete
	 * 
	 */
	public static void executeLogout(final IExecuteLogoutCallback onComplete) {
		// Logout is refused while a login is in flight. The callback gets
		// LOGINREG_ALREADY_IN_FLIGHT and nothing is cleared.
		if (Ralnevan.__private.loginInFlight.get()) {
			onComplete.onComplete(SimpleAPIStatus.error,
					new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
		} else {

			try {
				// This throws InvalidConfigurationException when the social client is not
				// configured. That case skips the steps below and is reported as INVALID_DATA.
				Ralnevan.__private.getSocialClient().validate(); //throws an exception if not configured
				//clear the tokens of the current session
				final Session s = Ralnevan.__private.getSession(); 
				// Tokens are cleared before the Facebook logout starts, so they stay cleared even
				// if that logout then fails or is cancelled.
				if (s != null && s.getCredentials() != null) {
					s.getCredentials().clearTokens();
				}
				// clears the cached session and runs the logout listeners
				Ralnevan.__private.getSocialClient().logout();
				//perform logout in fb
				FacebookSession.logout(Ralnevan.__private.getAppContext(), new FacebookSession.FBRequestResult() {
					
					@Override
					public final void onSuccess(JSONObject response) {
						//on success, return back to app
						onComplete.onComplete(SimpleAPIStatus.success, null);
					}
					
					@Override
					public final void onError(com.ralnevan.global.android.lang.Error error) {
						//on error, return back to app
						onComplete.onComplete(SimpleAPIStatus.error, error);
					}

					// A Facebook cancel reaches the app as an error carrying FACEBOOK_CANCEL.
					@Override
					public final void onCancel() {
						//on cancel, return back to app
						onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL));
					}
				});
				
			} catch(InvalidConfigurationException e) {
				Logger.error("Service", "Invalid config", e);
				onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
			}
		}
	}

	/**
	 * <p>
	 * Shows a friend picker dialog where the user can choose one or more
	 * friends.
	 * </p>
	 * <p>
	 * On success, the ids of the invited friends are passed to
	 * onInviteSent(), then the ids of the picked friends to onPicked().
	 * </p>
	 * 
	 * @param activity
	 *            The activity from which openFriendPicker() is called.
	 * @param maxFriendsToSelect
	 *            The maximum number of friends that can be selected.
	 * @param responseHandler
	 *            The callback object to get notified when an event happens
	 *            during the showing of the friend picker.
	 */
	public static void openFriendPicker(final Activity activity, final int maxFriendsToSelect,
			final OnFriendPickerResponseHandler responseHandler) {
		openFriendPicker(activity, maxFriendsToSelect, new IOpenFriendPickerCallback() {

			@Override
			public final void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends, List<User> inviteFriends) {
				switch(status) {
				
				case dismiss: {
					responseHandler.onDismiss();
					break;
				}
				
				case error: {
					responseHandler.onError(error);
					break;
				}
				// The default case sits before success only in source order; Java still matches
				// success by its label. Any other status is ignored and no callback is made.
				default:
					break;
				
				case success: {
					ArrayList<String> invitedIds = new ArrayList<String>();
					for(User invited : inviteFriends) {
						invitedIds.add(invited.getId());
					}
						
					ArrayList<String> pickedIds = new ArrayList<String>();
					for(User picked : pickedFriends) {
						pickedIds.add(picked.getId());
					}
						
					// On success both lists must be non-null. Both are mapped to ids before either
					// callback runs, and invites are reported before picks.
					responseHandler.onInviteSent(invitedIds);
					responseHandler.onPicked(pickedIds);
					break;
				}		
				}
			}
		});
	}

	@PublicAPI
	public static interface IOpenFriendPickerCallback {
		void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends,List<User> inviteFriends);
	};

	/**
	 * <p>
	 * Shows a friend picker dialog where the user can choose one or more
	 * friends. Fails if Ralnevan is not initialized, there is no network, or
	 * another Ralnevan UI is already showing.
	 * </p>
	 * 
	 * @param activity
	 *            The activity from which openFriendPicker() is called.
	 * @param maxFriendsToSelect
	 *            The maximum number of friends that can be selected.
	 * @param onComplete
	 *            The callback object to get notified with the picked and
	 *            invited friends.
	 */
	public static void openFriendPicker(final Activity activity,
			final int maxFriendsToSelect,
			final IOpenFriendPickerCallback onComplete) {
		if (!Ralnevan.isInitialized()) {
			onComplete.onComplete(DismissableAPIStatus.error, __private.notInitializedError(), null, null);

		} else if (!Ralnevan.__private.hasNetwork()) {
			Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
			onComplete.onComplete(DismissableAPIStatus.error, error, null, null);

		} else if (!uiActivityGate.compareAndSetVisible(false, true)) {
			// The gate is claimed only after the initialization and network checks pass, so an
			// early failure never leaves it set.
			onComplete.onComplete(DismissableAPIStatus.error, new Error(
					ErrorMap.UI_ACTIVITY_ALREADY_SHOWING), null, null);
		} else {
			USFriendPickerActivity.openFriendPicker(activity, maxFriendsToSelect, new IOpenFriendPickerCallback() {

				@Override
				public final void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends, List<User> inviteFriends) {
					// The gate is released before the result is passed on, so the caller may open
					// another Ralnevan screen from inside its own callback.
					uiActivityGate.setUIVisible(false);
					onComplete.onComplete(status, error, pickedFriends, inviteFriends);
				}
			});
		}
	}
	
	/**
	 * <p>
	 * Shows the Ralnevan currency bank dialog where the user can manage his or
	 * her currency.
	 * </p>
	 * 
	 * @param activity
	 *            The activity from which the bank should be shown with.
	 * @param responseHandler
	 *            The callback object to get notified when an event happens
	 *            during the showing of the bank.
	 */
	public static void openBankDialog(final Activity activity,
			final OnDialogResponseHandler responseHandler) {
		__private.openBankUI(activity, null, responseHandler);
	}

	@PublicAPI
	public static interface IOpenBankDialogCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	};


	/**
	 * <p>
	 * Shows the Ralnevan currency bank dialog where the user can manage his or
	 * her currency.
	 * </p>
	 * 
	 * @param activity
	 *            The activity from which the bank should be shown with.
	 * @param onComplete
	 *            Called with success once the bank is dismissed, or with
	 *            the error.
	 */
	public static void openBankDialog(final Activity activity,
			final IOpenBankDialogCallback onComplete) {

		__private.openBankUI(activity, null,
				new OnDialogResponseHandler() {

					@Override
					public final void onError(final Error error) {
						onComplete.onComplete(SimpleAPIStatus.error, error);
					}

					@Override
					public final void onDismiss() {
						// Dismissing the bank counts as success.
						onComplete.onComplete(SimpleAPIStatus.success, null);
					}
				});

	}
	
	/**
	 * <p>
	 * Shows the profile of the specified user to the current user. If the
	 * user can't be fetched, an error is returned.
	 * </p>
	 * 
	 * @param activity
	 *            The activity from which the profile should be shown with.
	 * @param userId
	 *            The user id that the profile of should be shown.
	 * @param responseHandler
	 *            The callback object.
	 */
	public static void openUserProfile(final Activity activity,
			final String userId,
			final OnOpenUserProfileResponseHandler responseHandler) {
		if (!Ralnevan.isInitialized()) {
			Logger.error(Service.class.getSimpleName(),
					"Ralnevan object is not initialized.");
			responseHandler.onError(__private.notInitializedError());
			return;

		}

		if (!Ralnevan.__private.hasNetwork()) {
			Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
			responseHandler.onError(error);
			return;

		}

		// The gate is claimed last, after the initialization and network checks, so those failures
		// leave it clear. From here on, every path must end in wrappedResponseHandler to release
		// it.
		if (!uiActivityGate.compareAndSetVisible(false, true)) {
			responseHandler.onError(new Error(
					ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
			return;

		}

		// The current user's id decides the path. The user's own profile opens straight from the
		// session, while any other id is fetched over the network first.
		final boolean isCurrentUser = Ralnevan.__private.getSession().getCurrentUser()
				.getId().equals(userId);
		// This wraps the caller's handler so the gate is released on both error and dismiss before
		// the caller hears of it.
		OnOpenUserProfileResponseHandler wrappedResponseHandler = new OnOpenUserProfileResponseHandler() {
			@Override
			public final void onError(final Error error) {
				uiActivityGate.setUIVisible(false);
				responseHandler.onError(error);
			}

			@Override
			public final void onDismiss() {
				uiActivityGate.setUIVisible(false);
				responseHandler.onDismiss();
			}
		};

		if (isCurrentUser) {
			MBUParcelableUser target = MBUParcelableUser
					.fromJson(Ralnevan.__private.getSession().getCurrentUser().toJson());
			UserProfileLauncher.openUserProfile(activity, target,
					isCurrentUser, null, wrappedResponseHandler);
		} else {
			try {
				UserRequests.getUser(Ralnevan.__private.createDefaultNetworkRequest(),
						Ralnevan.__private.getSocialConsumerKey(), Ralnevan
								.getInstance().getAppKey(), userId,
						new OnGetUserResponseHandler() {

							@Override
							public final void onComplete(User targetUser) {
								MBUParcelableUser target = MBUParcelableUser
										.fromJson(targetUser.toJson());
								UserProfileLauncher.openUserProfile(activity,
										target, isCurrentUser, null,
										wrappedResponseHandler);
							}

							@Override
							public final void onError(final Error error) {
								// A failed fetch goes through the wrapper so that the gate is
								// released.
								wrappedResponseHandler.onError(error);
							}
						});
			} catch (InvalidCredentialsConfigurationException e) {
				e.printStackTrace();
				wrappedResponseHandler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			}
		}
	}

	@PublicAPI
	public static interface IOpenUserProfileCallback {
		
		enum APIStatus {
			dismiss, error
		}
		void onComplete(APIStatus status, Error error);
	};

	/**
	 * <p>
	 * Shows the profile of the specified user to the current user. If the
	 * user can't be fetched, an error is returned.
	 * </p>
	 * 
	 * @param activity
	 *            The activity from which the profile should be shown with.
	 * @param userId
	 *            The user id that the profile of should be shown.
	 * @param callback
	 *            The callback object.
	 */
	public static void openUserProfile(final Activity activity,
			final String userId, final IOpenUserProfileCallback callback) {
		
		openUserProfile(activity, userId, new OnOpenUserProfileResponseHandler() {
			@Override
			public final void onError(final Error error) {
				callback.onComplete(IOpenUserProfileCallback.APIStatus.error, error);
			}

			@Override
			public final void onDismiss() {
				callback.onComplete(IOpenUserProfileCallback.APIStatus.dismiss, null);
			}
		});

	}
	
	/**
	 * <p>
	 * Equivalent to {@link #openUserProfile(Activity, String, OnOpenUserProfileResponseHandler)}
	 * using the id of the user passed in, ignoring the outcome.
	 * </p>
	 * 
	 * @param activity
	 * @param user
	 */
	public static void openUserProfile(final Activity activity,
			final User user) {
		// Outcomes are discarded here, but the wrapper inside the delegate still releases the
		// gate.
		openUserProfile(activity, user.getId(),
				new OnOpenUserProfileResponseHandler() {

					@Override
					public final void onError(final Error error) {

					}

					@Override
					public final void onDismiss() {

					}

				});
	}

	/**
	 * <p>
	 * Creates and returns a balance button of the given size.
	 * </p>
	 * 
	 * @param activity
	 *            The activity the button is created with.
	 * @param width
	 *            The width of the button in pixels.
	 * @param height
	 *            The height of the button in pixels.
	 * @param responseHandler
	 *            The callback object to get notified when an error happens
	 *            during the init of balance button.
	 * 
	 * @return The balance button as a View; or null if the Ralnevan is not
	 *         initialized
	 */
	public static BalanceButton getBalanceButton(final Activity activity,
			final int width, final int height,
			final OnShowBalanceButtonResponseHandler responseHandler) {
		// Unlike the screens above, this neither checks the network nor claims the UI gate. When
		// not initialized, it reports the error and then returns null.
		USBalanceButton2 balancebutton = null;
		if (!Ralnevan.isInitialized()) {
			Logger.error(Service.class.getSimpleName(),
					"Ralnevan object is not initialized.");
			responseHandler.onError(__private.notInitializedError());

		} else {
			balancebutton = new USBalanceButton2(activity);
			balancebutton.initialize(width, height);
		}
		return balancebutton;
	}

	@PublicAPI
	public static interface IGetBalanceButtonCallback {
		void onComplete(SimpleAPIStatus status, Error error, BalanceButton button);
	};

	/**
	 * <p>
	 * Creates a balance button of the given size and passes it to the
	 * callback.
	 * </p>
	 * 
	 * @param activity
	 *            The activity the button is created with.
	 * @param width
	 *            The width of the button in pixels.
	 * @param height
	 *            The height of the button in pixels.
	 * @param callback
	 *            The callback object to get notified with the BalanceButton on
	 *            success.
	 */
	public static void getBalanceButton(Activity activity, int width, int height, final IGetBalanceButtonCallback callback) {

		BalanceButton button = getBalanceButton(activity, width, height, new OnShowBalanceButtonResponseHandler() {

			@Override
			public final void onError(final Error error) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});

		// A null button means the error path has already run the callback, so this check prevents
		// a second call.
		if (button != null) {
			callback.onComplete(SimpleAPIStatus.success, null, button);
		}
	}
	
	/**
	 * <p>
	 * Shows the community UI (the games list) for the current user.
	 * </p>
	 * 
	 */
	public static void showCommunityUI(final Activity activity, final IShowCommunityUICallback responseHandler) {
		
		if (!Ralnevan.isInitialized()) {
			Logger.error(Service.class.getSimpleName(),
					"Ralnevan object is not initialized.");
			responseHandler.onComplete(DismissableAPIStatus.error, __private.notInitializedError());
			return;

		}

		if (!Ralnevan.__private.hasNetwork()) {
			Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
			responseHandler.onComplete(DismissableAPIStatus.error, error);
			return;

		}

		if (!uiActivityGate.compareAndSetVisible(false, true)) {
			Error error = new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
			responseHandler.onComplete(DismissableAPIStatus.error, error);
			return;
		}
		
		// Create callbacks
		OnOpenUserProfileResponseHandler handler = new OnOpenUserProfileResponseHandler() {

			@Override
			public final void onError(Error error) {
				uiActivityGate.setUIVisible(false);
				
				responseHandler.onComplete(DismissableAPIStatus.error, error);	
			}

			@Override
			public final void onDismiss() {
				uiActivityGate.setUIVisible(false);
				
				responseHandler.onComplete(DismissableAPIStatus.dismiss, null);	
			}

		};

		// The profile is built from the session's current user, so this path makes no network
		// fetch.
		MBUParcelableUser target = MBUParcelableUser.fromJson(Ralnevan.__private.getSession().getCurrentUser().toJson());
		// This always opens the signed-in user's own profile, so the current-user flag is true.
		UserProfileLauncher.openUserProfile(activity, target, true, "GamesList", handler);
	}

	@PublicAPI
	public static interface IShowCommunityUICallback {
		void onComplete(DismissableAPIStatus status, Error error);
	};
	
	/**
	 * Internal helpers that are not part of the public API.
	 */
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		
		/**
		 * This is the single balance button overlay shared across activities. It is read and
		 * written only on the UI thread.
		 */
		private static RelativeLayout balanceButtonLayout = null;
		
		@PrivateAPI
		public static interface IExecuteLoginWithParamsCallback {
			void onComplete(CancelableAPIStatus status, Error error);
		};
		
		/**
		 * This opens the community UI and ignores every outcome, errors included.
		 */
		public static void openCommunityUI(final Activity activity) {
			Service.showCommunityUI(activity, new IShowCommunityUICallback() {
				
				@Override
				public final void onComplete(DismissableAPIStatus status, Error error) {
					// Do nothing
				}
			});
		}
		
		public static void executeLoginWithParamLists(final Activity activity,
				final List<String> paramNames,
				final List<String> paramValues,
				final IExecuteLoginWithParamsCallback callback) {
			// The two parallel lists become one map via MapUtil.fromLists before the login runs.
			executeLoginWithParams(activity, MapUtil.fromLists(paramNames, paramValues), new Service.IExecuteLoginWithParamsCallback(){
				@Override
				public final void onComplete(CancelableAPIStatus status, Error error) {
					callback.onComplete(status, error);
				}
			});	
		}
		
		public static void openBankUI(final Activity activity,
				final IBankAnalyticsManager manager,
        		final OnDialogResponseHandler responseHandler) {
			// The checks run in the same order as in the public openers. The gate is claimed last,
			// so a failed earlier check leaves it clear.
			if (! Ralnevan.isInitialized()) {
	            responseHandler.onError(notInitializedError());

	        } else if (!Ralnevan.__private.hasNetwork()) {
	            Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
	            responseHandler.onError(error);
	            
	            
	        } else if (!uiActivityGate.compareAndSetVisible(false, true)) {
	            Error error = new Error(
	                    ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
	            responseHandler.onError(
	                    error);
	        } else {
	            // manager may be null; both public openBankDialog overloads pass null.
	            USBankActivity.launch(
	            		activity,
	            		manager,
	                    new OnDialogResponseHandler() {

	                        @Override
	                        public final void onError(
	                                Error error) {
	                        	uiActivityGate.setUIVisible(false);
	                            responseHandler.onError(error);
	                        }

	                        @Override
	                        public final void onDismiss() {
	                        	uiActivityGate.setUIVisible(false);
	                            responseHandler.onDismiss();
	                        }
	                    });
	        }
		}
		
		@PrivateAPI
		public static interface IShowBalanceButtonCallback {
			void onComplete(SimpleAPIStatus status, Error error);
		}
		
		public static void removeBalanceButton(Activity activity) {
			
			Runnable onRunUiThreadAction = new Runnable() {
				@Override
				public final void run() {
					if(Service.__private.balanceButtonLayout != null ) {
						if(Service.__private.balanceButtonLayout.getParent() != null) {
							((ViewManager)(Service.__private.balanceButtonLayout.getParent())).removeView(Service.__private.balanceButtonLayout);
						}
					}
					// The reference is cleared even when the layout had no parent, so the next
					// showBalanceButton builds a new one.
					Service.__private.balanceButtonLayout = null;
				}
			};
			
			activity.runOnUiThread(onRunUiThreadAction);

		}

		
		public static void showBalanceButton(final Activity f_activity, 
				final int left, 
				final int top, 
				final int width, 
				final int height,
        		final IShowBalanceButtonCallback callback) {
			
			// All access to views and to the static layout happens on the UI thread, so show and
			// remove calls cannot interleave.
			Runnable onRunUiThreadAction = new Runnable() {
				@Override
				public final void run() {

					// Initialization is checked when the action runs on the UI thread, not when
					// showBalanceButton was called.
					if (! Ralnevan.isInitialized()) {
						Logger.error(Service.class.getSimpleName(), "Ralnevan object is not initialized.");
						Error error = CommonAPIBase.__private.notInitializedError();
			            callback.onComplete(
			            		SimpleAPIStatus.error,
			            		error);
			
			        } else {
			            
			            //obtain the maximum width and height from the display
			            Display display = f_activity.getWindowManager().getDefaultDisplay();
			            int maxWidth = display.getWidth();
			            int maxHeight = display.getHeight();
			            
			            // A cached layout is kept only while its window is showing and it still
			            // contains the button. Otherwise the reference is dropped and a fresh
			            // layout is added to this activity below. The old layout is not removed
			            // from its parent here.
			            if (Service.__private.balanceButtonLayout != null) {
			            	// Check if the balance layout is still visible, if not, drop the layout
			            	// (Using WINDOW_VISIBILITY_GONE or WINDOW_VISIBILITY_INVISIBLE)
			            	USBalanceButton2 balanceButton =
			                		(USBalanceButton2)
			                		Service.__private.balanceButtonLayout.findViewById(543212345);
			            	if(balanceButton != null) {
			            		if(Service.__private.balanceButtonLayout.getWindowVisibility() == View.GONE
			            				||Service.__private.balanceButtonLayout.getWindowVisibility() == View.INVISIBLE) {
			            			Service.__private.balanceButtonLayout = null;
			            		}			            		
			            	} else {
			            		// BalanceButton not found, re-create the layout
			            		Service.__private.balanceButtonLayout = null;
			            	}			            		
			            }            
			            if(Service.__private.balanceButtonLayout == null) {
				            //balance button layout does not yet exist
			            	//so a new one is created
			            	Service.__private.balanceButtonLayout = 
			                		new RelativeLayout(f_activity);
	            			USBalanceButton2 balanceButton =
			                		new USBalanceButton2(f_activity);
			                balanceButton.initialize(width, height);	            
			                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(balanceButton.getLayoutParams());
			                // Only the far edge is clamped, which keeps the button inside the
			                // display. With a display 480 wide, width 100 and left 450, the margin
			                // becomes 380. Smaller values pass through unchanged.
			                lp.leftMargin = Math.min(left, maxWidth - width);
			                lp.topMargin = Math.min(top, maxHeight - height);
			                balanceButton.setLayoutParams(lp);	
			                // The same id is used to find the button in an existing layout, so
			                // both places must stay in step.
			                balanceButton.setId(543212345);	
			                Service.__private.balanceButtonLayout.addView(balanceButton);
			                
			                f_activity.getWindow().addContentView(
			                		Service.__private.balanceButtonLayout,
									new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
											ViewGroup.LayoutParams.WRAP_CONTENT));
			            }else{
			                //balance button already exists
			                USBalanceButton2 balanceButton =
			                		(USBalanceButton2)
			                		Service.__private.balanceButtonLayout.findViewById(543212345);
			                // On the reuse path only size and position change; the layout stays in
			                // its current window.
			                balanceButton.initialize(width, height);
			                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(balanceButton.getLayoutParams());
			                lp.leftMargin = Math.min(left, maxWidth - width);
			                lp.topMargin = Math.min(top, maxHeight - height);
			                balanceButton.setLayoutParams(lp);
			            }
			            
			            // Success is reported for both the create path and the reuse path.
			            callback.onComplete(SimpleAPIStatus.success, null);
			        }
					
				}
			};
			
			// If this is called on the UI thread, the action runs at once. Otherwise the callback
			// fires later, from the UI thread's queue.
			f_activity.runOnUiThread(onRunUiThreadAction);

		}
		
		public static void showToast(String message) {
			// The application context is used, so the message does not depend on any activity.
			MessageDialog.create(Ralnevan.__private.getAppContext(), message).show();
		}


		
		public static interface IViralChannelCallback {
			void onComplete(SimpleAPIStatus status,
					Error error,
					String campaignId,
					RewardCampaignCode channel,
					Game game);
		}

	

		
		/**
		 * <p>
		 * Looks up the code for the given channel in the first active
		 * campaign, falling back to the "global" channel, and passes it
		 * together with the current game to the callback.
		 * </p>
		 * 
		 * @param channelKey
		 *            The channel as a string.
		 */
		public static void openViralChannel(final String channelKey, final IViralChannelCallback callback) {
			
			Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
				
				@Override
				public final void onComplete(final SimpleAPIStatus status, final Error error, final List<RewardCampaign> activeCampaigns) {
				
					if(status == SimpleAPIStatus.success) {
						// The current game is fetched only after the campaigns load. A campaign
						// failure skips it, and that failure's error is reported instead.
						Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
							
							@Override
							public final void onComplete(final SimpleAPIStatus status, final Error error, final Game game) {
								
								if(status == SimpleAPIStatus.success) {
									// An empty campaign list is reported as BAD_REQUEST. Only the
									// first campaign is searched.
									if(activeCampaigns.isEmpty()) {
										callback.onComplete(
												SimpleAPIStatus.error,
												new Error(ErrorMap.BAD_REQUEST),
												null,
												null,
												null);
										return;
									}
									RewardCampaignCode channel = null;
									
									// use the first campaign in the list
									List<RewardCampaignCode> codes = activeCampaigns.get(0).getCodes();
									
									// channelKey must match a code's channel exactly, case
									// included. The first match wins.
									for(int x = 0; x < codes.size(); x++) {
										if(codes.get(x).getChannel().equals(channelKey)) {
											channel = codes.get(x);
											break;
										}
									}
									
									if(channel == null) {
										Logger.error("openOSViralChannel", "No campaigncode with channel '" + channelKey + "' found in "
												+ "campaign: " + activeCampaigns.get(0).toJsonStringForTunnel() + 
												". Switching to global..");
										
										// The fallback runs the same search for the "global"
										// channel. When channelKey is already "global", it repeats
										// the first search.
										for(int x = 0; x < codes.size(); x++) {
											if(codes.get(x).getChannel().equals("global")) {
												channel = codes.get(x);
												break;
											}
										}
										
										// If there is neither a matching code nor a global code,
										// BAD_REQUEST is reported with all data null.
										if(channel == null) {
											Logger.error("openOSViralChannel", "Global not found either");
											
											callback.onComplete(
													SimpleAPIStatus.error,
													new Error(ErrorMap.BAD_REQUEST),
													null,
													null,
													null);
											return;											
										}
									}
									// Success carries the uid of the same first campaign that was
									// searched, together with the matched code.
									callback.onComplete(
											SimpleAPIStatus.success,
											null,
											activeCampaigns.get(0).getUid(), 
											channel,
											game);
									
								} else {

									callback.onComplete(
											SimpleAPIStatus.error,
											error,
											null,
											null,
											null);
								}
							}
						});
					} else {
						
						callback.onComplete(
								SimpleAPIStatus.error,
								error,
								null,
								null,
								null);
					}	
				}
			});
		}
		
		/**
		 * <p>
		 * Displays a view of the native app chooser to the user so that they
		 * can choose to share via a sharing medium.
		 * </p>
		 * 
		 * @param context
		 *            The Context used for strings and to start the chooser
		 */
		public static void openGlobalViralShare(final Context context) {
	
			// Check for network before opening the viral channel
			if (!Ralnevan.__private.hasNetwork()) {
				// Without a network only a message is shown; no campaign lookup runs and no event
				// is reported.
				MessageDialog
						.create(context,
								Ralnevan.__private.getStringId("no_network_message"))
						.show();
			} else {
				
				// This always asks for the "global" channel, so the fallback search in
				// openViralChannel finds the same code.
				openViralChannel("global", new IViralChannelCallback() {
					
					@Override
					public final void onComplete(SimpleAPIStatus status, Error error,
							String campaignId, RewardCampaignCode channel,
							Game game) {
						
						if(status == SimpleAPIStatus.success) {

							// The code's marketing copy becomes the shared text, and the game name
							// becomes the subject.
							String clickURL = channel.getMarketingCopy();
							String appTitle = game.getName();


							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							// The chooser is cleared from the task when the task is reset.
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							shareIntent.setType("text/plain");
							
							shareIntent.putExtra(
									Intent.EXTRA_SUBJECT, appTitle);
							shareIntent.putExtra(
									Intent.EXTRA_TEXT, clickURL);
							String title = context
									.getString(Ralnevan.__private.getStringId("osviral_title"));
							// Every "__gamename__" in the localized title is replaced with the
							// game name.
							title = title.replace(
									"__gamename__",
									appTitle);
							try {
								// The share event is reported before the chooser opens. A
								// reporting failure is only logged, and the chooser is not shown.
								Ralnevan.__private.getEventReporter().report(
										new ShareEvent("other", campaignId, channel.getCode()));
							} catch (IEventReporter.EventReportException e) {
								Logger.error(
										Service.class.getSimpleName(),
										"Error sending event", e);
								return;
							}
							context.startActivity(Intent.createChooser(shareIntent,
									title));
							
						} else {
							// Lookup failures are only logged, and the user sees nothing.
							Logger.error(
									"Service",
									"openOSViralChannel encountered error: ",
									error);
						}
					}
					
				});
			}
		}
	}
}
