/*
 * Keeps one process-wide Context, set by initialize; getContext returns null until initialize
 * runs, and each later call replaces the stored context.
 */
package com.pridalio.android.analytics.ui;

import android.content.Context;

public class ResourceUtil {
    private static Context mContext;

    public static void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
