/*
 * Posts each runnable to a handler on the main looper, so it runs later on the UI thread even when
 * called from that thread.
 */
package com.ixrorio.hsp.ui;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }
}
