/*
 * Checks that a started game, without login, can fetch the platform's dynamic configuration. The
 * callback stores the JSON in variants and the test waits until it is set, then expects release
 * 1.0 and variant B for friend_picker.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.test.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class VariantFetcherTest {

  private JSONObject variants;

  @Test
  public void platformDynamicConfigurationForThisRelease() throws Exception {
    GameHost.startGame();
    Ralnevan.__private.getPlatformDynamicConfiguration((status, error, json) -> variants = json);
    GameHost.await("configuration", () -> variants != null);
    assertEquals("1.0", variants.getString("release_id"));
    assertEquals("B", variants.getJSONObject("variants").getString("friend_picker"));
  }
}
