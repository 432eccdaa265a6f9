/*
 * Tests CustomWebView, a wrapper that Unity drives by the name of a game object. init adds a
 * WebView to the game's window, hidden at first. Load, visibility, margin, navigation and key
 * calls then act on that view, and messages from the page, through the "Hybrid" JavaScript
 * interface or a unitycall: URL, go to the named object's OnSendWebMessage. The second test checks
 * that key events sent from a non-main thread are applied on the main looper.
 */
package com.milevo.unitywebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {
    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void unityWebViewLoadsShowsAndTalksBack() {
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        UnityPlayer.messages.clear();
        CustomWebView custom = new CustomWebView();
        custom.init("WebObject");
        WebView web = findWebView(game.getWindow().getDecorView());
        // init alone leaves the view hidden.
        assertEquals(View.GONE, web.getVisibility());

        // The boolean controls visibility: loadUrl with false keeps the view hidden, and loadData
        // with true shows it.
        custom.loadUrl("http://127.0.0.1/page.html", false);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1/page.html", shadow.getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        custom.loadData("<p>hi</p>", "text/html", "UTF-8", true);
        assertEquals("<p>hi</p>", shadow.getLastLoadData().data);
        assertEquals(View.VISIBLE, web.getVisibility());
        custom.setVisibility(false);
        assertEquals(View.GONE, web.getVisibility());

        custom.setMargins(1, 2, 3, 4);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        // The arguments are taken as left, right, top, bottom: (1, 2, 3, 4) gives left 1, right 2,
        // top 3 and bottom 4.
        assertArrayEquals(new int[] {1, 3, 2, 4}, new int[] {lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin});

        // Without setCanGoBack(true), the shadow would report no history and goBack would not
        // reach the view.
        shadow.setCanGoBack(true);
        custom.goBack();
        assertEquals(1, shadow.getGoBackInvocations());
        custom.goForward();
        // Key dispatch is checked only for not throwing, including the named key "backspace" and a
        // null string.
        custom.dispatchKeyEvent("ab");
        custom.dispatchKeyEvent("backspace");
        custom.dispatchKeyEvent(null);

        ((WebViewInterface) shadow.getJavascriptInterface("Hybrid")).unityCall("from page");
        assertArrayEquals(new String[] {"WebObject", "OnSendWebMessage", "from page"}, UnityPlayer.messages.get(0));
        WebViewClient client = shadow.getWebViewClient();
        // A unitycall: URL is taken over, and the text after the colon goes to Unity as the
        // message.
        assertTrue(client.shouldOverrideUrlLoading(web, "unitycall:hello"));
        assertArrayEquals(new String[] {"WebObject", "OnSendWebMessage", "hello"}, UnityPlayer.messages.get(1));
        // An ordinary https URL is left to the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1/"));
        assertNull(shadowOf(game).getNextStartedActivity());
        // A market: URL is taken over and opened with an ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
        // A scheme that no installed application handles is passed over.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "nohandler://x"));

        custom.destroy();
        // destroy detaches the WebView from its parent.
        assertNull(web.getParent());
    }

    @Test
    public void keysFromUnitysGameThreadReachTheWebViewOnTheUiThread() throws Exception {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        CustomWebView custom = new CustomWebView();
        // init and a key event are made off the main thread. The event is sent before the UI
        // thread has created the view, and this must not throw.
        onGameThread(() -> {
            custom.init("WebObject");
            // Right after init, before the UI thread has made the web view.
            custom.dispatchKeyEvent("a");
        });
        // Runs the work that init posted to the main looper, so the real WebView now exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The page's web view, seen through a recording one.
        List<Thread> keyThreads = new ArrayList<Thread>();
        // Replaces the private webView field with a WebView that records the thread of each key
        // event instead of handling it.
        Field webView = CustomWebView.class.getDeclaredField("webView");
        webView.setAccessible(true);
        webView.set(custom, new WebView(UnityPlayer.currentActivity) {
            public boolean dispatchKeyEvent(KeyEvent event) {
                return keyThreads.add(Thread.currentThread());
            }
        });
        onGameThread(() -> custom.dispatchKeyEvent("b"));
        // Nothing is recorded before the main looper runs, which shows the event was posted rather
        // than applied on the calling thread.
        assertTrue(keyThreads.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), keyThreads.get(0));
    }

    /**
     * Runs the call on a new thread and waits for it to end. Any throwable is stored in a
     * one-element array, because the lambda can only capture effectively final variables, and then
     * turned into a test failure.
     */
    private static void onGameThread(Runnable call) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread gameThread = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        gameThread.start();
        gameThread.join();
        assertNull(failure[0]);
    }
}
