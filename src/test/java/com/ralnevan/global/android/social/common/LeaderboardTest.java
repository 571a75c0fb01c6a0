/*
 * Tests the Leaderboard calls against the stub server: reading one, several or all boards, paged
 * top and friends scores, and writing, reading back and deleting the logged-in user's score.
 * Answers are compared through their tunnel JSON, so the local await(key) reduces one item or a
 * list of items to a comma-joined string of a single field.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class LeaderboardTest extends LoggedInGame {

  /** Waits for the answer; gives the given key of each item, as the tunnel sends it. */
  private String await(String key) throws Exception {
    List<String> out = new ArrayList<>();
    Object answer = await();
    // A single answer is wrapped so that one item and a list go through the same loop.
    for (Object item : answer instanceof List ? (List<?>) answer : Arrays.asList(answer)) {
      JSONObject json = new JSONObject(((TunnelTransmittable) item).toJsonStringForTunnel());
      // The greedy regex keeps the last "key": value in the JSON text, taking the value up to the
      // next quote, comma or brace; the optional quote lets numbers through. For example,
      // {"id":"2","title":"Fastest Lap"} with key title gives Fastest Lap. A missing key leaves
      // the whole JSON string.
      out.add(json.toString().replaceAll(".*\"" + key + "\":\"?([^\",}]*).*", "$1"));
    }
    return String.join(",", out);
  }

  private static GameLeaderboard board(String id) throws Exception {
    // Builds a board that carries only its id, which is all these calls are given.
    return new GameLeaderboard(new JSONObject().put("id", id));
  }

  private static User alice() throws Exception {
    // User 1001 is the id the logged-in test user has in PeopleTest.
    return User.createFromJson(new JSONObject().put("id", "1001"));
  }

  @Test
  public void oneSeveralAndAllLeaderboards() throws Exception {
    Leaderboard.getLeaderboard("2", this::put);
    assertEquals("Fastest Lap", await("title"));
    Leaderboard.getLeaderboards(Arrays.asList("1", "2"), this::put);
    assertEquals("1,2", await("id"));
    Leaderboard.getAllLeaderboards(this::put);
    assertEquals("High Score,Fastest Lap", await("title"));
  }

  @Test
  public void topAndFriendsScoresPaged() throws Exception {
    // The friends page lists 1004 before 1002, so scores come back in the server's order, not
    // sorted by id.
    Leaderboard.getScores(board("1"), 2, 2, this::put);
    assertEquals("1002,1003", await("userId"));
    Leaderboard.getFriendsScores(board("1"), 2, 1, this::put);
    assertEquals("1004,1002", await("userId"));
  }

  @Test
  public void updateReadBackAndDeleteScore() throws Exception {
    // The update answers the user's new rank, 2 for 1800 points, and the score read back carries
    // the server's display text.
    Leaderboard.updateCurrentUserScore(board("1"), 1800, this::put);
    assertEquals("2", await("rank"));
    Leaderboard.getScore(board("1"), alice(), this::put);
    assertEquals("1800 points", await("displayValue"));
    Leaderboard.deleteCurrentUserScore(board("1"), (s, e) -> put(s, e, s));
    assertEquals(SimpleAPIStatus.success, await());
    // Checks the server's store directly, since reading the score through the SDK after deletion
    // only answers an error.
    assertFalse(GameHost.server().db().getJSONObject("leaderboards").getJSONObject("1")
        .getJSONObject("scores").has("1001"));
  }

  @Test
  public void noIdsUnknownBoardAndNoScore() throws Exception {
    // An empty id list is refused with invalid argument and a null result, unlike People.getUsers,
    // which answers an empty list.
    Leaderboard.getLeaderboards(Collections.emptyList(), this::put);
    assertNull(await());
    assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT.getCode(), error.getCode());
    Leaderboard.getLeaderboard("99", this::put);
    assertNull(await());
    assertNotNull(error);
    // Relies on user 1001 having no score on board 1 when this test starts.
    Leaderboard.getScore(board("1"), alice(), this::put);
    assertNull(await());
    assertNotNull(error);
  }
}
