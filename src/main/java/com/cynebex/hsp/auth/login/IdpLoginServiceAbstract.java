package com.cynebex.hsp.auth.login;

import android.app.Activity;
import android.content.Context;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;

import java.util.concurrent.CountDownLatch;

/**
 * The login of one identity provider: it registers its login view ("auth.login." + provider) and
 * logs in through it.
 */
public abstract class IdpLoginServiceAbstract {
    /**
     * The latch of the latest login view. A new login replaces it, so a close releases only the
     * most recent waiter.
     */
    private static CountDownLatch mViewClosed;

    public abstract void initialize(Context context);

    public abstract HSPResult login(Activity activity, String oAuthProvider);

    /**
     * Opens the provider's login view and waits until it closes; the view's token login leaves
     * its result in LoginUtil.mResultObj. Blocks: call it off the UI thread.
     */
    protected HSPResult autoAndManualLogin(Activity activity, String oAuthProvider) {
        HSPUiUri uri = HSPUiFactory.getUiUri("auth.login." + oAuthProvider);
        if (uri == null) {
            return HSPResult.getResult(LoginUtil.DOMAIN, LoginUtil.LOGIN_FAILED, "no login view for " + oAuthProvider);
        }
        CountDownLatch closed = new CountDownLatch(1);
        // Set under the class lock, the same lock onLoginViewClosed takes, so a close never sees a
        // half-set latch.
        synchronized (IdpLoginServiceAbstract.class) {
            mViewClosed = closed;
        }
        // Preset to a failure before the view opens: a view closed without a token login returns
        // this.
        LoginUtil.mResultObj = HSPResult.getResult(LoginUtil.DOMAIN, LoginUtil.LOGIN_FAILED, "the login view was closed");
        HSPUiLauncher.getInstance().launch(uri);
        try {
            closed.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and whatever mResultObj holds is returned.
            Thread.currentThread().interrupt();
        }
        return LoginUtil.mResultObj;
    }

    /** The login view closed. */
    public static synchronized void onLoginViewClosed() {
        // Null before any login, so a close with no waiting login is ignored.
        if (mViewClosed != null) {
            mViewClosed.countDown();
        }
    }
}
