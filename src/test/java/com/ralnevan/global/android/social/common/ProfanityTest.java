/*
 * Checks that checkProfanity answers true for ordinary text and false for text holding a listed
 * word, written here in capitals, and that a false answer carries no error.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class ProfanityTest extends LoggedInGame {

  @Test
  public void cleanTextPassesListedWordFails() {
    Profanity.checkProfanity("Good game, well played", this::put);
    assertEquals(true, await());
    Profanity.checkProfanity("Oh HECK, not again", this::put);
    assertEquals(false, await());
    assertNull(error);
  }
}
