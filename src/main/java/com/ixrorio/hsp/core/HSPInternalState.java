package com.ixrorio.hsp.core;

/**
 * Whether an HSP flow holds the UI (a purchase in progress), so that no other one starts.
 */
public class HSPInternalState {
    /**
     * Static, so one lock is shared by the whole process.
     */
    private static boolean mLocked = false;

    public static synchronized void lock() {
        mLocked = true;
    }

    public static synchronized void unlock() {
        mLocked = false;
    }
}
