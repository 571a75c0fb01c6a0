package com.ralnevan.global.android.data.tunnel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the tunnel strings of the models: the model's own keys, flat, plus its type name under a
 * key with the three-character interop prefix, so the type never clashes with a model key and
 * MessageDispatcher.sanitizeKeys strips the prefix when the object comes back.
 */
public final class TunnelJson {
  private static final String TYPE_KEY = "__\u0ca0type";

  /**
   * Adds the type name to the given object and returns it as a string.
   */
  public static String toTunnelString(String type, JSONObject jsonObject) {
    try {
      jsonObject.put(TYPE_KEY, type);
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
    return jsonObject.toString();
  }

  /**
   * Null values are left out, so they read back as missing keys; lists become arrays.
   */
  public static String toTunnelString(String type, Map<String, Object> map) {
    JSONObject jsonObject = new JSONObject();
    try {
      for (Map.Entry<String, Object> e : map.entrySet()) {
        if (e.getValue() != null) {
          jsonObject.put(e.getKey(), JSONObject.wrap(e.getValue()));
        }
      }
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
    return toTunnelString(type, jsonObject);
  }

  /**
   * Puts the map's keys and values as two lists of the same order under keysName and valuesName.
   */
  public static void putExtraLists(Map<String, String> extras, Map<String, Object> map,
      String keysName, String valuesName) {
    List<String> keys = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    for (Map.Entry<String, String> e : extras.entrySet()) {
      keys.add(e.getKey());
      values.add(e.getValue());
    }
    map.put(keysName, keys);
    map.put(valuesName, values);
  }

  /**
   * Rebuilds the map written by putExtraLists; missing lists give an empty map.
   */
  public static Map<String, String> readExtraMap(JSONObject jsonObject, String keysName,
      String valuesName) {
    Map<String, String> map = new HashMap<String, String>();
    JSONArray keys = jsonObject.optJSONArray(keysName);
    JSONArray values = jsonObject.optJSONArray(valuesName);
    for (int i = 0; keys != null && values != null && i < keys.length(); i++) {
      map.put(keys.optString(i), values.optString(i));
    }
    return map;
  }
}
