/*
 * Process-wide singleton that fronts push notifications for the app. It forwards subscribe and
 * unsubscribe requests to PushBroker and keeps the launcher action used to build the intent opened
 * from a push. It also fans incoming push data out to registered listeners. Listener registration
 * and notification synchronize on the same listener set. Static helpers report whether the app's
 * process is in the foreground and whether the screen is on.
 */
package com.ixrorio.hsp.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;

import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HSPPushManager {

	private static final String TAG = HSPPushManager.class.getSimpleName();

	/**
	 * PushBroker chooses one of these at construction and never changes it.
	 */
	public enum PushType {
		TCPush_GCM, TCPush_TENCENT,
	}

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static HSPPushManager sInstance;
	
	
	static final String KEY_MESSAGE = "message";
	static final String KEY_APP_NAME = "AppName";
	static final String KEY_LAUNCHER_ACTION = "LauncherAction";
	static final String KEY_SERVICE_ID = "ServiceId";
	static final String KEY_LIGHTHOUSE_URL = "lightHouseUrl";

	static final String KEY_PUSH_ID = "id";
	static final String KEY_NOTIFICATION_ID = "notificationId";
	static final String KEY_PUSH_BADGE = "badge";
	static final String KEY_PUSH_CONTENT = "content";
	static final String KEY_PUSH_BODY = "body";
	static final String KEY_PUSH_SOUND = "sound";
	static final String KEY_FOREGROUND = "foreground";
	static final String KEY_TITLE = "title";

	static final String KEY_DEVICE_ID = "DeviceId";
	public static final String KEY_ORG_TOKEN = "OrgToken";
	static final String KEY_NEW_TOKEN = "NewToken";
	
	static final String KEY_TCP_TIMEOUT = "20";
	/**
	 * Name of the private preference file where registerLauncher persists the launcher action.
	 */
	static final String SHARED_PREFERENCES_NAME = "PushService";

	/**
	 * Null until registerLauncher runs; while null, getLaunchIntentForPush falls back to the
	 * package's default launch intent.
	 */
	private String mLauncherAction;

	/**
	 * Insertion order sets the notification order, and adding the same listener twice keeps a
	 * single entry.
	 */
	private final Set<HSPMessage.HSPReceivePushNotificationListener> mReceivePushNotificationListenerSet = new LinkedHashSet<HSPMessage.HSPReceivePushNotificationListener>();
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized HSPPushManager getInstance() {
		if (sInstance == null) {
			sInstance = new HSPPushManager();
		}
		return sInstance;
	}

	private HSPPushManager() {

	}

	/**
	 * The field is set at once, but it is persisted only when the flag is true, and then on a pool
	 * thread.
	 */
	void registerLauncher(final Context ctx, String action, boolean isCrashRapaier) {
		this.mLauncherAction = action;
		if (isCrashRapaier) {
			HSPThreadPoolManager.execute(new Runnable() {
				@Override
				public void run() {
					// The task reads mLauncherAction when it runs, not when it was queued, so a
					// later registerLauncher call may be the value that gets written.
					SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					if (editor != null) {
						editor.putString(KEY_LAUNCHER_ACTION, mLauncherAction);
						// commit writes synchronously, which is acceptable here because this runs
						// off the caller's thread.
						editor.commit();
					}
				}
			});
		}
	}

	Intent getLaunchIntentForPush(Context context) {
		Log.d(TAG, "getLaunchIntentForPush mLauncherAction : " + mLauncherAction + " package : " + context.getPackageName());
		// An explicit action limited to this package ensures only the app's own components can
		// receive the intent.
		if (mLauncherAction != null) {
			Intent intent = new Intent(mLauncherAction);
			intent.setPackage(context.getPackageName());
			return intent;
		} else {
			// Wraps a copy of the package's launch intent, so changes to the returned intent do
			// not touch the package manager's result.
			return new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		}
	}

	Intent getDefaultAlertIntent(Context context) {
		Log.d(TAG, "getDefaultAlertIntent");
		// A fixed action limited to this package, independent of any registered launcher action.
		Intent intent = new Intent("com.ixrorio.hsp.action.PUSH");
		intent.setPackage(context.getPackageName());
		return intent;
	}

	/**
	 * Start to receive Push notification.<br>
	 * 
	 * @param context : DO NOT DELETE.
	 * @param game_id : game identifier; only logged here.
	 * @return <code>true</code> when success, and others with <code>false</code>.
	 */

    public boolean requestSubscription(Context context, String game_id) {
        Log.d(TAG, "requestSubscribe(" + game_id + ")");
        // The first PushBroker.getInstance call throws a RuntimeException if no push library class
        // can be loaded.
        return PushBroker.getInstance().requestSubscription(context);
    }

	/**
	 * Stop to receive Push notification.<br>
	 * 
	 * @param context : DO NOT DELETE.
	 * @return <code>true</code> when success, and others with <code>false</code>.
	 */

	public boolean requestUnsubscription(Context context) {
		Log.d(TAG, "requestUnsubscribe");
		return PushBroker.getInstance().requestUnsubscription(context);
	}

	void notifyPushNotificationEvent(Map<String, Object> pushData) {
		Iterator<HSPMessage.HSPReceivePushNotificationListener> iterator = null;
		// Listeners are called while the set's lock is held, so add or remove calls from other
		// threads wait until every listener returns. The same thread may re-enter because Java
		// monitors are reentrant.
		synchronized (mReceivePushNotificationListenerSet) {
			// A copy, so a listener may remove itself while it is told.
			iterator = new ArrayList<HSPMessage.HSPReceivePushNotificationListener>(mReceivePushNotificationListenerSet).iterator();
			while (iterator.hasNext()) {
				iterator.next().onPushNotificationReceive(pushData);
			}
		}
	}

	public void addPushNotificationReceiveListener(HSPMessage.HSPReceivePushNotificationListener listener) {
		Log.i(TAG,"addPushNotificationReceiveListener");
		synchronized (mReceivePushNotificationListenerSet) {
			mReceivePushNotificationListenerSet.add(listener);
		}
	}

	public void removePushNotificationReceiveListener(HSPMessage.HSPReceivePushNotificationListener listener) {
		Log.i(TAG, "removePushNotificationReceiveListener");
		synchronized (mReceivePushNotificationListenerSet) {
			mReceivePushNotificationListenerSet.remove(listener);
		}
	}

	/**
	 * Scans every running process and returns true if any process with this app's process name has
	 * foreground importance; the loop never stops early.
	 */
	static boolean isForeground(final Context context) {
		boolean bForeground = false;

		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		final Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		ActivityManager.RunningAppProcessInfo info;
		ApplicationInfo app = context.getApplicationInfo();
		while (i.hasNext()) {
			info = (i.next());
			if (info.processName.equals(app.processName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Log.i(TAG, "bForeground = true");
				bForeground = true;
			}
		}
		return bForeground;
	}

	static boolean isScreenOn(final Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Uses PowerManager.isScreenOn, which reports the interactive state of the device.
		return pm.isScreenOn();
	}
}
