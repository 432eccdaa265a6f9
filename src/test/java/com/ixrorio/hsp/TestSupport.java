package com.ixrorio.hsp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynebex.hsp.auth.login.LoginUtil;
import com.cynebex.hsp.auth.login.LoginUtilCB;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** Starts the game as Unity does, and waits for HSP's background work. */
public class TestSupport {
    /** Starts the game activity and HSP's start; the server stand-in must be up. */
    public static UnityPlayerNativeActivity startGame() {
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Drops messages from activity setup so reply(count) counts only HSP's messages.
        UnityPlayer.messages.clear();
        assertTrue(HSPCore.initialize(game).isSuccess());
        return game;
    }

    /** Logs the account in at the login server stand-in with a Google token. */
    public static void login(String account) {
        // The URL comes from the launching info, so startGame must have run first.
        LoginUtil.loginByOAuthWithTokenUrl(LncInfoManager.getLoginUrlMap().get("toastLoginUrl")
                + "tokenLogin.nhn?snsCd=google&snsToken=gtoken:" + account, new LoginUtilCB() {
            protected void onOAuthLoginListener(HSPResult hspResult) {
            }

            protected void onIdpLogout() {
            }
        });
        // Checked right after the call, so the login must be done by the time the call returns;
        // the empty callbacks ignore it.
        assertTrue(LoginUtil.mResultObj.isSuccess());
    }

    /** Waits for the count-th message to Unity and gives its values: handle, result code, name, ... */
    public static JSONArray reply(int count) throws Exception {
        // count is 1-based: reply(1) gives the first message, whose value is a JSON array.
        waitFor(() -> UnityPlayer.messages.size() >= count);
        return new JSONArray(UnityPlayer.messages.get(count - 1)[2]);
    }

    public static PlatformServer startServer() throws Exception {
        return new PlatformServer().start();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check so posted results get handled; the 20 ms sleep
        // lets other threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after the condition was checked once past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
