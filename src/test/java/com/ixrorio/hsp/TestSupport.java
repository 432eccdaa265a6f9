package com.ixrorio.hsp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** Starts the game as Unity does, and waits for HSP's background work. */
public class TestSupport {
    /** Starts the game activity and HSP's start; the server stand-in must be up. */
    public static UnityPlayerNativeActivity startGame() {
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        UnityPlayer.messages.clear();
        assertTrue(HSPCore.initialize(game).isSuccess());
        return game;
    }

    public static PlatformServer startServer() throws Exception {
        return new PlatformServer().start();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
