/*
 * Checks the background-check plugin under Robolectric: the checkBGAndroid entry point that Unity
 * calls, the checkBGActivity screen, checkBGService and the checkBGReciver receiver. Each part
 * reports whether music plays by sending a Unity message, recorded in UnityPlayer.messages as an
 * array of object, method and value, and keeps the result in the static
 * checkBGAndroid.ismusicstate. The music state is chosen through the shadow AudioManager, and the
 * foreground flags are static fields set by the activity's lifecycle. setUp clears these static
 * values so no test sees another's.
 */
package com.example.cbgplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CheckBGTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        checkBGAndroid.ismusicstate = false;
        checkBGActivity.isAppInFg = checkBGActivity.isScrInFg = checkBGActivity.isChangeScrFg = false;
        checkBGActivity.instance = null;
    }

    private void setMusicActive(boolean active) {
        // The shadow sets what AudioManager.isMusicActive() returns.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(active);
    }

    private String[] lastMessage() {
        // Newest recorded message; it throws if none was sent.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void unityDrivesThePluginThroughCheckBGAndroid() {
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        checkBGAndroid plugin = checkBGAndroid.instance();
        assertEquals(plugin, checkBGAndroid.instance());

        plugin.setContext(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(checkBGActivity.class.getName(), started.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP alone.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        plugin.makeactivity();
        assertEquals(checkBGActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // The screen is built after the plugin calls, so its resume records it as
        // checkBGActivity.instance, which is the activity finishactivity closes.
        checkBGActivity screen = Robolectric.buildActivity(checkBGActivity.class).setup().get();
        plugin.finishactivity();
        assertTrue(screen.isFinishing());

        setMusicActive(true);
        plugin.checkBGM(game);
        assertArrayEquals(new String[] {"MainController", "AndroidBGMCheck", "true"}, lastMessage());
        assertTrue(plugin.isMusicPlaying());

        plugin.StartService(game);
        assertEquals(checkBGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        plugin.StopService(game);
        assertEquals(checkBGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        setMusicActive(false);
        // The broadcast is delivered only when the main looper runs, so the looper is idled before
        // the flag is read.
        plugin.SendBroadcast(game, "backgroundapp");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checkBGAndroid.ismusicstate);

        assertEquals("Test InJar", plugin.strtest());
        plugin.OnDestroy();
        // After OnDestroy, instance() gives a new object.
        assertTrue(plugin != checkBGAndroid.instance());
    }

    @Test
    public void activityReportsMusicAndKeepsForegroundFlags() {
        setMusicActive(true);
        ActivityController<checkBGActivity> first = Robolectric.buildActivity(checkBGActivity.class).create().start();
        // start() of the first screen marks the app as foreground and not a screen change.
        assertTrue(checkBGActivity.isAppInFg);
        assertFalse(checkBGActivity.isChangeScrFg);
        first.resume();
        // resume records the screen as instance and reports the music state; pause then sends a
        // second report.
        assertEquals(first.get(), checkBGActivity.instance);
        assertArrayEquals(new String[] {"MainController", "AndroidBGMCheck", "true"}, lastMessage());
        first.pause();
        assertEquals(2, UnityPlayer.messages.size());

        // A second screen starting while the app is foreground is a screen change: its stop keeps the app foreground.
        ActivityController<checkBGActivity> second = Robolectric.buildActivity(checkBGActivity.class).create().start();
        assertTrue(checkBGActivity.isChangeScrFg);
        second.stop();
        assertTrue(checkBGActivity.isAppInFg);
        assertFalse(checkBGActivity.isScrInFg);
        first.stop();
        // Stopping the first screen, the last one left, clears the app foreground flag.
        assertFalse(checkBGActivity.isAppInFg);
    }

    @Test
    public void focusGainedStartsUnityAndFocusLostReportsLater() {
        checkBGActivity screen = Robolectric.buildActivity(checkBGActivity.class).setup().get();
        // setup's resume already sent a report, so the list is cleared to count only the focus
        // messages.
        UnityPlayer.messages.clear();
        screen.onWindowFocusChanged(true);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        // Gaining focus starts the Unity activity in a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        setMusicActive(true);
        screen.onWindowFocusChanged(false);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Losing focus starts nothing; two messages follow the clear, the last carrying the music
        // state set just before.
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals("true", lastMessage()[2]);
    }

    @Test
    public void serviceWatchesTheScreenUntilDestroyed() {
        setMusicActive(true);
        // Starting the service reports music at once and registers one receiver for screen-on
        // broadcasts.
        ServiceController<checkBGService> service = Robolectric.buildService(checkBGService.class).create().startCommand(0, 1);
        assertEquals("true", lastMessage()[2]);
        assertTrue(checkBGAndroid.ismusicstate);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());

        setMusicActive(false);
        // A screen-on broadcast rereads the music state once the looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checkBGAndroid.ismusicstate);

        setMusicActive(true);
        service.destroy();
        // Destroying the service brings the count to two, the last report carrying the current
        // music state, and unregisters the receiver.
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals("true", lastMessage()[2]);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }

    @Test
    public void receiverBringsUnityForwardUnlessBackgroundApp() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setRecentTasks(Collections.singletonList(new ActivityManager.RecentTaskInfo()));
        Intent intent = new Intent(app, checkBGReciver.class).putExtra("value", "backgroundapp");
        setMusicActive(true);
        // The value backgroundapp records the music state and brings nothing forward.
        new checkBGReciver().onReceive(app, intent);
        assertTrue(checkBGAndroid.ismusicstate);
        assertNull(shadowOf(app).getNextStartedActivity());

        // putExtra changes the same intent, so from here on it carries the value foreground.
        new checkBGReciver().onReceive(app, intent.putExtra("value", "foreground"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());

        // Recent Android versions may list no recent task for the caller.
        shadowOf(am).setRecentTasks(Collections.emptyList());
        // With no recent task listed, the receiver still starts the Unity activity.
        new checkBGReciver().onReceive(app, intent);
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainActivityIsTheLauncherAndLogs() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(ShadowLog.getLogsForTag("CBG MainActivity").get(0).msg.contains("onCreate"));
    }
}
