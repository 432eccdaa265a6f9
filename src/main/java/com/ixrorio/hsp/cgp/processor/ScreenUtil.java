/*
 * Maps the activity's current configuration to the orientation codes of the CGP web pages: 1 for
 * portrait, 2 for landscape.
 */
package com.ixrorio.hsp.cgp.processor;

import android.app.Activity;
import android.content.res.Configuration;

public class ScreenUtil {
    /** The screen orientation codes of the CGP web pages. */
    public enum ScreenOrientation {
        PORTRAIT(1), LANDSCAPE(2);

        private final int mValue;

        ScreenOrientation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static ScreenOrientation getScreenOrientation(Activity activity) {
        // Only ORIENTATION_LANDSCAPE gives LANDSCAPE. Undefined or any other orientation value
        // falls through to PORTRAIT.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
    }
}
