package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The game's context and activity, and the strings and layouts of the app's resources, found by
 * name.
 */
public class ResourceUtil {
    private static Context mContext;
    private static Activity mGameActivity;

    /**
     * Must run before the other methods here, which all use mContext. The application context
     * outlives the game activity.
     */
    public static void initialize(Activity gameActivity) {
        mGameActivity = gameActivity;
        mContext = gameActivity.getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }

    /** The activity that shows an HSP view while one is shown, else the game activity. */
    public static Activity getActivity() {
        Activity shown = HSPUiLauncher.getInstance().getShownActivity();
        return shown != null ? shown : mGameActivity;
    }

    /** The string resource of that name, or the key itself where there is none. */
    public static String getString(String key) {
        int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        // An id of 0 means there is no resource of that name.
        return id == 0 ? key : mContext.getString(id);
    }

    /** The layout of that name, inflated, or null where there is none. */
    public static View getLayout(String name) {
        int id = mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
        if (id == 0) {
            return null;
        }
        // Inflated with an activity where there is one so its theme applies; with a null root no
        // parent layout params are set.
        return LayoutInflater.from(getActivity() != null ? getActivity() : mContext).inflate(id, null);
    }
}
