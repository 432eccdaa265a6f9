/*
 * Reads the game's HSP settings once from the application's manifest meta-data and caches them for
 * the process.
 */
package com.ixrorio.hsp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's HSP settings, read from the manifest's meta-data.
 */
public class HSPConfiguration {
    /**
     * Set by the first getInstance call; the context of any later call is ignored.
     */
    private static HSPConfiguration instance;

    private final int mGameNo;
    private final String mLaunchingUrl;
    private final String mLaunchingZone;
    private final String mServiceDomain;
    private final String mStore;

    private HSPConfiguration(Bundle metaData) {
        // A missing key reads as 0 here and as null for the string settings below.
        mGameNo = metaData.getInt("hsp.gameNo");
        mLaunchingUrl = metaData.getString("hsp.launchingUrl");
        mLaunchingZone = metaData.getString("hsp.launchingZone");
        mServiceDomain = metaData.getString("hsp.serviceDomain");
        mStore = metaData.getString("hsp.store");
    }

    public static synchronized HSPConfiguration getInstance(Context context) {
        if (instance == null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // An application without meta-data gets an empty Bundle, so every setting takes
                // its default instead of throwing.
                instance = new HSPConfiguration(info.metaData != null ? info.metaData : new Bundle());
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public int getGameNo() {
        return mGameNo;
    }

    public String getLaunchingUrl() {
        return mLaunchingUrl;
    }

    public String getLaunchingZone() {
        return mLaunchingZone;
    }

    /**
     * Compared case-insensitively, so "real" counts; a null zone gives false.
     */
    public boolean isRealLaunchingZone() {
        return "REAL".equalsIgnoreCase(mLaunchingZone);
    }

    public String getServiceDomain() {
        return mServiceDomain;
    }

    public String getStore() {
        return mStore;
    }
}
