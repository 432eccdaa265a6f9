/*
 * Stand-in for Google Play services' AdvertisingIdClient: the device's ad id and whether the
 * user limits ad tracking. It answers only while GooglePlayServicesUtil says Play services work.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class AdvertisingIdClient {
    /** The device's ad id, and whether its user limits ad tracking. */
    public static String adId = "38400000-8cf0-11bd-b23e-10b96e40000d";
    public static boolean limitAdTracking = false;

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }

    /**
     * This stub answers on any thread, while Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services are not available");
        }
        return new Info(adId, limitAdTracking);
    }
}
