/*
 * Forwards log calls to android.util.Log, but each of the five levels passes only when its static
 * flag is set. Verbose and debug start off while info, warn and error start on. The flags belong
 * to the class, so a setter call changes output for every caller.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * Class to handle the log
 *
 */
@Deprecated
public class MLog {

    /**
     * Only VERBOSE and DEBUG have setters; INFO, WARN and ERR keep these starting values.
     */
    private static boolean VERBOSE = false;
    private static boolean DEBUG = false;
    private static boolean INFO = true;
    private static boolean WARN = true;
    private static boolean ERR= true;

    public static void v(String tag, String msg) {
        if (VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag,String msg,Throwable tr) {
        if (VERBOSE) {
            Log.v(tag,msg,tr);
        }
    }

    /**
     * While DEBUG is false, the message string is still built by the caller before it is dropped
     * here.
     */
    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag,msg);
        }
    }

    public static void d(String tag, String msg,Throwable tr) {
        if (DEBUG) {
            Log.d(tag,msg,tr);
        }
    }

    public static void i(String tag,String msg) {
        if (INFO) {
            Log.i(tag,msg);
        }
    }

    public static void i(String tag,String msg,Throwable tr) {
        if (INFO) {
            Log.i(tag,msg,tr);
        }
    }

    public static void w(String tag,String msg) {
        if (WARN) {
            Log.w(tag,msg);
        }
    }

    public static void w(String tag,String msg,Throwable tr) {
        if (WARN) {
            Log.w(tag,msg,tr);
        }
    }

    public static void e(String tag,String msg) {
        if (ERR) {
            Log.e(tag,msg);
        }
    }

    public static void e(String tag,String msg,Throwable tr) {
        if (ERR) {
            Log.e(tag,msg,tr);
        }
    }

    /**
     * Affects every later d call, including those from drawing code.
     */
    public static void setDebugLogEnabled(boolean enable){
        DEBUG = enable;
    }

    public static void setVerboseLogEnabled(boolean enable){
        VERBOSE = enable;
    }
}
