package com.ralnevan.android.us.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
@Config(shadows = USBalanceButtonTest.TextOnBitmap.class)
public class USBalanceButtonTest {

  /** Lets a test read the texts drawn on a bitmap in its description. */
  @Implements(Canvas.class)
  public static class TextOnBitmap extends ShadowLegacyCanvas {
    @Implementation
    @Override
    protected void drawText(String text, float x, float y, Paint paint) {
      super.drawText(text, x, y, paint);
      appendDescription(" text " + text);
    }
  }

  @After
  public void freePorts() {
    GameHost.stopServer();
  }

  @Test
  public void showsTheBalanceAndOpensTheBank() throws Exception {
    GameHost.startLegacyGame(Ralnevan.ServerMode.SANDBOX);
    GameHost.login("alice", "alice-pass");
    BalanceButton button = Service.getBalanceButton(148, 49);
    GameHost.await("balance", () -> shadowOf(button.getImage()).getDescription().endsWith("text 500"));
    button.performClick();
    assertEquals(USBankActivity.class.getName(),
        shadowOf(Ralnevan.getCurrentActivity()).getNextStartedActivity().getComponent().getClassName());
  }
}
