package com.pridalio.android.analytics;

import android.content.Intent;

/**
 * The analytics service's settings that a game may give: the intent a push notification opens.
 */
public class GameAnalytics {
    /**
     * Held only in memory; a new process starts with null, so the launch intent.
     */
    private static Intent mPushIntent;

    /** The intent a push opens instead of the app's launch intent; null for the launch intent. */
    public static void setPushIntent(Intent intent) {
        mPushIntent = intent;
    }

    public static Intent getPushIntent() {
        return mPushIntent;
    }
}
