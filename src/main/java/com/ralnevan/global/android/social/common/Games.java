/*
 * Fetches game records from the games endpoint and wraps device actions on them: checking install
 * state, launching, and opening a store page. getGames and getGame build an ApiClient from
 * Ralnevan's default network request, send a GET, parse the JSON into Game objects and set each
 * one's installed flag through isGameInstalled before handing it on. getGames also waits for a
 * SamsungDistribution instance and, on Samsung devices, drops games not distributed on Samsung
 * Apps. Results and the failures each method catches reach the caller only through its callback
 * interface, with a SimpleAPIStatus and an Error.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.SamsungDistribution;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class Games {
	/**
	 * The whole list is downloaded and paged locally, so start and pageSize are indices into the
	 * returned games array, not server-side paging.
	 */
	public static void getGames(final int pageSize, final int start, final IGetGamesCallback callback) {
		// The request is built and sent inside onCreated, so nothing is fetched until
		// createInstance hands back the instance.
		SamsungDistribution.createInstance(Ralnevan.__private.getAppContext(), new SamsungDistribution.CreateInstanceCallback() {
			
			@Override
			public void onCreated(final SamsungDistribution samsungDist) {
				try {
					ApiClient request = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(2);
					request.setBaseUrl(UrlBuilder.gamesUrl(Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey()));
					HttpRequest httpRequest = new HttpRequest();
					httpRequest.setMethod("GET");
					request.send(httpRequest, new JsonHttpResponseHandler() {
						@Override
						public void onSuccessObject(JSONObject response) {
							Logger.debug("Games", "Response: " + response.toString());
							ArrayList<Game> gameList = new ArrayList<Game>();
							JSONArray games;
							try {
								games = response.getJSONArray("games");
								int totalGames = games.length();
								// Takes indices start to start+pageSize-1, clipped at the array
								// end; for example start=10, pageSize=5 with 12 games visits
								// indices 10 and 11 only, and a start past the end yields an empty
								// page.
								for (int i = start; (i < totalGames && i < start + pageSize); i++) {
									JSONObject gameData = games.getJSONObject(i);
									// on Samsung, skip games that are not distributed on Samsung Apps
									if(SamsungDistribution.isSamsung(Ralnevan.__private.getAppContext()) && !SamsungDistribution.isDistributedOnSamsungApps(Ralnevan.__private.getAppContext(), gameData.getString("app_key"))) {
										continue;
									}
									final Game game = new Game();
									game.setFromJson(gameData);
									// isGameInstalled calls its callback before returning, so the
									// installed flag is already set when the game is added below;
									// a lookup failure counts as not installed.
									isGameInstalled(Ralnevan.__private.getAppContext(), game,
											new IIsGameInstalledCallback() {
												@Override
												public void onComplete(
														SimpleAPIStatus status,
														Error error,
														boolean isInstalled) {
													if (status == SimpleAPIStatus.success) {
														game.setInstalled(isInstalled);
													} else {
														game.setInstalled(false);
													}
												}
									});
									gameList.add(game);
								}
								// Samsung filtering runs after the window is chosen, so count is
								// the number of games actually returned and can be below pageSize
								// even when more games exist.
								callback.onComplete(SimpleAPIStatus.success, null, gameList, start, gameList.size());
							} catch (JSONException e) {
								e.printStackTrace();
								// A missing games array or a malformed entry fails the whole page
								// instead of returning the games parsed so far; 0, 0 stand for
								// start and count on every error path.
								Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
								callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
							}
						}

						@Override
						public void onError(Error error, JSONObject response) {
							Logger.error("RalnevanJsonHttpResponseHandler", "Error response: " + response.toString(), error);
							callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
						}					
					});
				} catch (InvalidCredentialsConfigurationException e) {
					// Bad credentials while building the client are reported as an invalid
					// session, without any request being sent.
					Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
					callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
				}
			}
		});
	}

	/**
	 * gameId is appended to the games URL as a path segment, and the response must hold the record
	 * under a game key; otherwise the JSONException path reports SERVER_UNEXPECTED_RESPONSE.
	 */
	public static void getGame(String gameId, final IGetGameCallback callback) {
		try {
			ApiClient request = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(2);
			request.setBaseUrl(UrlBuilder.gamesUrl(Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey()) + "/" + gameId);
			HttpRequest httpRequest = new HttpRequest();
			httpRequest.setMethod("GET");
			request.send(httpRequest, new JsonHttpResponseHandler() {				
				@Override
				public void onSuccessObject(JSONObject response) {
					Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + response.toString());
					JSONObject data;
					try {
						data = response.getJSONObject("game");
						final Game game = new Game();
						game.setFromJson(data);
						isGameInstalled(Ralnevan.__private.getAppContext(), game,
								new IIsGameInstalledCallback() {
									@Override
									public void onComplete(
											SimpleAPIStatus status,
											Error error,
											boolean isInstalled) {
										// isGameInstalled sets a non-null error only together with
										// error status, so this test behaves like the status test
										// in getGames.
										if (error != null) {
											game.setInstalled(false);
										} else {
											game.setInstalled(isInstalled);
										}
									}
						});
						callback.onComplete(SimpleAPIStatus.success, null, game);
					} catch (JSONException e) {
						e.printStackTrace();
						Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
						callback.onComplete(SimpleAPIStatus.error, error, null);
					}
				}

				@Override
				public void onError(Error error, JSONObject response) {
					Logger.error("RalnevanJsonHttpResponseHandler", "Error response: " + response.toString(), error);
					callback.onComplete(SimpleAPIStatus.error, error, null);
				}					
			});
		} catch (InvalidCredentialsConfigurationException e) {
			Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			callback.onComplete(SimpleAPIStatus.error, error, null);
		}
	}
	
	/**
	 * Uses the running app's own key as the game ID, so this returns the record for the current
	 * app; status, error and game pass through unchanged.
	 */
	public static void getCurrentGame(final IGetCurrentGameCallback callback) {
		getGame(Ralnevan.getInstance().getAppKey(), new IGetGameCallback(){

			@Override
			public void onComplete(SimpleAPIStatus status, Error error,
					Game game) {
				callback.onComplete(status, error, game);
			}});
	}
	
	/**
	 * Answers through the callback before returning. A NameNotFoundException means the package is
	 * absent and still counts as success with false; any other exception becomes an
	 * invalid-argument error, also with false.
	 */
	public static void isGameInstalled(Context context, Game game,
			IIsGameInstalledCallback callback) {
		try {
			context.getPackageManager().getApplicationInfo(game.getPackageName(), 0);
			callback.onComplete(SimpleAPIStatus.success, null, true);
		} catch (PackageManager.NameNotFoundException e) {
			callback.onComplete(SimpleAPIStatus.success, null, false);
		}catch (Exception e) {
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			callback.onComplete(SimpleAPIStatus.error, error, false);
		}
	}
	
	public static void launchGame(Activity activity, Game game,
			final ILaunchGameCallback callback) {
		try {
			// getLaunchIntentForPackage returns null when the package is absent or has no launch
			// activity; the NullPointerException on setFlags then lands in the catch below as an
			// invalid-argument error.
			Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(game.getPackageName());
			// NEW_TASK starts the game in its own task rather than on top of the caller's back
			// stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent); 
			callback.onComplete(SimpleAPIStatus.success, null);
		} catch (Exception e) {
			Logger.error("Games", "Couldn't launch game: ", e);
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			callback.onComplete(SimpleAPIStatus.error, error);
		}
	}
	
	public static void openGameInMarket(Context context, Game game,
			IOpenGameInMarketCallback callback)	{
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri uri = new Uri.Builder()
			.scheme("market")
			.authority("details")
			.appendQueryParameter("id", game.getPackageName())
			.build();
			if(SamsungDistribution.isSamsung(context)) {
				uri = SamsungDistribution.getSamsungAppsUrl(context, game.getPackageName());
			}
			Logger.debug("Games", "Open game in market:" + uri.toString());
			i.setData(uri);
			// Marks the store activity so it is cleared when the task is reset, such as on a
			// relaunch from the home screen.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(i);
			callback.onComplete(SimpleAPIStatus.success, null);
	    } catch (ActivityNotFoundException e) {
	    	// Only a missing handler for the URI is caught here; it is reported as
	    	// GAME_NOT_OPENED_IN_MARKET.
	    	Logger.error("Games", "Couldn't open game in market:", e);
	    	Error error = new Error(ErrorMap.GAME_NOT_OPENED_IN_MARKET, e);
	    	callback.onComplete(SimpleAPIStatus.error, error);
	    }
	}
	
	@PrivateAPI
	public static interface IGetGamesCallback {
		void onComplete(SimpleAPIStatus status, Error error, List<Game> games, int start, int count);
	}
	
	@PrivateAPI
	public static interface IGetGameCallback {
		void onComplete(SimpleAPIStatus status, Error error, Game game);
	}
	
	@PrivateAPI
	public static interface IGetCurrentGameCallback {
		void onComplete(SimpleAPIStatus status, Error error, Game game);
	}
	
	@PrivateAPI
	public static interface IIsGameInstalledCallback {
		void onComplete(SimpleAPIStatus status, Error error, boolean isInstalled);
	}
	
	@PrivateAPI
	public static interface ILaunchGameCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	}
	
	@PrivateAPI
	public static interface IOpenGameInMarketCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	}
}
