package com.ralnevan.global.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the app's distribution name from a bundled asset on first use and keeps it in a static
 * field. Later calls return the cached value without touching the Context.
 */
public final class DistributionName {
  /**
   * Stays null until the first call, so null means not yet loaded.
   */
  private static String distributionName = null;
  
  public static String getDistributionName(Context context){
    if (distributionName == null) {
      AssetManager assetManager = context.getResources().getAssets();
      InputStream is = null;
      try {
        is = assetManager.open("distribution_name");
        InputStreamReader isr = new InputStreamReader(is);
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(isr);
        // Lines are joined with no separator, so a file holding "ab" and "c" on two lines yields
        // "abc".
        String line = reader.readLine();
        while (line != null) {
          builder.append(line);
          line = reader.readLine();
        }
        distributionName = builder.toString();
      } catch (IOException e) {
        // The fallback is cached too, so a missing asset is not looked up again.
        distributionName = "native_default_distribution";
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
      }
      Log.d("DISTRIBUTION", "distribution: " + distributionName);
    }
    return distributionName;
  }
}
