package com.ralnevan.android.social.common;

import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Ralnevan Application Data API.
 *
 */
@Deprecated
public final class Appdata {

	/**
	 * OnGetEntriesComplete interface for callback function on getEntries.
	 */
	@Deprecated
	public interface OnGetEntriesComplete {

		/**
		 * Callback function on successful completion.
		 *
		 */
		void onSuccess(HashMap<String,String> entries);

		/**
		 * Callback function on error.
		 *
		 */
		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * This API draws out specified values from the AppData values stored with Ralnevan on behalf of the user.
	 *
	 * @param keys An array of keys to return values for.
	 * @param onComplete A function to be called when getEntries completes.
	 * The entries parameter is a Map of {key: value}.
	 *
	 */
	public static void getEntries(ArrayList<String> keys,
								  final OnGetEntriesComplete onComplete) {
		// Only adapts callback types around the global Appdata call. onComplete is used only
		// inside the handler, so a null onComplete fails when the response arrives, not here.
		com.ralnevan.global.android.social.common.Appdata.getEntries(
				keys,
				new IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler() {
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				// Only the code and description are carried over. Anything else on the global
				// error is dropped.
				com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
				onComplete.onError(newError);
			}
			@Override
			public void onComplete(HashMap<String, String> entries) {
				// The received map is handed on as the same instance, not a copy.
				onComplete.onSuccess(entries);
			}
		});
	}

	/**
	 * OnUpdateEntriesComplete interface for callback function on updateEntries.
	 */
	@Deprecated
	public interface OnUpdateEntriesComplete {

		/**
		 * Callback function on successful completion.
		 *
		 */
		void onSuccess(ArrayList<String> keys);

		/**
		 * Callback function on error.
		 *
		 */
		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * This API stores the specified values in the AppData values stored with Ralnevan on behalf of the user.
	 *
	 * @param entries A Map of the key-value pairs to store.
	 * @param onComplete A function to be called when updateEntries completes.
	 * The keys parameter is an array of the keys which were successfully updated.
	 *
	 */
	public static void updateEntries(HashMap<String,String> entries,
			final OnUpdateEntriesComplete onComplete) {
		com.ralnevan.global.android.social.common.Appdata.updateEntries(
				entries,
				new IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler() {
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
				onComplete.onError(newError);
			}
			@Override
			public void onComplete(ArrayList<String> keys) {
				// Unlike getEntries and deleteEntries, the keys are copied into a new ArrayList
				// before reaching the caller. A null keys list throws NullPointerException here,
				// inside the callback.
				onComplete.onSuccess(new ArrayList<String>(keys));
			}
		});
	}

	/**
	 * OnDeleteEntriesComplete interface for callback function on deleteEntries.
	 */
	@Deprecated
	public interface OnDeleteEntriesComplete {

		/**
		 * Callback function on successful completion.
		 *
		 */
		void onSuccess(ArrayList<String> keys);

		/**
		 * Callback function on error.
		 *
		 */
		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * This API removes the specified  values in the AppData values stored with Ralnevan on behalf of the user.
	 *
	 * @param keys The keys to delete
	 * @param onComplete A function to be called when deleteEntries completes.
	 * On a successful delete, onComplete() will be called with the keys
	 * reported back as deleted.
	 *
	 */
	public static void deleteEntries (ArrayList<String> keys,
			final OnDeleteEntriesComplete onComplete) {
		com.ralnevan.global.android.social.common.Appdata.deleteEntries(
				keys,
				new IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler() {
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
				onComplete.onError(newError);
			}
			@Override
			public void onComplete(ArrayList<String> keys) {
				// The list is passed through as received, without the copy made in updateEntries.
				onComplete.onSuccess(keys);
			}
		});
	}

}
