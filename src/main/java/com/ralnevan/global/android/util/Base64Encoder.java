package com.ralnevan.global.android.util;

import android.util.Base64;

public final class Base64Encoder {

  /**
   * Standard base64 with padding and no line breaks.
   */
  public static byte[] encode(byte[] data) {
    return Base64.encode(data, Base64.NO_WRAP);
  }
}
