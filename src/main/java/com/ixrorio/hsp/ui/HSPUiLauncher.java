/*
 * A single shared instance passes a view's uri to HSPUiActivity through a pending slot and tracks
 * which HSPUiActivity is shown, so closeAllView can finish it. launch stores the uri and starts
 * the activity, and the activity takes the uri in its onCreate. Every method that touches the two
 * fields is synchronized on the instance.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens an HSP view in HSPUiActivity and closes it again.
 */
public class HSPUiLauncher {
    private static final HSPUiLauncher instance = new HSPUiLauncher();

    private HSPUiUri mPendingUri;
    private HSPUiActivity mShownActivity;

    public static HSPUiLauncher getInstance() {
        return instance;
    }

    public synchronized boolean launch(HSPUiUri uri) {
        if (uri == null) {
            return false;
        }
        // A second launch made before the activity's onCreate replaces this uri, so only the later
        // view opens.
        mPendingUri = uri;
        Context context = ResourceUtil.getActivity() != null ? ResourceUtil.getActivity() : ResourceUtil.getContext();
        Intent intent = new Intent(context, HSPUiActivity.class);
        // Starting an activity from the application context, rather than from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    public synchronized void closeAllView() {
        if (mShownActivity != null) {
            // Only the one recorded activity is finished. The record itself is cleared in that
            // activity's onDestroy.
            mShownActivity.finish();
        }
    }

    synchronized HSPUiUri takePendingUri() {
        HSPUiUri uri = mPendingUri;
        mPendingUri = null;
        return uri;
    }

    synchronized void setShownActivity(HSPUiActivity activity) {
        mShownActivity = activity;
    }

    synchronized HSPUiActivity getShownActivity() {
        return mShownActivity;
    }
}
