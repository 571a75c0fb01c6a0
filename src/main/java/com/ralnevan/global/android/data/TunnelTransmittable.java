package com.ralnevan.global.android.data;

import org.json.JSONObject;

/**
 * A model that travels across the JavaScript tunnel of the web-view screens.
 */
public interface TunnelTransmittable {
  /**
   * Returns this object as a tunnel string (see TunnelJson).
   */
  String toJsonStringForTunnel();

  /**
   * Sets this object from a JSON object received through the tunnel.
   */
  void updateWithJsonObjectFromTunnel(JSONObject jsonObject);
}
