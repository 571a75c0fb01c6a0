/*
 * Exercises the SDK's own activities when the process dies under them and when the network is
 * gone. openLoginScreenAndEndProcess opens the login screen as the SDK starts it, saves that
 * screen's instance state, ends the process and returns the bundle, handing back the start intent
 * through a one-element array. With an unchanged bundle, the rebuilt screen must bring the SDK
 * back as it was. With a bundle marked by another appVersionCode, it must leave the SDK down and
 * start the game's launcher activity. The friend picker test expects a finish, a toast and a
 * NETWORK_UNAVAILABLE error when no network is active.
 */
package com.ralnevan.global.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The SDK's own screens: restore after a process restart, and the network check on creation. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class RalnevanActivityTest {

	/** The login screen as the SDK starts it, its saved state, and then the end of the process. */
	private Bundle openLoginScreenAndEndProcess(Intent[] intent) throws Exception {
		GameHost.startGame();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The login callback is never awaited; the test only needs the intent started from host.
		Ralnevan.__private.showLoginDialog(host, new Answer<OnLoginResponseHandler>(OnLoginResponseHandler.class).callback);
		intent[0] = shadowOf(host).getNextStartedActivity();
		Bundle saved = new Bundle();
		// setup brings the screen fully up, so saveInstanceState records what the screen stores
		// for a restart.
		Robolectric.buildActivity(RalnevanWebViewActivity.class, intent[0]).setup().saveInstanceState(saved);
		GameHost.endProcess();
		// Confirms that endProcess left the SDK uninitialized, so any later initialization must
		// come from the restore.
		assertFalse(Ralnevan.isInitialized());
		return saved;
	}

	@Test
	public void screenRestoresTheSdkFromItsSavedState() throws Exception {
		// A one-element array lets the helper hand back the start intent alongside the bundle it
		// returns.
		Intent[] intent = new Intent[1];
		Bundle saved = openLoginScreenAndEndProcess(intent);
		Activity again = Robolectric.buildActivity(RalnevanWebViewActivity.class, intent[0]).setup(saved).get();
		// The SDK is initialized again from the saved state alone, with the example game's app key
		// and development mode.
		assertTrue(Ralnevan.isInitialized());
		assertEquals("stub-app-key", Ralnevan.getInstance().getAppKey());
		assertEquals(ServerMode.DEVELOPMENT, Ralnevan.getInstance().getServerMode());
		assertFalse(again.isFinishing());
		// No activity was started, so the screen stays open and does not send the player
		// elsewhere.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void stateSavedByAnotherBuildRestartsTheGame() throws Exception {
		Intent[] intent = new Intent[1];
		Bundle saved = openLoginScreenAndEndProcess(intent);
		// Raising the saved version code by one makes the bundle look as if another build saved
		// it.
		saved.putInt("appVersionCode", saved.getInt("appVersionCode") + 1);
		ComponentName game = GameHost.gameAsLauncher();
		// Only create runs; that is enough for the screen to start the launcher activity and leave
		// the SDK down.
		Activity again = Robolectric.buildActivity(RalnevanWebViewActivity.class, intent[0]).create(saved).get();
		assertFalse(Ralnevan.isInitialized());
		assertEquals(game, shadowOf(again).getNextStartedActivity().getComponent());
	}

	@Test
	public void withoutNetworkTheScreenReportsAndShowsTheMessage() throws Exception {
		Activity game = GameHost.startGame().get();
		GameHost.login("alice", "alice-pass");
		Answer<Service.IOpenFriendPickerCallback> a = new Answer<Service.IOpenFriendPickerCallback>(Service.IOpenFriendPickerCallback.class);
		Service.openFriendPicker(game, 2, a.callback);
		Intent[] intent = new Intent[1];
		GameHost.await("picker start", () -> (intent[0] = shadowOf(game).getNextStartedActivity()) != null);
		// Clearing the active network before the picker is created makes its check on creation
		// fail.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity picker = Robolectric.buildActivity(USFriendPickerActivity.class, intent[0]).create().get();
		assertTrue(picker.isFinishing());
		assertEquals("No network connection. Please try again later.", ShadowToast.getTextOfLatestToast());
		// The openFriendPicker callback answers once the picker gives up, carrying
		// NETWORK_UNAVAILABLE as its error.
		a.await();
		assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), ((Error) a.arg(1)).getCode());
	}
}
