/*
 * Object that CustomWebView exposes to page JavaScript as Hybrid, with each annotated method
 * callable from the page.
 */
package com.milevo.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class WebViewInterface {
    private String gameObject;

    public WebViewInterface(String gameObject) {
        this.gameObject = gameObject;
    }

    @JavascriptInterface
    public void unityCall(String str) {
        // Same target as a unitycall: link.
        UnityPlayer.UnitySendMessage(gameObject, "OnSendWebMessage", str);
    }

    @JavascriptInterface
    public String nativeCall(String str) {
        return "";
    }
}
