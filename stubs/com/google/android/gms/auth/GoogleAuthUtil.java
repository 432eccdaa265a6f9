/*
 * Stand-in for Google Play services' GoogleAuthUtil (no Play services run here). It hands out a
 * token for the signed-in account that the platform server stand-in accepts ("gtoken:" + account),
 * and remembers the tokens it was asked to clear. A test may make the next getToken fail.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAuthUtil {
    public static final List<String> clearedTokens = new ArrayList<String>();
    /** Thrown by the next getToken, then forgotten. */
    public static Exception nextError;

    public static void clearToken(Context context, String token) {
        clearedTokens.add(token);
    }

    /**
     * Any thread works here, while Play services rejects the main thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws Exception {
        Exception error = nextError;
        nextError = null;
        if (error != null) {
            throw error;
        }
        if (accountName == null) {
            throw new java.io.IOException("no account signed in");
        }
        return "gtoken:" + accountName;
    }
}
