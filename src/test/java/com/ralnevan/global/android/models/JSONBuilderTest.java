/*
 * Converts annotated objects to JSON with JSONBuilder. Only @JSONField fields and getters are
 * written, dotted keys nest, null values are left out, and inherited members come before the
 * subclass's own. An object without @JSONSerializable or with an unconvertible value makes
 * toJSONObject throw JSONConversionException.
 */
package com.ralnevan.global.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class JSONBuilderTest {

  @JSONSerializable
  public static class Player {
    @JSONField(key = "name") public String name = "Ann";
    /**
     * A dotted key nests: "stats.level" becomes {"stats":{"level":3}}.
     */
    @JSONField(key = "stats.level") public int level = 3;
    /**
     * Null, so it is left out and "stats" holds only level.
     */
    @JSONField(key = "stats.rank") public String rank = null;
    @JSONField(key = "tags") public List<String> tags = Arrays.asList("a", "b");
    @JSONField(key = "scores") public int[] scores = {5, 7};
    /**
     * Not annotated, so it never appears in the output.
     */
    public String ignored = "x";

    /**
     * Annotated getters are called, and their result is stored under the key.
     */
    @JSONField(key = "online")
    public boolean isOnline() {
      return true;
    }
  }

  public static class Pro extends Player {
    /**
     * Reuses the inherited key "name"; written after the parent's field, its "Champion" replaces
     * "Ann".
     */
    @JSONField(key = "name") public String title = "Champion";
    /**
     * An annotated object value becomes a nested JSON object.
     */
    @JSONField(key = "team") public Player mate = new Player();
  }

  @JSONSerializable
  public static class Settings {
    /**
     * Read only through the annotated getter below.
     */
    private boolean sound = true;

    @JSONField(key = "sound")
    public boolean getSound() {
      return sound;
    }

    /**
     * Not annotated, so toJSONObject must never call it.
     */
    public void setSound(boolean sound) {
      this.sound = sound;
    }
  }

  @JSONSerializable
  public static class Dated {
    /**
     * A Date is not a convertible value, so converting Dated throws.
     */
    @JSONField(key = "when") public Date when = new Date(0);
  }

  @Test
  public void annotatedMembersBecomeAJsonObject() throws Exception {
    // The exact string also fixes the order: fields in declaration order, then the getter.
    assertEquals("{\"name\":\"Ann\",\"stats\":{\"level\":3},\"tags\":[\"a\",\"b\"],"
        + "\"scores\":[5,7],\"online\":true}",
        new JSONBuilder().toJSONObject(new Player()).toString());
  }

  // inherited members come first, so the subclass's key wins; annotated values nest
  @Test
  public void subclassOverridesInheritedKeysAndNestsAnnotatedValues() throws Exception {
    org.json.JSONObject json = new JSONBuilder().toJSONObject(new Pro());
    assertEquals("Champion", json.getString("name"));
    assertEquals(3, json.getJSONObject("stats").getInt("level"));
    assertEquals("Ann", json.getJSONObject("team").getString("name"));
  }

  // only annotated getters are read: an ordinary setter must not stop the conversion
  @Test
  public void unannotatedMethodsAreNotCalled() throws Exception {
    assertEquals("{\"sound\":true}", new JSONBuilder().toJSONObject(new Settings()).toString());
  }

  @Test
  public void unconvertibleObjectsThrow() {
    // A plain String lacks the class annotation, and Dated holds a value that cannot be converted.
    for (Object o : new Object[] {"not annotated", new Dated()}) {
      try {
        new JSONBuilder().toJSONObject(o);
        fail(o.toString());
      } catch (JSONBuilder.JSONConversionException expected) {
      }
    }
  }
}
