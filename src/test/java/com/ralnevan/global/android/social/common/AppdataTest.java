/*
 * Tests app-data storage for the logged-in test user. The LoggedInGame base's put collects each
 * callback, and await returns its value. read requests keys and sorts the result so the text can
 * be compared.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class AppdataTest extends LoggedInGame {

  private String read(String... keys) {
    Appdata.getEntries(Arrays.asList(keys), this::put);
    // TreeMap sorts keys, so the string is stable. Keys with no stored value are absent.
    return new TreeMap<>((Map<String, String>) await()).toString();
  }

  @Test
  public void updateReadBackAndDeleteMissingKeysStayMissing() {
    Map<String, String> data = new TreeMap<>();
    data.put("level", "4");
    data.put("coins", "120");
    data.put("city", "日本 Tokyo");
    Appdata.updateEntries(data, this::put);
    assertEquals("[city, coins, level]", await().toString());
    // "color" was already stored for this user, and "missing" has no entry, so it is left out.
    assertEquals("{city=日本 Tokyo, coins=120, color=blue, level=4}", read("level", "coins", "color", "missing", "city"));

    Appdata.deleteEntries(Arrays.asList("color", "coins"), this::put);
    // The deleted keys come back in the order they were requested.
    assertEquals("[color, coins]", await().toString());
    assertEquals("{level=4}", read("level", "coins", "color"));
  }
}
