package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.cbgplugin.checkBGAndroid;
import com.ixrorio.hsp.HSPCore;
import com.mellavo.ms9.MsgBoxController;
import com.milevo.perftest.PerfLib;
import com.milevo.unitywebview.CustomWebView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        PlatformServer server = new PlatformServer().start();
        try {
            play();
        } finally {
            server.stop();
        }
    }

    private void play() {
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        System.out.println("HSPCore.initialize: " + HSPCore.initialize(game));
        System.out.println("game " + HSPCore.getInstance().getGameNo() + " version " + HSPCore.getInstance().getGameVersion()
                + ", " + HSPCore.getInstance().getState());

        checkBGAndroid bgm = checkBGAndroid.instance();
        bgm.setContext(game);
        bgm.checkBGM(game);
        System.out.println("checkBGAndroid.isMusicPlaying: " + bgm.isMusicPlaying() + ", strtest: " + bgm.strtest());

        CustomWebView web = new CustomWebView();
        web.init("WebViewObject");
        web.loadData("<a href='unitycall:hello'>hello</a>", "text/html", "UTF-8", true);

        System.out.println("PerfLib.loadPerfLib: " + PerfLib.loadPerfLib("key", "game.src", true));
        PerfLib.testData(3);
        PerfLib.startPerfLib("category", "1", 1000L, "zone", 0, "token", "uuid", null, "game.src");
        System.out.println("PerfLib.etcData: " + PerfLib.etcData());

        MsgBoxController.callMsgBox("The example ends here.", game);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Unity received:");
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }
}
