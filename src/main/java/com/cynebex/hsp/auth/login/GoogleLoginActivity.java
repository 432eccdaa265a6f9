/*
 * Signs the user in to Google Play Games through the shared GameHelper, then trades the resulting
 * Google access token for a token login against the lnc login URL. onCreate starts sign-in at once
 * when GET_ACCOUNTS is already held (always below Android 6); otherwise it asks for the
 * permission, and onRequestPermissionsResult starts sign-in once it is granted. GameHelper reports
 * to onSignInSucceeded or onSignInFailed, and success runs getAndUseAuthTokenBlocking on an
 * HSPThreadPoolManager thread, which hands the built URL to LoginUtil with a GoogleCB. Each
 * outcome sets one of the code constants as the activity result and ends the activity, mostly
 * through static requestDestroy, which finishes the instance stored by onCreate. The static
 * mIsGooglePermission carries the permission state between lifecycle callbacks and gates the
 * GameHelper connection in onStart.
 */
package com.cynebex.hsp.auth.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.DeviceController;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;

/**
 * 구글 플레이 게임 서비스로 로그인한 뒤, 발급받은 구글 access token으로 lnc에 토큰 로그인을 진행하는 Activity
 *
 * android 6 이상에서는 GET_ACCOUNTS 권한을 먼저 요청하고, 권한을 얻은 뒤 로그인을 시작한다.
 */
public class GoogleLoginActivity extends Activity implements GameHelper.GameHelperListener{

    // Result Code
    /**
     * 구글 로그인에 실패했을때 ERROR코드
     */
    public static final int ERROR_CODE_GOOGLE_LOGIN = 300;

    /**
     * 토큰 발급 실패했을때 ERROR코드
     */
    public static final int ERROR_CODE_TOKEN_AUTH = 200;

    /**
     * 토큰 로그인 성공시 내려 주는 result code
     */
    public static final int REQUEST_CODE_TOKEN_AUTH = 100;

    /**
     * 구글 플레이 게임 서비스 requestCode
     */
    public static final int ERROR_CODE_GOOGLE_PLAY_SERVICE = 400;

    /**
     * GET AUTHTOKEN 권한 부여를 USER가 직접 해줘야 하는 경우의 requestCode, result code
     */
    public static final int ERROR_CODE_USER_RECOVERABLE_AUTH = 500;

    /**
     * Result code set when the user denies GET_ACCOUNTS in onRequestPermissionsResult.
     */
    public static final int ERROR_CODE_GOOGLE_PERMISSION = 600;

    /**
     * Google permission request
     */
    private static final int MY_PERMISSION_REQUEST_GETACCOUNT = 10;

    // lock Object
    private static final Object lock = new Object();

    // Activity
    private static Activity instance = null;

    // Log TAG
    private static final String TAG = "GoogleLoginActivity";

    //permission 여부
    private static boolean mIsGooglePermission = false;

    /**
     * Inner rather than static so it can set this activity's result; LoginUtil calls it back once
     * the lnc token login finishes.
     */
    public class GoogleCB extends LoginUtilCB {
        private static final String TAG = "GoogleCB";

        @Override
        protected void onOAuthLoginListener(HSPResult hspResult) {
            Log.d(TAG, "onOAuthLoginListener");
            OneBuildLoginService.setGGLoginResultType(OneBuildLoginService.GGLoginResultType.INIT);
            GoogleLoginActivity.this.setResult(REQUEST_CODE_TOKEN_AUTH, getIntent());
            requestDestroy();
        }

        /**
         * Signs out of Google and resets the login type, but leaves the activity running.
         */
        @Override
        protected void onIdpLogout() {
            Log.d(TAG, "onIdpLogout");
            OneBuildLoginService.googleLogout();
            OneBuildLoginService.setGGLoginResultType(OneBuildLoginService.GGLoginResultType.INIT);
        }
    }

