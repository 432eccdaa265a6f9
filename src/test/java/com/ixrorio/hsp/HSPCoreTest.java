/*
 * Checks HSPCore.initialize with the PlatformServer running and without it. With the server up,
 * the game activity, game number and version are taken, the state stays offline, and the launching
 * answer fills LncInfoManager's maps and identity provider entries. With no server the start
 * reports failure but still records the game activity, and LncInfoManager gives null for each
 * lookup.
 */
package com.ixrorio.hsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HSPCoreTest {
    @Test
    public void startReadsTheSettingsAndLoadsTheLaunchingInfo() throws Exception {
        PlatformServer server = TestSupport.startServer();
        // finally stops the server even when an assertion fails, so it does not outlive the test.
        try {
            Activity game = TestSupport.startGame();
            HSPCore core = HSPCore.getInstance();
            assertEquals(game, core.getGameActivity());
            assertEquals(10001, core.getGameNo());
            assertEquals("1.0", core.getGameVersion());
            assertEquals(HSPState.HSP_STATE_OFFLINE, core.getState());
            assertEquals("10001", server.requestsTo("/launching").get(0).params.get("gameNo"));
            assertEquals("ALPHA", server.requestsTo("/launching").get(0).params.get("zone"));
            assertEquals(PlatformServer.BASE_URL, LncInfoManager.getCGPInfoMap().get("serverUrl"));
            assertEquals(PlatformServer.BASE_URL + "/login/", LncInfoManager.getLoginUrlMap().get("toastLoginUrl"));
            assertEquals("game-google-client", LncInfoManager.getIdpInfo("google").getClientId());
            // An identity provider the launching info does not list gives null.
            assertNull(LncInfoManager.getIdpInfo("unknown"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void startWithTheServerDownReportsItAndLeavesNoLaunchingInfo() {
        Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        HSPResult result = HSPCore.initialize(game);
        assertFalse(result.isSuccess());
        assertEquals(game, HSPCore.getInstance().getGameActivity());
        assertNull(LncInfoManager.getCGPInfoMap());
        assertNull(LncInfoManager.getLoginUrlMap());
        assertNull(LncInfoManager.getIdpInfo("google"));
    }
}
