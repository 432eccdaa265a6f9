/*
 * Turns Tencent XG text messages into system notifications. onTextMessage stores the context and
 * message in fields and starts a TencentReceiverHandler thread, which copies both while it is
 * being built and then calls onNotification while holding the NotificationUtil instance's monitor.
 * onNotification takes the title and body from the message and parses the campaign and display
 * fields from its custom content as JSON. It then puts the campaign fields on the launch intent,
 * or on the GameAnalytics push intent, fills NotificationUtil and posts it; unlike the bundle
 * path, no sound is set.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;

import org.json.JSONObject;

/**
 * Tencent(XG) 푸시 메시지를 수신하는 리시버
 */
public class TencentBroadcastReceiver extends XGPushBaseReceiver {
    static final String TAG = "TencentBroadcastReceiver";

    /**
     * These fields only carry the latest message from onTextMessage to the next handler thread's
     * field initialisers.
     */
    private Context context;
    private XGPushTextMessage message;

    /**
     * onTextMessage
     * PUSH 수신 콜백시
     *
     * @param context Context
     * @param message XGPushTextMessage
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Tracer.debug(TAG, "onTextMessage()");
        // A null message is ignored and starts no thread.
        if (message != null) {
            this.context = context;
            this.message = message;

            Tracer.debug(TAG, "XGPushTextMessage : " + message.toString());
            // Notification building runs on a new thread, which keeps the context and message
            // of its own push.
            new TencentReceiverHandler().start();
        }
    }

    /**
     * 수신한 메시지의 알림 처리를 별도 스레드에서 실행
     */
    class TencentReceiverHandler extends Thread {
        /**
         * Field initialisers run in the constructor on the receiving thread, so the copies are
         * taken before start() and before a later message can overwrite the outer fields.
         */
        private final Context context = TencentBroadcastReceiver.this.context;
        private final XGPushTextMessage message = TencentBroadcastReceiver.this.message;

        @Override
        public void run() {
            // One push at a time fills the shared NotificationUtil.
            synchronized (NotificationUtil.getInstance(context)) {
                onNotification(context, message);
            }
        }
    }

    /**
     * onNotification
     * PUSH 수신한 경우 호출
     *
     * @param context Context
     * @param message XGPushTextMessage
     */
    protected void onNotification(Context context, XGPushTextMessage message) {
        Tracer.debug(TAG, "onNotification called");

        // Time in milliseconds cut to 32 bits; pushes in the same millisecond share an ID and the
        // later one replaces the earlier.
        int notifyId = (int) System.currentTimeMillis();

        // 기본 실행 Intent, 별도 지정된 push intent가 있으면 그것을 사용
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if(GameAnalytics.getPushIntent() != null){
            intent = GameAnalytics.getPushIntent();
        }

        String notificationTitle = message.getTitle();
        String notificationMessage = message.getContent();
        // The custom content is expected to be a JSON object string; each key it lacks keeps its
        // "" default.
        String content = message.getCustomContent();

        // Defaults are "" rather than null, so the intent extras below are empty strings when the
        // JSON lacks them.
        String cid = "";
        String psq = ""; // push_seq
        String pexe = ""; // 캠페인 실행형태
        String ta_title_color = "";
        String ta_body_color = "";
        String ta_bg_color = "";
        String ta_icon_url = "";
        String ta_mini_icon_label = "";
        String ta_mini_icon_url = "";
        String ta_big_picture_url = "";
        // A parse failure is only logged: keys read before the error keep their values and the
        // rest stay ""; e.g. content "abc" throws at once, leaving all of them "", and the
        // notification still posts with title and body.
        try {
            if (!StringUtil.isEmpty(content)) {
                JSONObject jsonObject = new JSONObject(content);

                if(jsonObject.has("cid"))
                    cid = jsonObject.getString("cid");
                if(jsonObject.has("psq"))
                    psq = jsonObject.getString("psq");
                if(jsonObject.has("pexe"))
                    pexe = jsonObject.getString("pexe");
                if(jsonObject.has("ta_title_color"))
                    ta_title_color = jsonObject.getString("ta_title_color");
                if(jsonObject.has("ta_body_color"))
                    ta_body_color = jsonObject.getString("ta_body_color");
                if(jsonObject.has("ta_bg_color"))
                    ta_bg_color = jsonObject.getString("ta_bg_color");
                if(jsonObject.has("ta_icon_url"))
                    ta_icon_url = jsonObject.getString("ta_icon_url");
                if(jsonObject.has("ta_mini_icon_label"))
                    ta_mini_icon_label = jsonObject.getString("ta_mini_icon_label");
                if(jsonObject.has("ta_mini_icon_url"))
                    ta_mini_icon_url = jsonObject.getString("ta_mini_icon_url");
                if(jsonObject.has("ta_big_picture_url"))
                    ta_big_picture_url = jsonObject.getString("ta_big_picture_url");
            }
        } catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
        }

        // Initialised only when nothing has set its context yet, which can happen when a push is
        // the first thing to run.
        if(ResourceUtil.getContext() == null){
            ResourceUtil.initialize(context);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no launch intent and no push intent, the message is dropped without a notification.
        if(intent != null){

            intent.putExtra("cid", cid);
            intent.putExtra("content", notificationMessage);
            intent.putExtra("pexe", pexe);
            intent.putExtra("psq", psq);

            NotificationUtil mNotificationUtil = NotificationUtil.getInstance(context);
            // Clearing first matters because each field below is written only when its value is
            // non-empty, so nothing from the previous push carries over.
            mNotificationUtil.inputContentClear();
            mNotificationUtil.setNotificationIntent(intent);
            // This path sets no sound, so mSoundFileNm keeps whatever inputContentClear leaves.
            if(!StringUtil.isEmpty(notificationMessage))
                mNotificationUtil.mMessage = notificationMessage;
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
