package com.ralnevan.ww.android.bank.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.test.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = USBalanceButton2Test.TextCanvas.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class USBalanceButton2Test {

  /**
   * Notes each text drawn on a bitmap in the bitmap's description, where the platform would put
   * its pixels, so a test can read it (the older API's balance button test uses it too).
   */
  @Implements(Canvas.class)
  public static class TextCanvas extends ShadowLegacyCanvas {
    @Implementation
    @Override
    protected void drawText(String text, float x, float y, Paint paint) {
      super.drawText(text, x, y, paint);
      appendDescription("\ntext " + text);
    }
  }

  /** The last text drawn on the button: its balance. */
  private static String shown(USBalanceButton2 button) {
    String drawn = shadowOf(button.getImage()).getDescription();
    return drawn.substring(drawn.lastIndexOf("\ntext ") + 6);
  }

  @Test
  public void showsBalanceRedrawsAndOpensBank() throws Exception {
    GameHost.endProcess();
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    // a screen of the game that has no SDK emitter: the bank opens as its own activity
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    Object[] got = new Object[1];
    Service.getBalanceButton(screen, 150, 50, (status, error, button) -> got[0] = button);
    USBalanceButton2 button = (USBalanceButton2) got[0];
    GameHost.await("balance drawn", () -> shown(button).equals("500"));

    GameHost.server().db().getJSONObject("bank").getJSONObject("balances").put("1001", 260);
    Balance.refreshBalance();
    GameHost.await("balance redrawn", () -> shown(button).equals("260"));

    button.performClick();
    assertEquals(USBankActivity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
