/*
 * Singleton bridge the Unity side can call to start the sampling activity and service, send
 * broadcasts to checkBGReciver and read the last music-activity sample. The static ismusicstate is
 * the shared slot: checkBGActivity, checkBGReciver and checkBGService all write it, and
 * isMusicPlaying returns it without resampling. setContext must run before makeactivity, which
 * uses the stored context. finishactivity relies on checkBGActivity.instance having been set by
 * that activity's onResume.
 */
package com.example.cbgplugin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class checkBGAndroid {
    // 스태틱 인스턴스 변수 선언
    private static checkBGAndroid instance = null;
    private Context mcontext;
    public static boolean ismusicstate = false;

    public static int B_ACTIVITY = 0;

    Intent checkBGActivityintent;
    // 생성자
    public checkBGAndroid() {
        // Any construction replaces the stored singleton, so new checkBGAndroid() and instance()
        // share one slot.
        instance = this; //checkBGAndroid 인스턴스 생성
    }

    // 인스턴스를 얻어내기 위한 메소드
    public static checkBGAndroid instance() {
        //만약 인스턴스 객체가 없다면 생성
        if(instance == null) {
            instance = new checkBGAndroid();
        }
        //인스턴스 객체를 보관하고 있는 변수를 반환한다.
        return instance;
    }

    public void setContext(Context context){
        Log.d("CBG CreateActivity", "checkBGAndroid setContext before");
        mcontext = context;
        checkBGActivityintent = new Intent(context, checkBGActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing checkBGActivity in the task.
        checkBGActivityintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mcontext.startActivity(checkBGActivityintent);
        Log.d("CBG CreateActivity", "checkBGAndroid setContext after");
    }

    public void checkBGM(Context context){
        AudioManager aMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // Blocks the calling thread for 2000 ms; if interrupted, the stack trace is printed
            // and sampling still happens.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ismusicstate = aMan.isMusicActive();
        UnityPlayer.UnitySendMessage("MainController", "AndroidBGMCheck", String.valueOf(aMan.isMusicActive()));
        Log.d("slog", "checkBGM checkBGAndroid: " + aMan.isMusicActive());
    }

    public void StartService(Context context){
        Log.d("CBG CreateActivity", "checkBGAndroid StartService before");
        Intent serviceintent = new Intent(context, checkBGService.class);
        context.startService(serviceintent);
        Log.d("CBG CreateActivity", "checkBGAndroid StartService end");
    }

    public void StopService(Context context){
        context.stopService(new Intent(context, checkBGService.class));
    }

    public void SendBroadcast(Context context, String strwhat){
        Log.d("CBG CreateActivity", "checkBGAndroid SendBroadcast start");
        // Explicit intent to checkBGReciver; a value of "backgroundapp" makes it only log, while
        // any other value relaunches the Unity player.
        Intent intent = new Intent(context, checkBGReciver.class);
        intent.putExtra("value", strwhat);
        context.sendBroadcast(intent);
        Log.d("CBG CreateActivity", "checkBGAndroid SendBroadcast end");
    }

    /**
     * Returns the cached sample without querying AudioManager again.
     */
    public boolean isMusicPlaying(){
        return ismusicstate;
    }

    public void makeactivity(){
        checkBGActivityintent = new Intent(mcontext, checkBGActivity.class);
        mcontext.startActivity(checkBGActivityintent);
        checkBGActivity instance = checkBGActivity.instance;
        Log.d("CBG checkBGAndroid", "checkBGAndroid makeactivity do");
    }

    //액티비티 파괴
    public void finishactivity(){
        // Throws NullPointerException if no checkBGActivity has reached onResume yet.
        checkBGActivity.instance.finish();
        Log.d("CBG CreateActivity", "checkBGAndroid finishactivity end");
    }

    public String strtest(){
        return "Test InJar";
    }

    public void OnDestroy() {
        // Clears the singleton so the next instance() call builds a fresh object with no context.
        instance = null;
        Log.d("slog", "checkBGAndroid OnDestroy()");
    }
}
