/*
 * Runs a promotion client as one shared instance: checkPromotion checks that the user is online
 * and logged in, reads the promotion server URLs from LncInfoManager, picks a device id and queues
 * a CheckPromotionCommand on the HSP thread pool. The member number, server info and device id
 * cached there are what isCgpInitialized later requires, so the request and launch methods work
 * only after a checkPromotion call has got that far. launchPromotion reads the CGPResponse stored
 * through setCgpResponse and opens a web view, an external browser, a store page or the
 * free-charge page. The other request methods build parameter maps and queue command objects
 * without waiting for any reply. getAdId separately fetches and caches the advertising id for
 * reporting.
 */
package com.ixrorio.hsp.cgp.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixrorio.hsp.HSPBip;
import com.ixrorio.hsp.HSPCallback;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.cgp.HSPCGP;
import com.ixrorio.hsp.cgp.command.CheckPromotionCommand;
import com.ixrorio.hsp.cgp.command.CompleteInstallPromotionCommand;
import com.ixrorio.hsp.cgp.command.CompletePromotionCommand;
import com.ixrorio.hsp.cgp.command.DeletePromotionCommand;
import com.ixrorio.hsp.cgp.command.ReportBICommand;
import com.ixrorio.hsp.cgp.command.RequestPromotionStartCommand;
import com.ixrorio.hsp.cgp.command.SendCustomDataCommand;
import com.ixrorio.hsp.cgp.constant.CGPType.CGPStatus;
import com.ixrorio.hsp.cgp.constant.CGPType.ImageType;
import com.ixrorio.hsp.cgp.constant.CGPType.OSType;
import com.ixrorio.hsp.cgp.constant.CGPType.PromotionType;
import com.ixrorio.hsp.cgp.constant.CGPType.ShapeType;
import com.ixrorio.hsp.cgp.model.PromotionInfo;
import com.ixrorio.hsp.cgp.model.PromotionItem;
import com.ixrorio.hsp.cgp.model.PromotionState;
import com.ixrorio.hsp.cgp.processor.ScreenUtil;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.cgp.response.CGPData;
import com.ixrorio.hsp.cgp.response.CGPResponse;
import com.ixrorio.hsp.cgp.response.CGPServerInfo;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.AppUtil;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.LocaleUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.NetworkUtil;
import com.ixrorio.hsp.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single instance is created lazily by getInstance, and the constructor is private, so all
 * callers share the cached member number, server info, response and image data held here.
 */
public class CGPService
{
    private static final String TAG = "CGPService";

    /**
     * Holds the API server URL used for the /CGPServer/ paths and the web server URL used for the
     * .nhn pages. It stays null until checkPromotion succeeds in reading it, and isCgpInitialized
     * reports not-ready while it is null.
     */
    private CGPServerInfo mCgpServerInfo;
    /**
     * This is only assigned through setCgpResponse. launchPromotion returns false for
     * non-free-charge promotions while it is null, and launchCGP and launchStore read promotion
     * status and data from it.
     */
    private CGPResponse mCgpResponse;
    /**
     * Each shape maps to a list of string arrays appended by setImageInfo. Nothing here removes
     * entries, so repeated calls keep growing the list for that shape.
     */
    private HashMap<ShapeType, List<String[]>> mImageInfo = new HashMap<ShapeType, List<String[]>>();
    /**
     * This map stays null until one of the getPromotionInfo methods creates it with empty NORMAL,
     * ENDING and FREECHARGE lists, or until setPromotionMap replaces it.
     */
    private HashMap<ShapeType, List<PromotionItem>> mPromotionMap;
    private PromotionInfo mPromotionInfo;
    /**
     * Each web-view launch path overwrites this with the promotion's name just before
     * launchWebViewActivity passes it as the _title parameter. launchFreeCharge sets no title.
     */
    private String mWebViewTitle = "Ixrorio Event";
    /**
     * Zero means checkPromotion has not yet cached a member number. Both isCgpInitialized and
     * sendCustomData refuse to send requests in that state.
     */
    private long mMemberNo = 0;

    private static CGPService instance;
    /**
     * checkPromotion sets this to the advertising id, or to the encrypted MAC address when Play
     * Services is missing. requestPromotionStart and reportBI send it as deviceId, and it keeps
     * whatever value the last successful checkPromotion stored.
     */
    private static String mDeviceId = null;
    /**
     * This is a cache for getAdId only. Once it is non-empty, getAdId answers from it without
     * querying Play Services again.
     */
    private static String mDeviceIdForBi = null;

    private CGPService()
    {
        // Registers the "cgp.promotion" UI key that launchWebViewActivity and launchFreeCharge
        // look up. Because getInstance runs this constructor before any instance method can be
        // called, the key always exists by the time a launch happens.
        HSPUiFactory.registerUiUri("cgp.promotion", "com.ixrorio.hsp.ui.view.cgp.PromotionWebView", "_gnbShow=false");
    }

    /**
     * A true return means only that the request, or the ad-id lookup that leads to it, was
     * scheduled. The server's answer comes later through the callback from CheckPromotionCommand.
     * Every false return except the outer catch also calls the callback with a failure result.
     */
    public boolean checkPromotion(Context context, HSPCGP.CheckPromotionCB callback)
    {
        try
        {
            // The online-state check runs first, so an offline session gets the same login-failure
            // code 589826 as a missing member number.
            if(HSPCore.getInstance().getState() != HSPState.HSP_STATE_ONLINE)
            {
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589826,
                                                              "user should login with HSP"), context, null);
                return false;
            }