    /**
     * The client belongs to the shared GameHelper, not to this activity, so its connection state
     * can outlive an instance.
     */
    protected GoogleApiClient getApiClient() {
        return OneBuildLoginService.getGameHelper().getApiClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The field is static, so it is reset here to keep an earlier instance's state from
        // letting onStart connect before permission is known.
        mIsGooglePermission = false;

        // Runtime permissions exist only from API 23; below that GET_ACCOUNTS is granted at
        // install, so sign-in starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //  version 6 이상
            if (checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) { //권한 체크 not gain permission,

                Log.d(TAG, "requestPermissions");
                // The answer arrives in onRequestPermissionsResult with request code 10; until
                // then mIsGooglePermission stays false.
                requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS}, MY_PERMISSION_REQUEST_GETACCOUNT);

            } else {
                //get permission
                Log.d(TAG, "permit requestPermissions");

                // setup registers this activity as the GameHelperListener and must come before
                // beginUserInitiatedSignIn, so the sign-in result reaches onSignInSucceeded or
                // onSignInFailed.
                OneBuildLoginService.getGameHelper().setMaxAutoSignInAttempts(9999);
                OneBuildLoginService.getGameHelper().setup(this);
                OneBuildLoginService.getGameHelper().beginUserInitiatedSignIn();

                mIsGooglePermission = true;
            }

        } else { // version < 6
            //get permission
            Log.d(TAG, "permit requestPermissions");

            OneBuildLoginService.getGameHelper().setMaxAutoSignInAttempts(9999);
            OneBuildLoginService.getGameHelper().setup(this);
            OneBuildLoginService.getGameHelper().beginUserInitiatedSignIn();

            mIsGooglePermission = true;

        }

        Log.d(TAG, "requestPermissions after");


        View bg = ResourceUtil.getLayout("hsp_auth_toast_facebook_mapping_translucent");
        // If the layout is missing, the activity finishes here, as requestDestroy could not
        // finish it later.
        if(bg == null) {
            finish();
        } else {

            setContentView(bg);
            // Stored so static requestDestroy can finish this activity from GoogleCB, the worker
            // thread and other callbacks.
            instance = this;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult requestCode " + requestCode);
        switch (requestCode) {
            // An empty grantResults array counts as a denial.
            case MY_PERMISSION_REQUEST_GETACCOUNT: {
                //구글 플레이 게임서비스 로그인 (Oauth)
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    OneBuildLoginService.getGameHelper().setMaxAutoSignInAttempts(9999);
                    OneBuildLoginService.getGameHelper().setup(this);
                    OneBuildLoginService.getGameHelper().beginUserInitiatedSignIn();

                    // onStart already ran while mIsGooglePermission was still false and skipped
                    // the connection, so it is started here instead.
                    if (OneBuildLoginService.getGameHelper().isConnectOnStart()
                        && !getApiClient().isConnected()) {
                        OneBuildLoginService.getGameHelper().onStart(this);
                    }

                    mIsGooglePermission = true;
                } else {

                    //권한 deny

                    mIsGooglePermission = false;

                    Log.d(TAG, "Permission deny");

                    // The detail text goes on the shared LoginUtil.mResultObj next to result code
                    // 600.
                    LoginUtil.mResultObj.setDetail("we fail to get google permission");
                    GoogleLoginActivity.this.setResult(ERROR_CODE_GOOGLE_PERMISSION, getIntent());

                    requestDestroy();
                }
                // Any other request code falls out of the switch with no action.
                return;
            }

        }
    }

    @Override
    protected void onStart() {

        Log.d(TAG, "onStart" + mIsGooglePermission);

        super.onStart();

        // Without this gate GameHelper would try to connect before GET_ACCOUNTS is granted.
        if(mIsGooglePermission) {

            //구글 플레이 게임서비스 로그인 (Oauth)
            Log.d(TAG, "isConnected() : " + getApiClient().isConnected());
            Log.d(TAG, "isConnectOnStart() : " + OneBuildLoginService.getGameHelper().isConnectOnStart());
            Log.d(TAG,"isUserInitiatedSignIn() : " + OneBuildLoginService.getGameHelper().isUserInitiatedSignIn());
            if (OneBuildLoginService.getGameHelper().isConnectOnStart() && !getApiClient().isConnected()) {
                OneBuildLoginService.getGameHelper().onStart(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        // When the user backs out of Google's sign-in screen, returning here ends the flow with
        // result code 300.
        if(OneBuildLoginService.getGameHelper().isSignInCancelled()) {
            LoginUtil.mResultObj.setDetail("isSignInCancelled");
            GoogleLoginActivity.this.setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
            requestDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Log.d(TAG, "onNewIntent");
        if(intent != null) {
            // Every setResult call here passes getIntent(), so the newest intent is the one
            // returned; a null intent keeps the old one.
            setIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult : requestCode : " + requestCode + " resultCode : " + resultCode);
        Log.d(TAG, "onActivityResult : " + OneBuildLoginService.getGameHelper().isConnecting());

        // Request 100, or 500 with RESULT_OK after the user gives consent, retries the token
        // fetch; 400 ends with 300; 500 with any other result ends with 500, e.g. RESULT_CANCELED
        // gives setResult(500); every other code goes to GameHelper if it is connecting.
        if (requestCode == REQUEST_CODE_TOKEN_AUTH
            || (requestCode == ERROR_CODE_USER_RECOVERABLE_AUTH && resultCode == RESULT_OK)) {
            getAndUseAuthTokenInAsyncTask();
        } else if(requestCode == ERROR_CODE_GOOGLE_PLAY_SERVICE) {
            LoginUtil.mResultObj.setDetail("ERROR_CODE_GOOGLE_PLAY_SERVICE");
            setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
            finish();
        } else if(requestCode == ERROR_CODE_USER_RECOVERABLE_AUTH) {
            setResult(ERROR_CODE_USER_RECOVERABLE_AUTH, getIntent());
            finish();
        } else {
            if (OneBuildLoginService.getGameHelper().isConnecting()) {
                super.onActivityResult(requestCode, resultCode, data);
                // Error dialogs are off only while GameHelper handles this result, then turned
                // back on for later calls.
                OneBuildLoginService.getGameHelper().setShowErrorDialogs(false);
                OneBuildLoginService.getGameHelper().onActivityResult(requestCode, resultCode, data);
                OneBuildLoginService.getGameHelper().setShowErrorDialogs(true);
            } else {
                // A result that does not belong to this flow while GameHelper is not connecting is
                // reported as a Google login failure, code 300.
                LoginUtil.mResultObj.setDetail("GameHelper is not Connecting");
                setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
                finish();
            }
        }

    }

    @Override
    public void onSignInFailed() {
        Log.d(TAG, "onSignInFailed");
        LoginUtil.mResultObj.setDetail("onSignInFailed");
        setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());

        requestDestroy();
    }

    @Override
    public void onSignInSucceeded() {
        Log.d(TAG, "onSignInSucceeded");

        // Marked NOT_HSP_LOGIN while the token login runs; GoogleCB and the token error path set
        // it back to INIT.
        OneBuildLoginService.setGGLoginResultType(OneBuildLoginService.GGLoginResultType.NOT_HSP_LOGIN);

        try {
            // The lock covers only handing the task to the pool; the token work runs later on
            // another thread, outside it.
            synchronized (lock) {
                getAndUseAuthTokenInAsyncTask();
            }
        } catch(Exception ex) {
            setResult(ERROR_CODE_TOKEN_AUTH, getIntent());
            finish();
        }
    }

    /**
     * get google access token and login
     */
    void getAndUseAuthTokenBlocking() {
        // Runs on a pool thread because GoogleAuthUtil.getToken blocks on the network and may not
        // be called on the main thread.
        Log.d(TAG, "getAndUseAuthTokenBlocking");

        try {

            LoginUtil.mResultObj.setDetail("try to Google Token");

            //기존 토큰 삭제
            if (PreferenceUtil.getPreferences().getString("silos.login.google.accesstoken", null) != null) {
                // Clearing the saved token first makes getToken fetch a new one instead of handing
                // back the cached token.
                GoogleAuthUtil.clearToken(this, PreferenceUtil.getPreferences().getString("silos.login.google.accesstoken", null));
            }

            // Creates a String containing the necessary scopes for Google Plus. Prefix each scope with 'oauth2:'.
            final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me profile";
            // The account name comes from the connected GameHelper client; scopes are
            // space-separated after the "oauth2:" prefix.
            final String TOKEN = GoogleAuthUtil.getToken(this, Plus.AccountApi.getAccountName(getApiClient()), SCOPE);

            //token 저장
            PreferenceUtil.savePreference("silos.login.google.accesstoken", TOKEN);

            //lnc에 accesstoken으로 login 시도
            LncIdpInfo google = LncInfoManager.getIdpInfo("google");
            // The "google" IdP entry supplies both IDs: getId becomes snsClientId and getClientId
            // becomes clientId.
            final String SNS_CLIENT_ID = google.getId();
            final String CLIENT_ID = google.getClientId();

            // Only the token is URL-encoded; e.g. base +
            // "tokenLogin.nhn?agreeYn=N&returnType=JSON&snsCd=google&clientId=C&snsClientId=S&snsToken="
            // + encoded token.
            String str = (String) LncInfoManager.getLoginUrlMap().get("toastLoginUrl");
            str += "tokenLogin.nhn?agreeYn=N&returnType=JSON"; // common
            str += "&snsCd=google"; // google 고정
            str += "&clientId=" + CLIENT_ID;
            str += "&snsClientId=" + SNS_CLIENT_ID;
            str += "&snsToken=" + StringUtil.getUrlEncodedString(TOKEN); //sns token

            LoginUtil.loginByOAuthWithTokenUrl(str, new GoogleCB());

        } catch (UserRecoverableAuthException e) {
            Log.d(TAG, "DeviceController.getOrientation() : " + DeviceController.getOrientation());
            // Orientation is fixed before the consent screen opens; its result returns to
            // onActivityResult as request 500.
            setRequestedOrientation(DeviceController.getOrientation());
            startActivityForResult(e.getIntent(), ERROR_CODE_USER_RECOVERABLE_AUTH);
        } catch (Exception e) {
            // Any other failure ends with code 200, resets the login type and finishes through
            // requestDestroy.
            Log.e(TAG, "GET TOKEN ERROR", e);
            setResult(ERROR_CODE_TOKEN_AUTH, getIntent());
            OneBuildLoginService.setGGLoginResultType(OneBuildLoginService.GGLoginResultType.INIT);
            requestDestroy();
        }
    }

    void getAndUseAuthTokenInAsyncTask() {

        Log.d(TAG, "getAndUseAuthTokenInAsyncTask");

        HSPThreadPoolManager.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // getAndUseAuthTokenBlocking catches its own exceptions, so this catch sees
                    // only what escapes its handlers.
                    getAndUseAuthTokenBlocking();
                } catch (Exception e) {
                    // setting activity result error
                    setResult(ERROR_CODE_TOKEN_AUTH, getIntent());
                    finish();
                }
            }
        });
    }

    /**
     * Static so GoogleCB and background threads can end the activity; clearing instance under the
     * lock makes a second call a no-op, e.g. onSignInFailed followed by the cancel check in
     * onResume.
     */
    public static void requestDestroy() {
        Log.d(TAG, "requestDestroy");
        synchronized (lock) {
            if (instance != null) {
                instance.finish();
                instance = null;
            }
        }
    }

}
