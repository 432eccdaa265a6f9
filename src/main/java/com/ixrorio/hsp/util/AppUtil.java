package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixrorio.hsp.ui.ResourceUtil;

public class AppUtil {
    /** Whether an app answers the URL scheme, or has the package name (the one given). */
    public static boolean isExistApp(String urlScheme, String packageName) {
        PackageManager pm = ResourceUtil.getContext().getPackageManager();
        // A non-empty scheme decides alone; the package name is then not checked.
        if (!StringUtil.isEmpty(urlScheme)) {
            return !pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme)), 0).isEmpty();
        }
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of a game, telling the store where the player came from: the referrer
     * is the source and the game number, joined by the separator.
     */
    public static void launchStore(int gameNo, String separator, String storeUrl, String source) {
        Context context = ResourceUtil.getContext();
        // Source "ad", separator "_", game 123 give referrer=ad_123 (URL-encoded); "&" is used
        // when the store URL already has a query.
        String url = storeUrl + (storeUrl.contains("?") ? "&" : "?") + "referrer=" + StringUtil.getUrlEncodedString(source + separator + gameNo);
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
