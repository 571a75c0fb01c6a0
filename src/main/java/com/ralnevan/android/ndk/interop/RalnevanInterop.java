/*
 * Runs SDK initialization on the Activity's UI thread while the calling thread waits for it, then
 * rethrows any caught initialization failure there as an IllegalStateException.
 */
package com.ralnevan.android.ndk.interop;

import android.app.Activity;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.util.concurrent.Semaphore;

public class RalnevanInterop {
	
	private static final String TAG = "RalnevanInterop";

	/**
	 * Static; each call overwrites it with the latest Activity.
	 */
	private static Activity mActivity = null;

	public static void Ralnevan_initialize(final Activity activity, final ServerMode serverMode,
	        final String appId, final String appVersion, final String consumerKey, final String consumerSecret) {
		mActivity = activity;

		// One permit, taken immediately, so the second acquire waits until the UI runnable
		// releases it.
		final Semaphore semaphore = new Semaphore(1, false);
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
		}

		// Lets the anonymous runnable hand a caught exception back to the waiting thread.
		final Exception[] failure = new Exception[1];
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
	                Ralnevan.getInstance().initialize(activity, serverMode, appId, appVersion, consumerKey, consumerSecret);
                } catch (IEventReporter.EventReportException e) {
                	failure[0] = e;
                } catch (InvalidParameterException e) {
                	failure[0] = e;
                }
				semaphore.release();
			}
		});

		// Block the calling thread until initialization on the UI thread has finished.
		boolean acquired = false;
		// Interrupts are swallowed and the acquire retried, so the method never returns before the
		// runnable releases.
		while (!acquired) {
			try {
				semaphore.acquire();
				acquired = true;
			} catch (InterruptedException e) {
			}
		}

		if (failure[0] != null) {
			throw new IllegalStateException("Ralnevan initialization failed", failure[0]);
		}
	}
}
