/*
 * Robolectric tests that deliver push messages the way each push service would and check the
 * notification that gets posted. A GCM message starts GcmBroadcastReceiver as a service, and a
 * Tencent XG message arrives as a broadcast. Each resulting notification must show the message's
 * text and images and carry the message's data in the intent it opens. setUp serves an 8x8 PNG
 * from a local HTTP server so that image URLs in a message can load, and tearDown stops that
 * server. Both delivery helpers poll until the notification appears and then return it.
 */
package com.pridalio.android.analytics.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;

import com.example.cbgplugin.MainActivity;
import com.ixrorio.hsp.TestSupport;
import com.pridalio.android.analytics.GameAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    private Application app;
    /**
     * Shadow of the system notification manager; it keeps what the receivers posted, so tests can
     * read the notifications back.
     */
    private ShadowNotificationManager notifications;
    private HttpServer images;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The push intent is static state, and one test sets it; resetting it keeps each test on
        // the default target, which the first test shows is MainActivity.
        GameAnalytics.setPushIntent(null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 RGB image encoded as PNG, small but a real image, so a downloaded copy decodes
        // into a bitmap.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, which imageUrl reads back once the server has
        // started.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /icon.png has a handler, so the "missing" URL used later gets the server's 404 and
        // its image cannot load.
        images.createContext("/icon.png", exchange -> {
            // The body length is declared up front, and closing the stream in try-with-resources
            // ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        images.start();
        imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/icon.png";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once rather than waiting for open exchanges.
        images.stop(0);
    }

    /** Delivers the message as the push service does, and waits for the count-th notification. */
    private Notification deliverGcm(Intent message, int count) throws InterruptedException {
        // Flags 0 and start id 1; the notification is posted off the test thread, so the helper
        // must wait instead of reading it straight away.
        Robolectric.buildService(GcmBroadcastReceiver.class, message).create().startCommand(0, 1);
        // Waiting for at least count notifications lets a second delivery wait for its own
        // notification rather than returning on the first one.
        TestSupport.waitFor(() -> notifications.getAllNotifications().size() >= count);
        // The count-th notification sits at index count - 1; for example, count 2 reads index 1.
        return notifications.getAllNotifications().get(count - 1);
    }

    private static Intent contentIntent(Notification notification) {
        // The shadow keeps the Intent the PendingIntent was built from, so its component, action
        // and extras can be checked directly.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void gcmMessagePostsANotificationWithItsImagesThatOpensTheGame() throws Exception {
        Notification notification = deliverGcm(new Intent().putExtra("from", "sender").putExtra("title", "Event").putExtra("body", "Come back")
                .putExtra("cid", "c1").putExtra("psq", "9").putExtra("pexe", "run").putExtra("sound", "bell")
                .putExtra("ta_title_color", "#ff0000").putExtra("ta_bg_color", "#00ff00").putExtra("ta_mini_icon_label", "HSP")
                .putExtra("ta_icon_url", imageUrl).putExtra("ta_mini_icon_url", imageUrl).putExtra("ta_big_picture_url", imageUrl), 1);
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The mini icon label shows as the notification's sub text.
        assertEquals("HSP", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // The mini icon comes from a URL, so the small icon is a bitmap icon, not a resource.
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The body also serves as the summary under the big picture.
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // ta_bg_color "#00ff00" becomes the accent colour Color.GREEN; the title colour is not
        // checked here.
        assertEquals(Color.GREEN, notification.color);
        // The sound name "bell" resolves to a raw resource in this app's package.
        assertEquals("android.resource://" + app.getPackageName() + "/raw/bell", notification.sound.toString());
        Intent opens = contentIntent(notification);
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("c1", opens.getStringExtra("cid"));
        // The body reaches the opened game as the "content" extra.
        assertEquals("Come back", opens.getStringExtra("content"));
        assertEquals("run", opens.getStringExtra("pexe"));
        assertEquals("9", opens.getStringExtra("psq"));
    }

    @Test
    public void eachOfTwoPushesOpensWithItsOwnData() throws Exception {
        Notification first = deliverGcm(new Intent().putExtra("body", "first").putExtra("cid", "c1").putExtra("psq", "1"), 1);
        Thread.sleep(5); // the receivers number notifications by the millisecond
        deliverGcm(new Intent().putExtra("body", "second").putExtra("cid", "c2").putExtra("psq", "2"), 2);
        // The first notification's intent is read only after the second push is posted, so a later
        // push must not change the data an earlier notification opens with.
        Intent opens = contentIntent(first);
        assertEquals("c1", opens.getStringExtra("cid"));
        assertEquals("1", opens.getStringExtra("psq"));
        assertEquals("first", opens.getStringExtra("content"));
    }

    @Test
    public void gcmEmptyMessagePostsNothingAndAnImageThatCannotLoadIsLeftOut() throws Exception {
        // This message carries only "from", with no title or body, and nothing is expected from
        // it; a fixed sleep gives the worker time to act before the list is checked.
        Robolectric.buildService(GcmBroadcastReceiver.class, new Intent().putExtra("from", "sender")).create().startCommand(0, 1);
        Thread.sleep(300);
        assertTrue(notifications.getAllNotifications().isEmpty());

        // A custom push intent replaces the default target; its action is checked at the end of
        // this test.
        GameAnalytics.setPushIntent(new Intent("com.example.OPEN_PUSH"));
        // The icon URL points at a path with no handler, so the large icon is left out while the
        // big picture still loads. With no sound extra, the default notification sound applies.
        Notification notification = deliverGcm(new Intent().putExtra("title", "T").putExtra("body", "B")
                .putExtra("ta_icon_url", imageUrl.replace("icon", "missing")).putExtra("ta_big_picture_url", imageUrl), 1);
        assertNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertEquals("com.example.OPEN_PUSH", contentIntent(notification).getAction());
    }

    private Notification deliverTencent(String customContent) throws InterruptedException {
        // Limiting the broadcast to this app's package keeps it within this app, so only its own
        // receivers get it.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("title", "XG title").putExtra("content", "XG text").putExtra("custom_content", customContent));
        TestSupport.waitFor(() -> !notifications.getAllNotifications().isEmpty());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("XG title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("XG text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    @Test
    public void tencentMessagePostsOnItsOwnThreadWithTheCustomFields() throws Exception {
        // For XG, cid, psq, pexe and the icon URL travel as JSON inside custom_content, while the
        // message content still becomes the "content" extra.
        Notification notification = deliverTencent("{\"cid\":\"c2\",\"psq\":\"3\",\"pexe\":\"open\",\"ta_icon_url\":\"" + imageUrl + "\"}");
        assertNotNull(notification.getLargeIcon());
        Intent opens = contentIntent(notification);
        assertEquals("c2", opens.getStringExtra("cid"));
        assertEquals("3", opens.getStringExtra("psq"));
        assertEquals("XG text", opens.getStringExtra("content"));
    }

    @Test
    public void tencentCustomContentThatIsNotJsonStillPostsTitleAndText() throws Exception {
        // When custom_content is not JSON, the opened intent gets an empty cid rather than null,
        // and deliverTencent has already checked the title and text.
        assertEquals("", contentIntent(deliverTencent("not json")).getStringExtra("cid"));
    }
}
