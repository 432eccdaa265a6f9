/*
 * Stand-in for Google's GameHelper sign-in helper (no Play services run here). Starting it signs
 * in the device's Google account, signInAccount, and tells its listener. A test may take the
 * account away (the sign-in fails) or have the user cancel.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** The device's Google account; null when there is none. */
    public static String signInAccount = "player@example.com";
    /** Whether the user cancels the sign-in. */
    public static boolean cancelSignIn = false;

    private final GoogleApiClient mApiClient = new GoogleApiClient();
    private GameHelperListener mListener;
    private boolean mConnectOnStart = false;
    private boolean mUserInitiated = false;
    private boolean mCancelled = false;
    private boolean mConnecting = false;

    public GameHelper(Activity activity) {
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public void setMaxAutoSignInAttempts(int max) {
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        mConnectOnStart = true;
    }

    /**
     * On a helper that is already connected, tells the listener that the sign-in succeeded, from the
     * main looper after the caller returns, as an unconnected helper's result comes from onStart.
     */
    public void beginUserInitiatedSignIn() {
        mUserInitiated = true;
        mCancelled = false;
        if (mApiClient.isConnected()) {
            new Handler(Looper.getMainLooper()).post(mListener::onSignInSucceeded);
        }
    }

    public boolean isConnectOnStart() {
        return mConnectOnStart;
    }

    public boolean isUserInitiatedSignIn() {
        return mUserInitiated;
    }

    public boolean isSignInCancelled() {
        return mCancelled;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void setShowErrorDialogs(boolean show) {
    }

    /** Signs the account in and tells the listener. */
    public void onStart(Activity activity) {
        // This stub signs in whether or not connect-on-start is set, while GameHelper connects
        // only when it is set.
        if (cancelSignIn) {
            mCancelled = true;
        } else if (signInAccount == null) {
            mListener.onSignInFailed();
        } else {
            mApiClient.connectWith(signInAccount);
            mListener.onSignInSucceeded();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mConnecting = false;
    }
}
