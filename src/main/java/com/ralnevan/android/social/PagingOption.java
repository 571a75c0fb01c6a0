package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PagingOption is used to specify paging option when request is send to backend server.
 * Specifies options for paging.
 */
@Deprecated
public final class PagingOption {
  /**
   * Specify where to start retrieving results.
   */
  public int start = 0;
  /**
   * Specify number of records to retrieve.
   */
  public int count = 10;

  /**
   * Create a PagingOption instance.
   */
  public PagingOption() {
  }

  /**
   * Create a PagingOption instance with start and count values.
   *
   * @param start Specify where to start retrieving results
   * @param count Specify number of records to retrieve
   */
  public PagingOption(int start, int count) {
    // Values are stored as given, with no range check; a negative start or count goes into the
    // JSON as is.
    this.start = start;
    this.count = count;
  }

  /**
   * Get json object.
   */
  public JSONObject toJsonObject() {
    // JSONObject.put only throws for a null key or a non-finite number, so putting these two ints
    // cannot fail.
    JSONObject json = new JSONObject();
    try {
      json.put("start", this.start);
      json.put("count", this.count);
    } catch (JSONException e) {
      //Should never fail
      e.printStackTrace();
    }
    return json;
  }
}
