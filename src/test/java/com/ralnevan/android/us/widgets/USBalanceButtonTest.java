/*
 * Checks the US balance button end to end against a sandbox legacy game: once alice is logged in,
 * the button's image must come to show her 500-coin balance, and a click must start the bank
 * screen from the current activity.
 */
package com.ralnevan.android.us.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.bank.ui.USBalanceButton2Test;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = USBalanceButton2Test.TextCanvas.class)
public class USBalanceButtonTest {

  @After
  public void freePorts() {
    // Stops the server each test started, so the next test starts its own.
    GameHost.stopServer();
  }

  @Test
  public void showsTheBalanceAndOpensTheBank() throws Exception {
    GameHost.startLegacyGame(Ralnevan.ServerMode.SANDBOX);
    GameHost.login("alice", "alice-pass");
    BalanceButton button = Service.getBalanceButton(148, 49);
    // The image is polled rather than asserted once, because the balance is only known after
    // login. 500 is alice's balance on the test server, the same value the bank tests read.
    GameHost.await("balance", () -> shadowOf(button.getImage()).getDescription().endsWith("text 500"));
    button.performClick();
    assertEquals(USBankActivity.class.getName(),
        shadowOf(Ralnevan.getCurrentActivity()).getNextStartedActivity().getComponent().getClassName());
  }
}
