/*
 * Keeps the one purchase in progress in static fields, each read and written under the class lock.
 * PaymentService.purchase sets the header, resets the result to NONE and stores the callback
 * before the store starts. A second purchase overwrites all three, so only one purchase is tracked
 * at a time. At most one timer task is pending.
 */
package com.ixrorio.hsp.payment.core.manager;

import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The purchase in progress: its header, the game's callback, how it ended, and its progress
 * dialog and that dialog's time-out.
 */
public class PaymentStateManager {
    public enum PurchaseResult {
        NONE, SUCCESS, FAIL, CANCEL
    }

    private static PaymentHeader mCurrentPaymentHeader;
    private static PaymentService.HSPPaymentCB mPurchaseCallback;
    private static PurchaseResult mPurchaseResult = PurchaseResult.NONE;
    private static boolean mShowingProgressDialog = false;
    private static Timer mTimer;

    public static synchronized PaymentHeader getCurrentPaymentHeader() {
        return mCurrentPaymentHeader;
    }

    public static synchronized void setCurrentPaymentHeader(PaymentHeader header) {
        mCurrentPaymentHeader = header;
    }

    public static synchronized PaymentService.HSPPaymentCB getPurchaseCallback() {
        return mPurchaseCallback;
    }

    public static synchronized void setPurchaseCallback(PaymentService.HSPPaymentCB callback) {
        mPurchaseCallback = callback;
    }

    public static synchronized PurchaseResult getPurchaseResult() {
        return mPurchaseResult;
    }

    public static synchronized void setPurchaseResult(PurchaseResult result) {
        mPurchaseResult = result;
    }

    public static synchronized void setShowingProgressDialog(boolean showing) {
        mShowingProgressDialog = showing;
    }

    /** Runs the task after the delay unless cancelTimer comes first. */
    public static synchronized void startTimer(TimerTask task, long delayMillis) {
        // Cancelling first drops any task already pending, so a new start replaces the earlier
        // time-out rather than adding a second one.
        cancelTimer();
        // A cancelled Timer cannot schedule again, so each start makes a fresh one. As a daemon,
        // its thread does not keep the process alive.
        mTimer = new Timer(true);
        mTimer.schedule(task, delayMillis);
    }

    public static synchronized void cancelTimer() {
        if (mTimer != null) {
            // Cancel discards the scheduled task but lets a task already running finish.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
