package com.ixrorio.hsp;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.obdano.hsp.auth.hanlogin.IxrorioLoginService;

/**
 * The game's HSP session: the game activity and settings, and the login state.
 */
public class HSPCore {
    private static final String TAG = "HSPCore";
    /**
     * Replaced by every initialize; null until the first one.
     */
    private static HSPCore instance;

    private final Activity mGameActivity;
    private final HSPConfiguration mConfiguration;
    private HSPState mState = HSPState.HSP_STATE_OFFLINE;
    private long mMemberNo = 0;
    private String mTicket;

    private HSPCore(Activity gameActivity) {
        mGameActivity = gameActivity;
        mConfiguration = HSPConfiguration.getInstance(gameActivity);
    }

    /**
     * The start: takes the game activity, reads the settings, registers the identity providers'
     * login, loads the launching info and sets the store up. A failure to load the launching info
     * is reported in the result; the game goes on offline.
     */
    public static synchronized HSPResult initialize(Activity gameActivity) {
        // Set before the steps below so getInstance works during them. A second initialize starts
        // a new, offline session.
        instance = new HSPCore(gameActivity);
        ResourceUtil.initialize(gameActivity);
        new IxrorioLoginService().initialize(gameActivity);
        HSPConfiguration config = instance.mConfiguration;
        if (!LncInfoManager.load(config.getLaunchingUrl(), config.getGameNo(), instance.getGameVersion(), config.getLaunchingZone())) {
            // Returns before the store setup, so on this failure getStoreAction is never called.
            return HSPResult.getResult("HSPCORE", HSPUtil.NETWORK_ERROR, "Failure to load the launching info");
        }
        PaymentService.getInstance().getStoreAction();
        return HSPResult.getSuccessResult("HSPCORE");
    }

    public static HSPCore getInstance() {
        return instance;
    }

    public Activity getGameActivity() {
        return mGameActivity;
    }

    public int getGameNo() {
        return mConfiguration.getGameNo();
    }

    /** The app's version name. */
    public String getGameVersion() {
        try {
            return mGameActivity.getPackageManager().getPackageInfo(mGameActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            // An empty version stands for "no package info".
            return "";
        }
    }

    public synchronized HSPState getState() {
        return mState;
    }

    public synchronized long getMemberNo() {
        return mMemberNo;
    }

    public synchronized String getTicket() {
        return mTicket;
    }

    /** A login succeeded: the member and the ticket the login server gave. */
    public synchronized void setOnline(long memberNo, String ticket) {
        // All three are set together under the instance lock. Separate getter calls can still
        // straddle two logins.
        mMemberNo = memberNo;
        mTicket = ticket;
        mState = HSPState.HSP_STATE_ONLINE;
    }
}
