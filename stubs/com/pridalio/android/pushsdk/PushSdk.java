/*
 * Stand-in for the push SDK's listeners (the GCM and Tencent XG push services are not part of
 * this build). GcmListener is a Service: the push service starts it with the message's extras
 * and "from", and it hands them to onMessageReceived on its worker thread, one message after
 * another. XgListener is a BroadcastReceiver: it hands
 * the broadcast's title, content and custom_content to onTextMessage.
 */
package com.pridalio.android.pushsdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tencent.android.tpush.XGPushTextMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushSdk {
    public abstract static class GcmListener extends Service {
        private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

        public abstract void onMessageReceived(String from, Bundle bundle);

        @Override
        public int onStartCommand(Intent intent, int flags, final int startId) {
            final Bundle bundle = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            final String from = bundle.getString("from");
            bundle.remove("from");
            WORKER.execute(new Runnable() {
                public void run() {
                    onMessageReceived(from, bundle);
                    stopSelf(startId);
                }
            });
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public abstract static class XgListener extends BroadcastReceiver {
        public abstract void onTextMessage(Context context, XGPushTextMessage message);

        @Override
        public void onReceive(Context context, Intent intent) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        }
    }
}
