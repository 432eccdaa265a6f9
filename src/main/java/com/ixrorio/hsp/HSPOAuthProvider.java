package com.ixrorio.hsp;

/**
 * The identity providers a member logs in with.
 */
public enum HSPOAuthProvider {
    /**
     * getName() gives the lower-case form, e.g. "ixrorio" for IXRORIO.
     */
    IXRORIO("ixrorio");

    private final String mName;

    HSPOAuthProvider(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
