/*
 * Checks the install and account broadcast receivers by sending intents to the app. install plays
 * the store's INSTALL_REFERRER broadcast and idles. The tests then read three things: the raw
 * referrer file in the files directory, the decoded value from
 * InstallReceiver.readInstallReferrer, and the receivers' log lines. The first test adds Recorder
 * as a second forward target in the receiver's meta-data, so the forwarding shows up on an intent
 * the test holds.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.ralnevan.test.GameHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class ReceiversTest {

  private static final String INSTALL = "com.android.vending.INSTALL_REFERRER";

  /** A second forward target, named in the meta-data as a game would. */
  public static class Recorder extends BroadcastReceiver {
    /**
     * Static because the test cannot reach the receiver instance the broadcast creates. It holds
     * the last intent forwarded to it.
     */
    static Intent received;

    @Override
    public void onReceive(Context context, Intent intent) {
      received = intent;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  /** Plays the store: the install broadcast to this package, with the referrer when given. */
  private Intent install(String referrer) {
    Intent intent = new Intent(INSTALL).setPackage(app.getPackageName());
    // A null referrer sends the intent with no extra at all, the case the second test checks.
    if (referrer != null) {
      intent.putExtra("referrer", referrer);
    }
    app.sendBroadcast(intent);
    // Lets the broadcast be delivered and the receivers run before the caller reads files or logs.
    GameHost.idle();
    return intent;
  }

  /**
   * The file holds the referrer exactly as it was received, still URL-encoded.
   */
  private String rawReferrer() throws Exception {
    return new String(Files.readAllBytes(new File(app.getFilesDir(), "referrer").toPath()));
  }

  private String logs(String tag) {
    StringBuilder all = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      all.append(item.msg).append('\n');
    }
    return all.toString();
  }

  @Test
  public void installReferrerIsStoredReadBackAndForwarded() throws Exception {
    GameHost.startGame();
    PackageManager pm = app.getPackageManager();
    ActivityInfo info = pm.getReceiverInfo(new ComponentName(app, InstallReceiver.class),
        PackageManager.GET_META_DATA);
    // Adds forward.to.2 to the receiver's meta-data and registers it again, so InstallReceiver
    // also forwards to Recorder next to AndroidIntentReceiver.
    info.metaData.putString("forward.to.2", Recorder.class.getName());
    shadowOf(pm).addOrUpdateReceiver(info);

    Intent first = install("utm_source%3Dads");
    assertEquals("utm_source%3Dads", rawReferrer());
    // The stored value is decoded on reading: %3D becomes =, giving utm_source=ads.
    assertEquals("utm_source=ads", InstallReceiver.readInstallReferrer(app));
    assertTrue(logs("InstallReceiver").contains(
        "Forwarding intent to " + AndroidIntentReceiver.class.getName()));
    // assertSame shows that the very intent sent is passed on.
    assertSame(first, Recorder.received);

    // a later referrer replaces the raw copy only
    install("utm_source%3Dmail");
    assertEquals("utm_source%3Dmail", rawReferrer());
    assertEquals("utm_source=ads", InstallReceiver.readInstallReferrer(app));
    // No line containing Failed is logged, so the second store and forward went through.
    assertFalse(logs("InstallReceiver").contains("Failed"));
  }

  @Test
  public void installWithoutReferrerStoresNothingAndStillForwards() throws Exception {
    GameHost.startGame();
    install(null);
    // Without the extra nothing is stored and readInstallReferrer returns null, yet forwarding
    // still happens.
    assertNull(InstallReceiver.readInstallReferrer(app));
    String logged = logs("InstallReceiver");
    assertTrue(logged, logged.contains("Referrer not found"));
    assertTrue(logged, logged.contains("Forwarding intent to " + AndroidIntentReceiver.class.getName()));
  }

  @Test
  public void missingAccountBroadcastIsLogged() throws Exception {
    GameHost.startGame();
    // Only the AndroidIntentReceiver log line is checked for this action.
    app.sendBroadcast(new Intent("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"));
    GameHost.idle();
    assertTrue(logs("AndroidIntentReceiver").contains("No Google account has been set up"));
  }
}
