/*
 * Checks that ErrorMap codes are unique and that an Error built from a constant survives the
 * tunnel. The tunnel copy carries the localized text when one exists, and otherwise the plain
 * description.
 */
package com.ralnevan.global.android.lang;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class ErrorMapTest {

  // codes key the localized texts, so a shared code would give one constant another's text
  @Test
  public void everyCodeIsDistinct() {
    Set<Integer> codes = new HashSet<Integer>();
    for (ErrorMap err : ErrorMap.values()) {
      // HashSet.add returns false on a repeat, and the message then names the constant that reused
      // the code.
      assertEquals(err.name(), true, codes.add(err.getCode()));
    }
  }

  @Test
  public void errorFromCodeCarriesTheStringTextThroughTheTunnelElseTheDescription() throws Exception {
    // Gives ErrorMap the application before any Error is built, so the localized text can be
    // found.
    ErrorMap.Init(RuntimeEnvironment.getApplication());
    Error error = new Error(ErrorMap.RECORD_NOT_FOUND);
    // toString joins code and plain description with a colon.
    assertEquals("404:Record Not Found", error.toString());
    Error back = new Error();
    back.updateWithJsonObjectFromTunnel(new JSONObject(error.toJsonStringForTunnel()));
    assertEquals(404, back.getCode());
    assertEquals("The requested item was not found.", back.getLocalizedDescription());

    // Code 7 with only a description: the localized description falls back to that text.
    back.updateWithJsonObjectFromTunnel(new JSONObject("{\"code\":7,\"description\":\"Plain\"}"));
    assertEquals("Plain", back.getLocalizedDescription());
  }
}
