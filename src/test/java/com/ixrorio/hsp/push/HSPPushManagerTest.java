package com.ixrorio.hsp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HSPPushManagerTest {
    @Test
    public void subscriptionGoesThroughTheGcmRegisterToThePushServer() throws Exception {
        PlatformServer server = TestSupport.startServer();
        try {
            Activity game = TestSupport.startGame();
            HSPPushManager manager = HSPPushManager.getInstance();
            assertFalse(manager.requestSubscription(game, "10001"));
            TestSupport.login("pusher@example.com");
            assertTrue(manager.requestSubscription(game, "10001"));
            assertEquals(Collections.singletonList(HSPCore.getInstance().getMemberNo()), new ArrayList<Long>(server.pushMembers()));
            assertEquals("GCM", server.requestsTo("/push/register").get(1).params.get("pushType"));
            assertTrue(manager.requestUnsubscription(game));
            assertTrue(server.pushMembers().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void listenersHearPushesUntilRemoved() {
        final List<Map<String, Object>> heard = new ArrayList<Map<String, Object>>();
        HSPMessage.HSPReceivePushNotificationListener listener = new HSPMessage.HSPReceivePushNotificationListener() {
            public void onPushNotificationReceive(Map<String, Object> pushData) {
                heard.add(pushData);
            }
        };
        HSPPushManager manager = HSPPushManager.getInstance();
        manager.addPushNotificationReceiveListener(listener);
        Map<String, Object> push = Collections.<String, Object>singletonMap("content", "hello");
        manager.notifyPushNotificationEvent(push);
        manager.removePushNotificationReceiveListener(listener);
        manager.notifyPushNotificationEvent(push);
        assertEquals(Collections.singletonList(push), heard);
    }
}
