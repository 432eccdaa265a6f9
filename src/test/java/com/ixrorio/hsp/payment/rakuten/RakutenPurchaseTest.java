/*
 * Runs Rakuten purchases end to end under Robolectric: PaymentService has the PlatformServer
 * prepare a transaction, shows a confirm dialog and an HSPUiActivity purchase view, and the
 * store's answer, scripted through static members of IabHelper, decides whether the server grants
 * the item. Tests read the callback's product, code and message from the results list, the granted
 * items on the server, and the client status rows in the payment database. setUp clears the store
 * action, the database helper and the held purchases, then starts the server, the game and a login
 * in that order. Held purchases are restored when a game start sets the billing up again.
 */
package com.ixrorio.hsp.payment.rakuten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.db.PaymentDBManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.rakuten.appmarket.billing.util.IabException;
import jp.co.rakuten.appmarket.billing.util.IabHelper;
import jp.co.rakuten.appmarket.billing.util.Purchase;
import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RakutenPurchaseTest {
    private PlatformServer server;
    private UnityPlayerNativeActivity game;
    private final List<String> results = new ArrayList<String>();
    private long memberNo;

    /**
     * Clears a private field by reflection: on the PaymentService singleton for its field,
     * otherwise with a null target, so any other field named must be static.
     */
    static void forget(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner == PaymentService.class ? PaymentService.getInstance() : null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing these makes each test set up the store and the database afresh instead of
        // reusing the last test's objects.
        RakutenPurchase.releaseInstance();
        forget(PaymentService.class, "mStoreAction");
        forget(PaymentDBManager.class, "mDBHelper");
        HSPInternalState.unlock();
        IabHelper.heldPurchases.clear();
        server = TestSupport.startServer();
        game = TestSupport.startGame();
        // The login needs the login URL that the game start loaded, so it comes last; the member
        // number is kept to check granted items.
        TestSupport.login("buyer@example.com");
        memberNo = HSPCore.getInstance().getMemberNo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The game's purchase start, with the main looper run since HSP's start as Android runs it;
     * gives the purchase view when one opens.
     */
    private ActivityController<HSPUiActivity> purchase(String productId) throws Exception {
        // The condition holds at once, so this is a single idle of the main looper.
        TestSupport.waitFor(() -> true);
        PaymentService.getInstance().purchase(game, productId, (product, code, detail, userMessage) -> results.add(product + " " + code + " " + userMessage));
        // Waits for whichever comes first: a callback result or a started activity.
        TestSupport.waitFor(() -> !results.isEmpty() || shadowOf(game).peekNextStartedActivity() != null);
        // A result before any view means the purchase ended early, so null is returned; otherwise
        // the started intent is taken off the queue and the view is built from it.
        return results.isEmpty() ? Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup() : null;
    }

    private String result() throws Exception {
        TestSupport.waitFor(() -> !results.isEmpty());
        // Takes the oldest result, so results are checked in the order they arrived.
        return results.remove(0);
    }

    private static void confirm() throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Buy 100 Gems for 120 JPY?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ClientStatusData statusOf(long txId) {
        return PaymentDBManager.selectClientStatus(game, txId);
    }

    @Test
    public void paidPurchaseIsConsumedAndGranted() throws Exception {
        // With the next store answer set to 0, the flow ends with code 0, no user message and a
        // grant.
        IabHelper.answerNextPurchase(0);
        ActivityController<HSPUiActivity> view = purchase("gem_100");
        confirm();
        assertEquals("gem_100 0 null", result());
        // The server numbers transactions from 5000001 in each test, so the first purchase gets
        // this id.
        long txId = 5000001L;
        // A granted item reads member number, product id and transaction id joined by colons.
        assertEquals(memberNo + ":gem_100:" + txId, server.grantedItems.get(0));
        assertTrue(view.get().isFinishing());
        view.pause().stop().destroy();
        assertEquals("CL500", statusOf(txId).getHeader().getStatus());
        assertEquals(0, statusOf(txId).getHeader().getCode());
        assertNull(PaymentDBManager.selectClientStatusForAmazon(game, "no such request"));
        // The store's purchase was consumed, so nothing is held, and the callback ran only once.
        assertTrue(IabHelper.heldPurchases.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aPurchaseAfterReleaseInstanceSetsTheBillingUpAgain() throws Exception {
        TestSupport.waitFor(() -> true);
        RakutenPurchase.releaseInstance();
        IabHelper.answerNextPurchase(0);
        // A purchase before the new setup finishes reports it and ends there.
        assertFalse(PaymentService.getInstance().purchase(game, "gem_100", (product, code, detail, userMessage) -> results.add(product + " " + code)));
        // This callback leaves out the user message, so only product and code are recorded.
        assertEquals("gem_100 528387", result());
        // purchase() idles the looper first, so the new setup has finished and this purchase goes
        // through.
        ActivityController<HSPUiActivity> view = purchase("gem_100");
        confirm();
        assertEquals("gem_100 0 null", result());
        view.pause().stop().destroy();
        // The refused purchase took no transaction, so this one still gets 5000001.
        assertEquals(memberNo + ":gem_100:5000001", server.grantedItems.get(0));
    }

    @Test
    public void unpaidPurchaseReportsTheStoreAnswerAndGrantsNothing() throws Exception {
        // With no store answer scripted, the purchase comes back as a cancel, 524296.
        ActivityController<HSPUiActivity> view = purchase("gem_100");
        confirm();
        assertEquals("gem_100 524296 The purchase was canceled.", result());
        view.pause().stop().destroy();
        // Without the confirm question the store's purchase starts at once.
        server.useConfirmPopup = false;
        // Without the confirm question the view opens at once; store answer 6 ends as 528389, and
        // the second transaction's row as CL400.
        IabHelper.answerNextPurchase(6);
        purchase("gem_100").pause().stop().destroy();
        assertEquals("gem_100 528389 The payment failed. Please try again.", result());
        assertTrue(server.grantedItems.isEmpty());
        assertEquals("CL400", statusOf(5000002L).getHeader().getStatus());
    }

    @Test
    public void prepareFailuresEndThePurchase() throws Exception {
        // Each prepare answer ends the purchase before any view opens, so purchase returns null:
        // server code 528389 becomes 528384, a zero txId 524289, code 7 is passed on with the
        // server's message, and text that is not JSON 528387.
        server.nextAnswers.put("/payment/prepare", "{\"resultCode\":528389}");
        purchase("gem_100");
        assertEquals("gem_100 528384 The payment server did not answer. Please try again later.", result());
        server.nextAnswers.put("/payment/prepare", "{\"resultCode\":0,\"txId\":0}");
        purchase("gem_100");
        assertEquals("gem_100 524289 The payment failed. Please try again.", result());
        server.nextAnswers.put("/payment/prepare", "{\"resultCode\":7,\"resultMessage\":\"daily limit\"}");
        purchase("gem_100");
        assertEquals("gem_100 7 daily limit", result());
        server.nextAnswers.put("/payment/prepare", "not json");
        purchase("gem_100");
        assertEquals("gem_100 528387 The payment failed. Please try again.", result());
    }

    @Test
    public void closingTheViewBeforeAResultIsAUserCancel() throws Exception {
        // Closing the view before the store answers counts as a user cancel, leaving the row as
        // CL200 with code 1.
        purchase("gem_100").pause().stop().destroy();
        assertEquals("gem_100 524296 The purchase was canceled.", result());
        assertEquals("CL200", statusOf(5000001L).getHeader().getStatus());
        assertEquals(1, statusOf(5000001L).getHeader().getCode());
    }

    @Test
    public void restoreGrantsHeldPurchasesWithAnOrderId() throws Exception {
        PaymentHeader header = new PaymentHeader(1, 0, 100L, 100L, memberNo, 10001, "gem_500", "RK", "CL400", 0, "PaymentAndroidClient", 77L, "");
        // The server prepares the transaction first, so the held purchase refers to a txId it
        // knows.
        header.setTxId(ServerRequestManager.requestPrepare(header, "").getTxId());
        // The payload is the Google developer payload JSON for the header, Base64 encoded with no
        // line breaks.
        String payload = Base64.encodeToString(payloadJson(header).getBytes(), Base64.NO_WRAP);
        Purchase held = new Purchase("gem_500", "RK.held", payload);
        Purchase noOrder = new Purchase("gem_100", "", payload);
        Purchase noPayload = new Purchase("gem_1000", "RK.nopayload", null);
        IabHelper.heldPurchases.add(noPayload);
        IabHelper.heldPurchases.add(held);
        // Held in this order: no payload, a full purchase, then one with an empty order id.
        IabHelper.heldPurchases.add(noOrder);

        // The game starts again: HSP's start sets the billing up, which restores the held purchases.
        RakutenPurchase.releaseInstance();
        TestSupport.startGame();
        TestSupport.waitFor(() -> !server.grantedItems.isEmpty());
        // The purchase with both an order id and a payload is granted under its prepared txId.
        assertEquals(memberNo + ":gem_500:" + header.getTxId(), server.grantedItems.get(0));
        TestSupport.waitFor(() -> !server.requestsTo("/payment/clientStatus").isEmpty());
        assertEquals("GRTRY", server.requestsTo("/payment/clientStatus").get(0).params.get("status"));
        assertEquals("Rakuten RTRY Purchase Start!!", server.requestsTo("/payment/log").get(0).params.get("detail"));
        // That purchase leaves the held list while the other two keep their order, so the one with
        // no order id is second.
        assertEquals(2, IabHelper.heldPurchases.size());
        assertEquals(noOrder, IabHelper.heldPurchases.get(1));

        IabHelper helper = ((RakutenPurchase) PaymentService.getInstance().getStoreAction()).getIabHelper();
        // releaseInstance disposes of the helper, so a later query throws IabException.
        RakutenPurchase.releaseInstance();
        try {
            helper.queryInventory(false, null);
            // Reached only if the query returned; an AssertionError is not an IabException, so the
            // catch lets it through.
            throw new AssertionError("the helper was not disposed of");
        } catch (IabException e) {
            assertEquals("IabHelper was disposed of.", e.getMessage());
        }
    }

    private static String payloadJson(PaymentHeader header) {
        return PaymentUtil.makeJSONString(PaymentUtil.makeDeveloperPayloadMapForGoogle(header));
    }
}
