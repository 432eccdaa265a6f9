/*
 * Stand-in for Google Play services' GCM listener service (Play services are not part of this
 * build). It is a Service: the push service starts it with the message's extras and "from", and it
 * hands them to onMessageReceived on its worker thread, one message after another.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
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
