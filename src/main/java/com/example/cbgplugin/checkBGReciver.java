/*
 * Receives the explicit intents sent by checkBGAndroid.SendBroadcast. After a 30 ms pause it
 * samples music activity into checkBGAndroid.ismusicstate, then reads the string extra value:
 * "backgroundapp" only logs, while any other value launches Unity's player activity from the
 * application context.
 */
package com.example.cbgplugin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

public class checkBGReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("slog", "checkBGReciver start ");

        Log.d("slog", "checkBGActivity try sleep ");
        try {
            // Runs on the main thread by default, so this pause holds up other main-thread work.
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AudioManager aMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        Log.d("slog", "checkBGReciver onReceive: " + aMan.isMusicActive());

        // getExtras returns null for an intent without extras, and the lookup below would then
        // throw; SendBroadcast always sets value.
        Bundle extras = intent.getExtras();
        Log.d("slog", "checkBGReciver value: "+ extras.get("value"));
        if(extras.get("value").equals("backgroundapp")){
            Log.d("slog", "checkBGReciver backgroundapp onReceive: " + aMan.isMusicActive());
        }else {
            Log.d("slog", "checkBGReciver backgroundapp else onReceive: " + aMan.isMusicActive());
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                Intent Activityintent = new Intent(context.getApplicationContext(), UnityPlayerNativeActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an
                // Activity.
                Activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Requests at most one recent task; the list may come back empty.
                List<ActivityManager.RecentTaskInfo> rt = am.getRecentTasks(1, 0);
                ActivityManager.RecentTaskInfo ar = rt.isEmpty() ? null : rt.get(0);
                context.getApplicationContext().startActivity(Activityintent);
            }
    }
}
