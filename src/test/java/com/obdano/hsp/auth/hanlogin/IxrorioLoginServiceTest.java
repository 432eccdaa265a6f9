package com.obdano.hsp.auth.hanlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynebex.hsp.auth.login.ToastLoginService;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.ixrorio.hsp.ui.HSPUiFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class IxrorioLoginServiceTest {
    private PlatformServer server;
    private Activity game;
    private IxrorioLoginService service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        game = TestSupport.startGame();
        service = new IxrorioLoginService();
        service.initialize(game);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the login on its own thread, as it blocks, and shows its view. */
    private ActivityController<HSPUiActivity> startLogin(FutureTask<HSPResult> login) throws Exception {
        new Thread(login).start();
        TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void loginViewTakesThePageTokenAndLogsIn() throws Exception {
        assertEquals(service, ToastLoginService.mIdpLoginMap.get("ixrorio"));
        FutureTask<HSPResult> login = new FutureTask<HSPResult>(() -> service.login(game, "ixrorio"));
        ActivityController<HSPUiActivity> view = startLogin(login);
        WebView web = (WebView) ((ViewGroup) view.get().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(PlatformServer.BASE_URL + "/login/login.nhn?idpCode=ixrorio&gameNo=10001&agreeYn=N", page);

        // What the page shows, and the link the member follows.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(new URL(page).openStream()).useDelimiter("\\A").next());
        assertTrue(link.find());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PlatformServer.BASE_URL + "/login/other"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        TestSupport.waitFor(view.get()::isFinishing);
        view.pause().stop().destroy();

        assertTrue(login.get().isSuccess());
        assertEquals(HSPState.HSP_STATE_ONLINE, HSPCore.getInstance().getState());
        assertEquals(server.memberOf("ixrorio-user"), HSPCore.getInstance().getMemberNo());
    }

    @Test
    public void closingTheViewWithoutATokenFails() throws Exception {
        FutureTask<HSPResult> login = new FutureTask<HSPResult>(() -> service.login(game, "ixrorio"));
        startLogin(login).pause().stop().destroy();
        assertFalse(login.get().isSuccess());
        assertEquals(HSPState.HSP_STATE_OFFLINE, HSPCore.getInstance().getState());
        // No view is registered for another provider.
        assertFalse(service.login(game, "unknown").isSuccess());
        assertEquals(null, HSPUiFactory.getUiUri("auth.login.unknown"));
    }
}
