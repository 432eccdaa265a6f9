package com.ixrorio.hsp.cgp.response;

/**
 * The CGP server and its web pages, from the launching info.
 */
public class CGPServerInfo {
    private final String mServerUrl;
    private final String mWasUrl;

    /**
     * Both URLs are kept as given, null included; toString joins them with a comma.
     */
    public CGPServerInfo(String serverUrl, String wasUrl) {
        mServerUrl = serverUrl;
        mWasUrl = wasUrl;
    }

    public String getCgpServerUrl() {
        return mServerUrl;
    }

    public String getCgpWasUrl() {
        return mWasUrl;
    }

    @Override
    public String toString() {
        return mServerUrl + ", " + mWasUrl;
    }
}
