/*
 * Round-trips data objects through their tunnel JSON: toJsonStringForTunnel writes their values
 * along with a type marker, and updateWithJsonObjectFromTunnel reads them back into an object.
 * Tests compare results through toJson or the getters. They cover a payload nested as its own JSON
 * string, absent values, and a response without an id.
 */
package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class TunnelRoundTripTest {
  /**
   * Key under which tunnel JSON carries the object's type name, for example "User".
   */
  private static final String TYPE = "__\u0ca0type";

  @Test
  public void userKeepsItsValues() throws Exception {
    User user = User.createFromJson(new JSONObject("{\"id\":\"u1\",\"displayName\":\"Ann B\","
        + "\"nickname\":\"ann\",\"aboutMe\":\"hi\",\"age\":30,\"birthday\":\"1990-01-02\","
        + "\"gender\":\"f\",\"hasApp\":true,\"thumbnailUrl\":\"http://t/1.png\","
        + "\"ageRestricted\":true,\"grade\":2}"));
    String tunnel = user.toJsonStringForTunnel();
    assertEquals("User", new JSONObject(tunnel).getString(TYPE));

    // A fresh User is filled only from the tunnel. Comparing toJson strings then requires every
    // field to survive.
    User back = new User();
    back.updateWithJsonObjectFromTunnel(new JSONObject(tunnel));
    assertEquals(user.toJson().toString(), back.toJson().toString());
  }

  @Test
  public void remoteNotificationResponseKeepsItsNestedPayload() throws Exception {
    RemoteNotificationPayload payload = new RemoteNotificationPayload();
    payload.setMessage("Your turn");
    payload.setCollapseKey("turn");
    payload.setStyle("banner");
    payload.setIconUrl("http://i/1.png");
    payload.setBadge(3);
    payload.setSound("ding");
    payload.putExtra("gameId", "42");
    String tunnel = new RemoteNotificationResponse("r1", payload, "2024-05-01T10:00:00Z")
        .toJsonStringForTunnel();
    JSONObject json = new JSONObject(tunnel);
    // The nested payload is stored as a string holding its own JSON, hence the second parse, and
    // it carries its own type marker.
    assertEquals("RemoteNotificationPayload", new JSONObject(json.getString("payload")).getString(TYPE));

    RemoteNotificationResponse back = new RemoteNotificationResponse();
    back.updateWithJsonObjectFromTunnel(json);
    assertEquals("r1", back.getResponseId());
    assertEquals("2024-05-01T10:00:00Z", back.getPublishedTimestamp());
    RemoteNotificationPayload p = back.getPayload();
    assertEquals("Your turn|turn|banner|http://i/1.png",
        p.getMessage() + "|" + p.getCollapseKey() + "|" + p.getStyle() + "|" + p.getIconUrl());
    assertEquals(3, p.getBadge());
    // The extras map is compared as a whole, so the "gameId" entry must come back unchanged.
    assertEquals(payload.getExtras(), p.getExtras());
  }

  // null values are left out of the tunnel and must not come back as the text "null"
  @Test
  public void absentPayloadAndFieldsReadBackEmpty() throws Exception {
    // This starts with a payload, so the null check below proves the update clears it rather than
    // keeping the old one.
    RemoteNotificationResponse back = new RemoteNotificationResponse("old", new RemoteNotificationPayload(), "t0");
    back.updateWithJsonObjectFromTunnel(new JSONObject(
        new RemoteNotificationResponse("r2", null, "t1").toJsonStringForTunnel()));
    assertNull(back.getPayload());

    RemoteNotificationPayload empty = new RemoteNotificationPayload();
    empty.updateWithJsonObjectFromTunnel(new JSONObject(new RemoteNotificationPayload().toJsonStringForTunnel()));
    // Absent strings read back as empty, so concatenating all four gives "".
    assertEquals("", empty.getMessage() + empty.getCollapseKey() + empty.getStyle() + empty.getIconUrl());
    assertEquals(0, empty.getExtras().size());
    // An unset badge reads back as -1, not 0.
    assertEquals(-1, empty.getBadge());
  }

  @Test
  public void responseWithoutIdIsRejected() throws Exception {
    try {
      // JSON with no response id must throw; any RuntimeException passes.
      new RemoteNotificationResponse().updateWithJsonObjectFromTunnel(
          new JSONObject("{\"publishedTimestamp\":\"t1\"}"));
      fail();
    } catch (RuntimeException expected) {
    }
  }
}
