/*
 * Sends the same GCM receive broadcast to the app under Robolectric and checks where the push ends
 * up. In the first test the running-process list is left as Robolectric sets it, and the
 * registered listeners get a four-entry map while no notification is posted. In the second test
 * the app's own process is marked cached, so no listener is called and a notification that opens
 * MainActivity is posted instead. Both tests go through push(), which registers a recording
 * listener, sends the broadcast, drains the main looper and removes the listener again; what it
 * hears collects in heard.
 */
package com.ixrorio.hsp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.cbgplugin.MainActivity;
import com.ixrorio.hsp.HSPMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** HSP's push receiver, with the GCM message broadcast sent as GCM sends it. */
@RunWith(RobolectricTestRunner.class)
public class HSPPushManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every push map the recording listener in push() receives, in arrival order. JUnit makes a
     * new instance for each test, so the list starts empty in each test.
     */
    private final List<Map<String, Object>> heard = new ArrayList<Map<String, Object>>();

    private void push() {
        app.getApplicationInfo().processName = app.getPackageName(); // as Android's package manager sets it
        HSPMessage.HSPReceivePushNotificationListener listener = new HSPMessage.HSPReceivePushNotificationListener() {
            public void onPushNotificationReceive(Map<String, Object> pushData) {
                heard.add(pushData);
            }
        };
        // Registered before the broadcast so it is in the list when the push is dispatched, after
        // any listener the test added earlier.
        HSPPushManager.getInstance().addPushNotificationReceiveListener(listener);
        // Alongside the four known extras the broadcast carries one named unknown, so the size
        // check in the first test shows that only the known keys reach the map. setPackage keeps
        // delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Gift").putExtra("body", "A gift waits").putExtra("id", "p7").putExtra("badge", "2")
                .putExtra("unknown", "x"));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // asserts; without this step heard would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Removed so the recording listener does not stay registered past this call.
        HSPPushManager.getInstance().removePushNotificationReceiveListener(listener);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushInTheForegroundReachesTheListeners() {
        // A listener that stops listening when it hears the push; the listener after it still hears it.
        HSPPushManager.getInstance().addPushNotificationReceiveListener(new HSPMessage.HSPReceivePushNotificationListener() {
            public void onPushNotificationReceive(Map<String, Object> pushData) {
                HSPPushManager.getInstance().removePushNotificationReceiveListener(this);
            }
        });
        push();
        // Exactly one entry: the self-removing listener records nothing, and the recording
        // listener still heard the push once, even though the list changed during dispatch.
        assertEquals(1, heard.size());
        Map<String, Object> pushData = heard.get(0);
        assertEquals("Gift", pushData.get(HSPPushManager.KEY_TITLE));
        assertEquals("A gift waits", pushData.get(HSPPushManager.KEY_PUSH_BODY));
        assertEquals("p7", pushData.get(HSPPushManager.KEY_PUSH_ID));
        assertEquals("2", pushData.get(HSPPushManager.KEY_PUSH_BADGE));
        // Four keys, so the unknown extra is dropped rather than passed through.
        assertEquals(4, pushData.size());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void aPushInTheBackgroundPostsANotificationThatOpensTheGame() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // With this importance the test expects a posted notification instead of listener calls.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push();
        assertTrue(heard.isEmpty());
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Gift", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A gift waits", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent's saved Intent shows which activity a tap on the notification would
        // start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
