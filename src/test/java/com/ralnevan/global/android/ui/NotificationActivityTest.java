package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.game.ExampleGameActivity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.test.GameHost;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A tapped push notification opens NotificationActivity, which starts the game and reports it. */
@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class NotificationActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Google's push service delivers a message to the app; the player taps its notification. */
  private Intent pushAndTap(String collapseKey, String... extras) throws Exception {
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
        .addCategory(app.getPackageName());
    for (int i = 0; i < extras.length; i += 2) {
      push.putExtra(extras[i], extras[i + 1]);
    }
    app.sendOrderedBroadcast(push, app.getPackageName() + ".permission.C2D_MESSAGE");
    GameHost.idle();
    shadowOf(app.getSystemService(NotificationManager.class)).getNotification(collapseKey, 1).contentIntent.send();
    GameHost.idle();
    return shadowOf(app).getNextStartedActivity();
  }

  /** The data of the reported notification events that reached the analytics server. */
  private static JSONArray reported() throws Exception {
    JSONArray all = GameHost.server().db().optJSONArray("events"), found = new JSONArray();
    for (int i = 0; all != null && i < all.length(); i++) {
      if ("JsonEvent".equals(all.getJSONObject(i).getString("name"))) {
        found.put(all.getJSONObject(i).getJSONObject("data"));
      }
    }
    return found;
  }

  private final ComponentName game = new ComponentName(app, ExampleGameActivity.class);

  /** The game is started, and its example activity is the package's launch activity. */
  @Before
  public void start() throws Exception {
    GameHost.startGame();
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
  }

  @Test
  public void tapStartsTheGameWithTheExtrasAndReportsIt() throws Exception {
    Intent tapped = pushAndTap("gift", "collapseKey", "gift", "id", "n1", "message", "A+gift", "gift", "42");
    assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());

    Activity screen = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(game, started.getComponent());
    assertEquals("42", started.getStringExtra("gift"));
    assertTrue(screen.isFinishing());
    awaitReport();
    assertEquals("A+gift", reported().getJSONObject(0).getString("alert"));
    assertEquals("n1", reported().getJSONObject(0).getString("id"));
  }

  @Test
  public void aTapAfterTheGameWasGoneRestoresTheSdkAndReportsThePayloadsAlertAndCampaign() throws Exception {
    Intent tapped = pushAndTap("p", "payload", "{\"aps\":{\"alert\":\"Come+back\",\"collapseKey\":\"p\"},\"pcid\":\"7\"}");
    Field initialized = Ralnevan.__private.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    ((AtomicBoolean) initialized.get(null)).set(false);
    Robolectric.buildActivity(NotificationActivity.class, tapped).setup();
    awaitReport();
    assertEquals("Come+back", reported().getJSONObject(0).getString("alert"));
    assertEquals("7", reported().getJSONObject(0).getString("pcid"));
  }

  private static void awaitReport() {
    GameHost.await("report", () -> GameHost.server().db().toString().contains("JsonEvent"));
  }
}
