/*
 * Pairs a notification payload with its id and published timestamp, built either from server JSON
 * in fromJSON or from the tunnel form. In the tunnel form the payload is written as its own tunnel
 * string inside the map, and updateWithJsonObjectFromTunnel parses that string again into a new
 * payload.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a remote notification's id, payload and published timestamp.
 */
@PublicAPI
public class RemoteNotificationResponse implements TunnelTransmittable
{
  private String responseId;
  private RemoteNotificationPayload payload;
  private String publishedTimestamp;

  public RemoteNotificationResponse() {}

  public RemoteNotificationResponse(String responseId,
      RemoteNotificationPayload payload, String publishedTimestamp)
  {
    this.responseId = responseId;
    this.payload = payload;
    this.publishedTimestamp = publishedTimestamp;
  }

  /**
   * getId, getUid and getResponseId, and their setters, all read or write the same responseId
   * field.
   */
  public String getId()
  {
    return responseId;
  }

  public void setId(String id)
  {
    responseId = id;
  }
  
  public String getUid()
  {
    return responseId;
  }

  public void setUid(String id)
  {
    responseId = id;
  }
  
  public String getResponseId()
  {
    return responseId;
  }

  public void setResponseId(String responseId)
  {
    this.responseId = responseId;
  }

  public RemoteNotificationPayload getPayload()
  {
    return payload;
  }

  public void setPayload(RemoteNotificationPayload payload)
  {
    this.payload = payload;
  }

  public String getPublishedTimestamp()
  {
    return publishedTimestamp;
  }

  public void setPublishedTimestamp(String publishedTimestamp)
  {
    this.publishedTimestamp = publishedTimestamp;
  }

  /**
   * getString throws JSONException when id or published is missing, while a missing payload just
   * yields a null payload.
   */
  public static RemoteNotificationResponse fromJSON(JSONObject response)
      throws JSONException
  {
    RemoteNotificationPayload p = RemoteNotificationPayload.fromJSON(response.optJSONObject("payload"));
    return new RemoteNotificationResponse(response.getString("id"), p, response.getString("published"));
  }

  @Override
  public String toJsonStringForTunnel()
  {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("responseId", responseId);
    map.put("publishedTimestamp", publishedTimestamp);
    // Left out when null, which the reader turns back into a null payload.
    if (payload != null)
      map.put("payload", payload.toJsonStringForTunnel());
    return TunnelJson.toTunnelString("RemoteNotificationPayload", map);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject)
  {
    try {
      // A missing responseId or publishedTimestamp throws here and is rethrown unchecked below,
      // leaving any field set before the failure already changed.
      this.responseId = jsonObject.getString("responseId");
      this.publishedTimestamp = jsonObject.getString("publishedTimestamp");
      // the payload comes as the nested tunnel string that toJsonStringForTunnel writes
      String payload = jsonObject.optString("payload", null);
      if (payload != null) {
        this.payload = new RemoteNotificationPayload();
        this.payload.updateWithJsonObjectFromTunnel(new JSONObject(payload));
      } else {
        // Clears any earlier payload when the tunnel form carries none.
        this.payload = null;
      }
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }    
  }
  
  
}
