/*
 * Tests HspUtil through its two entry points. hspUtilGet answers at once for an integer key and an
 * optional JSON argument array. hspUtilCall takes a key, a handle and a JSON argument string, and
 * its answer is read back through TestSupport.reply as a JSON array of handle, result code,
 * callback name and values, indexed from 1 within each test. Each test starts a fresh
 * PlatformServer and the game, logs a player in and keeps that player's member number for the
 * expected URLs and push targets. Calls that show a dialog are answered by clicking a button on
 * the most recently shown AlertDialog.
 */
package com.milevo.hsp.unity;

import static com.ixrorio.hsp.TestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.GetPermissionsActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Locale;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HspUtilTest {
    private PlatformServer server;
    private UnityPlayerNativeActivity game;
    private long memberNo;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        game = TestSupport.startGame();
        // Points UnityPlayer.currentActivity at the started game, so code that reads it sees this
        // activity.
        UnityPlayer.currentActivity = game;
        TestSupport.login("player@example.com");
        // Read after login, so it is the logged-in member; the expected ticket URLs and push
        // member checks below are built from it.
        memberNo = HSPCore.getInstance().getMemberNo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until some dialog exists and is showing, then returns the most recently created one. A
     * dialog left showing by an earlier call would satisfy the wait at once.
     */
    private static AlertDialog dialog() throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The button is one of the DialogInterface.BUTTON_* constants; the click goes through the
     * dialog's real button view, so the dialog's own listener runs.
     */
    private static void click(int button) throws Exception {
        dialog().getButton(button).performClick();
    }

    @Test
    public void hspUtilGetAnswersEachKey() {
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony values are set on the shadow so that keys 3 to 5 have fixed answers. Key 3
        // answers the country in upper case, so "kr" comes back as "KR".
        shadowOf(tm).setNetworkCountryIso("kr");
        shadowOf(tm).setNetworkOperatorName("Carrier");
        shadowOf(tm).setNetworkOperator("45005");
        assertEquals("1.0.0", HspUtil.hspUtilGet(0, null));
        assertEquals(DeviceInfoUtil.getUdid(game), HspUtil.hspUtilGet(1, null));
        assertEquals(Locale.getDefault().toString(), HspUtil.hspUtilGet(2, null));
        assertEquals("KR", HspUtil.hspUtilGet(3, null));
        assertEquals("Carrier", HspUtil.hspUtilGet(4, null));
        assertEquals("45005", HspUtil.hspUtilGet(5, null));
        String ticket = "memberNo=" + memberNo + "&ticket=" + HSPCore.getInstance().getTicket();
        // Key 6 needs no argument and appends the member number and current ticket to a fixed
        // certification path on the server.
        assertEquals(PlatformServer.BASE_URL + "/cert/ixrorio/page?" + ticket, HspUtil.hspUtilGet(6, null));
        // Key 7 picks its page type from the first argument: "tp" gives type=payment, while any
        // other value, here "XY", gives type=game.
        assertEquals(PlatformServer.BASE_URL + "/cert/toast/page?type=payment&" + ticket, HspUtil.hspUtilGet(7, "[\"tp\"]"));
        assertEquals(PlatformServer.BASE_URL + "/cert/toast/page?type=game&" + ticket, HspUtil.hspUtilGet(7, "[\"XY\"]"));
        // Key 8 reports push as off here because no push setting has been made in this test.
        assertEquals("false", HspUtil.hspUtilGet(8, null));
        assertEquals("false", HspUtil.hspUtilGet(9, null));
        // Key 9 reads the activity's current intent, so it answers false until an intent carrying
        // the "psq" extra is set.
        game.setIntent(new Intent().putExtra("psq", "12"));
        assertEquals("true", HspUtil.hspUtilGet(9, null));
        // Key 20 answers true for a URL on the platform server and false for a URL on another
        // host.
        assertEquals("true", HspUtil.hspUtilGet(20, "[\"" + PlatformServer.BASE_URL + "/webclient/friends\"]"));
        assertEquals("false", HspUtil.hspUtilGet(20, "[\"http://127.0.0.2/webclient/friends\"]"));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Key 21 takes a nested array of permission names and answers true only when every listed
        // permission is granted. Adding CAMERA, which was never granted, turns the answer to
        // false.
        assertEquals("true", HspUtil.hspUtilGet(21, "[[\"android.permission.READ_CONTACTS\"]]"));
        assertEquals("false", HspUtil.hspUtilGet(21, "[[\"android.permission.READ_CONTACTS\",\"android.permission.CAMERA\"]]"));
        // An unknown key answers null rather than throwing.
        assertNull(HspUtil.hspUtilGet(99, null));
    }

    @Test
    public void dialogsAnswerWithTheChoice() throws Exception {
        // Key 2 shows a dialog, and the positive button answers 1. Key 4 shows one whose negative
        // button answers false.
        HspUtil.hspUtilCall(2, 11, "");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[11,0,\"onAgeRequirementCheck\",1]", reply(1).toString());
        HspUtil.hspUtilCall(4, 12, "");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[12,0,\"onToastTermsCheck\",false]", reply(2).toString());

        HspUtil.hspUtilCall(26, 13, "");
        // Key 26 shows a list dialog: checking item 0 and confirming answers true for the first
        // choice and false for the second, and a toast confirms the choice.
        ListView choices = dialog().getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[13,0,\"onAdPushAgreement\",true,false]", reply(3).toString());
        assertEquals("You will receive event notifications.", ShadowToast.getTextOfLatestToast());
        // Key 27 takes the choices as arguments with no dialog. Key 28, with no arguments, is
        // expected to answer the same pair that key 27 set.
        HspUtil.hspUtilCall(27, 14, "[false,true,false]");
        assertEquals("[14,0,\"onAdPushAgreement\",false,true]", reply(4).toString());
        HspUtil.hspUtilCall(28, 15, "");
        assertEquals("[15,0,\"onAdPushAgreement\",false,true]", reply(5).toString());
    }

    @Test
    public void jogaAgreementIsAskedInAWebViewAndRemembered() throws Exception {
        HspUtil.hspUtilCall(3, 21, "");
        // The agreement page is a WebView placed as the first child of the dialog's custom area.
        // Its URL must carry the member number.
        WebView page = (WebView) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(PlatformServer.BASE_URL + "/joga/agreement.html?memberNo=" + memberNo));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button answers 1 and the positive button answers 0. Once a choice has been
        // made, a third call answers 2 without any click.
        assertEquals("[21,0,\"onJogaWebviewCheck\",1]", reply(1).toString());
        HspUtil.hspUtilCall(3, 22, "");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[22,0,\"onJogaWebviewCheck\",0]", reply(2).toString());
        HspUtil.hspUtilCall(3, 23, "");
        assertEquals("[23,0,\"onJogaWebviewCheck\",2]", reply(3).toString());
    }

    /**
     * Stands in for the contacts provider once it is registered under ContactsContract.AUTHORITY.
     * Every query returns the same two rows whatever the URI, selection or order, and every write
     * does nothing.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The rows are built in the caller's projection, so the projection must have exactly
            // two columns; MatrixCursor.addRow throws IllegalArgumentException on any other width.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Kim", "010-1111-2222"});
            cursor.addRow(new Object[] {"Lee", "010-3333-4444"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookAnswersNamesAndPhoneNumbers() throws Exception {
        HspUtil.hspUtilCall(5, 31, "");
        // With no contacts provider registered, key 5 answers a count of 0 and no entries.
        assertEquals("[31,0,\"onAddressBookInfosLoad\",0]", reply(1).toString());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        HspUtil.hspUtilCall(5, 32, "");
        // With the provider registered, the answer is the row count followed by each name and
        // number in row order.
        assertEquals("[32,0,\"onAddressBookInfosLoad\",2,\"Kim\",\"010-1111-2222\",\"Lee\",\"010-3333-4444\"]", reply(2).toString());
    }

    @Test
    public void certificationChecksAnswerFromTheServer() throws Exception {
        HspUtil.hspUtilCall(6, 41, "");
        // Before any certification page is opened, key 6 answers null and true and key 7 answers
        // null and false.
        assertEquals("[41,0,\"onIxrorioUserAuthValid\",null,true]", reply(1).toString());
        HspUtil.hspUtilCall(7, 42, "");
        assertEquals("[42,0,\"onToastUserAuthValid\",null,false]", reply(2).toString());

        // Opening the key-6 page changes the server's record: key 7 then answers an
        // eight-character string and true, and key 6 then answers false.
        new URL(HspUtil.hspUtilGet(6, null)).openStream().close();
        HspUtil.hspUtilCall(7, 43, "");
        JSONArray valid = reply(3);
        assertEquals(8, valid.getString(3).length());
        assertTrue(valid.getBoolean(4));
        HspUtil.hspUtilCall(6, 44, "");
        assertFalse(reply(4).getBoolean(4));
    }

    @Test
    public void pushIsSetThroughThePushServerAndSentToMembers() throws Exception {
        // Key 9 with [true] turns push on. The server registers the member, and key 8 then reports
        // true.
        HspUtil.hspUtilCall(9, 51, "[true]");
        assertEquals("[51,0,\"onPushNotificationSet\"]", reply(1).toString());
        assertEquals("true", HspUtil.hspUtilGet(8, null));
        assertTrue(server.pushMembers().contains(memberNo));

        HspUtil.hspUtilCall(8, 52, "[" + memberNo + ",\"hello\",{\"k\":\"v\"}]");
        assertEquals("[52,0,\"onPushNotificationSend\"]", reply(2).toString());
        // The extra object reaches the server as its JSON text in the "extra" parameter.
        assertEquals("{\"k\":\"v\"}", server.requestsTo("/push/send").get(0).params.get("extra"));
        // Member 42 is not the logged-in member, and sending to it answers code 2.
        HspUtil.hspUtilCall(8, 53, "[42,\"hello\",{}]");
        assertEquals("[53,2,\"onPushNotificationSend\"]", reply(3).toString());

        HspUtil.hspUtilCall(9, 54, "[false]");
        assertEquals("[54,0,\"onPushNotificationSet\"]", reply(4).toString());
        assertTrue(server.pushMembers().isEmpty());
        // With the server stopped, turning push on fails with a non-zero code and the setting
        // stays off.
        server.stop();
        HspUtil.hspUtilCall(9, 55, "[true]");
        assertEquals("[55,61441,\"onPushNotificationSet\"]", reply(5).toString());
        assertEquals("false", HspUtil.hspUtilGet(8, null));
        // Starts a new server so that the field again holds a running one for tearDown.
        server = TestSupport.startServer();
    }

    @Test
    public void logsAndReportsReachTheLogServer() throws Exception {
        // These four calls use handle 0 and their replies are never read; the first reply read
        // below is the one for handle 61.
        HspUtil.hspUtilCall(10, 0, "[\"nid1\",{\"stage\":\"3\"}]");
        HspUtil.hspUtilCall(11, 0, "[\"nid2\",\"cleared\"]");
        HspUtil.hspUtilCall(24, 0, "[0,\"S1\",\"5\",\"E1\",\"message\"]");
        HspUtil.hspUtilCall(25, 0, "[7,\"S2\",\"E2\"]");
        HspUtil.hspUtilCall(21, 61, "[\"nid3\",{\"level\":\"9\"}]");
        assertEquals("[61,0,\"onGameMetaInfoReport\"]", reply(1).toString());
        HspUtil.hspUtilCall(22, 62, "[4]");
        assertEquals("[62,0,\"onInflowStepReport\"]", reply(2).toString());
        HspUtil.hspUtilCall(23, 63, "");
        assertEquals("[63,0,\"onConnectedInfoReport\"]", reply(3).toString());
        assertEquals("3", server.requestsTo("/log/gameLog").get(0).params.get("stage"));
        assertEquals("cleared", server.requestsTo("/log/log").get(0).params.get("message"));
        assertEquals("9", server.requestsTo("/log/gameMetaInfo").get(0).params.get("level"));
        assertEquals("4", server.requestsTo("/log/inflowStep").get(0).params.get("step"));
        // The two nelo requests arrive on their own schedule, so the test waits for both. It then
        // checks their levels together, since their order is not fixed.
        TestSupport.waitFor(() -> server.requestsTo("/log/nelo").size() == 2);
        String levels = server.requestsTo("/log/nelo").get(0).params.get("level") + " " + server.requestsTo("/log/nelo").get(1).params.get("level");
        assertTrue(levels, levels.contains("HSP_NELOLOGLEVEL_DEBUG") && levels.contains("HSP_NELOLOGLEVEL_ERROR"));
    }

    @Test
    public void webClientProcessesPlatformUris() throws Exception {
        HspUtil.hspUtilCall(20, 71, "[\"" + PlatformServer.BASE_URL + "/webclient/friends\"]");
        JSONArray answer = reply(1);
        assertEquals(0, answer.getInt(1));
        // The answer's fourth element is JSON text in which slashes are escaped as \/, so the
        // expected path is written that way.
        assertTrue(answer.getString(3).contains("\"path\":\"\\/webclient\\/friends\""));
        HspUtil.hspUtilCall(20, 72, "[\"http://127.0.0.2/other\"]");
        // A URL on another host is not processed and answers a non-zero code with a null value.
        assertEquals("[72,65540,\"onWebClientProcess\",null]", reply(2).toString());
    }

    @Test
    public void permissionsAreRequestedInTheirActivity() throws Exception {
        HspUtil.hspUtilCall(29, 81, "[[\"android.permission.CAMERA\"]]");
        // Key 29 starts GetPermissionsActivity. The test builds that activity from the intent the
        // game started and feeds it a result for request code 10.
        Intent started = shadowOf(game).getNextStartedActivity();
        GetPermissionsActivity asking = Robolectric.buildActivity(GetPermissionsActivity.class, started).setup().get();
        asking.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());
        assertEquals("[81,0,\"onCompleted\"]", reply(1).toString());
        // Only the reply has reached Unity, with no other message beside it.
        assertEquals(1, UnityPlayer.messages.size());

        HspUtil.hspUtilCall(29, 82, "[[\"android.permission.CAMERA\"]]");
        asking = Robolectric.buildActivity(GetPermissionsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        asking.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission answers a non-zero code through the same onCompleted callback.
        assertEquals("[82,16401,\"onCompleted\"]", reply(2).toString());
    }
}
