/*
 * A view of HSP that remembers its URI and content view. The view is put on the activity only
 * after attach, so setView may be called before or after attach. Subclasses override the empty
 * lifecycle hooks that the hosting activity forwards.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * An HSP view. HSPUiLauncher shows it in HSPUiActivity, which hands it its lifecycle.
 */
public abstract class ContentViewContainer {
    private final HSPUiUri mUiUri;
    private View mView;
    private Activity mActivity;

    protected ContentViewContainer(HSPUiUri uri) {
        mUiUri = uri;
    }

    public HSPUiUri getUiUri() {
        return mUiUri;
    }

    public void setView(View view) {
        mView = view;
        // Before attach, or with a null view, the view is only stored, and attach applies it
        // later.
        if (mActivity != null && view != null) {
            mActivity.setContentView(view);
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    void attach(Activity activity) {
        mActivity = activity;
        // Re-applies the view stored before the activity existed, so a view set early still
        // becomes the activity's content.
        setView(mView);
    }

    protected void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onClose() {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
