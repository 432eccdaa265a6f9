/*
 * Gathers device identifiers for the SDK: a device ID, a Wi-Fi MAC address, a push UDID, a game
 * UUID, and 20-character SHA-1 hashes built from them. The device ID comes from a DeviceIdAbstract
 * subclass loaded by reflection. The MAC is read from an AES-encrypted internal file, a random
 * value on emulators, or WifiManager with retries. The push UDID is read from preferences, a plain
 * file on external storage, or a new random UUID, in that order. The static fields mMacAddress,
 * mPushDeviceId and mDeviceUtil act as process-wide caches shared by all these paths.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

public class DeviceInfoUtil {
	/**
	 * Plain-text file at the root of external storage that holds the push UDID;
	 * getTmpDeviceIdFromExternalFile reads it and writeToExternalStorage writes it.
	 */
	private static final String EXTERNAL_DEVICEID_FILE = ".android.toast.system.id";
	/**
	 * Used both as the internal file name for the encrypted MAC and as the preference key under
	 * which the push UDID is kept.
	 */
	private static final String DEVICE_INFO_FILE = "device_info.hsp";
	/**
	 * Base delay for the MAC retry loop, which sleeps this value times i for i = 1, 2, 4, 8, 16,
	 * 32.
	 */
	private static final int RETRY_INIT_MILLI_SEC = 100;
	/**
	 * writeToFile encrypts with this key and getStringFromFile decrypts with it, so both must use
	 * the same value for a saved file to be read back.
	 */
	private static final String ENCRYPTION_SEED = "hspclient1234";
	private static final String TAG = "DeviceInfoUtil";
	private static String mMacAddress = null;
	private static String mPushDeviceId = null;
	/**
	 * Matches six hex pairs separated by any single non-hex character, e.g. "aa:bb:cc:dd:ee:ff" or
	 * "AA-BB-CC-DD-EE-FF", but not "aabbccddeeff". String.matches requires the whole string to
	 * match.
	 */
	private static final String MAC_ADDRESS_REG_EXPRESSION = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";
	private static DeviceIdAbstract mDeviceUtil = null;

	public static DeviceIdAbstract getDeviceUtilInstance() {
		if (mDeviceUtil == null)
			createInstanceOfDeviceIdUtil("com.ixrorio.hsp.util.DeviceIdUtil");
		return mDeviceUtil;
	}

	@SuppressWarnings("unchecked")
	public static void createInstanceOfDeviceIdUtil(String classNm) {
		try {
			// newInstance needs an accessible no-arg constructor. A missing class, a failed
			// construction or a class that is not a DeviceIdAbstract all land in the catch, which
			// installs an anonymous subclass that keeps the base class behaviour.
			Class<DeviceIdAbstract> clazz = (Class<DeviceIdAbstract>) Class.forName(classNm);
			mDeviceUtil = clazz.newInstance();
		} catch (Exception e) {
			Log.i(TAG, "there is no class : "+ classNm);
			mDeviceUtil = new DeviceIdAbstract() {};
		}
	}

	/**
	 * Returns the literal "FAIL" unless the MAC is non-empty and the device ID is non-null.
	 * Otherwise it returns the 20-hex-character fold of SHA-1 over the MAC followed directly by
	 * the device ID, e.g. "AA:BB:CC:DD:EE:FF" + "1234".
	 */
	public static String getUdid(Context context, boolean toMacAddressUpper) {
		String encryptedString = "FAIL";
		String strDeviceId = null;
		String strMacAddr = null;
		try {
			strDeviceId = getDeviceId(context);
			strMacAddr = getMacAddress(context, toMacAddressUpper);
		} catch (Exception e) {
			Log.e(TAG, "Fail to get Device ID.", e);
		}

		Log.i(TAG, "getUdid> Device ID = " + strDeviceId);
		Log.i(TAG, "getUdid> Mac Address = " + strMacAddr);

		if (!TextUtils.isEmpty(strMacAddr) && strDeviceId != null){
			byte[] plainText = (strMacAddr + strDeviceId).getBytes();
			encryptedString = encryptByteArrayTo20Chars(plainText);
			Log.d(TAG, "Encrypted String : " + encryptedString);
		}

		return encryptedString;
	}

	public static String getUdid(Context context) {
		return getUdid(context, false);
	}

	public static String getGuestUUID() {
		return UUID.randomUUID().toString();
	}

	public static String getGameUUID() {
		Log.d(TAG, "getGameUUID");
		final TelephonyManager tm = (TelephonyManager) ResourceUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		// The "" + prefix turns a null into the text "null", so missing values still hash to a
		// fixed number rather than throwing.
		final String tmDevice = "" + getDeviceId(ResourceUtil.getContext());

		final String tmSerial = "" + tm.getSimSerialNumber();

		final String androidId = "" + Settings.Secure.getString(ResourceUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		// The most significant 64 bits come from the Android ID hash widened to a long. The least
		// significant bits combine the device ID hash, shifted into the upper 32 bits, with the
		// SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Lookup order is the memory cache, then preferences, then the external file (copied into
	 * preferences when found), then a new random UUID saved to both preferences and the external
	 * file.
	 */
	public static String getPushUdid(Context context) {
		Log.d(TAG, "getPushUdid : " +mPushDeviceId);
		String deviceId = null;
		
		if(!StringUtil.isEmpty(mPushDeviceId)){
			deviceId = mPushDeviceId;
		} else {
			deviceId = PreferenceUtil.getValPreferenceWithPackg(context, DEVICE_INFO_FILE);
			
			if(!StringUtil.isEmpty(deviceId)){
				Log.d(TAG, "getPushUdid : getValPreference : " + deviceId);
				deviceId = mPushDeviceId = deviceId;
				return mPushDeviceId;
			}
			
			String externalDeviceId = getTmpDeviceIdFromExternalFile();
			// The cache is set before the emptiness check. A null or empty value is replaced by
			// the new UUID below.
			mPushDeviceId = externalDeviceId;
			
			if(!StringUtil.isEmpty(mPushDeviceId)){
				Log.d(TAG, "getPushUdid : getTmpDeviceIdFromExternalFile : " +mPushDeviceId);
				PreferenceUtil.savePreferenceWithPackg(context, DEVICE_INFO_FILE, mPushDeviceId);
				return mPushDeviceId;
			} else {
				deviceId = getGuestUUID();
				PreferenceUtil.savePreferenceWithPackg(context, DEVICE_INFO_FILE, deviceId);
				// A failed external write is only logged; the new ID is still kept in preferences
				// and the cache for this process.
				if (!writeToExternalStorage(deviceId)) {
					Log.d(TAG, "Failure to save temporarily device id in External File");
				}else {
					Log.d(TAG, "Success to save temporarily device id in External File");
				}
			}
			mPushDeviceId = deviceId;
			Log.d(TAG, "getPushUdid : save temporarilyDeviceId : " +mPushDeviceId);
		}
		return mPushDeviceId;
	}

	public static String getDeviceId(Context context) {
		return getDeviceUtilInstance().getDeviceId(context);
	}

	public static String getEncryptMacAddress(Context context, boolean toMacAddressUpper) {
		return encryptByteArrayTo20Chars(getMacAddress(context, toMacAddressUpper).getBytes());
	}

	public static String getMacAddress(Context context) {
		return getMacAddress(context, false);
	}

	/**
	 * A value read from the internal file is returned without being cached, so each such call
	 * reads the file again. Only the emulator or device path stores into mMacAddress. Any
	 * exception yields "" rather than null.
	 */
	public static String getMacAddress(Context context, boolean toUpperCase) {
		try {
			String MACADDRESS = null;

			if (!StringUtil.isEmpty(mMacAddress)) {
				MACADDRESS = mMacAddress;
			} else {
				if (existFile(context)) {
					Log.d(TAG, "Device info file exists.");
					MACADDRESS = getStringFromFile(context);
				}
			}
			// Normalisation returns null for anything that fails the MAC pattern, so a missing,
			// unreadable or corrupt file falls through to the fresh lookup below.
			MACADDRESS = changeMacAddressByServiceDomainRule(MACADDRESS, toUpperCase);
			
			if (MACADDRESS == null) {
				Log.d(TAG, "Correct device info does not exists.");
				if (isRunningOnEmulator()) {
					// Emulators get a random MAC, saved so later calls read the same value from
					// the file. On a real device getMacAddressFromDevice saves the file itself,
					// and only on success.
					MACADDRESS = generateMacAddress();
					saveMacAddressToFile(context, MACADDRESS);
				} else {
					MACADDRESS = getMacAddressFromDevice(context);
				}
				MACADDRESS = changeMacAddressByServiceDomainRule(MACADDRESS, toUpperCase);
				mMacAddress = MACADDRESS;
			}
			return MACADDRESS;
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return "";
	}

	private static String changeMacAddressByServiceDomainRule(String MACADDRESS,
			boolean toUpperCase) {
		Log.d(TAG, "MACADDRESS : " +MACADDRESS + " toUpperCase : " + toUpperCase);
		String result = (MACADDRESS != null) ? MACADDRESS : null;
		if(result != null) {
			Log.d(TAG, "get String = " + result);
			// On a match the string is uppercased unless toUpperCase is false and the service
			// domain is Ixrorio; a mismatch sets the result to null.
			if(result.matches(MAC_ADDRESS_REG_EXPRESSION)) {
				// Uppercased when requested or when the service domain is not Ixrorio. Otherwise
				// the case is kept as read.
				if(toUpperCase || !HSPServiceDomain.isIxrorio()) {
					result = result.toUpperCase();
				}
				Log.d(TAG, "RESULT MACADDRESS : " +result + " toUpperCase : " + toUpperCase);
			} else {
				result = null;
				Log.e(TAG, "MacAddress Format Error.");
			}
		}		
		return result;
	}

	/**
	 * The result is discarded; the call is useful for its side effect of saving the MAC to the
	 * internal file, which getMacAddress reads later. The retries and sleeps run on this thread
	 * instead of the caller's.
	 */
	public static void loadMacAddressFromDevice(final Context context) {
		Thread deviceMacAddrThread = new Thread(){
			@Override
			public void run() {
				getMacAddressFromDevice(context);
			}
		};
		deviceMacAddrThread.start();
	}

	public static String getNetworkType(Context context) {
		String result= "unknown";
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Any mobile type reports "3g" and other non-Wi-Fi types report their type name. With
			// no active network, info is null, and the resulting exception leaves "unknown".
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				result = "3g";
			} else if(info.getType() == ConnectivityManager.TYPE_WIFI){
				result = "wifi";
			} else {
				result = info.getTypeName().toString();
			}
		} catch(Exception e){
			Log.e(TAG, "getNetworkType Error ", e);
		}
		return result;
	}

	private static boolean isRunningOnEmulator() {
		String fingerprint = fingerprinting();
		// Treated as an emulator only when "generic" appears together with "sdk" or "x86"; e.g.
		// "generic/sdk/generic:..." qualifies, and a fingerprint without "generic" never does.
		return (fingerprint.contains("generic") && (fingerprint.contains("sdk") || fingerprint.contains("x86")));
	}

	private static String fingerprinting() {
		// When Build.FINGERPRINT is empty, a substitute of the form DEVICE:MODEL:PRODUCT is used.
		return TextUtils.isEmpty(android.os.Build.FINGERPRINT) ? DeviceInfoUtil.buildFingerprint() : android.os.Build.FINGERPRINT;
	}

	private static String buildFingerprint() {
		StringBuilder builder = new StringBuilder();
		builder.append(Build.DEVICE).append(":");
		builder.append(Build.MODEL).append(":");
		builder.append(Build.PRODUCT);
		return builder.toString();
	}

	private static String generateMacAddress() {
		// The first three octets are fixed at ff and each of the last three is drawn from 00 to
		// ff.
		String min = "ff:ff:ff:00:00:00";
		String max = "ff:ff:ff:ff:ff:ff";

		return generateMacAddress(min, max);
	}

	private static String generateMacAddress(String min, String max) {
		String[] mac1 = min.split(":");
		String[] mac2 = max.split(":");

		StringBuilder ret = new StringBuilder();
		int intMac1, intMac2, intNewMac;
		Random rand = new Random();

		for(int i=0; i < 6; i++){
			intMac1 = Integer.valueOf(mac1[i], 16);
			intMac2 = Integer.valueOf(mac2[i], 16);

			// nextInt's bound is exclusive, so the +1 makes max inclusive. For 00..ff this is
			// nextInt(256) + 0, giving 0..255; for ff..ff it is nextInt(1) + 255, always 255.
			intNewMac = rand.nextInt(intMac2 - intMac1 + 1) + intMac1;
			// Two lowercase hex digits joined by colons, so the result matches
			// MAC_ADDRESS_REG_EXPRESSION.
			ret.append(String.format("%02x", intNewMac));

			if( i != 5) ret.append(":");
		}
		return ret.toString();
	}

	/**
	 * Makes up to six attempts, sleeping 100, 200, 400, 800, 1600 and 3200 ms after failed ones,
	 * so it can block for over six seconds. Callers on the UI thread should use
	 * loadMacAddressFromDevice.
	 */
	static String getMacAddressFromDevice(Context context) {
		String macAddress = null;
		boolean isSwitch = false;
		String FOUND_A_MACKA = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";

		// Retry with doubling delay; Wi-Fi is switched on temporarily if it was off
		for ( int i = 1; i <= 32; i *= 2) {

			try {
				macAddress = getMacAddrByWifiManager(context);

				if (macAddress == null || !macAddress.matches(FOUND_A_MACKA)) {
					try {
						// The Wi-Fi decision is made only on the first failure. If Wi-Fi is off it
						// is turned on and retried; if it is already on, an invalid MAC is taken
						// as final and the loop stops.
						if (i == 1 && !isWifiOn(context)){
							isSwitch = true;
							setWifiMode(context, true);
						} else if ( i == 1 && isWifiOn(context) ){
							Log.e(TAG, "Fail to get MAC Address cause of unknown error.");
							break;
						}

						Thread.sleep(RETRY_INIT_MILLI_SEC * i);
						continue;
					} catch (InterruptedException e) {
						Log.e(TAG, "Fail to retry to get MAC Address.");
						break;
					} catch (Exception e) {
						Log.e(TAG, "Fail to set enable wifi.");
						break;
					}
				} else {
					// A valid MAC is saved encrypted before returning. Wi-Fi is switched back off
					// only if this call turned it on.
					saveMacAddressToFile(context, macAddress);

					if ( isSwitch ) setWifiMode(context, false);

					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Fail to get MAC Address.");
				break;
			}
		}

		return macAddress;
	}

	/**
	 * SHA-1 yields 20 bytes. Byte k is XORed with byte k + 10, and each result is written as two
	 * lowercase hex digits, giving exactly 20 characters. E.g. 0x3A ^ 0xF0 = 0xCA gives "ca".
	 */
	public static String encryptByteArrayTo20Chars(byte[] plane) {
		try {
			StringBuilder sb = new StringBuilder();
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");

			byte[] digest = md.digest(plane);
			int i = 0;

			// Fold the 20-byte SHA-1 digest into 10 bytes by XOR, as 20 hex chars
			for (i = 0; i < 10; i++) {
				int h = digest[i];
				int l = digest[i + 10];
				// Java bytes are signed, so values are shifted to 0..255; e.g. -16 becomes 240.
				if (h < 0)
					h += 256;
				if (l < 0)
					l += 256;
				int hl = h ^ l;
				// Writing the high and low nibbles separately keeps leading zeros, so 0x05 becomes
				// "05" and not "5".
				sb.append(Integer.toHexString(hl >> 4)).append(Integer.toHexString(hl & 0xf));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The MessageDigest specification requires every Java platform to provide SHA-1.
			throw new InternalError("SHA-1 not supported");
		}
	}

	/**
	 * Checks only the internal device-info file; any exception during the check reports false.
	 */
	static boolean existFile(Context context){
		File internalFile = context.getFileStreamPath(DEVICE_INFO_FILE);
		boolean exists = false;
		try {
			if(internalFile.exists())
				exists = true;
		} catch (Exception e) {
			Log.e(TAG, "Fail to check existFile.");
		}
		return exists;
	}

	/**
	 * Decrypts the first line with the shared seed. Any failure, including a missing file or a
	 * failed decryption, returns null. The result is not validated here; getMacAddress does that.
	 */
	static String getStringFromFile(Context ctx) {
		String strLine = null;
		BufferedReader br = null;
		FileInputStream fis = null;
		try {
			fis = ctx.openFileInput(DEVICE_INFO_FILE);
			br = new BufferedReader(new InputStreamReader(fis));

			strLine = AES128.decrypt(ENCRYPTION_SEED, br.readLine());

		} catch (Exception e) {
			Log.w(TAG, "Fail to read file.");
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException ioe) {
				Log.e(TAG, "Fail to close file stream.");
			}
		}

		Log.d(TAG, "Finished file reading.");
		return strLine;
	}

	static String getTmpDeviceIdFromExternalFile() {
		String strLine = null;

		// The literal "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state
		// means no external ID.
		if (!"mounted".equalsIgnoreCase(Environment.getExternalStorageState())) {
			return null;
		}

		File file = new File(Environment.getExternalStorageDirectory(), EXTERNAL_DEVICEID_FILE);
		BufferedReader br = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(fis));

			strLine = br.readLine();

		} catch (Exception e) {
			Log.w(TAG, "Fail to read file." + e.getMessage());
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException ioe) {
				Log.e(TAG, "Fail to close file stream.");
			}
		}

		Log.d(TAG, "Finished file reading.");
		return strLine;
	}
	/*
	 * 내부에 MAC Address 저장 파일을 작성함.
	 */
	static void saveMacAddressToFile(Context context, String str){

		// Success or failure is only logged, so callers cannot tell whether the MAC was persisted.
		if (writeToFile(context, str)) {
			Log.d(TAG, "Success to save device info file");
		} else {
			Log.e(TAG, "Fail to save device info file");
		}
	}

	/**
	 * FileWriter without append mode replaces the whole file. The encrypted text is written as a
	 * single line with no newline, which is what getStringFromFile reads back with readLine.
	 */
	private static boolean writeToFile(Context context, String content) {
		File internalFile = context.getFileStreamPath(DEVICE_INFO_FILE);

		boolean result = false;
		FileWriter fw = null;

		try {
			fw = new FileWriter(internalFile);
			fw.append(AES128.encrypt(ENCRYPTION_SEED, content));

			fw.flush();
			fw.close();

			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Fail to write file.");
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException ioe) {
				Log.e(TAG, "Fail to close file stream.");
			}
		}

		return result;
	}
	
	/**
	 * Writes the ID as plain text, creating the file if needed. Returns false when storage is not
	 * mounted or when any exception occurs, such as a missing storage permission.
	 */
	private static boolean writeToExternalStorage(String content) {
		boolean result = false;
		FileWriter fw = null;

		try {
			String sdcardState = Environment.getExternalStorageState();
			if (!"mounted".equalsIgnoreCase(sdcardState)) {
				Log.d(TAG, "writeToExternalStorage : no mount" + sdcardState);
				return result;
			}

			File externalFile = new File(Environment.getExternalStorageDirectory(), EXTERNAL_DEVICEID_FILE);
			if (!externalFile.exists()) {
				externalFile.createNewFile();
			}

			fw = new FileWriter(externalFile);
			fw.append(content);

			fw.flush();
			fw.close();

			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Fail to write file." + e.getMessage());
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException ioe) {
				Log.e(TAG, "Fail to close file stream.");
			}
		}

		return result;
	}


	/**
	 * Exceptions from the system service propagate to the caller, where getMacAddressFromDevice's
	 * catch ends the retries.
	 */
	private static void setWifiMode(Context context, boolean isEnabled) throws Exception {
		WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		wManager.setWifiEnabled(isEnabled);
		Log.d(TAG, "Enable WifiMode : " + isEnabled);

		return;
	}

	private static boolean isWifiOn(Context context) throws Exception {
		WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		return wManager.isWifiEnabled();
	}

	private static String getMacAddrByWifiManager(Context context) throws Exception {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String macAddr = null;

		if( wifiInfo != null && wifiInfo.getMacAddress() != null ) macAddr = wifiInfo.getMacAddress();
		Log.d(TAG, "MAC Address : " + macAddr);

		// Every character other than a hex digit or colon becomes a colon, e.g.
		// "aa-bb-cc-dd-ee-ff" becomes "aa:bb:cc:dd:ee:ff". The result is null when there is no
		// connection info or MAC.
		if(macAddr != null) return macAddr.replaceAll("[^0-9a-fA-F:]", ":");
		else return macAddr;
	}

	/**
	 * Returns null when the read throws. Only the lookup is guarded; the service cast happens
	 * outside the try.
	 */
	public static String getPhoneNumber(Context context) {

		Log.d(TAG, "getPhoneNumber");
		TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String myPhoneNumber = null;

		try {
			myPhoneNumber = systemService.getLine1Number();
			Log.d(TAG, "myPhoneNumber="+ myPhoneNumber);
		} catch (Exception e){
			Log.d(TAG, ""+ e);
		}

		return myPhoneNumber;
	}
}
