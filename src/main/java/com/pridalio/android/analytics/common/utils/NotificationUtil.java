/*
 * Builds push notifications from one shared instance. A receiver clears the last push with
 * inputContentClear, fills the public fields and the intent, and then calls build, so values stay
 * on the instance until cleared. build creates the channel on API 26 and up and sets the title,
 * text and sound. It then adds the colour, sub-text, tap intent and up to three downloaded images,
 * each only when its field is set and, for images, the load succeeds.
 */
package com.pridalio.android.analytics.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds a push notification from the fields a receiver sets. The colours are applied to the
 * title, the text and the notification; the large icon, the small icon and the big picture are
 * loaded from their URLs, so build() is called off the main thread. An image that cannot be
 * loaded is left out.
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "push";
    /**
     * Created on the first getInstance from the given context's application context. Contexts
     * passed later are ignored.
     */
    private static NotificationUtil instance;
    /** Each notification's own PendingIntent request code, so that each keeps its own extras. */
    private static int sRequestCode = (int) System.currentTimeMillis();

    private final Context mContext;
    private Intent mIntent;

    /**
     * Null leaves that part out; for the sound, null means the system default. Colour strings must
     * be ones Color.parseColor accepts, such as "#FF0000" or "red", or build throws
     * IllegalArgumentException.
     */
    public String mTitle;
    public String mMessage;
    public String mSoundFileNm;
    public String mTitleColor;
    public String mMessageColor;
    public String mBackgoundColor;
    public String mLargeIcon_url;
    public String mSmall_icon_label;
    public String mSmall_icon_url;
    public String mBig_picture_url;

    private NotificationUtil(Context context) {
        // Only the application context is kept, so the long-lived instance holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized NotificationUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtil(context);
        }
        return instance;
    }

    /** Clears every field of the last push. */
    public void inputContentClear() {
        mIntent = null;
        mTitle = mMessage = mSoundFileNm = null;
        mTitleColor = mMessageColor = mBackgoundColor = null;
        mLargeIcon_url = mSmall_icon_label = mSmall_icon_url = mBig_picture_url = null;
    }

    public void setNotificationIntent(Intent intent) {
        mIntent = intent;
    }

    public Notification build() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this is
            // safe to run on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // The built-in chat icon is the fallback small icon. A loaded small-icon image replaces it
        // below on API 23 and up.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(colored(mTitle, mTitleColor))
                .setContentText(colored(mMessage, mMessageColor))
                .setAutoCancel(true)
                .setSound(soundUri());
        if (mBackgoundColor != null) {
            builder.setColor(Color.parseColor(mBackgoundColor));
        }
        if (mSmall_icon_label != null) {
            builder.setSubText(mSmall_icon_label);
        }
        if (mIntent != null) {
            // A new request code each time gives a separate PendingIntent carrying this intent's
            // extras. FLAG_IMMUTABLE stops the receiving side from changing it.
            builder.setContentIntent(PendingIntent.getActivity(mContext, sRequestCode++, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Each of the three loads can block for up to the 10-second connect timeout plus the
        // 10-second read timeout.
        Bitmap largeIcon = loadImage(mLargeIcon_url);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Bitmap smallIcon = loadImage(mSmall_icon_url);
        // Icon.createWithBitmap needs API 23, so older versions keep the built-in icon.
        if (smallIcon != null && Build.VERSION.SDK_INT >= 23) {
            builder.setSmallIcon(Icon.createWithBitmap(smallIcon));
        }
        Bitmap bigPicture = loadImage(mBig_picture_url);
        if (bigPicture != null) {
            // The expanded view shows the picture, with the uncoloured message as its summary.
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture).setSummaryText(mMessage));
        }
        return builder.build();
    }

    /** The image at the URL, or null when there is none or it cannot be loaded. */
    private static Bitmap loadImage(String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data that is not an image, so that image is also
                // left out.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Runs even when decoding throws, so the stream and the connection are always
                // released.
                in.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or an HTTP error status, is logged and
            // treated as no image.
            Tracer.error("NotificationUtil", "Cannot load " + url + ": " + e);
            return null;
        }
    }

    /** The default sound, or the app's raw sound resource of that name. */
    private Uri soundUri() {
        if (mSoundFileNm == null || "default".equals(mSoundFileNm)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + mSoundFileNm);
    }

    private static CharSequence colored(String text, String color) {
        if (text == null || color == null) {
            // With no colour the plain text is kept, and null text stays null.
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole text, so the entire title or message takes the colour.
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
