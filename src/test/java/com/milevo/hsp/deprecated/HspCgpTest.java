/*
 * Exercises the HspCgp bridge that a Unity game calls with integer operation codes and JSON-array
 * arguments, against a local PlatformServer started for each test. hspCgpCall answers later as a
 * JSON array added to UnityPlayer.messages. reply(n) reads the nth answer since the list was last
 * cleared: the call id, a result code, the callback name and any values. hspCgpGet,
 * hspPromoItemGet and hspPromoInfoGet answer at once as strings. Most operations need check(),
 * which logs in and runs a promotion check so that CGPService holds the server's promotions. The
 * tests then pick promotions by id through handleOf and follow what each one opens, requests or
 * reports.
 */
package com.milevo.hsp.deprecated;

import static com.ixrorio.hsp.TestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.cgp.core.CGPService;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HspCgpTest {
    /**
     * Started in setUp and stopped in tearDown. The offline test stops it and starts a new one, so
     * tearDown then stops that one.
     */
    private PlatformServer server;
    private UnityPlayerNativeActivity game;

    @Before
    public void setUp() throws Exception {
        // CGPService keeps a singleton in a static field that would carry the previous test's
        // promotions forward, so it is reset by reflection first.
        Field instance = CGPService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These static fields set what the Play Services check and the advertising-id lookup
        // report. Each test starts with services available and ad tracking allowed.
        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        AdvertisingIdClient.limitAdTracking = false;
        server = TestSupport.startServer();
        game = TestSupport.startGame();
        // Activities the bridge starts are later read from this game's shadow.
        UnityPlayer.currentActivity = game;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in and checks the promotions, as the game does first. */
    private void check() throws Exception {
        TestSupport.login("player@example.com");
        // Drops the login's own messages, so reply(1) is this check's answer.
        UnityPlayer.messages.clear();
        HspCgp.hspCgpCall(0, 1, "");
        // Call id 1, code 0, the callback name and a state of 1 for the server's promotions.
        assertEquals("[1,0,\"onPromotionCheck\",1]", reply(1).toString());
        // Cleared again so the calling test's first answer is at position 1.
        UnityPlayer.messages.clear();
    }

    /**
     * Looks up a promotion's handle from its id. The list index is promotionId / 100 - 1, so 101
     * is searched in list 0, 201 in list 1 and 301 in list 2. Element 0 of the answer is the
     * count, followed by that many handles, and item field 0 is the id. Throws if no handle in the
     * list matches.
     */
    private int handleOf(int promotionId) throws Exception {
        JSONArray handles = new JSONArray(HspCgp.hspCgpGet(3, "[" + (promotionId / 100 - 1) + "]"));
        for (int i = 1; i <= handles.getInt(0); i++) {
            if (HspCgp.hspPromoItemGet(0, "[" + handles.getInt(i) + "]").equals(String.valueOf(promotionId))) {
                return handles.getInt(i);
            }
        }
        throw new AssertionError("no promotion " + promotionId);
    }

    /** The page that the promotion web view opened, after the view closes. */
    private String openedPage() {
        // The bridge only asks the game to start HSPUiActivity, so the view is built here from
        // that intent.
        ActivityController<HSPUiActivity> view = Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The content view's first child is the layout, and its second child is the WebView whose
        // last loaded URL is the page.
        ViewGroup layout = (ViewGroup) ((ViewGroup) view.get().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl();
        // Taken through pause, stop and destroy so the activity does not stay open into the next
        // launch.
        view.pause().stop().destroy();
        return url;
    }

    @Test
    public void checkPromotionAnswersTheStateFromTheServer() throws Exception {
        // Before any login the check answers 589826 with a state of 0.
        HspCgp.hspCgpCall(0, 1, "");
        assertEquals("[1,589826,\"onPromotionCheck\",0]", reply(1).toString());
        check();
        // With Play Services present and tracking allowed, the advertising id is sent as deviceId.
        assertEquals(AdvertisingIdClient.adId, server.requestsTo("/CGPServer/CheckPromotion").get(0).params.get("deviceId"));
        // Starting promotion 102 moves the next check's state to 2. Once the server's promotions
        // are cleared, the state falls back to 0.
        CGPService.getInstance().requestPromotionStart(102, 10001);
        TestSupport.waitFor(() -> server.requestsTo("/CGPServer/ReqPromotionStart").size() == 1);
        HspCgp.hspCgpCall(0, 2, "");
        assertEquals("[2,0,\"onPromotionCheck\",2]", reply(1).toString());
        server.promotions.clear();
        HspCgp.hspCgpCall(0, 3, "");
        // reply(2) because the messages are not cleared between these two calls.
        assertEquals("[3,0,\"onPromotionCheck\",0]", reply(2).toString());
    }

    @Test
    public void checkPromotionWithoutPlayServicesOrAdIdOrNetwork() throws Exception {
        TestSupport.login("player@example.com");
        // A missing Play Services still gives code 0, and deviceId falls back to the encrypted
        // upper-case MAC.
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        HspCgp.hspCgpCall(0, 1, "");
        assertEquals(0, reply(1).getInt(1));
        assertEquals(DeviceInfoUtil.getEncryptMacAddress(game, true), server.requestsTo("/CGPServer/CheckPromotion").get(0).params.get("deviceId"));

        // Update required fails with 589828 and shows a dialog. Limited ad tracking fails with the
        // same code.
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        HspCgp.hspCgpCall(0, 2, "");
        assertEquals(589828, reply(2).getInt(1));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        AdvertisingIdClient.limitAdTracking = true;
        HspCgp.hspCgpCall(0, 3, "");
        assertEquals(589828, reply(3).getInt(1));

        // With the server down and the core initialized again, the check answers 589826; after
        // setOnline it answers 589827. A new server is then started so tearDown has one to stop.
        server.stop();
        HSPCore.initialize(game);
        HspCgp.hspCgpCall(0, 4, "");
        assertEquals("[4,589826,\"onPromotionCheck\",0]", reply(4).toString());
        HSPCore.getInstance().setOnline(5, "t");
        HspCgp.hspCgpCall(0, 5, "");
        assertEquals(589827, reply(5).getInt(1));
        server = TestSupport.startServer();
    }

    @Test
    public void checkPromotionMapAnswersEachShape() throws Exception {
        TestSupport.login("player@example.com");
        // Operation 2 answers a count of 3 after the callback name, then that many key and value
        // pairs from index 4 on. Here keys 0 to 2 each carry 1.
        HspCgp.hspCgpCall(2, 7, "");
        JSONArray answer = reply(1);
        assertEquals("onPromotionMapCheck", answer.getString(2));
        assertEquals(3, answer.getInt(3));
        Map<Integer, Integer> states = new HashMap<Integer, Integer>();
        for (int i = 4; i < 10; i += 2) {
            states.put(answer.getInt(i), answer.getInt(i + 1));
        }
        assertEquals("{0=1, 1=1, 2=1}", states.toString());
    }

    @Test
    public void customDataNeedsACheckThenReachesTheServer() throws Exception {
        // Without a prior check the custom data is refused with code 1. After a check the key and
        // value reach the server as customKey and customValue.
        HspCgp.hspCgpCall(1, 8, "[\"score\",1234]");
        assertEquals("[8,1,\"onPromotionCustomDataSend\"]", reply(1).toString());
        check();
        HspCgp.hspCgpCall(1, 9, "[\"score\",1234]");
        assertEquals("[9,0,\"onPromotionCustomDataSend\"]", reply(1).toString());
        Map<String, String> sent = server.requestsTo("/CGPServer/SendCustomData").get(0).params;
        assertEquals("score=1234", sent.get("customKey") + "=" + sent.get("customValue"));
    }

    @Test
    public void promotionListItemsAndCurrentPromotionAreRead() throws Exception {
        // There is no current promotion before a check, so the answer is null.
        assertNull(HspCgp.hspPromoInfoGet(0, null));
        check();
        // After the check, list 0 holds five promotions and list 2 holds one.
        assertEquals(5, new JSONArray(HspCgp.hspCgpGet(3, "[0]")).getInt(0));
        assertEquals(1, new JSONArray(HspCgp.hspCgpGet(3, "[2]")).getInt(0));
        int handle = handleOf(101);
        String[] expected = {"101", "0", "1", PlatformServer.BASE_URL + "/event/101.html", "GEM", "101", "Play Star Farm!",
                PlatformServer.BASE_URL + "/img/button101.png", PlatformServer.BASE_URL + "/img/port101.png", PlatformServer.BASE_URL + "/img/land101.png"};
        // Fields 0 to 9 of promotion 101 in order, as the server serves them.
        for (int field = 0; field < 10; field++) {
            assertEquals(expected[field], HspCgp.hspPromoItemGet(field, "[" + handle + "]"));
        }
        // An unknown handle answers null rather than failing.
        assertNull(HspCgp.hspPromoItemGet(0, "[99999]"));
        // Info fields describe the current promotion: field 0 gives 101, field 9 a page for 103,
        // field 11 the id 103, and field 16 gives null.
        assertEquals("101", HspCgp.hspPromoInfoGet(0, null));
        assertEquals("Play Star Farm!", HspCgp.hspPromoInfoGet(5, null));
        assertEquals(PlatformServer.BASE_URL + "/event/103.html", HspCgp.hspPromoInfoGet(9, null));
        assertEquals("103", HspCgp.hspPromoInfoGet(11, null));
        assertNull(HspCgp.hspPromoInfoGet(16, null));
    }

    @Test
    public void launchPromotionOpensThePageOfItsKind() throws Exception {
        check();
        // Operation 4 launches the promotion behind a handle, and what opens depends on the
        // promotion. 101 opens the promotion page and sends a start request, and 102 opens the
        // complete page. 201 starts a Play Store intent with a referrer. 104 opens its event page
        // in the web view and 105 opens it in the browser, both with the member number and ticket
        // appended. 301 opens the free-charge page.
        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(101) + "]"));
        String page = openedPage();
        assertTrue(page, page.startsWith(PlatformServer.BASE_URL + "/cgpweb/getPromotionPage.nhn?"));
        assertTrue(page.contains("promoId=101"));
        TestSupport.waitFor(() -> server.requestsTo("/CGPServer/ReqPromotionStart").size() == 1);

        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(102) + "]"));
        assertTrue(openedPage().startsWith(PlatformServer.BASE_URL + "/cgpweb/getCompletePage.nhn?"));

        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(201) + "]"));
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.example.moonminer&referrer=cgp_bnr.20201", store.getDataString());

        String ticket = "memberNo=" + HSPCore.getInstance().getMemberNo() + "&ticket=" + HSPCore.getInstance().getTicket();
        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(104) + "]"));
        assertEquals(PlatformServer.BASE_URL + "/event/104.html?" + ticket, openedPage());
        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(105) + "]"));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(PlatformServer.BASE_URL + "/event/105.html?" + ticket, browser.getDataString());

        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(301) + "]"));
        assertTrue(openedPage().startsWith(PlatformServer.BASE_URL + "/cgpweb/getFreeChargePage.nhn?"));
    }

    @Test
    @Config(qualifiers = "land")
    public void aLandscapeGamesEventPageStaysLandscape() throws Exception {
        check();
        assertEquals("true", HspCgp.hspCgpGet(4, "[" + handleOf(104) + "]"));
        ActivityController<HSPUiActivity> view = Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // With the land qualifier, the event page's activity requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, view.get().getRequestedOrientation());
        view.pause().stop().destroy();
    }

    @Test
    public void completionReachesTheServerForItsTypeOnly() throws Exception {
        check();
        // Operation 5 accepts only promotion 102 and operation 6 only 103. The mismatched pairs
        // answer false, and the two accepted ones are the only completion requests seen.
        assertEquals("false", HspCgp.hspCgpGet(5, "[" + handleOf(101) + "]"));
        assertEquals("false", HspCgp.hspCgpGet(6, "[" + handleOf(102) + "]"));
        assertEquals("true", HspCgp.hspCgpGet(5, "[" + handleOf(102) + "]"));
        assertEquals("true", HspCgp.hspCgpGet(6, "[" + handleOf(103) + "]"));
        TestSupport.waitFor(() -> server.requestsTo("/CGPServer/ReqSingleGameRewardCompleted").size() == 2);
        assertEquals(Arrays.asList("102", "103"), server.requestsTo("/CGPServer/ReqSingleGameRewardCompleted").stream()
                .map(request -> request.params.get("promotionId")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void formsWithoutAnItemTakeTheFirstOfTheirKind() throws Exception {
        // Without a check there is no promotion to take, so the item-less launch answers false.
        assertEquals("false", HspCgp.hspCgpGet(0, "[]"));
        check();
        // With an empty argument each operation takes the first promotion of its kind: 0 opens
        // 101's page, 1 and 2 send the two completions, 7 opens the list page and 8 answers null.
        assertEquals("true", HspCgp.hspCgpGet(0, "[]"));
        assertTrue(openedPage().contains("promoId=101"));
        assertEquals("true", HspCgp.hspCgpGet(1, "[]"));
        assertEquals("true", HspCgp.hspCgpGet(2, "[]"));
        TestSupport.waitFor(() -> server.requestsTo("/CGPServer/ReqSingleGameRewardCompleted").size() == 2);
        assertEquals("true", HspCgp.hspCgpGet(7, "[]"));
        assertTrue(openedPage().startsWith(PlatformServer.BASE_URL + "/cgpweb/getPromotionListPage.nhn?"));
        assertNull(HspCgp.hspCgpGet(8, "[]"));
    }

    @Test
    public void cgpServiceOtherCalls() throws Exception {
        // The advertising id is cached in a static field of CGPService, so it is cleared to make
        // the first getAdId look it up.
        Field adId = CGPService.class.getDeclaredField("mDeviceIdForBi");
        adId.setAccessible(true);
        adId.set(null, null);
        CGPService service = CGPService.getInstance();
        final Map<String, Object> got = new HashMap<String, Object>();
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        // Without Play Services, getAdId passes 589828 to its callback.
        service.getAdId((result, map) -> got.put("code", result.getCode()));
        TestSupport.waitFor(() -> got.containsKey("code"));
        assertEquals(589828, got.get("code"));
        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        service.getAdId((result, map) -> got.putAll(map));
        TestSupport.waitFor(() -> got.containsKey("EXTERNAL_DEVICEID"));
        // The second call answers the id it already has, under the same key.
        final Map<String, Object> again = new HashMap<String, Object>();
        service.getAdId((result, map) -> again.putAll(map));
        TestSupport.waitFor(() -> !again.isEmpty());
        assertEquals(AdvertisingIdClient.adId, again.get("EXTERNAL_DEVICEID"));
        assertEquals(AdvertisingIdClient.adId, got.get("EXTERNAL_DEVICEID"));
        TestSupport.waitFor(() -> server.requestsTo("/log/stability").size() == 2);

        // reportBI refuses a null item.
        assertFalse(service.reportBI(1, null));
        check();
        com.ixrorio.hsp.cgp.response.CGPData starFarm = service.getCgpResponse().getCGPDataList(com.ixrorio.hsp.cgp.constant.CGPType.ShapeType.NORMAL).get(0);
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = "com.example.starfarm";
        // Once starfarm is installed, checkGameInstallation is true for that package name and
        // false for an uninstalled name or a URI string. The BI report then carries
        // alreadyInstalled=true.
        shadowOf(game.getPackageManager()).installPackage(installed);
        assertTrue(service.checkGameInstallation("com.example.starfarm"));
        assertFalse(service.checkGameInstallation("com.example.skyracer"));
        assertFalse(service.checkGameInstallation("starfarm://open"));
        assertTrue(service.reportBI(1, starFarm));
        assertTrue(service.requestPromotionStart(101, 10001));
        TestSupport.waitFor(() -> server.requestsTo("/CGPServer/ReportBI").size() == 1 && server.requestsTo("/CGPServer/ReqPromotionStart").size() == 1);
        assertEquals("true", server.requestsTo("/CGPServer/ReportBI").get(0).params.get("alreadyInstalled"));

        // The store link uses the item's package and a referrer built from the promotion.
        assertTrue(service.launchStore(starFarm));
        assertEquals("market://details?id=com.example.starfarm&referrer=cgp_promotion.20101", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(service.launchFreeCharge(game));
        // The free-charge page carries the udid as deviceId.
        assertTrue(openedPage().contains("deviceId=" + DeviceInfoUtil.getUdid(game)));

        assertTrue(service.deletePromotion(game));
        // deletePromotion returns before the held response is gone, so the test waits for it to
        // become null. After that both info lookups come back empty.
        TestSupport.waitFor(() -> service.getCgpResponse() == null);
        assertNull(service.getPromotionInfo());
        assertTrue(service.getPromotionInfo(com.ixrorio.hsp.cgp.constant.CGPType.ShapeType.NORMAL).isEmpty());
    }
}
