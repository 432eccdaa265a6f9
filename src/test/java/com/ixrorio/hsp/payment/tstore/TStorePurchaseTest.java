/*
 * Runs T store purchases under Robolectric with the store chosen by the hsp.store meta-data:
 * PaymentService asks the user to confirm, opens an HSPUiActivity payment view that closes itself,
 * and sends the store's receipt with the addItem request to the PlatformServer. Payment answers,
 * request ids and command failures are scripted through static methods of IapPlugin before each
 * purchase. Tests read the callback's code and message, the server's grants and requests, and the
 * client status rows. The configuration singleton is cleared before and after each test, so the T
 * store setting is read anew and does not reach other tests.
 */
package com.ixrorio.hsp.payment.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.TestSupport;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.db.PaymentDBManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.skplanet.dodo.IapPlugin;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TStorePurchaseTest {
    /**
     * A payment answer with result code 0000, a receipt and store transaction id TS-1, which the
     * paid test finds in addItem's storeAddInfo.
     */
    private static final String PAID = "{\"result\":{\"code\":\"0000\",\"receipt\":\"R-1\",\"txid\":\"TS-1\"}}";
    private PlatformServer server;
    private UnityPlayerNativeActivity game;
    private final List<String> results = new ArrayList<String>();

    /**
     * Sets a private field by reflection; a null target sets a static field.
     */
    private static void set(Class<?> owner, Object target, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        set(PaymentService.class, PaymentService.getInstance(), "mStoreAction", null);
        set(TStorePurchase.class, null, "instance", null);
        set(PaymentDBManager.class, null, "mDBHelper", null);
        set(HSPConfiguration.class, null, "instance", null);
        HSPInternalState.unlock();
        // The game's store setting, in the manifest's meta-data.
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data is set before the game starts and after the configuration instance was
        // cleared, so HSP's start reads TSTORE.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("hsp.store", "TSTORE");
        server = TestSupport.startServer();
        game = TestSupport.startGame();
        // The login follows the game start, whose launching info gives the login URL.
        TestSupport.login("buyer@example.com");
    }

    @After
    public void tearDown() throws Exception {
        set(HSPConfiguration.class, null, "instance", null);
        server.stop();
    }

    /** The game's purchase start; answers the confirm question. */
    private void purchase(boolean confirm) throws Exception {
        PaymentService.getInstance().purchase(game, "gem_100", (product, code, detail, userMessage) -> results.add(code + " " + userMessage));
        // ProgressDialog is an AlertDialog too, so it is excluded: the wait is for the confirm
        // question, or for a result when the purchase ends first.
        TestSupport.waitFor(() -> !results.isEmpty() || (ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
        if (results.isEmpty()) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Buy gem_100 in T store?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Reset so the next wait does not find this dialog again as the latest one.
            ShadowAlertDialog.reset();
        }
    }

    /** The payment view that the purchase opened, until the view closes itself. */
    private ActivityController<HSPUiActivity> pay() throws Exception {
        purchase(true);
        TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        final ActivityController<HSPUiActivity> view = Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The view closes itself after the payment answer, then is taken through pause, stop and
        // destroy.
        TestSupport.waitFor(() -> view.get().isFinishing());
        return view.pause().stop().destroy();
    }

    private String result() throws Exception {
        TestSupport.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private ClientStatusData statusOf(long txId) {
        return PaymentDBManager.selectClientStatus(game, txId);
    }

    @Test
    public void paidPaymentIsGrantedWithTheReceipt() throws Exception {
        IapPlugin.answerNextPayment(PAID);
        pay();
        assertEquals("0 null", result());
        // The first transaction is 5000001; the grant joins member number, product id and txId.
        assertEquals(HSPCore.getInstance().getMemberNo() + ":gem_100:5000001", server.grantedItems.get(0));
        assertTrue(server.requestsTo("/payment/addItem").get(0).params.get("storeAddInfo").contains("\"txid\":\"TS-1\""));
        assertEquals("CL500", statusOf(5000001L).getHeader().getStatus());
    }

    @Test
    public void unpaidOrFailedPaymentsGrantNothing() throws Exception {
        // With no payment answer scripted, the store result is a cancel.
        pay();
        assertEquals("524296 The purchase was canceled.", result());
        // A non-zero store code, an empty answer, broken JSON, a failed payment, and a null or
        // empty request id each end as 528387.
        IapPlugin.answerNextPayment("{\"result\":{\"code\":\"1234\",\"message\":\"limit\"}}");
        pay();
        assertEquals("528387 The payment failed. Please try again.", result());
        IapPlugin.answerNextPayment("");
        pay();
        assertEquals("528387 The payment failed. Please try again.", result());
        IapPlugin.answerNextPayment("{");
        pay();
        assertEquals("528387 The payment failed. Please try again.", result());
        IapPlugin.failNextPayment("E1");
        pay();
        assertEquals("528387 The payment failed. Please try again.", result());
        IapPlugin.answerNextRequestId(null);
        pay();
        assertEquals("528387 The payment failed. Please try again.", result());
        IapPlugin.answerNextRequestId("");
        pay();
        assertEquals("528387 The payment failed. Please try again.", result());
        assertTrue(server.grantedItems.isEmpty());
        // The first purchase, the cancel, is CL200 with code 1; the second, a store failure, is
        // CL400.
        assertEquals("CL200", statusOf(5000001L).getHeader().getStatus());
        assertEquals(1, statusOf(5000001L).getHeader().getCode());
        assertEquals("CL400", statusOf(5000002L).getHeader().getStatus());
    }

    @Test
    public void addItemFailuresAreReported() throws Exception {
        // A FAIL answer from addItem passes on its code 5 with the item-not-given message.
        server.nextAnswers.put("/payment/addItem", "{\"resultCode\":5,\"status\":\"FAIL\",\"resultMessage\":\"sold out\"}");
        IapPlugin.answerNextPayment(PAID);
        pay();
        assertEquals("5 The item could not be given. Please contact customer support.", result());

        IapPlugin.answerNextPayment(PAID);
        purchase(true);
        TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // Set after the view's intent exists but before the view is set up, so the command fails
        // while the view runs; the result is code 0 with the item-not-given message.
        IapPlugin.failNextCommand("E2");
        ActivityController<HSPUiActivity> view = Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertEquals("0 The item could not be given. Please contact customer support.", result());
        view.pause().stop().destroy();

        IapPlugin.answerNextPayment(PAID);
        purchase(true);
        TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // With the server stopped, the grant request gets no answer and ends as 528384.
        server.stop();
        view = Robolectric.buildActivity(HSPUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertEquals("528384 The payment server did not answer. Please try again later.", result());
        view.pause().stop().destroy();
        // Started again so tearDown has a running server to stop.
        server = TestSupport.startServer();
    }

    @Test
    public void purchaseHistoryFailuresAndADeclinedConfirmEndThePurchase() throws Exception {
        // A failed or unreadable purchase history answer ends the purchase with 528387.
        IapPlugin.failNextCommand("E3");
        purchase(true);
        assertEquals("528387 The payment failed. Please try again.", result());
        IapPlugin.answerNextCommand("{bad");
        purchase(true);
        assertEquals("528387 The payment failed. Please try again.", result());
        // Declining the confirm question ends with the cancel code 524296.
        purchase(false);
        assertEquals("524296 The purchase was canceled.", result());
        // A product that T store does not have is left out of the history.
        PaymentService.getInstance().purchase(game, "gem_999", (product, code, detail, userMessage) -> results.add(code + " " + detail));
        assertTrue(result().startsWith("528387 TStore request_purchase_history fail. JSONException"));
    }
}
