/*
 * Checks how DeviceInfoUtil and DeviceIdUtil derive and cache device identifiers: the MAC address,
 * the udid folded from the MAC and the telephony id, the push udid and the device id. Each of
 * these is read from a static field first, then from saved copies or the device. setUp clears the
 * three static caches by reflection, grants READ_PHONE_STATE, fixes a telephony id and a Wi-Fi MAC
 * and mounts external storage, so every test starts from the device values. The tests then remove
 * or change one source at a time and check which source wins and where the result is written back.
 */
package com.ixrorio.hsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ixrorio.hsp.ui.ResourceUtil;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest {
    /**
     * Lower case. The upper-case variants in the udid checks come from MAC.toUpperCase().
     */
    private static final String MAC = "0a:1b:2c:3d:4e:5f";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ResourceUtil.initialize(Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get());
        // The caches are static and outlive a test, so without clearing them a value from an
        // earlier test would be returned.
        forget(DeviceInfoUtil.class, "mMacAddress");
        forget(DeviceInfoUtil.class, "mPushDeviceId");
        forget(DeviceIdUtil.class, "mDeviceId");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        setWifiMac(MAC);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets a static field to null through reflection. The names must match the real fields, or
     * getDeclaredField throws NoSuchFieldException.
     */
    private static void forget(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private void setWifiMac(String mac) {
        // A new Wi-Fi MAC only shows up once mMacAddress is forgotten and no valid saved file
        // exists, as the MAC test shows.
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(mac);
    }

    @Test
    public void udidFoldsMacAndDeviceIdOrFails() throws Exception {
        // A fixed expected digest for a known input. The other udid checks compare against this
        // same method, so this line alone would catch a change in how bytes are folded to 20
        // characters.
        assertEquals("8ce84666856a1dba62a3", DeviceInfoUtil.encryptByteArrayTo20Chars("abc".getBytes()));
        assertTrue(DeviceInfoUtil.getDeviceUtilInstance() instanceof DeviceIdUtil);
        // The udid is the digest of the MAC followed by the telephony id, with the MAC in the
        // lower case the device reports.
        assertEquals(DeviceInfoUtil.encryptByteArrayTo20Chars((MAC + "356938035643809").getBytes()), DeviceInfoUtil.getUdid(app));
        // Passing true folds the upper-cased MAC instead.
        assertEquals(DeviceInfoUtil.encryptByteArrayTo20Chars((MAC.toUpperCase() + "356938035643809").getBytes()), DeviceInfoUtil.getUdid(app, true));
        assertEquals(DeviceInfoUtil.encryptByteArrayTo20Chars(MAC.toUpperCase().getBytes()), DeviceInfoUtil.getEncryptMacAddress(app, true));

        // With no cached MAC, no saved file and no Wi-Fi MAC there is nothing to fold, and getUdid
        // answers the literal FAIL rather than throwing.
        forget(DeviceInfoUtil.class, "mMacAddress");
        app.deleteFile("device_info.hsp");
        setWifiMac(null);
        assertEquals("FAIL", DeviceInfoUtil.getUdid(app));
    }

    @Test
    public void macAddressIsSavedEncryptedAndAMalformedOneIsRediscovered() throws Exception {
        app.deleteFile("device_info.hsp");
        // With no file present the first read comes from the device and writes the file.
        assertEquals(MAC, DeviceInfoUtil.getMacAddress(app));
        File saved = app.getFileStreamPath("device_info.hsp");
        String content = new BufferedReader(new FileReader(saved)).readLine();
        // The file holds the MAC encrypted with AES128 under the key string used here, not in
        // plain text.
        assertTrue(!content.contains(MAC));
        assertEquals(MAC, AES128.decrypt("hspclient1234", content));

        // The saved file wins over the device once the memory is gone.
        forget(DeviceInfoUtil.class, "mMacAddress");
        setWifiMac("11:22:33:44:55:66");
        assertEquals(MAC, DeviceInfoUtil.getMacAddress(app));

        forget(DeviceInfoUtil.class, "mMacAddress");
        FileWriter writer = new FileWriter(saved);
        // A value that decrypts but is not shaped like a MAC is rejected, and the device MAC is
        // read instead.
        writer.write(AES128.encrypt("hspclient1234", "not a mac"));
        writer.close();
        assertEquals("11:22:33:44:55:66", DeviceInfoUtil.getMacAddress(app));

        app.deleteFile("device_info.hsp");
        // The test polls for up to five seconds, since the file may appear only after this call
        // returns. It then sleeps 100 ms more so a file that has just appeared is fully written
        // before it is read.
        DeviceInfoUtil.loadMacAddressFromDevice(app);
        long end = System.currentTimeMillis() + 5000;
        while (!saved.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals("11:22:33:44:55:66", AES128.decrypt("hspclient1234", new BufferedReader(new FileReader(saved)).readLine()));
    }

    @Test
    public void pushUdidComesFromMemoryPreferenceExternalFileThenANewUuid() throws Exception {
        // The external file is the third source for the push udid, after the memory cache and the
        // preference.
        File external = new File(Environment.getExternalStorageDirectory(), ".android.toast.system.id");
        external.delete();
        PreferenceUtil.savePreferenceWithPackg(app, "device_info.hsp", "from-preference");
        assertEquals("from-preference", DeviceInfoUtil.getPushUdid(app));
        PreferenceUtil.savePreferenceWithPackg(app, "device_info.hsp", "changed");
        // Cached after the first read, so a changed preference is not seen until mPushDeviceId is
        // cleared.
        assertEquals("from-preference", DeviceInfoUtil.getPushUdid(app));

        forget(DeviceInfoUtil.class, "mPushDeviceId");
        // An empty preference counts as missing, so the external file is read and then copied back
        // into the preference.
        PreferenceUtil.savePreferenceWithPackg(app, "device_info.hsp", "");
        FileWriter writer = new FileWriter(external);
        writer.write("from-external");
        writer.close();
        assertEquals("from-external", DeviceInfoUtil.getPushUdid(app));
        assertEquals("from-external", PreferenceUtil.getValPreferenceWithPackg(app, "device_info.hsp"));

        forget(DeviceInfoUtil.class, "mPushDeviceId");
        PreferenceUtil.savePreferenceWithPackg(app, "device_info.hsp", "");
        external.delete();
        // With every source empty a new id is made. It has 36 characters, the textual UUID form,
        // and is saved to both the preference and the external file.
        String created = DeviceInfoUtil.getPushUdid(app);
        assertEquals(36, created.length());
        assertEquals(created, PreferenceUtil.getValPreferenceWithPackg(app, "device_info.hsp"));
        assertEquals(created, new BufferedReader(new FileReader(external)).readLine());
    }

    @Test
    public void deviceIdComesFromMemoryTelephonyPreferenceThenPushUdid() throws Exception {
        assertEquals("356938035643809", DeviceInfoUtil.getDeviceId(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("other");
        // Cached in DeviceIdUtil.mDeviceId, so the changed telephony id is ignored.
        assertEquals("356938035643809", DeviceInfoUtil.getDeviceId(app));

        forget(DeviceIdUtil.class, "mDeviceId");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // With the cache cleared and no telephony id, the value comes from the DeviceId preference
        // saved by the first read.
        assertEquals("356938035643809", DeviceInfoUtil.getDeviceId(app));

        forget(DeviceIdUtil.class, "mDeviceId");
        // Emptying the DeviceId preference leaves the push udid as the last source, and that value
        // is then saved under DeviceId.
        PreferenceUtil.savePreferenceWithPackg("DeviceId", "");
        PreferenceUtil.savePreferenceWithPackg(app, "device_info.hsp", "push-udid");
        assertEquals("push-udid", DeviceInfoUtil.getDeviceId(app));
        assertEquals("push-udid", PreferenceUtil.getValPreferenceWithPackg("DeviceId"));
    }

    @Test
    public void otherDeviceFacts() {
        // The game UUID is the same on each call, while each guest UUID is new.
        assertEquals(DeviceInfoUtil.getGameUUID(), DeviceInfoUtil.getGameUUID());
        assertNotEquals(DeviceInfoUtil.getGuestUUID(), DeviceInfoUtil.getGuestUUID());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        assertEquals("01012345678", DeviceInfoUtil.getPhoneNumber(app));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Wi-Fi maps to wifi and mobile to 3g; with no active network the answer is unknown.
        assertEquals("wifi", DeviceInfoUtil.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("3g", DeviceInfoUtil.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("unknown", DeviceInfoUtil.getNetworkType(app));
    }
}
