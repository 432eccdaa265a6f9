/*
 * Forwards each call to android.util.Log at the same level. For example, tag "HSPUiActivity" is
 * logged as "HSP_HSPUiActivity". The three-argument e also logs the throwable's stack trace.
 */
package com.ixrorio.hsp.util;

/**
 * HSP's log, on Android's log under an "HSP_" tag.
 */
public class Log {
    private static final String PREFIX = "HSP_";

    public static void d(String tag, String msg) {
        android.util.Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(PREFIX + tag, msg, tr);
    }
}
