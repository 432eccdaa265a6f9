package com.ixrorio.hsp.auth.lnc;

/**
 * An identity provider of the launching info: its id and the client id the game uses with it.
 */
public class LncIdpInfo {
    /**
     * Either value is null when the launching info's entry lacks it.
     */
    private final String mId;
    private final String mClientId;

    LncIdpInfo(String id, String clientId) {
        mId = id;
        mClientId = clientId;
    }

    public String getId() {
        return mId;
    }

    public String getClientId() {
        return mClientId;
    }
}
