/*
 * Drives the SDK's start as the example game does it and checks what survives a relaunch or a new
 * process. Most tests start through GameHost.startGame, which leaves the SDK initialized, shows
 * the development-build toast and sends a boot event to the test server. The production test
 * instead initializes by hand and expects no toast. The relaunch tests first log in or register a
 * guest. The broadcast test ends the process before sending the billing intent.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The SDK's start from the example game, and its restore in a new process. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class RalnevanInitializeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Counts the ralnevanBoot events the test server has received, so a wait can tell a first boot
	 * from a second one.
	 */
	private static int boots() {
		return GameHost.events("ralnevanBoot").size();
	}

	@Test
	public void startInitializesReportsBootAndShowsDevelopmentNotice() throws Exception {
		GameHost.startGame();
		assertTrue(Ralnevan.isInitialized());
		assertEquals("Development build: this game uses a test server.", ShadowToast.getTextOfLatestToast());
		// The boot event is awaited because it reaches the server after startGame returns, while
		// the flag and the toast are already set by then.
		GameHost.await("boot event", () -> boots() == 1);
	}

	@Test
	public void productionStartShowsNoDevelopmentNotice() throws Exception {
		GameHost.startServer();
		FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Initializes by hand on a plain FragmentActivity in PRODUCTION mode instead of through
		// the example game. idle lets queued work run, so a toast shown late would still be
		// caught.
		Ralnevan.INSTANCE.initialize(game, ServerMode.PRODUCTION, "stub-app-key", "1.0",
				"example-consumer-key", "example-consumer-secret");
		GameHost.idle();
		assertTrue(Ralnevan.isInitialized());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void relaunchRestoresTheCachedSession() throws Exception {
		GameHost.startGame();
		GameHost.login("alice", "alice-pass");
		// Kept to compare with the token that the relaunched session holds.
		String oauthToken = Ralnevan.__private.getSession().getCredentials().getOAuthToken();
		List<String> seen = new ArrayList<String>();
		// Registered before the relaunch so the restore notification cannot be missed. It is
		// removed in finally so a failed wait leaves no observer on the shared NotificationCenter
		// for later tests.
		Observer o = NotificationCenter.__private.getInstance().addObserver("UserSessionReestablished",
				n -> seen.add(n.name()));
		try {
			GameHost.relaunchGame();
			GameHost.await("restored session", () -> !seen.isEmpty());
		} finally {
			NotificationCenter.__private.getInstance().removeObserver(o);
		}
		// Awaited on its own, as the notification alone does not show that the user is set.
		GameHost.await("session user", () -> Ralnevan.__private.getSession().getCurrentUser() != null);
		assertEquals("1001", Ralnevan.__private.getSession().getCurrentUser().getId());
		assertTrue(Ralnevan.__private.getSession().isLoggedIn());
		// a new login by the cached auth token hands out a new OAuth token
		assertNotEquals(oauthToken, Ralnevan.__private.getSession().getCredentials().getOAuthToken());
	}

	@Test
	public void relaunchOfAGuestWelcomesItBack() throws Exception {
		GameHost.startGame();
		// Registers a guest instead of logging in, so the relaunch has to restore a guest session.
		// The generated nickname is kept to match the welcome toast.
		Answer<Ralnevan.__private.IRegisterGuestUserCallback> guest =
				new Answer<Ralnevan.__private.IRegisterGuestUserCallback>(Ralnevan.__private.IRegisterGuestUserCallback.class);
		Ralnevan.__private.registerGuestUser(guest.callback);
		guest.await();
		assertEquals(SimpleAPIStatus.success, guest.arg(0));
		GameHost.await("guest", () -> Ralnevan.__private.getSession().getCurrentUser() != null);
		String name = Ralnevan.__private.getSession().getCurrentUser().getNickname();

		GameHost.relaunchGame();
		// The expected text is built from the saved nickname, so this passes only when the
		// restored session is the same guest.
		GameHost.await("welcome back", () -> ("Welcome back, " + name + "!").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(name, Ralnevan.__private.getSession().getCurrentUser().getNickname());
	}

	@Test
	public void billingBroadcastRestoresTheSdkInANewProcess() throws Exception {
		GameHost.startGame();
		GameHost.await("first boot", () -> boots() == 1);
		// Ends the process after the first boot so that the broadcast alone must bring the SDK
		// back. A second boot event shows it did, and only then is the billing event expected.
		GameHost.endProcess();
		app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app.getPackageName())
				.putExtra("notification_id", "notify-1"));
		GameHost.await("boot from the saved parameters", () -> boots() == 2);
		GameHost.await("billing event", () -> !GameHost.events("IAPNOTIFY").isEmpty());
	}
}
