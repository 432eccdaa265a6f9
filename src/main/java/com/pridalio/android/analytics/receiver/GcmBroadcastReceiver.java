/*
 * Turns an incoming GCM push payload into a system notification. onMessageReceived drops null or
 * empty bundles and hands the rest to onNotification, which reads the title, body, campaign fields
 * and display options from the bundle. It puts the campaign fields on the app's launch intent, or
 * on the intent set through GameAnalytics, fills the shared NotificationUtil with every non-empty
 * value and posts the result. No notification is posted when neither intent exists.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;

/**
 * 푸시 메시지를 수신하는 리시버
 */
public class GcmBroadcastReceiver extends GcmListenerService {
    static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Tracer.debug(TAG, "onMessageReceived(" + from + ")");
        if(bundle != null && !bundle.isEmpty()) {
            Tracer.debug(TAG, "Bundle : " + bundle.toString());
            // The application context is passed on, so the notification work does not hold this
            // service's own context.
            onNotification(getApplicationContext(), bundle);
        }
    }

    /**
     * onNotification
     * PUSH 수신한 경우 호출
     *
     * @param context Context
     * @param bundle Bundle
     */
    protected void onNotification(Context context, Bundle bundle) {
        Tracer.debug(TAG, "onNotification called");

        // The ID is the current time in milliseconds cut to 32 bits, so separate pushes normally
        // get separate IDs and stay visible side by side; two pushes in the same millisecond share
        // an ID and the second replaces the first.
        int notifyId = (int) System.currentTimeMillis();

        // 기본 실행 Intent, 별도 지정된 push intent가 있으면 그것을 사용
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if(GameAnalytics.getPushIntent() != null){
            intent = GameAnalytics.getPushIntent();
        }

        String notificationTitle = bundle.getString("title");
        String notificationMessage = bundle.getString("body");
        String cid = bundle.getString("cid");
        String psq = bundle.getString("psq"); // push_seq
        String pexe = bundle.getString("pexe"); // 캠페인 실행형태
        String soundFileNm = bundle.getString("sound"); // 사용할 alert 소리, 비어 있으면 default
        // A missing or empty "sound" becomes "default", so the sound is always set further down.
        if(StringUtil.isEmpty(soundFileNm))
            soundFileNm = "default";

        // -- 팝업형
        String ta_title_color = bundle.getString("ta_title_color");
        String ta_body_color = bundle.getString("ta_body_color");
        String ta_bg_color = bundle.getString("ta_bg_color");
        String ta_icon_url = bundle.getString("ta_icon_url");
        String ta_mini_icon_label = bundle.getString("ta_mini_icon_label");
        String ta_mini_icon_url = bundle.getString("ta_mini_icon_url");
        String ta_big_picture_url = bundle.getString("ta_big_picture_url");

        // Initialised only when nothing has set its context yet, so a push arriving before any
        // other setup still finds one.
        if(ResourceUtil.getContext() == null){
            ResourceUtil.initialize(context);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(intent != null){
            // These extras ride on the intent opened when the notification is tapped; "content"
            // carries the body text.
            intent.putExtra("cid", cid);
            intent.putExtra("content", notificationMessage);
            intent.putExtra("pexe", pexe);
            intent.putExtra("psq", psq);

            NotificationUtil mNotificationUtil = NotificationUtil.getInstance(context);
            // Clearing first keeps values from an earlier push out of this one, because each field
            // below is written only when its value is non-empty.
            mNotificationUtil.inputContentClear();
            mNotificationUtil.setNotificationIntent(intent);
            if(!StringUtil.isEmpty(notificationMessage))
                mNotificationUtil.mMessage = notificationMessage;
            if(!StringUtil.isEmpty(soundFileNm))
                mNotificationUtil.mSoundFileNm = soundFileNm;
            if(!StringUtil.isEmpty(notificationTitle))
                mNotificationUtil.mTitle = notificationTitle;
            // 켐페인(icon url)
            if(!StringUtil.isEmpty(ta_title_color))
                mNotificationUtil.mTitleColor = ta_title_color;
            if(!StringUtil.isEmpty(ta_body_color))
                mNotificationUtil.mMessageColor = ta_body_color;
            if(!StringUtil.isEmpty(ta_bg_color))
                mNotificationUtil.mBackgoundColor = ta_bg_color;
            if(!StringUtil.isEmpty(ta_icon_url))
                mNotificationUtil.mLargeIcon_url = ta_icon_url;
            if(!StringUtil.isEmpty(ta_mini_icon_label)) {
                mNotificationUtil.mSmall_icon_label = ta_mini_icon_label;
            }
            if(!StringUtil.isEmpty(ta_mini_icon_url))
                mNotificationUtil.mSmall_icon_url = ta_mini_icon_url;
            if(!StringUtil.isEmpty(ta_big_picture_url))
                mNotificationUtil.mBig_picture_url = ta_big_picture_url;

            // Notification이 나타나는 부분을 cancel
            notificationManager.cancel(notifyId);
            // Notification이 나타나는 부분을 notify
            notificationManager.notify(notifyId, mNotificationUtil.build());
        }
    }
}
