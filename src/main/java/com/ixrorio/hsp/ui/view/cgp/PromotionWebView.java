/*
 * Shows a promotion page. In onCreate it sets the activity's orientation from the uri, stacks an
 * optional title over a full-size web view, installs that layout and loads the webUrl parameter.
 * onClose destroys the web view before the base close runs.
 */
package com.ixrorio.hsp.ui.view.cgp;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DeviceController;
import com.ixrorio.hsp.ui.HSPUiUri;

/**
 * The promotion web view: its webUrl page under its _title, in the _orientation the page was
 * made for (1 portrait, 2 landscape, else the game's orientation).
 */
public class PromotionWebView extends ContentViewContainer {
    private WebView mWebView;

    public PromotionWebView(HSPUiUri uri) {
        super(uri);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate() {
        super.onCreate();
        HSPUiUri uri = getUiUri();
        String orientation = uri.getParameter("_orientation");
        // The values are compared as strings, so " 2" or "02" takes the DeviceController fallback.
        getActivity().setRequestedOrientation("2".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : "1".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : DeviceController.getOrientation());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setText(uri.getParameter("_title"));
        // With no title the TextView is hidden and takes no space, so the web view starts at the
        // top.
        title.setVisibility(uri.getParameter("_title") == null ? View.GONE : View.VISIBLE);
        layout.addView(title);
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this web view instead of handing it
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // MATCH_PARENT height in a vertical LinearLayout gives the web view all the space left
        // under the title.
        layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setView(layout);
        mWebView.loadUrl(uri.getParameter("webUrl"));
    }

    @Override
    public void onClose() {
        // mWebView is still null if onClose comes before onCreate has built the view.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onClose();
    }
}
