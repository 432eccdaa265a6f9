package com.ixrorio.hsp.payment.core;

import android.app.Activity;

/**
 * A store's purchase: each store has one.
 */
public abstract class StoreAction {
    /** Starts the current purchase of PaymentStateManager. */
    public abstract boolean purchase(Activity activity);

    /** The store's one action. */
    public abstract StoreAction getInstance();

    public abstract boolean closePaymentService();
}
