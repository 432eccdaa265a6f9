/*
 * Stand-in for Google Play services' GoogleApiClient: connected once GameHelper has signed an
 * account in.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private String mAccountName;

    public boolean isConnected() {
        return mAccountName != null;
    }

    /** Stand-in: the account this client is connected with, or null. */
    public String getConnectedAccount() {
        return mAccountName;
    }

    /** Stand-in: connects the client with an account. */
    public void connectWith(String accountName) {
        mAccountName = accountName;
    }
}
