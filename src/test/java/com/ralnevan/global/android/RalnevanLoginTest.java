/*
 * Covers the account calls of Ralnevan.__private against the test server, mostly through one
 * pattern. call makes a request with a recording Answer and waits for its reply, and the test then
 * reads the status, error and payload by argument position 0, 1 and 2. Tests that check side
 * effects register notification observers and login or logout listeners through observe. All of
 * these write into one list, so their order can be asserted, and forget undoes the registration
 * after each test. Server-side effects are read from GameHost.server's user records and database.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.ralnevan.global.android.Ralnevan.__private;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.test.Answer;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.social.LoginRegHandler.SessionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, logout and the account calls of Ralnevan.__private, from the example game's start. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class RalnevanLoginTest {

	/**
	 * One shared log of notification names and listener calls in arrival order. It is compared as
	 * a whole string, so an extra or missing entry fails the test.
	 */
	private final List<String> seen = new ArrayList<String>();
	/**
	 * Kept so forget removes exactly the observers this test added.
	 */
	private final List<Observer> observers = new ArrayList<Observer>();
	/**
	 * One listener serves both login and logout and writes a fixed label into seen.
	 */
	private final ActivityLifeCycleListener listener = new ActivityLifeCycleListener() {
		@Override public void onRalnevanLogin() { seen.add("login listener"); }
		@Override public void onUserLogout() { seen.add("logout listener"); }
	};

	/** Records the named notifications and the login and logout listener calls in "seen". */
	private void observe(String name) {
		// Each test here calls observe only once, so seen gets one entry per notification and one
		// per listener call.
		observers.add(NotificationCenter.__private.getInstance().addObserver(name, n -> seen.add(n.name())));
		__private.addLoginListener(listener);
		__private.addLogoutListener(listener);
	}

	/**
	 * Runs even when a test fails, so observers and listeners on the shared NotificationCenter and
	 * __private do not leak into later tests.
	 */
	@After
	public void forget() {
		for (Observer o : observers) {
			NotificationCenter.__private.getInstance().removeObserver(o);
		}
		__private.removeLoginListener(listener);
		__private.removeLogoutListener(listener);
	}

	/** Makes one call with a recording callback and waits for its answer. */
	private static <T> Answer<T> call(Class<T> type, Consumer<T> call) {
		Answer<T> answer = new Answer<T>(type);
		call.accept(answer.callback);
		answer.await();
		return answer;
	}

	/**
	 * Only meaningful for error answers: if the second argument is null this throws
	 * NullPointerException.
	 */
	private static int code(Answer<?> answer) {
		return ((Error) answer.arg(1)).getCode();
	}

	@Test
	public void loginSetsUserNotifiesAndShowsTheUserUpdates() throws Exception {
		GameHost.startGame();
		// Puts one entry in the orphaned-receipt store before login. The receipt JSON is the key
		// and its signature is the value. The wait further down expects login to check this
		// receipt and remove it.
		SharedPreferences orphans = RuntimeEnvironment.getApplication()
				.getSharedPreferences("RalnevanWWNativeSdkOrphanedData", 0);
		orphans.edit().putString("{\"orders\":[]}", "sig").commit();
		observe("UserLogin");
		GameHost.login("alice", "alice-pass");
		assertEquals("1001", __private.getSession().getCurrentUser().getId());
		assertTrue(__private.isLoggedIn());
		// Awaited because the listener may run after login returns. The expected order is the
		// notification first, then the listener.
		GameHost.await("login listeners", () -> seen.size() == 2);
		assertEquals("[UserLogin, login listener]", seen.toString());

		// the user's pending update was fetched and the message-queue shard shows it
		GameHost.await("update alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reward", shadowOf(alert).getTitle().toString());
		// The update shown in the alert has also been removed from alice's record on the server.
		assertFalse(GameHost.server().user("alice").has("updates"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.idle();

		// the receipt left unverified was checked again, and events now carry the user
		GameHost.await("orphaned receipt checked", () -> orphans.getAll().isEmpty());
		__private.recordEvent("afterLogin");
		GameHost.await("event", () -> !GameHost.events("afterLogin").isEmpty());
		// The recorded event carries alice's id 1001 as a number, while the session above gives it
		// as the string "1001".
		assertEquals(1001, GameHost.events("afterLogin").get(0).getInt("userId"));
	}

	@Test
	public void loginRefusedOrBeforeInitializeReportsTheError() throws Exception {
		GameHost.startGame();
		observe("UserLogin");
		Answer<__private.ILoginWithUsernameAndPasswordCallback> wrong = call(__private.ILoginWithUsernameAndPasswordCallback.class,
				cb -> __private.loginWithUsernameAndPassword("alice", "wrong", cb));
		// A wrong password answers with error code 100. It must leave no user set and fire no
		// notification or listener, hence the empty seen.
		assertEquals(SimpleAPIStatus.error, wrong.arg(0));
		assertEquals(100, code(wrong));
		assertNull(__private.getSession().getCurrentUser());
		assertEquals("[]", seen.toString());

		// After endProcess the SDK is no longer initialized, so the same correct login must fail
		// with RALNEVAN_NOT_INITIALIZED.
		GameHost.endProcess();
		Answer<__private.ILoginWithUsernameAndPasswordCallback> early = call(__private.ILoginWithUsernameAndPasswordCallback.class,
				cb -> __private.loginWithUsernameAndPassword("alice", "alice-pass", cb));
		assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), code(early));
	}

	@Test
	public void logoutClearsSessionNotifiesAndRunsListeners() throws Exception {
		GameHost.startGame();
		GameHost.login("alice", "alice-pass");
		observe("UserLogout");
		__private.logout();
		// Logout keeps the same order as login: the notification first, then the listener.
		GameHost.await("logout", () -> seen.size() == 2);
		assertEquals("[UserLogout, logout listener]", seen.toString());
		assertFalse(__private.isLoggedIn());

		// the session can no longer be restored
		assertEquals("onError", call(SessionCallback.class, cb -> __private.loginWithExistingSession(cb)).method());
	}

	@Test
	public void registerUserLogsTheNewUserIn() throws Exception {
		GameHost.startGame();
		Answer<__private.IRegisterUserCallback> a = call(__private.IRegisterUserCallback.class,
				cb -> __private.registerUser("erin", "erin-pass", "erin@example.com", 1, cb));
		// Success alone is not enough: the email must be stored on the server and the session user
		// must become erin.
		assertEquals(SimpleAPIStatus.success, a.arg(0));
		assertEquals("erin@example.com", GameHost.server().user("erin").getString("email"));
		GameHost.await("session user", () -> __private.getSession().getCurrentUser() != null);
		assertEquals("erin", __private.getSession().getCurrentUser().getNickname());
	}

	@Test
	public void registerGuestLogsAGuestIn() throws Exception {
		GameHost.startGame();
		Answer<__private.IRegisterGuestUserCallback> a = call(__private.IRegisterGuestUserCallback.class,
				cb -> __private.registerGuestUser(cb));
		assertEquals(SimpleAPIStatus.success, a.arg(0));
		GameHost.await("session user", () -> __private.getSession().getCurrentUser() != null);
		String id = __private.getSession().getCurrentUser().getId();
		// Guests are stored under their id in the server's users table, with lite set to true.
		assertTrue(GameHost.server().db().getJSONObject("users").getJSONObject(id).getBoolean("lite"));

		// the guest upgrades to a full account and goes on under its new name
		assertEquals(SimpleAPIStatus.success, call(__private.IUpgradeGuestUserCallback.class,
				cb -> __private.upgradeGuestUser("quill_77", "quill-pass", "quill@example.com", 1, cb)).arg(0));
		// Checked right after the callback without a wait, so the upgrade must have renamed the
		// session user by the time it answers.
		assertEquals("quill_77", __private.getSession().getCurrentUser().getNickname());
	}

	@Test
	public void freeGamernameAndEmailPass() throws Exception {
		GameHost.startGame();
		// A name and an address that are not on the server pass both checks. The refusals for
		// taken ones are in the last test.
		assertEquals(SimpleAPIStatus.success, call(__private.ITestRemoteGamernameCallback.class,
				cb -> __private.testRemoteGamername("newbie", cb)).arg(0));
		assertEquals(SimpleAPIStatus.success, call(__private.ITestRemoteEmailAddressCallback.class,
				cb -> __private.testRemoteEmailAddress("newbie@example.com", cb)).arg(0));
	}

	@Test
	public void passwordResetReachesTheServer() throws Exception {
		GameHost.startGame();
		assertEquals(SimpleAPIStatus.success, call(__private.IForgotPasswordForEmailCallback.class,
				cb -> __private.forgotPasswordForEmail("bob@example.com", cb)).arg(0));
		// The reset leaves a password_reset mark on bob's server record. An unknown address fails
		// instead, as the last test shows.
		assertTrue(GameHost.server().user("bob").has("password_reset"));
	}

	@Test
	public void deviceCountsTheUsersThatLoggedInOnIt() throws Exception {
		GameHost.startGame();
		GameHost.login("alice", "alice-pass");
		Answer<__private.IGetNumberOfDeviceAssociatedUsersCallback> a = call(
				__private.IGetNumberOfDeviceAssociatedUsersCallback.class,
				cb -> __private.getNumberOfDeviceAssociatedUsers(cb));
		// The third argument lists the users that logged in on this device. Only alice has, so the
		// count is 1 and her gamertag is first.
		assertEquals(1, ((JSONObject) a.arg(2)).getInt("count"));
		assertEquals("alice", ((JSONObject) a.arg(2)).getJSONArray("users").getJSONObject(0).getString("gamertag"));
	}

	@Test
	public void authorizeTokenForTheUser() throws Exception {
		GameHost.startGame();
		GameHost.login("alice", "alice-pass");
		Answer<__private.IAuthorizeTokenCallback> a = call(__private.IAuthorizeTokenCallback.class,
				cb -> __private.authorizeToken("page-token", cb));
		assertEquals(SimpleAPIStatus.success, a.arg(0));
		// The returned string is only checked to be non-empty. On the server, the page token now
		// maps to alice's id 1001.
		assertFalse(((String) a.arg(2)).isEmpty());
		assertEquals("1001", GameHost.server().db().getJSONObject("tokens").getString("page-token"));
	}

	@Test
	public void accountCallsReportTheServersRefusals() throws Exception {
		// bob already exists on the test server, so four checks follow. Registering that name
		// fails. The name check fails with LOGINREG_NAME_TAKEN and a non-empty list in the third
		// argument. His email is refused. A reset for an unknown address also fails.
		GameHost.startGame();
		assertEquals(SimpleAPIStatus.error, call(__private.IRegisterUserCallback.class,
				cb -> __private.registerUser("bob", "x-pass", "x@example.com", 1, cb)).arg(0));
		Answer<__private.ITestRemoteGamernameCallback> taken = call(__private.ITestRemoteGamernameCallback.class,
				cb -> __private.testRemoteGamername("bob", cb));
		assertEquals(ErrorMap.LOGINREG_NAME_TAKEN.getCode(), code(taken));
		assertFalse(((List<?>) taken.arg(2)).isEmpty());
		assertEquals(SimpleAPIStatus.error, call(__private.ITestRemoteEmailAddressCallback.class,
				cb -> __private.testRemoteEmailAddress("bob@example.com", cb)).arg(0));
		assertEquals(SimpleAPIStatus.error, call(__private.IForgotPasswordForEmailCallback.class,
				cb -> __private.forgotPasswordForEmail("nobody@example.com", cb)).arg(0));
	}
}
