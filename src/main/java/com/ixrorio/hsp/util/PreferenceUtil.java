/*
 * Reads and writes strings in one private shared-preferences file. The forms without a context use
 * ResourceUtil's application context, so ResourceUtil.initialize must run first. Writes use
 * commit, which saves synchronously before returning.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * HSP's saved values. The "WithPackg" forms keep a value under the app's package name.
 */
public class PreferenceUtil {
    private static final String PREFERENCE_NAME = "HSP_PREFERENCE";

    public static SharedPreferences getPreferences() {
        return getPreferences(ResourceUtil.getContext());
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void savePreference(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static String getValPreferenceWithPackg(String key) {
        return getValPreferenceWithPackg(ResourceUtil.getContext(), key);
    }

    public static String getValPreferenceWithPackg(Context context, String key) {
        // Example: key "token" in package "com.example.game" is read from
        // "com.example.game.token". A missing key gives null. A value saved with plain
        // savePreference has the bare key, so it is not found here.
        return getPreferences(context).getString(context.getPackageName() + "." + key, null);
    }

    public static void savePreferenceWithPackg(String key, String value) {
        savePreferenceWithPackg(ResourceUtil.getContext(), key, value);
    }

    public static void savePreferenceWithPackg(Context context, String key, String value) {
        getPreferences(context).edit().putString(context.getPackageName() + "." + key, value).commit();
    }
}
