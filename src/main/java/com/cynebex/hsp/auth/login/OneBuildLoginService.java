package com.cynebex.hsp.auth.login;

import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.PreferenceUtil;

/**
 * The Google sign-in of the one-build login: the GameHelper that GoogleLoginActivity signs in
 * with, and how far the last Google login came.
 */
public class OneBuildLoginService {
    public enum GGLoginResultType {
        INIT,
        NOT_HSP_LOGIN
    }

    /**
     * Built lazily from ResourceUtil's activity, which HSPCore.initialize sets.
     */
    private static GameHelper mGameHelper;
    private static GGLoginResultType mGGLoginResultType = GGLoginResultType.INIT;

    public static synchronized GameHelper getGameHelper() {
        if (mGameHelper == null) {
            mGameHelper = new GameHelper(ResourceUtil.getActivity());
        }
        return mGameHelper;
    }

    /** Ends the Google session: the next login signs in anew, and the saved token is dropped. */
    public static synchronized void googleLogout() {
        // Dropping the helper makes the next getGameHelper build a fresh one.
        mGameHelper = null;
        PreferenceUtil.savePreference("silos.login.google.accesstoken", null);
    }

    public static synchronized void setGGLoginResultType(GGLoginResultType type) {
        mGGLoginResultType = type;
    }
}
