/*
 * Returns leaderboard and score results from the SDK to native code. Each nested proxy implements
 * one public Leaderboard callback interface and keeps the two native handles it was constructed
 * with. In onComplete it calls the static native method of the same name with those handles,
 * followed by the SDK's arguments in their received order. Proxies hold no shared state, and the
 * handles are returned verbatim, so the native objects behind them must outlive the pending
 * request.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;

import java.util.List;

public class GameLeaderboardProxies {

	/**
	 * Single-leaderboard lookup; the GameLeaderboard object is passed through as received.
	 */
	public static class getLeaderboardForIdCallback_Proxy implements Leaderboard.IGetLeaderboardCallback {

		private static final String TAG = "getLeaderboardForIdCallback_Proxy";
		/**
		 * Opaque native callback handle; Java only stores and returns it.
		 */
		private long pCallback;
		/**
		 * Opaque native result handle, returned with pCallback on completion.
		 */
		private long pResult;

		public getLeaderboardForIdCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard) {
			// Hands off synchronously: any work on the result happens inside the native call, on
			// the thread the SDK used to call onComplete.
			getLeaderboardForIdCallback(pCallback, pResult, status, error, leaderboard);
		}
	}

	/**
	 * Batch lookup by ids; the whole list goes to native code in one call rather than element by
	 * element.
	 */
	public static class getLeaderboardsForIdsCallback_Proxy implements Leaderboard.IGetLeaderboardsCallback {

		private static final String TAG = "getLeaderboardsForIdsCallback_Proxy";
		private long pCallback;
		private long pResult;

		public getLeaderboardsForIdsCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
			getLeaderboardsForIdsCallback(pCallback, pResult, status, error, leaderboards);
		}
	}

	/**
	 * Same payload type as the batch lookup but bound to the all-leaderboards interface and a
	 * separate native entry point.
	 */
	public static class getAllLeaderboardsCallback_Proxy implements Leaderboard.IGetAllLeaderboardsCallback {

		private static final String TAG = "getAllLeaderboardsCallback_Proxy";
		private long pCallback;
		private long pResult;

		public getAllLeaderboardsCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
			getAllLeaderboardsCallback(pCallback, pResult, status, error, leaderboards);
		}
	}

	/**
	 * Forwards a list of Score objects for a leaderboard.
	 */
	public static class getScoresForLeaderboardCallback_Proxy implements Leaderboard.IGetScoresCallback {

		private static final String TAG = "getScoresForLeaderboardCallback_Proxy";
		private long pCallback;
		private long pResult;

		public getScoresForLeaderboardCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, List<Score> scores) {
			getScoresForLeaderboardCallback(pCallback, pResult, status, error, scores);
		}
	}

	/**
	 * Same shape as the scores proxy but routed to its own native method, so native code can tell
	 * friends' scores apart by entry point.
	 */
	public static class getFriendsScoresForLeaderboardCallback_Proxy implements Leaderboard.IGetFriendsScoresCallback {

		private static final String TAG = "getFriendsScoresForLeaderboardCallback_Proxy";
		private long pCallback;
		private long pResult;

		public getFriendsScoresForLeaderboardCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, List<Score> scores) {
			getFriendsScoresForLeaderboardCallback(pCallback, pResult, status, error, scores);
		}
	}

	/**
	 * Forwards a single Score for a leaderboard.
	 */
	public static class getScoreForLeaderboardCallback_Proxy implements Leaderboard.IGetScoreCallback {

		private static final String TAG = "getScoreForLeaderboardCallback_Proxy";
		private long pCallback;
		private long pResult;

		public getScoreForLeaderboardCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, Score score) {
			getScoreForLeaderboardCallback(pCallback, pResult, status, error, score);
		}
	}

	/**
	 * After the current user's score is updated, the SDK reports a Score, which is forwarded
	 * unchanged.
	 */
	public static class updateCurrentUserScoreForLeaderboardCallback_Proxy implements Leaderboard.IUpdateCurrentUserScoreCallback {

		private static final String TAG = "updateCurrentUserScoreForLeaderboardCallback_Proxy";
		private long pCallback;
		private long pResult;

		public updateCurrentUserScoreForLeaderboardCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error, Score score) {
			updateCurrentUserScoreForLeaderboardCallback(pCallback, pResult, status, error, score);
		}
	}

	/**
	 * Deletion reports only status and error, so its native counterpart takes no payload argument.
	 */
	public static class deleteCurrentUserScoreForLeaderboardCallback_Proxy implements Leaderboard.IDeleteCurrentUserScoreCallback {

		private static final String TAG = "deleteCurrentUserScoreForLeaderboardCallback_Proxy";
		private long pCallback;
		private long pResult;

		public deleteCurrentUserScoreForLeaderboardCallback_Proxy(long cbPtr, long resPtr) {
			pCallback = cbPtr;
			pResult = resPtr;
		}

		@Override
		public void onComplete(SimpleAPIStatus status, Error error) {
			deleteCurrentUserScoreForLeaderboardCallback(pCallback, pResult, status, error);
		}
	}

	/**
	 * Native implementations; the proxies pass their stored handles as the first two parameters.
	 */
	public static native void getLeaderboardForIdCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, GameLeaderboard gl);

	public static native void getLeaderboardsForIdsCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, List<GameLeaderboard> goList);

	public static native void getAllLeaderboardsCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, List<GameLeaderboard> glList);

	public static native void getScoresForLeaderboardCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, List<Score> sList);

	public static native void getFriendsScoresForLeaderboardCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, List<Score> flList);

	public static native void getScoreForLeaderboardCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, Score uw);

	public static native void updateCurrentUserScoreForLeaderboardCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error, Score uw);

	/**
	 * The only native method here without a payload parameter, matching the delete proxy.
	 */
	public static native void deleteCurrentUserScoreForLeaderboardCallback(long pCallback, long pResult,
			SimpleAPIStatus status, Error error);
}
