/*
 * Lets a Unity script drive one Android WebView. init must run first: it creates the view hidden
 * inside a full-screen FrameLayout that all instances share, and each later call posts its work to
 * the UI thread, where it queues behind init's own post. Pages talk back to the named game object
 * in two ways, through unitycall: links caught by the WebViewClient and through the Hybrid
 * JavaScript object, and both end in its OnSendWebMessage method.
 */
package com.milevo.unitywebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class CustomWebView {
    /**
     * Built on the calling thread in init and used by dispatchKeyEvent to turn text into key
     * events.
     */
    KeyCharacterMap keyMap;

    private WebView webView = null;
    /**
     * Static, so the first init adds one container to the activity and every later instance places
     * its WebView in that container.
     */
    private static FrameLayout layout = null;

    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
    public void init(final String gameObject){
        this.keyMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView = new WebView(UnityPlayer.currentActivity);
                // Hidden until loadUrl, loadData or setVisibility is asked to show it.
                webView.setVisibility(View.GONE);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                if(layout == null) {
                    layout = new FrameLayout(UnityPlayer.currentActivity);
                    UnityPlayer.currentActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
                layout.addView(webView, lp);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Returning false lets the WebView load these schemes itself.
                        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:")) {
                            return false;
                        }

                        // Strips the 10-character "unitycall:" prefix, so "unitycall:open?id=3"
                        // sends "open?id=3" to the game object; any other scheme is handed to an
                        // app through ACTION_VIEW.
                        if (url.startsWith("unitycall:")) {
                            // unitycall 서브 프로토콜 처리
                            UnityPlayer.UnitySendMessage(gameObject, "OnSendWebMessage", url.substring(10));
                        } else {
                            // external application 서브 프로토콜 처리
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                webView.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // no installed application handles this scheme
                            }
                        }
                        // Returning true in both branches keeps the WebView from trying to load
                        // the URL itself.
                        return true;
                    }
                });
                // Page scripts reach this object as Hybrid, which needs the JavaScript setting
                // enabled below.
                webView.addJavascriptInterface(new WebViewInterface(gameObject), "Hybrid");
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                // Every load goes to the network rather than the cache.
                webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            }
        });
    }

    public void loadUrl(final String uri, final boolean isVisible){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Calls that run before init's post has run find no WebView and are dropped.
                if(webView == null)return;
                webView.loadUrl(uri);
                if(isVisible) {
                    webView.setVisibility(View.VISIBLE);
                    // Focusing the container and then the WebView puts keyboard input on the page.
                    layout.requestFocus();
                    webView.requestFocus();
                }
            }
        });
    }

    public void loadData(final String data, final String mimeType, final String encoding, final boolean isVisible){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(webView == null)return;
                webView.loadData(data, mimeType, encoding);
                if(isVisible) {
                    webView.setVisibility(View.VISIBLE);
                    layout.requestFocus();
                    webView.requestFocus();
                }
            }
        });
    }

    public void setVisibility(final boolean isVisible){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(webView == null)return;
                if(isVisible) {
                    webView.setVisibility(View.VISIBLE);
                    layout.requestFocus();
                    webView.requestFocus();
                }
                else
                    webView.setVisibility(View.GONE);
            }
        });
    }

    public void setMargins(int left, int right, int top, int bottom){
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // The parameters arrive as left, right, top, bottom, but setMargins takes left, top,
        // right, bottom; setMargins(10, 20, 30, 40) gives left 10, top 30, right 20, bottom 40.
        lp.setMargins(left, top, right, bottom);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(webView == null)return;
                webView.setLayoutParams(lp);
            }
        });
    }

    public void goBack(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing when there is no history to go back to.
                if(webView.canGoBack())
                    webView.goBack();
            }
        });
    }

    public void goForward(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(webView.canGoForward())
                    webView.goForward();
            }
        });
    }

    public void dispatchKeyEvent(final String str){
        if(str == null) return;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(webView == null)return;
                // Any case of "backspace" becomes a single DEL key-down event and skips the
                // character mapping.
                if (str.equalsIgnoreCase("backspace")) {
                    webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    return;
                }

                // Maps each character to its key events on the virtual keyboard map. getEvents
                // gives null when some character cannot be typed on that map, and then nothing is
                // sent.
                KeyEvent[] events = keyMap.getEvents(str.toCharArray());
                if(events != null) {
                    for (KeyEvent evt : events) {
                        webView.dispatchKeyEvent(evt);
                    }
                }
            }
        });
    }

    public void destroy(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(webView != null) {
                    // Only the WebView is removed; the shared layout stays attached for other
                    // instances.
                    layout.removeView(webView);
                    webView.destroy();
                }
            }
        });
    }
}
