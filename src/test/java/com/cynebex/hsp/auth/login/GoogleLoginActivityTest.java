/*
 * Drives GoogleLoginActivity under Robolectric against the PlatformServer started in setUp, and
 * checks the result code, the stored token, the request the login server receives and HSPCore's
 * state. Sign-in and token outcomes are chosen through static fields of GameHelper and
 * GoogleAuthUtil, which setUp sets back before each test together with googleLogout(). Each test
 * either waits until the activity finishes or asks for another activity's result, or calls its
 * callbacks by hand, then reads the result code from the Robolectric shadow. Failures also leave a
 * detail string in LoginUtil.mResultObj.
 */
package com.cynebex.hsp.auth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be up before startGame, because HSP's start loads its launching info
        // from it and startGame asserts that the start succeeded.
        server = TestSupport.startServer();
        TestSupport.startGame();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // These static fields steer sign-in and the token call and keep their values between
        // tests: sign-in yields this account, is not cancelled, and the token call raises nothing.
        GameHelper.signInAccount = "player@example.com";
        GameHelper.cancelSignIn = false;
        GoogleAuthUtil.nextError = null;
        GoogleAuthUtil.clearedTokens.clear();
        OneBuildLoginService.googleLogout();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs create, start and resume, which begin the sign-in; the wait runs the main
     * looper until the activity finishes or has started an activity for a result, and peek leaves
     * that request queued so a test can still take it.
     */
    private GoogleLoginActivity login() throws InterruptedException {
        final GoogleLoginActivity activity = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivityForResult() != null);
        return activity;
    }

    @Test
    public void googleSignInLogsInAtTheLoginServer() throws Exception {
        PreferenceUtil.savePreference("silos.login.google.accesstoken", "old-token");
        GoogleLoginActivity activity = login();
        // On success the result code is REQUEST_CODE_TOKEN_AUTH rather than an error code.
        assertEquals(GoogleLoginActivity.REQUEST_CODE_TOKEN_AUTH, shadowOf(activity).getResultCode());
        // The token already stored is cleared at GoogleAuthUtil and replaced by the new one.
        assertEquals("[old-token]", GoogleAuthUtil.clearedTokens.toString());
        assertEquals("gtoken:player@example.com", PreferenceUtil.getPreferences().getString("silos.login.google.accesstoken", null));
        // The client id sent matches the google entry of the launching info.
        Map<String, String> sent = server.requestsTo("/login/tokenLogin.nhn").get(0).params;
        assertEquals("GOOGLE", sent.get("snsClientId"));
        assertEquals("game-google-client", sent.get("clientId"));
        HSPCore core = HSPCore.getInstance();
        assertEquals(HSPState.HSP_STATE_ONLINE, core.getState());
        // The member number is the one the server gave this account, and the ticket resolves to
        // the same member.
        assertEquals(server.memberOf("player@example.com"), core.getMemberNo());
        assertEquals(core.getMemberNo(), server.memberOfTicket(core.getTicket()));
    }

    @Test
    public void deniedPermissionEndsWithThePermissionError() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        GoogleLoginActivity activity = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        // The permission callback is called by hand with request code 10 and a denial.
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(GoogleLoginActivity.ERROR_CODE_GOOGLE_PERMISSION, shadowOf(activity).getResultCode());
        assertEquals(HSPState.HSP_STATE_OFFLINE, HSPCore.getInstance().getState());
    }

    @Test
    public void failedOrCancelledSignInEndsWithTheGoogleLoginError() throws Exception {
        GameHelper.signInAccount = null;
        GoogleLoginActivity activity = login();
        assertEquals(GoogleLoginActivity.ERROR_CODE_GOOGLE_LOGIN, shadowOf(activity).getResultCode());
        assertEquals("onSignInFailed", LoginUtil.mResultObj.getDetail());

        // signInAccount is still null here; with the cancel flag set as well, the detail reported
        // is isSignInCancelled.
        GameHelper.cancelSignIn = true;
        activity = login();
        assertEquals(GoogleLoginActivity.ERROR_CODE_GOOGLE_LOGIN, shadowOf(activity).getResultCode());
        assertEquals("isSignInCancelled", LoginUtil.mResultObj.getDetail());
        assertEquals(HSPState.HSP_STATE_OFFLINE, HSPCore.getInstance().getState());
    }

    @Test
    public void tokenErrorsEndWithTheTokenErrorOrAskTheUserFirst() throws Exception {
        // A plain IOException from the token call ends the login with ERROR_CODE_TOKEN_AUTH and no
        // server login.
        GoogleAuthUtil.nextError = new IOException("no token");
        GoogleLoginActivity activity = login();
        assertEquals(GoogleLoginActivity.ERROR_CODE_TOKEN_AUTH, shadowOf(activity).getResultCode());
        assertEquals(HSPState.HSP_STATE_OFFLINE, HSPCore.getInstance().getState());

        // Later logins on the connected helper, with no googleLogout().
        GoogleAuthUtil.nextError = new UserRecoverableAuthException("consent", new Intent("com.example.CONSENT"));
        // A UserRecoverableAuthException makes the activity start the exception's consent intent
        // under ERROR_CODE_USER_RECOVERABLE_AUTH instead of finishing.
        activity = login();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.example.CONSENT", consent.intent.getAction());
        assertEquals(GoogleLoginActivity.ERROR_CODE_USER_RECOVERABLE_AUTH, consent.requestCode);
        final GoogleLoginActivity consenting = activity;
        // Answering that request with RESULT_OK retries the token call and completes the login.
        consenting.onActivityResult(GoogleLoginActivity.ERROR_CODE_USER_RECOVERABLE_AUTH, Activity.RESULT_OK, null);
        TestSupport.waitFor(consenting::isFinishing);
        assertEquals(GoogleLoginActivity.REQUEST_CODE_TOKEN_AUTH, shadowOf(consenting).getResultCode());
        assertEquals(HSPState.HSP_STATE_ONLINE, HSPCore.getInstance().getState());

        GoogleAuthUtil.nextError = new IOException("no token");
        activity = login();
        assertEquals(GoogleLoginActivity.ERROR_CODE_TOKEN_AUTH, shadowOf(activity).getResultCode());

        // nextError is not set again, so this login is expected to get a token and succeed.
        activity = login();
        assertTrue(activity.isFinishing());
        assertEquals(GoogleLoginActivity.REQUEST_CODE_TOKEN_AUTH, shadowOf(activity).getResultCode());
        // Only the consent retry and this last login reached the server; the two token failures
        // sent nothing, which makes two requests.
        assertEquals(2, server.requestsTo("/login/tokenLogin.nhn").size());
    }

    @Test
    public void otherActivityResultsEndTheLogin() {
        GameHelper.cancelSignIn = true;
        GoogleLoginActivity activity = Robolectric.buildActivity(GoogleLoginActivity.class).create().get();
        // A cancelled consent ends with its own request code as the result code.
        activity.onActivityResult(GoogleLoginActivity.ERROR_CODE_USER_RECOVERABLE_AUTH, Activity.RESULT_CANCELED, null);
        assertEquals(GoogleLoginActivity.ERROR_CODE_USER_RECOVERABLE_AUTH, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(GoogleLoginActivity.class).create().get();
        // A result for the Play services request ends with ERROR_CODE_GOOGLE_LOGIN and names that
        // request in the detail.
        activity.onActivityResult(GoogleLoginActivity.ERROR_CODE_GOOGLE_PLAY_SERVICE, Activity.RESULT_OK, null);
        assertEquals(GoogleLoginActivity.ERROR_CODE_GOOGLE_LOGIN, shadowOf(activity).getResultCode());
        assertEquals("ERROR_CODE_GOOGLE_PLAY_SERVICE", LoginUtil.mResultObj.getDetail());

        activity = Robolectric.buildActivity(GoogleLoginActivity.class).create().get();
        // With request code 9001 the activity finishes with ERROR_CODE_GOOGLE_LOGIN, and the
        // detail reports the helper as not connecting.
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(GoogleLoginActivity.ERROR_CODE_GOOGLE_LOGIN, shadowOf(activity).getResultCode());
        assertEquals("GameHelper is not Connecting", LoginUtil.mResultObj.getDetail());
    }
}
