package com.ixrorio.hsp.payment.core.manager;

/**
 * The payment settings the payment server gave with the last prepare.
 */
public class CacheManager {
    /**
     * True until a server answer says otherwise; the setter is package-private, and
     * ServerRequestManager sets it from each answer that carries the key.
     */
    private static boolean mUseConfirmPopup = true;

    /** Whether the store asks the player to confirm a purchase before it starts. */
    public static synchronized boolean isUseConfirmPopup() {
        return mUseConfirmPopup;
    }

    static synchronized void setUseConfirmPopup(boolean useConfirmPopup) {
        mUseConfirmPopup = useConfirmPopup;
    }
}
