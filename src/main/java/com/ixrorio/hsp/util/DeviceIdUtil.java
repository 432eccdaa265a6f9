/*
 * Resolves a device identifier and caches it in a static field. It tries the telephony device ID
 * first, then an ID stored in preferences under "DeviceId", then the push UDID from
 * DeviceInfoUtil, and saves whatever it settles on. Once a non-empty value is cached, later calls
 * skip every lookup.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdUtil extends DeviceIdAbstract {
	private static final String TAG = "DeviceIdUtil";
	private static final String DEVICE_ID = "DeviceId";
	private static String mDeviceId = null;

	@Override
	public String getDeviceId(Context context) {
		Log.d(TAG, "getDeviceId");
		String deviceId = null;
		if(!StringUtil.isEmpty(mDeviceId)){
			deviceId = mDeviceId;
		} else {
			try {
				// Any exception here, such as a refused phone permission, is swallowed and leaves
				// deviceId null, which sends control to the preference fallback.
				TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tel.getDeviceId();
			} catch (Exception e) {
			}
			if (StringUtil.isEmpty(deviceId)) {
				Log.d(TAG, "user don't let we use getDeviceId");
				deviceId = PreferenceUtil.getValPreferenceWithPackg(DEVICE_ID);
				if (StringUtil.isEmpty(deviceId)) {
					deviceId = DeviceInfoUtil.getPushUdid(context);
					PreferenceUtil.savePreferenceWithPackg(DEVICE_ID, deviceId);
				} else {
					Log.d(TAG, "we reuse getDeviceId");
				}
			}else{
				// A readable telephony ID overwrites the stored one, so the preference always
				// mirrors the most recent successful read.
				PreferenceUtil.savePreferenceWithPackg(DEVICE_ID, deviceId);
			}
			Log.d(TAG, "getDeviceId : " +deviceId);
			mDeviceId = deviceId;
		}
		return deviceId;
	}
}
