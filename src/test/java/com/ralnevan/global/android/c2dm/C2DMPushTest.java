/*
 * Exercises the SDK's push handling end to end. deliver builds a c2dm intent aimed at the app's
 * package and category, adds extras in key/value pairs and sends it as an ordered broadcast that
 * requires the C2D_MESSAGE permission. It then idles the host so the receivers finish.
 * Registration tests check the locally stored registration id and the token the server records for
 * the logged-in user. Receive tests read the posted notification through the notification manager
 * shadow, inflate its content view, and tap its content intent to see which activity starts.
 */
package com.ralnevan.global.android.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.util.ResourceLookup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Google's push service: REGISTRATION and RECEIVE arrive as its ordered broadcasts to the
 * app's package and category, for receivers holding the app's C2D_MESSAGE permission.
 */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class C2DMPushTest {

  /**
   * The same Application the SDK's receivers and services run in, so broadcasts, notifications and
   * started activities all go through one shadow.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Extras alternate key then value: ("id", "n1", "message", "x") gives two extras. An odd count
   * makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
   */
  private void deliver(String action, String... extras) {
    Intent intent = new Intent("com.google.android.c2dm.intent." + action);
    intent.setPackage(app.getPackageName());
    intent.addCategory(app.getPackageName());
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    // Receivers not declared for this permission do not get the broadcast.
    app.sendOrderedBroadcast(intent, app.getPackageName() + ".permission.C2D_MESSAGE");
    // Runs queued work so the receiver and anything it posts have finished before the caller
    // asserts.
    GameHost.idle();
  }

  private JSONObject alicePush() {
    // Null until the server has stored a push entry for the user. The await conditions poll on
    // exactly that.
    return GameHost.server().user("alice").optJSONObject("push");
  }

  private Notification notification(String collapseKey) {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Notifications are looked up by tag, which is the push's collapse key, and id 1. A later push
    // with the same collapse key therefore replaces the earlier one, and an unposted key gives
    // null.
    return shadowOf(nm).getNotification(collapseKey, 1);
  }

  private String text(View view, String id) {
    return ((TextView) view.findViewById(ResourceLookup.getViewId(app, id))).getText().toString();
  }

  /** Taps the notification and returns the activity it started. */
  private Intent tap(String collapseKey) throws Exception {
    // Without this, getNextStartedActivity could return an activity left over from starting the
    // game instead of the one the tap starts.
    shadowOf(app).clearNextStartedActivities();
    notification(collapseKey).contentIntent.send();
    GameHost.idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void initializeRequestsRegistration() throws Exception {
    GameHost.startGame();
    // The first service started after the game starts must be the registration request.
    Intent register = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
    // The push service identifies the requesting app through this PendingIntent extra.
    assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
    assertNotNull(register.getStringExtra("sender"));
  }

  @Test
  public void registrationWhileLoggedInReachesServer() throws Exception {
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    deliver("REGISTRATION", "registration_id", "reg-in");
    // The token upload is asynchronous, so the test polls the server rather than asserting right
    // away.
    GameHost.await("device token", () -> alicePush() != null);
    assertEquals("reg-in", alicePush().getString("token"));
    assertEquals("GCM", alicePush().getString("provider"));
  }

  @Test
  public void registrationWhileLoggedOutReachesServerAfterLogin() throws Exception {
    GameHost.startGame();
    deliver("REGISTRATION", "registration_id", "reg-out");
    // While logged out, the id is only kept on the device; the server gets it after the next
    // login.
    assertEquals("reg-out", C2DMBaseReceiver.__private.getRegistrationId(app));
    GameHost.login("alice", "alice-pass");
    GameHost.await("device token", () -> alicePush() != null);
    assertEquals("reg-out", alicePush().getString("token"));
  }

  @Test
  public void registrationErrorOrUnregisteredIsLoggedAndStoresNothing() throws Exception {
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
    deliver("REGISTRATION", "unregistered", app.getPackageName());
    // Both an error and an unregistered answer leave the stored id as the empty string.
    assertEquals("", C2DMBaseReceiver.__private.getRegistrationId(app));
    String logged = ShadowLog.getLogsForTag("C2DMBaseReceiver").toString();
    assertTrue(logged, logged.contains("Error on registration: SERVICE_NOT_AVAILABLE"));
    assertTrue(logged, logged.contains("Error, unregistered: " + app.getPackageName()));
    // Neither answer sends anything to the server.
    assertNull(alicePush());
  }

  @Test
  public void pushPostsNotificationWithTitleTextAndTime() throws Exception {
    GameHost.startGame();
    // The message arrives form-encoded: "+" and "%21" decode to a space and "!", giving "Your
    // turn!". The collapse key "turn" becomes the notification tag.
    deliver("RECEIVE", "id", "n1", "message", "Your+turn%21", "collapseKey", "turn");
    Notification n = notification("turn");
    // apply inflates the RemoteViews into a real view tree so its text views can be read.
    View view = n.contentView.apply(app, new FrameLayout(app));
    assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
        text(view, "ralnevan_notification_title"));
    assertEquals("Your turn!", text(view, "ralnevan_notification_text"));
    assertEquals(new SimpleDateFormat("h:mm a").format(new Date(n.when)), text(view, "ralnevan_notification_time"));
  }

  /** The data of the SDK's report of the tapped notification, once it reached the server. */
  private static JSONObject report() {
    // The report reaches the server asynchronously. Both calls on one line each wait again and
    // read the same first event.
    GameHost.await("report", () -> !GameHost.events("JsonEvent").isEmpty());
    return GameHost.events("JsonEvent").get(0).optJSONObject("data");
  }

  @Test
  public void tapStartsGameWithPushExtrasAndReportsIt() throws Exception {
    GameHost.startGame();
    ComponentName game = GameHost.gameAsLauncher();
    deliver("RECEIVE", "id", "n2", "message", "A+gift", "collapseKey", "gift", "gift", "42");
    // This second push uses a different collapse key. Tapping "gift" must therefore yield gift=42
    // and not 99.
    deliver("RECEIVE", "id", "n9", "message", "Stone", "collapseKey", "stone", "gift", "99");

    // With no game activity for RECEIVE_NOTIFICATION, the tap opens the SDK's
    // NotificationActivity. On setup it starts the game's launcher with the push extras and
    // finishes.
    Intent viaSdk = tap("gift");
    assertEquals(NotificationActivity.class.getName(), viaSdk.getComponent().getClassName());
    Activity screen = Robolectric.buildActivity(NotificationActivity.class, viaSdk).setup().get();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(game, started.getComponent());
    assertEquals("42", started.getStringExtra("gift"));
    assertTrue(screen.isFinishing());
    // The report keeps the alert still encoded ("A+gift"), while the notification shows it
    // decoded.
    assertEquals("A+gift n2", report().optString("alert") + " " + report().optString("id"));

    // a game with an activity for RECEIVE_NOTIFICATION is started directly
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(game,
        new IntentFilter("com.ralnevan.android.action.RECEIVE_NOTIFICATION"));
    // Same collapse key as before, so this replaces the earlier "gift" notification and the tap
    // carries n3.
    deliver("RECEIVE", "id", "n3", "message", "Gift", "collapseKey", "gift", "gift", "43");
    started = tap("gift");
    assertEquals(game, started.getComponent());
    assertEquals("43", started.getStringExtra("gift"));
    // The push's own fields travel in a separate bundle extra, here checked for its id.
    assertEquals("n3", started.getBundleExtra("__ralnevan_intent").getString("id"));
  }

  @Test
  public void pushWithOpenUrlAndRemoteOpensUrl() throws Exception {
    GameHost.startGame();
    String extras = "{\"openurl\":\"https://example.com/sale\"}";
    // With remote "1", an openurl in the extras JSON makes the tap open that address with
    // ACTION_VIEW.
    deliver("RECEIVE", "id", "n4", "message", "Sale", "collapseKey", "sale", "remote", "1", "extras", extras);
    Intent started = tap("sale");
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://example.com/sale", started.getDataString());

    // The same extras with remote "0" fall back to NotificationActivity.
    deliver("RECEIVE", "id", "n5", "message", "Sale", "collapseKey", "sale", "remote", "0", "extras", extras);
    assertEquals(NotificationActivity.class.getName(), tap("sale").getComponent().getClassName());
  }

  @Test
  public void jsonPayloadPushAndATapAfterTheGameWasGoneRestoresTheSdkAndReportsIt() throws Exception {
    GameHost.startGame();
    GameHost.gameAsLauncher();
    // Push whose fields come as one JSON payload. The aps object supplies alert and collapse key,
    // and other top-level keys such as pcid become tap extras.
    deliver("RECEIVE", "payload", "{\"aps\":{\"alert\":\"From+payload\",\"collapseKey\":\"p\"},\"pcid\":\"7\"}");
    Notification n = notification("p");
    assertEquals("From payload", text(n.contentView.apply(app, new FrameLayout(app)), "ralnevan_notification_text"));
    Intent tapped = tap("p");
    assertEquals("7", tapped.getStringExtra("pcid"));
    assertFalse(tapped.hasExtra("aps"));

    // After the process ends, only the tapped intent is left to rebuild the SDK from.
    GameHost.endProcess();
    Robolectric.buildActivity(NotificationActivity.class, tapped).setup();
    // the SDK set up again from the saved parameters reports its boot again
    GameHost.await("second boot", () -> GameHost.events("ralnevanBoot").size() == 2);
    // As with field-based pushes, the report keeps the alert encoded.
    assertEquals("From+payload 7", report().optString("alert") + " " + report().optString("pcid"));
  }
}
