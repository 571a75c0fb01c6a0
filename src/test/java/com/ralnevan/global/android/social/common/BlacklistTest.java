/*
 * Tests blacklist lookups for the logged-in user. put and await from LoggedInGame carry each
 * callback's values.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.data.User;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class BlacklistTest extends LoggedInGame {

  private void pageWithUsers(String userId) throws Exception {
    User user = User.createFromJson(new JSONObject().put("id", userId));
    // Drops the start and count arguments, passing only status, error and the resolved users to
    // put.
    Blacklist.__private.checkBlacklistWithUsers(user, 10, 1, (s, e, users, start, count) -> put(s, e, users));
  }

  @Test
  public void blacklistPageWithUsersResolved() throws Exception {
    pageWithUsers("1001");
    List<User> users = (List<User>) await();
    assertEquals(1, users.size());
    // User 1001's page holds one blocked user, resolved to its nickname.
    assertEquals("guest1005", users.get(0).getNickname());
  }

  @Test
  public void targetCheckAndEmptyBlacklist() throws Exception {
    // Checks user 1005 against the blacklist; the answer lists the matching id.
    Blacklist.checkBlacklist("1005", "1001", 10, 1, (s, e, ids, start, count) -> put(s, e, ids));
    assertEquals("[1001]", await().toString());
    pageWithUsers("1002");
    // User 1002 blocks nobody, so the page is empty.
    assertEquals("[]", await().toString());
  }

  @Test
  public void whetherOneUserBlocksAnother() {
    Blacklist.__private.isBlockedUser("1005", "1001", this::put);
    assertEquals(true, await());
    Blacklist.__private.isBlockedUser("1001", "1002", this::put);
    assertEquals(false, await());
  }
}
