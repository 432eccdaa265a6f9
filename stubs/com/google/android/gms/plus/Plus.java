/*
 * Stand-in for Google Play services' Plus API: the account name of a connected client.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public interface Account {
        String getAccountName(GoogleApiClient client);
    }

    public static final Account AccountApi = new Account() {
        public String getAccountName(GoogleApiClient client) {
            return client.getConnectedAccount();
        }
    };
}
