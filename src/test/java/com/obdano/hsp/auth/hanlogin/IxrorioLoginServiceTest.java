/*
 * Logs in through ToastLoginService.login with the provider name "ixrorio". The call runs on its
 * own thread because it blocks until its HSPUiActivity finishes. The test builds that activity
 * from the intent the game started and reads the login URL its WebView loaded. It fetches and
 * submits the form over HTTP to the local PlatformServer, then passes the resulting link to the
 * WebView's client to complete the login. The tests then check which member is online, and that
 * closing the view or naming an unknown provider fails.
 */
package com.obdano.hsp.auth.hanlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynebex.hsp.auth.login.LoginUtil;
import com.cynebex.hsp.auth.login.ToastLoginService;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.ui.HSPUiActivity;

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

/** The Ixrorio login, through the login call a game makes with the provider's name. */
@RunWith(RobolectricTestRunner.class)
public class IxrorioLoginServiceTest {
    private PlatformServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        game = TestSupport.startGame();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the login on its own thread, as it blocks, and shows its view. */
    private ActivityController<HSPUiActivity> startLogin(FutureTask<HSPResult> login) throws Exception {
        new Thread(login).start();
        // peekNextStartedActivity only looks, so the intent is still there for
        // getNextStartedActivity, which takes it off the list.
        TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private static String fetch(String url) throws Exception {
        // The \A delimiter matches only at the start of input, so the one token returned is the
        // whole response body.
        return new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
    }

    /**
     * Returns group 1 of the first match. A page with no match fails the test and shows the page
     * as the failure message.
     */
    private static String find(String regex, String page) {
        Matcher matcher = Pattern.compile(regex).matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1);
    }

    /** Submits the page's form as the page would: its action URL with the fields. */
    private static String submit(String form, String id, String password) throws Exception {
        // The id and password are appended without URL encoding, so they must be URL-safe as
        // written.
        return fetch(find("action=\"([^\"]+)\"", form) + "?idpCode=" + find("name=\"idpCode\" value=\"([^\"]*)\"", form)
                + "&id=" + id + "&password=" + password);
    }

    private HSPResult loginAs(String id) throws Exception {
        FutureTask<HSPResult> login = new FutureTask<HSPResult>(() -> ToastLoginService.login(game, "ixrorio"));
        ActivityController<HSPUiActivity> view = startLogin(login);
        WebView web = (WebView) ((ViewGroup) view.get().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(PlatformServer.BASE_URL + "/login/login.nhn?idpCode=ixrorio&gameNo=10001&agreeYn=N", page);
        String form = fetch(page);
        assertFalse(form.contains("Enter your id and password."));

        // An empty password brings back the form with its error text.
        String again = submit(form, id, "");
        assertTrue(again.contains("Enter your id and password."));
        String link = find("href=\"([^\"]+)\"", submit(again, id, "secret"));
        // Another URL on the platform server is left to the WebView. Only the link from a
        // successful submit is taken over, and that ends the login.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PlatformServer.BASE_URL + "/login/other"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The activity must be finishing before it is torn down. Its destruction is what lets the
        // blocked login call return its result.
        TestSupport.waitFor(view.get()::isFinishing);
        view.pause().stop().destroy();
        return login.get();
    }

    @Test
    public void eachIdLogsInAsItsOwnMember() throws Exception {
        assertTrue(loginAs("alice").isSuccess());
        long alice = HSPCore.getInstance().getMemberNo();
        assertEquals(server.memberOf("ixrorio:alice"), alice);
        // A second login with another id replaces the first member, and the state stays online.
        assertTrue(loginAs("bob").isSuccess());
        assertEquals(HSPState.HSP_STATE_ONLINE, HSPCore.getInstance().getState());
        assertEquals(server.memberOf("ixrorio:bob"), HSPCore.getInstance().getMemberNo());
        assertNotEquals(alice, HSPCore.getInstance().getMemberNo());
    }

    @Test
    public void closingTheViewWithoutATokenOrAnUnknownProviderFails() throws Exception {
        FutureTask<HSPResult> login = new FutureTask<HSPResult>(() -> ToastLoginService.login(game, "ixrorio"));
        // Destroying the view before any link is handled gives a failed result and leaves the
        // state offline.
        startLogin(login).pause().stop().destroy();
        assertFalse(login.get().isSuccess());
        assertEquals(HSPState.HSP_STATE_OFFLINE, HSPCore.getInstance().getState());

        HSPResult unknown = ToastLoginService.login(game, "unknown");
        assertEquals(LoginUtil.LOGIN_FAILED, unknown.getCode());
        // startLogin took the earlier intent off the list, so an empty list here means the unknown
        // provider started no activity.
        assertFalse(shadowOf(game).peekNextStartedActivity() != null);
    }
}
