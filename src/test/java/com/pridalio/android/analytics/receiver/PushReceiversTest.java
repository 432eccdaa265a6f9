package com.pridalio.android.analytics.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Looper;

import com.example.cbgplugin.MainActivity;
import com.pridalio.android.analytics.GameAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        GameAnalytics.setPushIntent(null);
    }

    private void deliverGcm(Intent message) {
        Robolectric.buildService(GcmBroadcastReceiver.class, message).create().startCommand(0, 1);
    }

    private static Intent contentIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void gcmMessagePostsANotificationThatOpensTheGame() {
        deliverGcm(new Intent().putExtra("from", "sender").putExtra("title", "Event").putExtra("body", "Come back")
                .putExtra("cid", "c1").putExtra("psq", "9").putExtra("pexe", "run").putExtra("sound", "bell")
                .putExtra("ta_title_color", "#ff0000").putExtra("ta_bg_color", "#00ff00")
                .putExtra("ta_mini_icon_label", "HSP").putExtra("ta_big_picture_url", "http://127.0.0.1/big.png"));
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("HSP", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("http://127.0.0.1/big.png", notification.extras.getString("ta_big_picture_url"));
        assertEquals(Color.GREEN, notification.color);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/bell", notification.sound.toString());
        Intent opens = contentIntent(notification);
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("c1", opens.getStringExtra("cid"));
        assertEquals("Come back", opens.getStringExtra("content"));
        assertEquals("run", opens.getStringExtra("pexe"));
        assertEquals("9", opens.getStringExtra("psq"));
    }

    @Test
    public void gcmEmptyMessagePostsNothingAndMissingSoundIsDefault() {
        deliverGcm(new Intent().putExtra("from", "sender"));
        assertTrue(notifications.getAllNotifications().isEmpty());

        GameAnalytics.setPushIntent(new Intent("com.example.OPEN_PUSH"));
        deliverGcm(new Intent().putExtra("title", "T").putExtra("body", "B"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertEquals("com.example.OPEN_PUSH", contentIntent(notification).getAction());
    }

    private Notification deliverTencent(String customContent) throws InterruptedException {
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("title", "XG title").putExtra("content", "XG text").putExtra("custom_content", customContent));
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (notifications.getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("XG title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("XG text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    @Test
    public void tencentMessagePostsOnItsOwnThreadWithTheCustomFields() throws Exception {
        Notification notification = deliverTencent("{\"cid\":\"c2\",\"psq\":\"3\",\"pexe\":\"open\",\"ta_icon_url\":\"http://127.0.0.1/i.png\"}");
        assertEquals("http://127.0.0.1/i.png", notification.extras.getString("ta_icon_url"));
        Intent opens = contentIntent(notification);
        assertEquals("c2", opens.getStringExtra("cid"));
        assertEquals("3", opens.getStringExtra("psq"));
        assertEquals("XG text", opens.getStringExtra("content"));
    }

    @Test
    public void tencentCustomContentThatIsNotJsonStillPostsTitleAndText() throws Exception {
        assertEquals("", contentIntent(deliverTencent("not json")).getStringExtra("cid"));
    }
}
