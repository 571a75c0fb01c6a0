/*
 * Static helpers reporting the OS release string and whether the device is a tablet.
 */
package com.ralnevan.global.android.util;

import android.content.Context;
import android.os.Build;

import com.ralnevan.ww.android.util.ResourceLookup;

public final class DeviceInfo {
  public static String getOsVersion() {
    return "Android/" + Build.VERSION.RELEASE;
  }

  public static boolean isTablet(Context ctx) {
    // The answer comes from a boolean resource named isTablet, whose id is looked up by name at
    // runtime.
    return ctx.getResources().getBoolean(ResourceLookup.getBoolResourceId(ctx, "isTablet"));
  }
}
