/*
 * Hosts one HSP view. onCreate takes the uri that HSPUiLauncher left pending, records itself as
 * the shown activity, builds the uri's container class reflectively, and then forwards resume,
 * pause, activity results and destroy to that container. The launcher must set the pending uri
 * before this activity starts.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixrorio.hsp.util.Log;

/**
 * The activity that shows an HSP view and hands it its lifecycle.
 */
public class HSPUiActivity extends Activity {
    private static final String TAG = "HSPUiActivity";
    private ContentViewContainer mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the uri also clears it, so a start with no new launch finds null and finishes at
        // once.
        HSPUiUri uri = HSPUiLauncher.getInstance().takePendingUri();
        if (uri == null) {
            finish();
            return;
        }
        HSPUiLauncher.getInstance().setShownActivity(this);
        try {
            // The named class must have a public constructor that takes an HSPUiUri. Any failure
            // here ends the activity, including a missing class, a type that is not a
            // ContentViewContainer, or a constructor that throws.
            mContainer = (ContentViewContainer) Class.forName(uri.getClassName())
                    .getConstructor(HSPUiUri.class).newInstance(uri);
        } catch (Exception e) {
            Log.e(TAG, "cannot create the view " + uri, e);
            finish();
            return;
        }
        mContainer.attach(this);
        mContainer.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mContainer != null) {
            mContainer.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The container pauses before the framework's onPause, the reverse of onResume, where it
        // resumes after.
        if (mContainer != null) {
            mContainer.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mContainer != null) {
            mContainer.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The launcher's record is cleared only while it still names this activity, so a newer
        // HSPUiActivity that has already registered is not forgotten.
        if (HSPUiLauncher.getInstance().getShownActivity() == this) {
            HSPUiLauncher.getInstance().setShownActivity(null);
        }
        if (mContainer != null) {
            mContainer.onClose();
            mContainer = null;
        }
        super.onDestroy();
    }
}
