/*
 * Tests the People calls against the stub server: the current user, single and batch lookups,
 * paged friend lists and email invitations. ids() turns a user list into sorted ids so batch
 * results compare in any order. The friend callbacks fold users, start and total into one string
 * for await().
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class PeopleTest extends LoggedInGame {

  /** The sorted ids: getUsers answers in the order its single requests come back. */
  private static String ids(Object users) {
    List<String> out = new ArrayList<>();
    for (User u : (List<User>) users) {
      out.add(u.getId());
    }
    // Sorting makes "1003,1004" the same whichever single request returns first.
    Collections.sort(out);
    return String.join(",", out);
  }

  @Test
  public void currentUserAndUsersById() {
    People.getCurrentUser(this::put);
    assertEquals("1001", ((User) await()).getId());
    People.getUser("1002", this::put);
    assertEquals("bob", ((User) await()).getNickname());
    People.getUsers(Arrays.asList("1003", "1004"), this::put);
    assertEquals("1003,1004", ids(await()));
  }

  @Test
  public void friendsPagedAndWithGame() {
    // Expects two of the user's three friends, 1003 and 1004, reported with start 2 and total 3.
    People.getFriends("1001", 2, 2, (s, e, users, start, total) -> put(s, e, ids(users) + " " + start + "/" + total));
    assertEquals("1003,1004 2/3", await());
    // Only two friends have the game, and this page holds 1002 with start 1.
    People.getFriendsWithGame("1001", 1, 1, (s, e, users, start, total) -> put(s, e, ids(users) + " " + start + "/" + total));
    assertEquals("1002 1/2", await());
  }

  @Test
  public void friendInviteByEmail() throws Exception {
    People.__private.sendFriendInviteToEmail("zed@example.com", (s, e) -> put(s, e, s));
    assertEquals(SimpleAPIStatus.success, await());
    // The invitation is checked in the server's store, where the to field of the first entry holds
    // the address.
    assertEquals("zed@example.com",
        GameHost.server().db().getJSONArray("invitations").getJSONObject(0).getString("to"));
  }

  @Test
  public void unknownUserNoFriendsAndInvalidInvites() {
    People.getUser("9999", this::put);
    assertNull(await());
    assertNotNull(error);
    // users is printed directly here rather than through ids(), giving [] for the empty list,
    // followed by total 0.
    People.getFriends("1005", 10, 1, (s, e, users, start, total) -> put(s, e, users + " " + total));
    assertEquals("[] 0", await());
    // An empty id list is a success with an empty list, not an error.
    People.getUsers(Collections.emptyList(), this::put);
    assertEquals(Collections.emptyList(), await());

    // An empty address answers invalid argument, while a malformed one answers SERVER_ERROR
    // instead.
    People.__private.sendFriendInviteToEmail("", (s, e) -> put(s, e, null));
    await();
    assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT.getCode(), error.getCode());
    People.__private.sendFriendInviteToEmail("zed", (s, e) -> put(s, e, null));
    await();
    assertEquals(ErrorMap.SERVER_ERROR.getCode(), error.getCode());
  }
}
