/*
 * Activity that samples whether any music is playing, via AudioManager.isMusicActive, at each
 * lifecycle step and stores the result in the shared static checkBGAndroid.ismusicstate. Most
 * steps also send it to the Unity object MainController's AndroidBGMCheck method as the string
 * "true" or "false". Three static flags track foreground state across activity instances: onStart
 * sets them, and onStop reads them to decide whether the whole app, rather than one screen, has
 * left the foreground. onResume publishes the running instance in the static field instance, which
 * checkBGAndroid uses to finish it. Gaining window focus launches Unity's player activity.
 */
package com.example.cbgplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class checkBGActivity extends Activity {
    /**
     * Set in onResume and read by checkBGAndroid.finishactivity, so it stays null until the first
     * resume.
     */
    public static checkBGActivity instance = null;
    public Context mcontext;
    public static boolean isAppInFg = false; //앱이 포그라운드 상태인지의 여부
    /**
     * True from this activity's onStart until the end of its onStop.
     */
    public static boolean isScrInFg = false;
    /**
     * Set when onStart runs while the app already counts as foreground, meaning a screen change
     * rather than an app start.
     */
    public static boolean isChangeScrFg = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CBG checkBGActivity", "checkBGActivity onCreate called!");
    }

    public void setmainContext(Context contex){
        mcontext = contex;
    }

    public void isMusicPlaying(){
        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        Log.d("slog", "checkBGActivity isMusicPlaying " + aMan.isMusicActive());
    }

    public void checkbgm(){
        // Calls Activity.onRestart directly; this does not take the activity through a real
        // restart.
        onRestart();

        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));
        Log.d("slog", "checkBGActivity checkbgm " + aMan.isMusicActive());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // With focus gained, Unity's player activity is started with FLAG_ACTIVITY_NEW_TASK.
            Intent Activityintent = new Intent(this, UnityPlayerNativeActivity.class);

            Activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Activityintent);
        }
        else {
            // On focus loss the UI thread is blocked for 1000 ms, so the sample below reflects the
            // audio state one second later.
            Log.d("slog", "checkBGActivity try sleep ");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));
        Log.d("slog", "checkBGActivity onWindowFocusChanged " + aMan.isMusicActive());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        // Example: first launch has isAppInFg false, so it becomes true, isChangeScrFg becomes
        // false and onAppStart runs; a later start while still foreground only sets isChangeScrFg.
        if(!isAppInFg){
            isAppInFg = true;
            isChangeScrFg = false;

            onAppStart();
        } else {
            isChangeScrFg = true;
        }
        isScrInFg = true;
        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        Log.d("slog", "checkBGActivity onStart " + aMan.isMusicActive());
        Log.d("slog", "checkBGActivity onStart ");

        super.onStart();
    }

    @Override
    public void onResume() {
        instance = this;
        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        Log.d("slog", "checkBGActivity onResume " + aMan.isMusicActive());
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));
        Log.d("slog", "checkBGActivity onResume ");

        super.onResume();
    }

    @Override
    public void onPause() {
        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();
        Log.d("slog", "checkBGActivity onPause " + aMan.isMusicActive());
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));

        Log.d("slog", "checkBGActivity onPause ");

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AudioManager aMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        checkBGAndroid.ismusicstate = aMan.isMusicActive();

        Log.d("slog", "checkBGActivity onStop " + aMan.isMusicActive());

        // The app counts as stopped unless this screen was foreground and had been reached by a
        // screen change. Example: isScrInFg true and isChangeScrFg true keeps isAppInFg; a
        // first-launch start left isChangeScrFg false, so isAppInFg is cleared and onAppStop runs.
        if(!(isScrInFg && isChangeScrFg)){
            isAppInFg = false;
            onAppStop();
        }

        Log.d("slog", "checkBGActivity onStop ");
        // Cleared only after the check above, which needs the value onStart set.
        isScrInFg = false;
    }

    public void onAppStart(){
        Log.d("slog", "checkBGActivity onAppStart! ");
    }

    public void onAppStop(){
        Log.d("slog", "checkBGActivity onAppStop! ");
    }

    /**
     * Differs from the lifecycle onDestroy by name, so it runs only when called explicitly, and
     * then calls Activity.onDestroy directly.
     */
    public void onDestory(){
        Log.d("slog", "checkBGActivity onDestory start! ");

        super.onDestroy();
        Log.d("slog", "checkBGActivity onDestory! ");

    }
}