            // The member number is cached here, and later request methods send this cached copy
            // rather than asking HSPCore again.
            mMemberNo = HSPCore.getInstance().getMemberNo();
            Log.d(TAG, "memberNo : " + mMemberNo);
            if (mMemberNo <= 0)
            {
                Log.e(TAG, "Not login yet.");
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589826,
                                                              "user should login with HSP"), context, null);
                return false;
            }

            // LNC에서 CGP Server Info를 얻어온다.
            mCgpServerInfo = getCGPServerInfo();
            // Server info is re-read on every call. It comes back null when LncInfoManager has no
            // CGP map or when either URL is absent, and then no device id is chosen and no request
            // is sent.
            if (mCgpServerInfo == null)
            {
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589827,
                                                              "there is something wrong with Network"), context, null);
                return false;
            }

            // Google Play Service의 동작 여부를 확인한다.
            final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HSPCore.getInstance().getGameActivity());

            // When Play Services is not installed there is no advertising id, so the encrypted MAC
            // address becomes the device id. The request is then built and queued straight from
            // the calling thread.
            if (result == ConnectionResult.SERVICE_MISSING) //구글 플레이 서비스가 설치되어 있지 않음.
            {
                Log.d(TAG, "Google Play Service is unstable or not install");


                // These five parameters are the same in every checkPromotion path. Only the source
                // of deviceId differs, and deviceInfo carries the numeric value of OSType.ANDROID.
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                mDeviceId = DeviceInfoUtil.getEncryptMacAddress(context, true);
                paramMap.put("deviceId"     , mDeviceId);
                paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
                paramMap.put("gameVersion"  , String.valueOf(HSPCore.getInstance().getGameVersion()));
                paramMap.put("deviceInfo"   , String.valueOf(OSType.ANDROID.getValue()));

                final String cgpRequest = "/CGPServer/CheckPromotion";
                // The endpoint is formed by plain concatenation, so the server URL from
                // LncInfoManager must not end with a slash if a doubled slash matters to the
                // server.
                final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                Log.d(TAG, "checkPromotion " + request.toString());
                // The 0L argument is passed to every command built in this class. The callback is
                // handed to the command, which reports the server result.
                final Runnable command = new CheckPromotionCommand(request, context, 0L, callback);
                HSPThreadPoolManager.execute(command);

                return true;
            }
            else if (result != ConnectionResult.SUCCESS)
            {
                // Any status other than SUCCESS or SERVICE_MISSING takes this path. It shows
                // Google's error dialog and fails at once, without sending a request.
                Log.d(TAG, "there is something wrong with Google Play Service");

                UiThreadUtil.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Open progress dialogs are closed first so that the Play Services dialog
                        // is not left behind them.
                        DialogManager.closeAllProgressDialog();
                        // The request code is 100, and the cancel listener only logs, so
                        // dismissing the dialog does not retry the promotion check.
                        Dialog googlePlayDialog = GooglePlayServicesUtil.getErrorDialog(result, HSPCore.getInstance().getGameActivity(), 100, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Log.d(TAG, "Fail to run the requestPromotion. : because user don't accept Google Play Service");

                            }
                        });

                        googlePlayDialog.show();
                    }
                });

                // This callback runs on the calling thread right away, usually before the posted
                // dialog is shown, so the caller sees the failure even if the user later fixes
                // Play Services.
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589828,
                                                              "we should let User update Google Play Service"), context, null);
                return false;
            }


            Log.i(TAG, "Succes to check Google Play Service SDK");

            //Google Play Service의 ad id를 가져오려면 Main Thread가 아닌 다른 쓰레드에서 호출해야 함.
            UiThreadUtil.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // getAdvertisingIdInfo blocks and must run off the main thread, so the work is
                    // posted to the UI thread and from there handed to the pool. checkPromotion
                    // therefore returns true before the ad id is known.
                    HSPThreadPoolManager.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HSPCore.getInstance().getGameActivity());
                                // When the user has opted out of interest-based ads, no request is
                                // sent and the callback gets code 589828. The callback runs on the
                                // pool thread.
                                if (adInfo.isLimitAdTrackingEnabled() == true)
                                {
                                    //Application should respect AdTrackingEnabled flag
                                    // We can't get Ad Id, Please check Player's Setting <Opt out of interest-based ads>
                                    Log.d(TAG, "Google Play Service is limited by User : <Opt out of interest-based ads>");
                                    DialogManager.closeAllProgressDialog();
                                    callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                                                  589828,
                                                                                  "user don't let us use AD_ID"), context, null);
                                }
                                else
                                {
                                    Log.d(TAG, "Success to get ad id");

                                    final HashMap<String, String> paramMap = new HashMap<String, String>();
                                    // The ad id is stored in the static field before the request
                                    // is built, so requestPromotionStart and reportBI later send
                                    // the same id.
                                    mDeviceId = adInfo.getId();
                                    paramMap.put("deviceId"     , mDeviceId);
                                    paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                                    paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
                                    paramMap.put("gameVersion"  , String.valueOf(HSPCore.getInstance().getGameVersion()));
                                    paramMap.put("deviceInfo"   , String.valueOf(OSType.ANDROID.getValue()));

                                    final String cgpRequest = "/CGPServer/CheckPromotion";
                                    final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                                    Log.d(TAG, "checkPromotion " + request.toString());
                                    final Runnable command = new CheckPromotionCommand(request, context, 0L, callback);
                                    HSPThreadPoolManager.execute(command);
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception from the Google library lands here. The callback
                                // is then called with 589828 on the worker thread and no request
                                // is queued.
                                Log.e(TAG, "Fail to run the requestPromotion. : get ad id", e);
                                DialogManager.closeAllProgressDialog();

                                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                                              589828,
                                                                              "there is something error when we get AD_ID from Google Lib"), context, null);
                            }
                        }
                    });
                }
            });

            return true;
        }
        catch (Exception e)
        {
            // Only unexpected exceptions in the synchronous part reach this catch, and here the
            // callback is not called, so the caller sees nothing but the false return.
            Log.e(TAG, "Fail to run the requestPromotion.", e);
        }
        return false;
    }

    /**
     * The flow is the same as the CheckPromotionCB overload, differing only in the callback type
     * handed to CheckPromotionCommand and in one message text. Changes to either overload's checks
     * or parameters need to be made in both.
     */
    public boolean checkPromotion(Context context, HSPCGP.CheckPromotionMapCB callback)
    {
        try
        {
            if(HSPCore.getInstance().getState() != HSPState.HSP_STATE_ONLINE)
            {
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589826,
                                                              "user should login with HSP"), context, null);
                return false;
            }

            mMemberNo = HSPCore.getInstance().getMemberNo();
            Log.d(TAG, "memberNo : " + mMemberNo);
            if (mMemberNo <= 0)
            {
                Log.e(TAG, "Not login yet.");
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589826,
                                                              "user should login with HSP"), context, null);
                return false;
            }


            // LNC에서 CGP Server Info를 얻어온다.
            mCgpServerInfo = getCGPServerInfo();
            if (mCgpServerInfo == null)
            {
                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589827,
                                                              "there is something wrong with Network"), context, null);
                return false;
            }


            // Google Play Service의 동작 여부를 확인한다.
            final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HSPCore.getInstance().getGameActivity());

            // This is the same fallback as in the other overload: the encrypted MAC address
            // becomes the device id, and the request is queued directly from the calling thread.
            if (result == ConnectionResult.SERVICE_MISSING) //구글 플레이 서비스가 설치되어 있지 않음.
            {
                Log.d(TAG, "Google Play Service is unstable or not install");

                final HashMap<String, String> paramMap = new HashMap<String, String>();
                mDeviceId = DeviceInfoUtil.getEncryptMacAddress(context, true);
                paramMap.put("deviceId"     , mDeviceId);
                paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
                paramMap.put("gameVersion"  , String.valueOf(HSPCore.getInstance().getGameVersion()));
                paramMap.put("deviceInfo"   , String.valueOf(OSType.ANDROID.getValue()));

                final String cgpRequest = "/CGPServer/CheckPromotion";
                final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                Log.d(TAG, "checkPromotion " + request.toString());
                final Runnable command = new CheckPromotionCommand(request, context, 0L, callback);
                HSPThreadPoolManager.execute(command);

                return true;
            }
            else if (result != ConnectionResult.SUCCESS)
            {
                Log.d(TAG, "there is something wrong with Google Play Service");

                // The error dialog is shown asynchronously, while the failure callback below runs
                // immediately on the calling thread.
                UiThreadUtil.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DialogManager.closeAllProgressDialog();
                        Dialog googlePlayDialog = GooglePlayServicesUtil.getErrorDialog(result, HSPCore.getInstance().getGameActivity(), 100, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Log.d(TAG, "Fail to run the requestPromotion. : because user don't accept Google Play Service");

                            }
                        });

                        googlePlayDialog.show();
                    }
                });

                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                              589828,
                                                              "we should let User update Google Play Service"), context, null);
                return false;
            }


            Log.i(TAG, "Succes to check Google Play Service SDK");


            //Google Play Service의 ad id를 가져오려면 Main Thread가 아닌 다른 쓰레드에서 호출해야 함.
            UiThreadUtil.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The ad-id lookup runs on a pool thread, so the limited-tracking and
                    // exception callbacks below are delivered on that worker thread, not on the UI
                    // thread.
                    HSPThreadPoolManager.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HSPCore.getInstance().getGameActivity());
                                if (adInfo.isLimitAdTrackingEnabled() == true)
                                {
                                    //Application should respect AdTrackingEnabled flag
                                    // We can't get Ad Id, Please check Player's Setting <Opt out of interest-based ads>
                                    Log.d(TAG, "Google Play Service is limited by User : <Opt out of interest-based ads>");
                                    DialogManager.closeAllProgressDialog();
                                    callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                                                  589828,
                                                                                  "User don't let us use AD ID"), context, null);
                                }
                                else
                                {
                                    Log.d(TAG, "Success to get ad id");

                                    final HashMap<String, String> paramMap = new HashMap<String, String>();
                                    mDeviceId = adInfo.getId();
                                    paramMap.put("deviceId"     , mDeviceId);
                                    paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                                    paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
                                    paramMap.put("gameVersion"  , String.valueOf(HSPCore.getInstance().getGameVersion()));
                                    paramMap.put("deviceInfo"   , String.valueOf(OSType.ANDROID.getValue()));

                                    final String cgpRequest = "/CGPServer/CheckPromotion";
                                    final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                                    Log.d(TAG, "checkPromotion" + request.toString());
                                    final Runnable command = new CheckPromotionCommand(request, context, 0L, callback);
                                    HSPThreadPoolManager.execute(command);
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Fail to run the requestPromotion. : get ad id", e);
                                DialogManager.closeAllProgressDialog();

                                callback.onCheckPromotion(HSPResult.getResult("CGPSERVICE",
                                                                              589828,
                                                                              "there is something error when we get AD_ID from Google Lib"), context, null);
                            }
                        }
                    });
                }
            });

            return true;
        }
        catch (Exception e)
        {
            // An exception thrown before scheduling is only logged, and the callback is not
            // called.
            Log.e(TAG, "Fail to run the requestPromotion.", e);
        }
        return false;
    }

    /**
     * The first call creates the map with empty lists for the three shapes and returns the list
     * for the requested shape. If setPromotionMap installed a map first, that map is used
     * unchanged. Any key missing from the map yields null, as HashMap.get returns.
     */
    public List<PromotionItem> getPromotionInfo(ShapeType shapeType)
    {
        if(mPromotionMap == null)
        {
            mPromotionMap = new HashMap<ShapeType, List<PromotionItem>>();
            mPromotionMap.put(ShapeType.NORMAL, new ArrayList<PromotionItem>());
            mPromotionMap.put(ShapeType.ENDING, new ArrayList<PromotionItem>());
            mPromotionMap.put(ShapeType.FREECHARGE, new ArrayList<PromotionItem>());
        }
        return mPromotionMap.get(shapeType);
    }

    /**
     * identifier에 "://"가 포함되어 있으면 URL scheme으로, 아니면 패키지명으로 설치 여부를 확인한다.
     *
     * @param identifier URL scheme 또는 패키지명
     * @return 설치되어 있으면 true
     */
    public boolean checkGameInstallation(String identifier)
    {
        if (identifier.contains("://"))
        {
            return AppUtil.isExistApp(identifier, "");
        }
        else
        {
            return AppUtil.isExistApp("", identifier);
        }
    }

    /**
     * Reward 타입 프로모션의 완료를 서버에 요청한다.
     *
     * @param promoInfo Promotion Data
     * @return 요청을 보냈으면 true
     */
    public boolean completePromotion(Context context, PromotionItem promoInfo)
    {
        // The request is sent only when isCgpInitialized passes and the item's type equals
        // PromotionType.REWARD. Otherwise the method logs and returns false. A true return means
        // the command was queued, not that the server accepted it.
        boolean result = false;

        try
        {
            if (!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else if (promoInfo.getPromotionType() != PromotionType.REWARD.getValue())
            {
                Log.e(TAG, "Not install reward. you should use only install reward");
            }
            else
            {
                // The game number is the current game's, from HSPCore, while the member number is
                // the copy cached by checkPromotion.
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
                paramMap.put("promotionId"  , String.valueOf(promoInfo.getPromotionId()));

                final String cgpRequest = "/CGPServer/ReqSingleGameRewardCompleted";
                final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                Log.d(TAG, "requestSingleGameRewardCompleted " + request.toString());
                final Runnable command = new CompletePromotionCommand(request, context, 0L);
                HSPThreadPoolManager.execute(command);

                result = true;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Fail to run the requestSingleGameRewardCompleted.", e);
        }
        return result;
    }

    /**
     * This builds the same parameters and calls the same endpoint as completePromotion. It accepts
     * only REWARD_INSTALL items and hands the request to CompleteInstallPromotionCommand instead.
     */
    public boolean completeInstallPromotion(Context context, PromotionItem promoInfo)
    {
        boolean result = false;

        try
        {
            if (!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else if (promoInfo.getPromotionType() != PromotionType.REWARD_INSTALL.getValue())
            {
                Log.e(TAG, "Not install reward. you should use only install reward");
            }
            else
            {
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
                paramMap.put("promotionId"  , String.valueOf(promoInfo.getPromotionId()));

                final String cgpRequest = "/CGPServer/ReqSingleGameRewardCompleted";
                final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                Log.d(TAG, "requestSingleGameInstallRewardCompleted " + request.toString());
                final Runnable command = new CompleteInstallPromotionCommand(request, context, 0L);
                HSPThreadPoolManager.execute(command);

                result = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to run the requestSingleGameRewardCompleted.", e);
        }

        return result;
    }

    /**
     * 사용자가 홍보 이벤트에 참여했음을 서버에 알린다.
     *
     * @param promotionId Promotion Id
     * @param rewardGameNo 보상 게임 번호
     * @return 요청을 보냈으면 true
     */
    public boolean requestPromotionStart(int promotionId, int rewardGameNo)
    {
        // Called by the launch paths through checkSuccess, so a false return here aborts those
        // launches with a RuntimeException.
        boolean result = false;

        try
        {
            if(!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else
            {
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("promotionId"  , String.valueOf(promotionId));
                paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                // The gameNo sent here is the reward game number passed in, not the running game's
                // number that the other requests use.
                paramMap.put("gameNo"       , String.valueOf(rewardGameNo));
                // This is whatever checkPromotion last stored. It depends on which device-id path
                // that call took.
                paramMap.put("deviceId"     , mDeviceId);

                final String cgpRequest = "/CGPServer/ReqPromotionStart";
                final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                Log.d(TAG, "requestPromotionStart " + request.toString());
                // The command gets a null context, so it has nothing of the calling Activity to
                // report back to.
                final Runnable command = new RequestPromotionStartCommand(request, null, 0L);
                HSPThreadPoolManager.execute(command);

                result = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to run the requestPromotionStart.", e);
        }

        return result;
    }

    /**
     * The option value is sent unchanged as optionType. The request also reports whether the
     * promoted game's package or scheme is already installed on this device.
     */
    public boolean reportBI(int option, CGPData promoData)
    {
        boolean result = false;
        try
        {
            if(!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else
            {
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("promotionId"  , String.valueOf(promoData.getId()));
                paramMap.put("memberNo"     , String.valueOf(mMemberNo));
                paramMap.put("optionType"   , String.valueOf(option));

                paramMap.put("deviceId"     , mDeviceId);

                // Because checkGameInstallation throws on a null package name, promotion data
                // without one makes this method log the exception and return false.
                if(true == CGPService.getInstance().checkGameInstallation(promoData.getPackageName()))
                {
                    paramMap.put("alreadyInstalled", "true");
                }
                else
                {
                    paramMap.put("alreadyInstalled", "false");
                }

                final String cgpRequest = "/CGPServer/ReportBI";
                final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);

                Log.d(TAG, "reportBI " + request.toString());
                final Runnable command = new ReportBICommand(request, null, 0L);
                HSPThreadPoolManager.execute(command);

                result = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to report BI", e);
        }
        return result;
    }

    /**
     * Only memberNo is placed in the request, and no URL is built here. DeletePromotionCommand
     * receives the request together with the given context.
     */
    public boolean deletePromotion(Context context)
    {
        boolean result = false;

        try
        {
            if(!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else
            {
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("memberNo", String.valueOf(mMemberNo));
                final HttpRequest request = new HttpRequest(null, paramMap);
                Log.d(TAG, "DeletePromotionCommand" + request.toString());

                final Runnable command = new DeletePromotionCommand(request, context, 0L);
                HSPThreadPoolManager.execute(command);

                result = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to run the deletePromotion.", e);
        }

        return result;
    }



    /**
     * 실제 홍보 이벤트를 구동한다.
     *
     * 1. Activity가 유효한지 확인한다.
     * 2. Network 상태를 검사한다.
     * 3. Promotion의 type code로 ShapeType을 결정한다. (NORMAL, ENDING, FREECHARGE)
     * 4. FREECHARGE라면 launchFreeCharge로 넘긴다.
     * 5. Server Response에서 Promotion data를 얻어 Service Type에 따라 구동한다.
     *
     * @param activity launchPromotion를 호출하는 Activity 객체
     * @param promo 구동할 Promotion
     *
     * @return 구동에 성공하면 true
     */
    public boolean launchPromotion(Activity activity, PromotionItem promo)
    {
        // An invalid Activity makes checkValidActivity throw, and the catch below turns that into
        // a false return. Exceptions thrown by checkSuccess on the launch paths are handled the
        // same way.
        boolean result = false;
        try
        {
            if (!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else
            {
                checkValidActivity(activity);

                // When offline, the user sees an OK-only alert whose text comes from the
                // "hsp.common.error.msg.senddata" resource, and nothing is launched.
                if (!NetworkUtil.isNetworkConnected())
                {
                    Log.e(TAG, "Network is unavailable.");
                    DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.common.error.msg.senddata"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int flag) {
                            dialog.dismiss();
                        }
                    });

                    return false;
                }

                int promoId = promo.getPromotionId();
                // A promotion id of 0 is treated as no promotion, so nothing is looked up or
                // launched for it.
                if (promoId == 0) {
                    Log.e(TAG, "there is no promotion.");
                    return false;
                }
                //1st step. decide ShapeType using type code.
                ShapeType shpeTp = ShapeType.NORMAL;
                // Only the ENDING and FREECHARGE image codes change the shape. Every other type
                // code, such as BUTTON, BANNER or POPUP, keeps the default NORMAL.
                int promoTpcd = promo.getTypeCode();
                if (promoTpcd == ImageType.ENDING.getValue())
                {
                    shpeTp = ShapeType.ENDING;
                }
                else if (promoTpcd == ImageType.FREECHARGE.getValue())
                {
                    shpeTp = ShapeType.FREECHARGE;
                }

                // Free-charge items are delegated before the mCgpResponse check, so they can
                // launch even when no response has been cached.
                if (shpeTp.getValue() == ShapeType.FREECHARGE.getValue())
                {
                    Log.e(TAG, "freecharge reward is not for this API.");
                    return launchFreeCharge(activity);
                }

                // 1.2 Get CGPResponse
                if(mCgpResponse == null)
                {
                     Log.e(TAG, "PromotionResult is null.");
                    return false;
                }

                // 2nd step. find promotion data.
                CGPData frontRawData = mCgpResponse.getCGPDataFromIdAndShape(promo, shpeTp);
                // A null result means the cached response holds no entry for this promotion under
                // the chosen shape.
                if (frontRawData == null) // invalid promotion event id..
                {
                    Log.d(TAG, "this Promotion is invalid data");
                    return false;
                }

                // 3rd step. by eventType, call promotion.
                int eventTypeVal = frontRawData.getServiceType();

                // The service type selects the launch path, as named by the log lines: 0 for the
                // cross-game page, 1 for the in-app web view and 2 for the external browser. Any
                // other value leaves result false without logging.
                switch (eventTypeVal)
                {
                    case 0:
                        Log.d(TAG, "Launch CROSS_GAME_PROMOTION");
                        result = launchCGP(activity, frontRawData, shpeTp);
                        break;

                    case 1:
                        Log.d(TAG, "Launch IN_GAME_EVENT_WEB_VIEW");
                        result = launchIGPbyWebKit(frontRawData);
                        break;
                    case 2:
                        Log.d(TAG, "Launch IN_GAME_EVENT_BROWSER");
                        result = launchIGPbyBrowser(activity, frontRawData);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Launching promotion event page fail.", e);
        }

        return result;
    }


    public boolean sendCustomData(String customKey, long customVal, final HSPCGP.HSPSendCustomDataCB callback)
    {
        boolean result = false;
        
        try
        {
            // Only the member number is checked, and this failure returns code 1 to the callback.
            // A null mCgpServerInfo throws in the request build below, which is caught and logged
            // without calling the callback.
            if(mMemberNo == 0)
            {
                callback.onSendCustomData(HSPResult.getResult("CGPSERVICE",
                                                              1,
                                                              "you should run checkpromotion!"));
                return result;
            }
            
            final HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("memberNo"     , String.valueOf(mMemberNo));
            paramMap.put("gameNo"       , String.valueOf(HSPCore.getInstance().getGameNo()));
            paramMap.put("customKey"     , customKey);
            paramMap.put("customValue"  , String.valueOf(customVal));
            
            
            final String cgpRequest = "/CGPServer/SendCustomData";
            final HttpRequest request = new HttpRequest(mCgpServerInfo.getCgpServerUrl() + cgpRequest, paramMap);
            
            Log.d(TAG, "requestPromotionStart" + request.toString());
            // The callback travels with the command, which reports the server's reply. The true
            // return only confirms that the request was queued.
            final Runnable command = new SendCustomDataCommand(request, null, 0L, callback);
            HSPThreadPoolManager.execute(command);
            
            result = true;
            
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to run the requestPromotionStart.", e);
        }
        
        return result;
    }

    /**
     * The start report must be queued before the page opens, because checkSuccess throws and stops
     * the launch if requestPromotionStart returns false.
     */
    private boolean launchIGPbyBrowser(Activity activity, CGPData rawData)
    {
        checkSuccess(requestPromotionStart(rawData.getId(), rawData.getRewardGameNo()),
                     "send promotion status message " + CGPStatus.PROMOTION_REQEUSTED.getValue());

        String requestUrl = rawData.getPromotionUrl();
        requestUrl = getEventPageUri(requestUrl);

        // FLAG_ACTIVITY_NEW_TASK is added so the event page opens in whatever external app handles
        // ACTION_VIEW for this URI. The method returns true as soon as startActivity does not
        // throw.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        return true;
    }

    /**
     * This follows the same start-report-then-open order as the browser path. The page instead
     * opens in the registered promotion web view, titled with the promotion name and given
     * orientation 0.
     */
    private boolean launchIGPbyWebKit(CGPData rawData)
    {
        checkSuccess(requestPromotionStart(rawData.getId(), rawData.getRewardGameNo()),
                     "send promotion status message " + CGPStatus.PROMOTION_REQEUSTED.getValue());

        String requestUrl = rawData.getPromotionUrl();
        requestUrl = getEventPageUri(requestUrl);

        mWebViewTitle = rawData.getName();

        return launchWebViewActivity(requestUrl, 0);
    }

    /**
     * A query separator is chosen from the existing URL. For example, "event" with member 123 and
     * ticket abc becomes "event?memberNo=123&ticket=abc", while "event?a=1" becomes
     * "event?a=1&memberNo=123&ticket=abc". The values are appended as they are, and they come from
     * HSPCore at call time rather than from the cached mMemberNo.
     */
    private String getEventPageUri(String requestUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append(requestUrl).append(requestUrl.contains("?") ? "&" : "?");
        sb.append("memberNo").append("=").append(HSPCore.getInstance().getMemberNo());
        sb.append("&").append("ticket").append("=").append(HSPCore.getInstance().getTicket());
        return sb.toString();
    }

    /**
     * The store is opened in both branches, and only the tag differs. BUTTON-type data with a
     * cached response passes "cgp_promotion", and everything else passes "cgp_bnr". Only null data
     * returns false.
     */
    public boolean launchStore(CGPData rawData) throws Exception
    {
        if (rawData == null) {
            Log.e(TAG, "Promotion Data is null.");
            return false;
        }

        //check launched event banner.

        if( mCgpResponse != null && rawData != null &&
                rawData.getTypeCode() == ImageType.BUTTON.getValue() )
        {
            AppUtil.launchStore(rawData.getPromotionGameNo(), ".", rawData.getAndroidStoreUrl(), "cgp_promotion");
        }
        else
        {
            AppUtil.launchStore(rawData.getPromotionGameNo(), ".", rawData.getAndroidStoreUrl(), "cgp_bnr");
        }

        return true;
    }


    /**
     * Status is read from the cached response for the shape, and CGP_NONE stops the launch. Any
     * promotion type other than PROMOTION goes to the completion page without sending a start
     * report.
     */
    private boolean launchCGP(Activity activity, CGPData rawData, ShapeType shapeType) throws Exception
    {
        PromotionState promoState = mCgpResponse.getCurPromotionStatus(shapeType);

        if (promoState == PromotionState.CGP_NONE) {
            Log.d(TAG, "Not expected to call this API.");
            return false;
        }

        if(rawData.getPromotionType() != PromotionType.PROMOTION.getValue())
        {
            return launchCompletePage(activity, rawData);
        }

        // The start report is sent only for PROMOTION-type items, before either the web page or
        // the store opens.
        checkSuccess(requestPromotionStart(rawData.getId(), rawData.getRewardGameNo()),
                     "send promotion status message " + CGPStatus.PROMOTION_REQEUSTED.getValue());

        // BUTTON images open the promotion page in the web view, while BANNER, POPUP and ENDING
        // images go to the store. Any other image type logs and returns false.
        if (rawData.getTypeCode() == ImageType.BUTTON.getValue()) //button type image
        {
            String webUrl = mCgpServerInfo.getCgpWasUrl() + "/getPromotionPage.nhn";
            Log.d(TAG, "webUrl : " + webUrl);

            int promoId = rawData.getId();

            // The web page receives y or n depending on whether the promoted game's package or
            // scheme is found on this device.
            String installedCheck = "n";
            if(checkGameInstallation(rawData.getPackageName()))
            {
                installedCheck = "y";
            }

            // The same orientation value is sent as a query parameter and passed to the web view,
            // so the page and the view agree on layout.
            int screenOrientation = ScreenUtil.getScreenOrientation(activity).getValue();

            Map<String, String> params = new HashMap<String, String>();
            params.put("promoId", String.valueOf(promoId));
            params.put("memberNo", String.valueOf(mMemberNo));
            params.put("installedCheck", installedCheck);
            params.put("screenOrientation", String.valueOf(screenOrientation));
            params.put("sendTitle", "n");

            // sendTitle=n is sent alongside _title, so the title shown comes from mWebViewTitle
            // set on the next line.
            String requestUrl = StringUtil.makeRequestURLString(webUrl, params);
            Log.d(TAG, "Promotion URL : " + requestUrl);

            mWebViewTitle = rawData.getName();
            return launchWebViewActivity(requestUrl, screenOrientation);
        }
        else if (rawData.getTypeCode() == ImageType.BANNER.getValue()    //launch app store
            || rawData.getTypeCode() == ImageType.POPUP.getValue()
            || rawData.getTypeCode() == ImageType.ENDING.getValue())
        {
            return launchStore(rawData);
        }

        Log.e(TAG, "Launching promotion event page fail.");
        return false;
    }

    /**
     * Exceptions are caught here, including an invalid Activity, so this path returns false
     * instead of propagating to launchCGP's caller.
     */
    private boolean launchCompletePage(Activity activity, CGPData rawData)
    {
        boolean result = false;
        try
        {
            checkValidActivity(activity);

            // Only type codes outside BANNER, POPUP, ENDING and FREECHARGE get a completion page.
            // Those four only log and return false.
            if (rawData == null)
            {
                Log.e(TAG, "Launching promotion completed page fail.");
            }
            else if (rawData.getTypeCode() != ImageType.BANNER.getValue()
                && rawData.getTypeCode() != ImageType.POPUP.getValue()
                && rawData.getTypeCode() != ImageType.ENDING.getValue()
                && rawData.getTypeCode() != ImageType.FREECHARGE.getValue()) {

                // The completion page receives the promotion id, orientation and sendTitle=n, and
                // no member number.
                String webUrl = mCgpServerInfo.getCgpWasUrl() + "/getCompletePage.nhn";

                int promoId = rawData.getId();
                int screenOrientation = ScreenUtil.getScreenOrientation(activity).getValue();

                Map<String, String> params = new HashMap<String, String>();
                params.put("promoId", String.valueOf(promoId));
                params.put("screenOrientation", String.valueOf(screenOrientation));
                params.put("sendTitle", "n");

                String requestUrl = StringUtil.makeRequestURLString(webUrl, params);
                Log.d(TAG, "Promotion Complete URL : " + requestUrl);

                mWebViewTitle = rawData.getName();

                result = launchWebViewActivity(requestUrl, screenOrientation);
            } else {
                Log.i(TAG, "This API is only for the button type promotion.");
            }

        } catch (Exception e) {
            Log.e(TAG, "Fail to launch Complete Page", e);
        }

        return result;
    }

    /**
     * The "cgp.promotion" key was registered in the constructor. The method returns true once the
     * launcher accepts the URI. An IllegalStateException is logged with its own message, and any
     * failure returns false.
     */
    private boolean launchWebViewActivity(final String url, int screenOrientation)
    {
        try
        {
            HSPUiUri hspUri = HSPUiFactory.getUiUri("cgp.promotion");
            hspUri.setParameter("webUrl", url);
            hspUri.setParameter("_title", mWebViewTitle);
            hspUri.setParameter("_orientation", String.valueOf(screenOrientation));

            HSPUiLauncher.getInstance().launch(hspUri);

            return true;

        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failure to start the Promotion Web Viewer Activity.", e);
        }

        return false;
    }




    /**
     * This can be called directly or reached from launchPromotion for FREECHARGE items. It needs
     * isCgpInitialized to pass but not a cached CGPResponse. When the network is down it shows the
     * alert and returns false.
     */
    public boolean launchFreeCharge(Activity activity)
    {
        boolean result = false;

        try
        {
            if(!isCgpInitialized())
            {
                Log.e(TAG, "Not cgp initialized.");
            }
            else
            {
                checkValidActivity(activity);

                if (!NetworkUtil.isNetworkConnected())
                {
                    Log.e(TAG, "Network is unavailable.");
                    DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.common.error.msg.senddata"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int flag) {
                            dialog.dismiss();
                        }
                    });
                }
                else
                {
                    int screenOrientation = ScreenUtil.getScreenOrientation(activity).getValue();
                    String webUrl = mCgpServerInfo.getCgpWasUrl() + "/getFreeChargePage.nhn";

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("memberNo", String.valueOf(mMemberNo));
                    params.put("gameNo", String.valueOf(HSPCore.getInstance().getGameNo()));
                    params.put("deviceInfo", String.valueOf(OSType.ANDROID.getValue()));
                    // The device id here comes from HSPUtil.getUniqueDeviceID, not from the
                    // mDeviceId cached by checkPromotion, and the country code is added only on
                    // this page.
                    params.put("deviceId", HSPUtil.getUniqueDeviceID());
                    params.put("countryCode", LocaleUtil.getCountry());
                    params.put("gameVersion", String.valueOf(HSPCore.getInstance().getGameVersion()));
                    params.put("screenOrientation", String.valueOf(screenOrientation));

                    String requestUrl = StringUtil.makeRequestURLString(webUrl, params);
                    Log.d(TAG, "Promotion URL : " + requestUrl);

                    // Unlike launchWebViewActivity, no _title is set here, so the web view gets
                    // only the URL and orientation.
                    final HSPUiUri hspUri = HSPUiFactory.getUiUri("cgp.promotion");
                    hspUri.setParameter("webUrl", requestUrl);
                    hspUri.setParameter("_orientation", String.valueOf(screenOrientation));

                    HSPUiLauncher.getInstance().launch(hspUri);
                    result = true;
                }
            }
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failure to start the Promotion Web Viewer Activity.", e);
        }

        return result;
    }

    private void checkValidActivity(Activity activity)
    {
        try
        {
            // A null Activity or one already finishing throws RuntimeException. The catch logs it
            // and rethrows the same exception, so each caller's own catch decides the outcome.
            if (activity == null || activity.isFinishing())
            {
                Log.e(TAG, "Activity is closing.");
                throw new RuntimeException("Activity is closing.");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failure to check Valid Activity.", e);
            throw e;
        }
    }

    private void checkSuccess(boolean isSuccess, String message)
    {
        // This turns a false result into a RuntimeException so that a launch path stops before
        // opening any page. The message is "Failure to " followed by the given text, and the same
        // text is logged on success.
        if (isSuccess == false)
        {
            Log.e(TAG, "Failure to " + message);
            throw new RuntimeException("Failure to " + message);
        }
        else
        {
            Log.d(TAG, "Success to " + message);
        }
    }




    private CGPServerInfo getCGPServerInfo()
    {
        CGPServerInfo info = null;
        try
        {
            // This reads the CGP entry from LncInfoManager's map. A missing map returns null right
            // away.
            Map<String, Object> cgpServerInfoMap = LncInfoManager.getCGPInfoMap();
            if(cgpServerInfoMap == null)
            {
                return info;
            }

            final String cgpServerUrl = (String)cgpServerInfoMap.get("serverUrl");
            final String cgpWasUrl = (String)cgpServerInfoMap.get("was");

            // Both "serverUrl" and "was" must be present, or the result is null. A non-String
            // value under either key throws ClassCastException, which is caught and also yields
            // null.
            if (cgpServerUrl != null && cgpWasUrl != null)
            {
                info = new CGPServerInfo(cgpServerUrl, cgpWasUrl);
                Log.d(TAG, "CGP Server Info : " + info);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CGP Server Info parsing error", e);
        }

        return info;
    }

    private boolean isCgpInitialized()
    {
        boolean result = false;

        // Both values are set by checkPromotion, so every method gated here fails until that call
        // has cached a positive member number and the server info.
        if (mMemberNo <= 0) {
            Log.e(TAG, "Not login yet.");
        } else if(mCgpServerInfo == null) {
            Log.e(TAG, "CGPServerInfo has not initialized.");
        } else {
            result = true;
        }

        return result;
    }

    public static CGPService getInstance()
    {
        // The instance is created on first use, which also runs the constructor's UI registration.
        if (instance == null)
        {
            instance = new CGPService();
        }
        return instance;
    }

    public CGPResponse getCgpResponse() {
        return mCgpResponse;
    }

    /**
     * Setting null makes launchPromotion refuse non-free-charge promotions again.
     */
    public void setCgpResponse(CGPResponse cgpResponse) {
        this.mCgpResponse = cgpResponse;
    }


    public String[] getImageInfo() {
        List<String[]> resultList = getImageInfo(ShapeType.NORMAL);
        // This returns the first NORMAL entry. When that list is empty, a six-element array of
        // empty strings is added and returned. If NORMAL already has a stored empty list, the
        // placeholder stays in it, but if NORMAL has no list at all, it goes into a temporary list
        // that is not kept.
        if( resultList.size() == 0 )
            resultList.add(new String[]{"", "", "", "", "", ""});

        return resultList.get(0);
    }

    public List<String[]> getImageInfo(ShapeType shpeTp) {
        List<String[]> resultList = mImageInfo.get(shpeTp);

        // Never returns null. A shape with no entries gets a new empty list that is not stored, so
        // adding to it does not change mImageInfo.
        if(resultList == null)
            resultList = new ArrayList<String[]>();

        return resultList;
    }

    public void setImageInfo(ShapeType shpeTp, String[] imageInfo) {
        // The shape's list is created on first use. Arrays are appended without any duplicate
        // check, so the insertion order is the order getImageInfo returns.
        List<String[]> resultList = mImageInfo.get(shpeTp);
        if(resultList == null) {
            List<String[]> newResultList = new ArrayList<String[]>();
            mImageInfo.put(shpeTp, newResultList);
        }

        mImageInfo.get(shpeTp).add(imageInfo);
    }
    public CGPServerInfo getCgpServerInfo() {
        return mCgpServerInfo;
    }

    public HashMap<ShapeType, List<PromotionItem>> getPromotionMap()
    {
        return mPromotionMap;
    }

    public void setPromotionMap(HashMap<ShapeType, List<PromotionItem>> mPromotionMap)
    {
        this.mPromotionMap = mPromotionMap;
    }

   public void setPromotionInfo( PromotionInfo promotionInfo)
    {
        this.mPromotionInfo = promotionInfo;
    }
    public PromotionInfo getPromotionInfo() {
        // This creates the promotion map as a side effect, like getPromotionInfo(ShapeType). The
        // value returned is the separate mPromotionInfo, which stays null until setPromotionInfo
        // is called.
        if(mPromotionMap == null)
        {
            mPromotionMap = new HashMap<ShapeType, List<PromotionItem>>();
            mPromotionMap.put(ShapeType.NORMAL, new ArrayList<PromotionItem>());
            mPromotionMap.put(ShapeType.ENDING, new ArrayList<PromotionItem>());
            mPromotionMap.put(ShapeType.FREECHARGE, new ArrayList<PromotionItem>());
        }

        return mPromotionInfo;
    }

    /**
     * Google Play Service 의 광고 아이디(ADID)를 가져온다.
     * 다른 쓰레드(HSP Worker Thread Pool)에서 가져와야 하므로, 사용하는 쓰레드를 의식해야 한다.
     *
     * @param callback Result와 결과 Map
     */
    public static void getAdId(final HSPCallback.HSPResultWithMapCB callback)
    {
        // The map is filled and returned under the key EXTERNAL_DEVICEID. On a cache hit, the
        // success callback is posted to the UI thread without touching Play Services.
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (!StringUtil.isEmpty(mDeviceIdForBi))
        {
            Log.i(TAG, "Already we have it");
            result.put("EXTERNAL_DEVICEID", mDeviceIdForBi);

            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(HSPResult.getSuccessResult("CGPSERVICE"), result);
                }
            });
        }
        else
        {
            final HashMap<String, Object> fResult = result;

            // Only a SUCCESS status tries the lookup. Unlike checkPromotion, there is no
            // MAC-address fallback and no error dialog, and the opt-out flag is not consulted
            // here.
            final int fpGresult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HSPCore.getInstance().getGameActivity());
            if (fpGresult == ConnectionResult.SUCCESS)
            {
                Log.i(TAG, "Succes to check Google Play Service SDK");
                UiThreadUtil.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The lookup is handed from the UI thread to a pool thread because
                        // getAdvertisingIdInfo blocks and must not run on the main thread.
                        HSPThreadPoolManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HSPCore.getInstance().getGameActivity());

                                    Log.d(TAG, "Success to get ad id");

                                    // The id is cached before the callback is posted, so a later
                                    // getAdId call takes the fast path even if this callback has
                                    // not yet run.
                                    mDeviceIdForBi = adInfo.getId();
                                    fResult.put("EXTERNAL_DEVICEID", mDeviceIdForBi);

                                    UiThreadUtil.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onResult(HSPResult.getSuccessResult("CGPSERVICE"), fResult);

                                            // Every outcome is reported with level INFO under
                                            // HSP_GET_ADID. The code string is "0" on success and
                                            // "589828" on failure.
                                            HSPBip.reportStabilityIndex("INFO",
                                                                        "HSP_GET_ADID",
                                                                        String.valueOf(0),
                                                                        "Success to get AdId : " + mDeviceIdForBi);
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "Fail to run the requestPromotion. : get ad id", e);

                                    UiThreadUtil.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the map passed to the callback is empty.
                                            // The call is posted to the UI thread like the success
                                            // path.
                                            callback.onResult(HSPResult.getResult("CGPSERVICE", 589828), fResult);

                                            HSPBip.reportStabilityIndex("INFO",
                                                                        "HSP_GET_ADID",
                                                                        String.valueOf(589828),
                                                                        "There is a problem to get AdId while we use Google Play Service SDK");
                                        }
                                    });

                                    // Progress dialogs are closed on the worker thread right after
                                    // the failure callback is posted.
                                    DialogManager.closeAllProgressDialog();
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                // When Play Services is not available, the method reports failure with an empty
                // map and makes no retry.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(HSPResult.getResult("CGPSERVICE", 589828), fResult);

                        HSPBip.reportStabilityIndex("INFO",
                                                    "HSP_GET_ADID",
                                                    String.valueOf(589828),
                                                    "We can't use Google Play Service SDK");
                    }
                });
            }
        }
    }
}
