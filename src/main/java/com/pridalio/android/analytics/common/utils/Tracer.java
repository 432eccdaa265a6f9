/*
 * Writes debug and error lines to the Android log under the caller's tag; error messages pass
 * through String.valueOf, so a null message prints as null.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

/**
 * The analytics service's log.
 */
public class Tracer {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
