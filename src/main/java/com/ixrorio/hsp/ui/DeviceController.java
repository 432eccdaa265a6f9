package com.ixrorio.hsp.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class DeviceController {
    /** The screen orientation of the game, for the activities that HSP opens over it. */
    public static int getOrientation() {
        int orientation = ResourceUtil.getContext().getResources().getConfiguration().orientation;
        // Every orientation other than landscape, undefined included, maps to fixed portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
