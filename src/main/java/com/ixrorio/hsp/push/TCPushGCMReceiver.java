/*
 * Receives a GCM push broadcast and copies the known push fields from its extras into a map. When
 * the game is in the foreground the map goes to HSPPushManager's listeners and no notification is
 * made. Otherwise a notification shows the title and body, and tapping it opens the launch intent
 * that HSPPushManager builds, then the notification is removed.
 */
package com.ixrorio.hsp.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * HSP's receiver of GCM push messages. In the foreground the push's fields go to the game's push
 * listeners; otherwise a notification shows the title and body, and its tap opens the game.
 */
public class TCPushGCMReceiver extends BroadcastReceiver {
    private static final String TAG = "TCPushGCMReceiver";
    private static final String CHANNEL_ID = "hsp_push";
    /**
     * Only these extras are copied, and an extra that is absent is left out of the map rather than
     * stored as null.
     */
    private static final String[] KEYS = {
            HSPPushManager.KEY_MESSAGE, HSPPushManager.KEY_PUSH_ID, HSPPushManager.KEY_NOTIFICATION_ID,
            HSPPushManager.KEY_PUSH_BADGE, HSPPushManager.KEY_PUSH_CONTENT, HSPPushManager.KEY_PUSH_BODY,
            HSPPushManager.KEY_PUSH_SOUND, HSPPushManager.KEY_TITLE,
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, Object> pushData = new HashMap<String, Object>();
        for (String key : KEYS) {
            if (intent.hasExtra(key)) {
                pushData.put(key, intent.getExtras().get(key));
            }
        }
        Log.d(TAG, "onReceive " + pushData);
        HSPPushManager manager = HSPPushManager.getInstance();
        // The foreground check decides between the two outputs. A push in the foreground produces
        // no notification at all.
        if (HSPPushManager.isForeground(context)) {
            manager.notifyPushNotificationEvent(pushData);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26. Creating the channel again on every push leaves
            // an existing channel with the same id unchanged.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "HSP", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The current time in milliseconds, cut to 32 bits, serves as both notification id and
        // request code. Pushes arriving at different times get separate notifications and separate
        // pending intents instead of replacing one another.
        int notificationId = (int) System.currentTimeMillis();
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra(HSPPushManager.KEY_TITLE))
                .setContentText(intent.getStringExtra(HSPPushManager.KEY_PUSH_BODY))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, manager.getLaunchIntentForPush(context),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(notificationId, builder.build());
    }
}
