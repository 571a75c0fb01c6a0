/*
 * Tests that MBJUser reads a server profile and writes it back, both through toJson and through
 * the tunnel string that updateWithJsonObjectFromTunnel reads.
 */
package com.ralnevan.jp.android.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class MBJUserTest {

  @Test
  public void profileKeepsItsFields() throws Exception {
    MBJUser user = new MBJUser();
    // Both user_id and id are given, and the expected id "9" shows that user_id wins; gamertag
    // alone fills both the display name and the nickname.
    user.setFromJson(new JSONObject("{\"user_id\":\"9\",\"id\":\"other\",\"gamertag\":\"taro\","
        + "\"badge_id\":\"http://b/9.png\",\"validated\":true,\"oauth_token\":\"tok\","
        + "\"oauth_secret\":\"sec\",\"oauth2_token\":\"tok2\",\"auth_token\":\"auth\"}"));
    assertEquals("9|taro|taro|http://b/9.png", user.getId() + "|" + user.getDisplayName() + "|"
        + user.getNickname() + "|" + user.getThumbnailUrl());
    JSONObject json = user.toJson();
    assertEquals("true|tok|sec|tok2|auth", json.getBoolean("validated") + "|"
        + json.getString("oauth_token") + "|" + json.getString("oauth_secret") + "|"
        + json.getString("oauth2_token") + "|" + json.getString("auth_token"));
  }

  // MBJUser keeps its own copies of the User fields; the tunnel reaches them through accessors
  @Test
  public void tunnelRoundTripKeepsTheOverriddenFields() throws Exception {
    MBJUser user = new MBJUser();
    // Only id is given here, so the id "9" checked at the end comes from it.
    user.setFromJson(new JSONObject("{\"id\":\"9\",\"gamertag\":\"taro\"}"));
    user.setAboutMe("yo");
    user.setAge(15);
    user.setAgeRestricted(true);
    MBJUser back = new MBJUser();
    back.updateWithJsonObjectFromTunnel(new JSONObject(user.toJsonStringForTunnel()));
    // Comparing the Unity JSON of both users checks about me, age and the age restriction in one
    // assertion.
    assertEquals(user.toJsonForUnity().toString(), back.toJsonForUnity().toString());
    assertEquals("9", back.getId());
  }
}
