/*
 * Started service that samples music activity when it starts, whenever the screen turns on, and
 * when it is destroyed, storing each result in checkBGAndroid.ismusicstate. Start and destroy also
 * forward the sample to Unity's MainController.AndroidBGMCheck, while the screen-on receiver only
 * stores and logs it. checkBGAndroid.StartService and StopService drive its lifetime, and the
 * screenon receiver is registered in onStartCommand and unregistered in onDestroy.
 */
package com.example.cbgplugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class checkBGService extends Service implements AudioManager.OnAudioFocusChangeListener{
    private Binder binder;
    LinearLayout mDummyView;
    WindowManager mWindowManager;
    TextView tv;


    public class Binder extends android.os.Binder {
        public checkBGService getService() { // 서비스 객체를 리턴
            Log.d("slog", "checkBGService Binder");
            return checkBGService.this;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Registered at runtime because ACTION_SCREEN_ON is delivered only to receivers registered in
     * code; it runs on the main thread, so the one-second sleep delays other main-thread work.
     */
    BroadcastReceiver screenon = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            AudioManager aMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            checkBGAndroid.ismusicstate = aMan.isMusicActive();
            Log.d("slog", "checkBGService onReceive: " + aMan.isMusicActive());
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter onfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Registered on every start command; a repeated start first drops the earlier registration.
        unregisterBroadcast();
        registerReceiver(screenon, onfilter);

        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));
        Log.d("slog", "checkBGService: " + aMan.isMusicActive());

        Log.d("slog", "checkBGService onStartCommand");
        // The base Service returns a sticky restart mode, so the system may recreate the service
        // with a null intent after killing it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * These are not Service lifecycle callbacks; they only log and run only when called
     * explicitly.
     */
    public void onPause() {
        Log.d("slog", "checkBGService onPause");
    }

    public void onResume() {
        Log.d("slog", "checkBGService onResume");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("slog", "checkBGService onBind");
        // Returning null means clients cannot bind, so the service is reached only through
        // startService.
        return null;
    }

    /**
     * Lets onStartCommand and onDestroy call it regardless of registration state, since
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterBroadcast(){
        try {
            unregisterReceiver(screenon);
        }
        catch (Exception e) {
            // the receiver may not be registered
        }
    }

    @Override
    public void onDestroy() {
        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        try {
            // Waits one second on the main thread before taking the final sample.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));
        Log.d("slog", "onDestroy checkBGService: " + aMan.isMusicActive());
        if(mWindowManager != null) {		// 서비스 종료시 overlay 되어있는 화면을 제거한다.
            if(mDummyView != null){
                mWindowManager.removeView(mDummyView);
            }

            if(tv != null){
                mWindowManager.removeView(tv);
            }
        }
        Log.d("slog", "checkBGService onDestroy");
        // Unregistered before super.onDestroy so the receiver does not outlive the service.
        unregisterBroadcast();

        super.onDestroy();
    }
}
