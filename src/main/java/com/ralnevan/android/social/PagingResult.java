package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PagingResult is the response to retrieve more of paged data.
 * Specifies response for paging results.
 */
@Deprecated
public final class PagingResult {
  /**
   * Specify starting point of result.
   */
  public int start = 0;
  /**
   * Specify count of results.
   */
  public int count = 0;
  /**
   * Total number of results.
   */
  public int total = 0;

  /**
   * Set start, count and total of this instance.
   */
  public void PagingResultFromValues(int start, int count, int total) {
    // This is an ordinary instance method, not a constructor; it overwrites all three fields at
    // once.
    this.start = start;
    this.count = count;
    this.total = total;
  }

  /**
   * Create PagingResult instance with a JSONObject.
   *
   * @param json JSONObject to create PagingResult from.
   */
  public static PagingResult createFromJson(JSONObject json) {
    // A null json throws NullPointerException from setFromJson.
    PagingResult pagingResult = new PagingResult();
    pagingResult.setFromJson(json);
    return pagingResult;
  }

  /**
   * Set PagingResult instance with a JSONObject.
   *
   * @param json JSONObject to set PagingResult with.
   */
  public void setFromJson(JSONObject json) {
    // optInt returns 0 for a missing or unconvertible key, so a partial response still resets all
    // three fields. For example, {"start":20} gives start 20, count 0 and total 0.
    start = json.optInt("start");
    count = json.optInt("count");
    total = json.optInt("total");
  }

  /**
   * Return a PagingResult JSONObject representation
   */
  public JSONObject toJsonObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("start", this.start);
      json.put("count", this.count);
      json.put("total", this.total);
    } catch (JSONException e) {
      //Should never fail
      e.printStackTrace();
    }
    return json;
  }
}
