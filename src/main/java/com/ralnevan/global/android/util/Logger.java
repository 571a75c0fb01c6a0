package com.ralnevan.global.android.util;

import android.util.Log;

/**
 * Wraps android.util.Log so that each level logs only when its flag is on. The flags are fixed in
 * this class.
 */
public final class Logger {

  /**
   * Verbose and debug start off, while info, warn and error start on. No method in this class
   * changes these flags.
   */
  private static boolean verboseEnabled = false;
  private static boolean debugEnabled = false;
  private static boolean infoEnabled = true;
  private static boolean warnEnabled = true;
  private static boolean errorEnabled = true;

  public static void init() {
  }

  public static void verbose(String tag, String msg){
    if (verboseEnabled) Log.v(tag, msg);
  }

  public static void debug(String tag, String msg){
    if (debugEnabled) Log.d(tag, msg);
  }
  
  public static void debug(String tag, String msg, Throwable throwable) {
    if (debugEnabled) Log.d(tag, msg, throwable);
  }

  public static void info(String tag, String msg){
    if (infoEnabled) Log.i(tag, msg);
  }

  public static void warn(String tag, String msg){
    if (warnEnabled) Log.w(tag, msg);
  }

  public static void error(String tag, String msg) {
    if (errorEnabled) Log.e(tag, msg);
  }
  
  public static void error(String tag, String msg, Throwable throwable) {
    if (errorEnabled) Log.e(tag, msg, throwable);
  }
}
