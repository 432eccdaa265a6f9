/*
 * Plays the game's side of an HSP session under Robolectric, with a local PlatformServer running
 * for the whole play and stopped even when a step throws. It builds the game activity, calls
 * HSPCore.initialize, logs in with Google, and calls the HspUtil and HspCgp bridges. It then makes
 * a store purchase and drives checkBGAndroid, CustomWebView, PerfLib and MsgBoxController in that
 * order. Asynchronous steps are awaited with waitFor, which pumps the main looper, so each step
 * sees the state the earlier ones left. At the end, every message collected in
 * UnityPlayer.messages is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.example.cbgplugin.checkBGAndroid;
import com.cynebex.hsp.auth.login.GoogleLoginActivity;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.milevo.hsp.deprecated.HspCgp;
import com.milevo.hsp.unity.HspUtil;
import com.mellavo.ms9.MsgBoxController;
import com.milevo.perftest.PerfLib;
import com.milevo.unitywebview.CustomWebView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;

/**
 * Does Unity's part: starts the platform server stand-in and the game activity, calls HSP's
 * start, then calls the project's bridges the way the game does,
 * and prints what came back through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // Started before play and stopped in the finally block, so a failed step still stops the
        // server.
        PlatformServer server = new PlatformServer().start();
        try {
            play();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, as Android would. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up quietly after 250 rounds of looper idle plus a 20 ms sleep, about 5000 ms in
        // all. A timed-out wait does not fail the test; it shows up later as a wrong printout or a
        // null.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // Robolectric runs tasks posted to the main looper only when it is idled like this, so
            // callbacks delivered on the UI thread need this call to run at all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void play() throws Exception {
        // setup() takes the activity through create, start and resume before it is handed to
        // HSPCore.initialize as the game activity.
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        System.out.println("HSPCore.initialize: " + HSPCore.initialize(game));
        System.out.println("game " + HSPCore.getInstance().getGameNo() + " version " + HSPCore.getInstance().getGameVersion()
                + ", " + HSPCore.getInstance().getState());

        // The game logs the player in with Google.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // GET_ACCOUNTS is granted first, and the activity's login finishes asynchronously, hence
        // the wait for the online state.
        Robolectric.buildActivity(GoogleLoginActivity.class).setup();
        waitFor(() -> HSPCore.getInstance().getState() == HSPState.HSP_STATE_ONLINE);
        System.out.println("Google login: " + HSPCore.getInstance().getState() + ", member " + HSPCore.getInstance().getMemberNo());

        // hspUtilGet answers directly with a string; the meaning of each code is only what the
        // printed label says.
        System.out.println("HspUtil.hspUtilGet(0) HSP version: " + HspUtil.hspUtilGet(0, null));
        System.out.println("HspUtil.hspUtilGet(3) country: " + HspUtil.hspUtilGet(3, null));
        System.out.println("HspUtil.hspUtilGet(6) certification page: " + HspUtil.hspUtilGet(6, null));
        // hspUtilCall takes a code, a number that differs per call (1, 2, 3, then 4 for HspCgp),
        // and a JSON array of arguments or an empty string.
        HspUtil.hspUtilCall(9, 1, "[true]");
        HspUtil.hspUtilCall(22, 2, "[1]");
        HspUtil.hspUtilCall(7, 3, "");
        // UnityPlayer.messages is never cleared here, so the thresholds add up: three after these
        // calls, four after the HspCgp call.
        waitFor(() -> UnityPlayer.messages.size() >= 3);

        // Cross promotion, through the deprecated HspCgp bridge.
        HspCgp.hspCgpCall(0, 4, "");
        waitFor(() -> UnityPlayer.messages.size() >= 4);
        // Per the printed label, the answer is a JSON array of a count followed by promotion
        // handles.
        String promotions = HspCgp.hspCgpGet(3, "[0]");
        System.out.println("HspCgp.hspCgpGet(3) normal promotions (count, handles): " + promotions);
        // optInt(1) takes the first handle after the count; for example "[2,17,18]" gives "[17]",
        // while "[0]" with no handle gives "[0]".
        String firstHandle = "[" + new org.json.JSONArray(promotions).optInt(1) + "]";
        System.out.println("first promotion: id " + HspCgp.hspPromoItemGet(0, firstHandle) + ", \"" + HspCgp.hspPromoItemGet(6, firstHandle) + "\"");
        System.out.println("HspCgp.hspCgpGet(4) launchPromotion: " + HspCgp.hspCgpGet(4, firstHandle));
        // Android shows the promotion page; the player closes it.
        Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup().pause().stop().destroy();

        // A purchase in the store of the store setting, which HSP's start set up; the billing
        // stand-in answers unpaid.
        final String[] purchase = new String[1];
        // The callback writes into a one-element array because a lambda can capture only
        // effectively final locals.
        PaymentService.getInstance().purchase(game, "gem_100",
                (productId, code, detail, userMessage) -> purchase[0] = productId + " code " + code + ": " + userMessage);
        // The purchase starts an activity asynchronously; it is built only after it appears, and
        // the result is awaited after the dialog's positive button is clicked.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> purchase[0] != null);
        System.out.println("purchase: " + purchase[0]);

        // setContext is called before checkBGM, and both use the game activity.
        checkBGAndroid bgm = checkBGAndroid.instance();
        bgm.setContext(game);
        bgm.checkBGM(game);
        System.out.println("checkBGAndroid.isMusicPlaying: " + bgm.isMusicPlaying() + ", strtest: " + bgm.strtest());

        CustomWebView web = new CustomWebView();
        // "WebViewObject" is passed as the object name at init, before any data is loaded.
        web.init("WebViewObject");
        web.loadData("<a href='unitycall:hello'>hello</a>", "text/html", "UTF-8", true);

        System.out.println("PerfLib.loadPerfLib: " + PerfLib.loadPerfLib("key", "game.src", true));
        PerfLib.testData(3);
        PerfLib.startPerfLib("category", "1", 1000L, "zone", 0, "token", "uuid", null, "game.src");
        System.out.println("PerfLib.etcData: " + PerfLib.etcData());

        // The looper is idled once after the message box call so its posted work runs before the
        // final printout.
        MsgBoxController.callMsgBox("The example ends here.", game);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Unity received:");
        // Each message is a three-element array, printed as object.method(argument).
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }
}
