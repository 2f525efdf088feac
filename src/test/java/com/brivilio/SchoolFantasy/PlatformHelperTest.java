/*
 * Checks PlatformHelper's device, app, network, storage and user queries after NativeGame.start
 * has created the activity. Each test first sets the system answers it needs through Robolectric
 * shadows: IMEI, Wi-Fi MAC, build brand and model, network type, file-system block counts, storage
 * volumes and shared preferences. It then compares the helper's strings or byte sizes with the
 * values those inputs should give. HostMediaPlayer plays no part here. Static helper state such as
 * sID can outlive a test, which is why one test resets it.
 */
package com.brivilio.SchoolFantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.cpp.NativeGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
    private final Application host = RuntimeEnvironment.getApplication();

    /**
     * Installs a WifiInfo with the given MAC as the Wi-Fi manager's connection info. Passing null
     * leaves the MAC unset.
     */
    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) host.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    public void deviceAndAppInfo() {
        // All shadow values are set before start, so they are in place when the activity's
        // onCreate runs PlatformHelper.init.
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        setMac("a4:50:46:00:00:01");
        ShadowBuild.setBrand("Noah");
        ShadowBuild.setModel("T1");
        NativeGame.start();

        assertEquals("1.0.0", PlatformHelper.getVersion());
        assertEquals("com.brivilio.SchoolFantasy", PlatformHelper.getPackageName());
        assertEquals("official", PlatformHelper.getChannel());
        assertEquals("860000000000001", PlatformHelper.getDeviceId());
        assertEquals("a4:50:46:00:00:01", PlatformHelper.getMacAddress());
        // With both an IMEI and a MAC present, the TV device id is expected to be the MAC.
        assertEquals("a4:50:46:00:00:01", PlatformHelper.getDeviceIdTv());
        assertEquals("400*600", PlatformHelper.getResolution());
        assertEquals("15", PlatformHelper.getPlatformVersion());
        assertEquals("Noah/T1", PlatformHelper.getPlatformModel());
        // getOs is expected to be "Android/" followed by the same value getPlatformVersion
        // returns.
        assertEquals("Android/15", PlatformHelper.getOs());
    }

    @Test
    public void installationIdStandsInForMissingImeiAndMac() throws Exception {
        // Clears the static sID, so this test cannot pick up a value left by an earlier test in
        // the same JVM.
        ReflectionHelpers.setStaticField(PlatformHelper.class, "sID", null);
        // 02:00:00:00:00:00 is the MAC Android reports when the real one is hidden; getMacAddress
        // must turn it into an empty string.
        setMac("02:00:00:00:00:00");
        NativeGame.start();

        assertEquals("", PlatformHelper.getMacAddress());
        String id = PlatformHelper.getDeviceUUID();
        // The id must be written to the file INSTALLATION in the app's files directory, so it
        // survives restarts.
        assertEquals(id, new String(Files.readAllBytes(new File(host.getFilesDir(), "INSTALLATION").toPath())));
        // With no IMEI and no usable MAC, the device id, a second getDeviceUUID call and the TV id
        // must all return that same stored id.
        assertEquals(id, PlatformHelper.getDeviceId());
        assertEquals(id, PlatformHelper.getDeviceUUID());
        assertEquals(id, PlatformHelper.getDeviceIdTv());
        // A missing MAC, not just the hidden one, must also fall back to the installation id.
        setMac(null);
        assertEquals(id, PlatformHelper.getDeviceIdTv());
    }

    @Test
    public void userAgents() {
        NativeGame.setNetwork(ConnectivityManager.TYPE_WIFI);
        NativeGame.start();

        // Argument 1 selects the "SchoolFantasyTv" prefix and 0 the "SchoolFantasy" prefix. Both
        // go on with the version and the same Webkit and Android part.
        assertTrue(PlatformHelper.getUserAgent(1).startsWith("SchoolFantasyTv/1.0.0 Webkit/1.0(Android 15; "));
        assertTrue(PlatformHelper.getUserAgent(0).startsWith("SchoolFantasy/1.0.0 Webkit/1.0(Android 15; "));
        // The full agent is the short one plus Resolution, Network and Channel fields in that
        // order; for example "... Resolution/400*600 Network/Wifi Channel/official".
        assertEquals(PlatformHelper.getUserAgent(0) + " Resolution/" + PlatformHelper.getResolution()
                + " Network/Wifi Channel/official", PlatformHelper.getFullUserAgent(0));
    }

    @Test
    public void networkStates() {
        NativeGame.start();
        // -1 is expected to read as no network, giving "NONE".
        NativeGame.setNetwork(-1);
        assertEquals("NONE", PlatformHelper.getNetWorkStates());
        NativeGame.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("Wifi", PlatformHelper.getNetWorkStates());
        // TYPE_MOBILE_HIPRI must count as "Mobile", not only TYPE_MOBILE. Ethernet fits neither
        // group and must give "UNKNOWN".
        NativeGame.setNetwork(ConnectivityManager.TYPE_MOBILE_HIPRI);
        assertEquals("Mobile", PlatformHelper.getNetWorkStates());
        NativeGame.setNetwork(ConnectivityManager.TYPE_ETHERNET);
        assertEquals("UNKNOWN", PlatformHelper.getNetWorkStates());
    }

    @Test
    public void toastShowsOnTheActivity() {
        NativeGame.start();
        PlatformHelper.toast("hello");
        // The toast is expected to be shown through the main looper, so the looper is idled before
        // the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storage() {
        NativeGame.start();
        // registerStats takes total, free and available block counts. The expected size uses the
        // available count, 40 × BLOCK_SIZE, not the 50 free blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, PlatformHelper.getAvailableInternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted the size must be 0, whatever stats are registered.
        assertEquals(0, PlatformHelper.getAvailableExternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 30);
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, PlatformHelper.getAvailableExternalMemorySize());
        assertEquals(host.getExternalCacheDir().getAbsolutePath(), PlatformHelper.getExternalCacheDir());
        assertEquals(host.getExternalFilesDir(null).getAbsolutePath(), PlatformHelper.getExternalFilesDir());

        File sdcard = new File(host.getFilesDir(), "sdcard");
        sdcard.mkdirs();
        ShadowStatFs.registerStats(sdcard, 100, 50, 20);
        // Adds a mounted removable volume at the sdcard folder. getSdcardPath must return its path
        // with a trailing "/", and its size must be 20 available blocks × BLOCK_SIZE.
        shadowOf((StorageManager) host.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", sdcard, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        assertEquals(sdcard.getPath() + "/", PlatformHelper.getSdcardPath());
        assertEquals(20L * ShadowStatFs.BLOCK_SIZE, PlatformHelper.getSdcardMemorySize(sdcard.getPath()));
        // A path with no file system behind it must give 0, not an error.
        assertEquals(0, PlatformHelper.getSdcardMemorySize("/no/such/path"));
    }

    @Test
    public void noahUser() {
        NativeGame.start();
        // Before the noah_user preferences hold anything, each field reads as an empty string,
        // never null.
        assertEquals("", PlatformHelper.noahGetUID());
        assertEquals("", PlatformHelper.noahGetName());
        assertEquals("", PlatformHelper.noahGetAvatarUri());

        // commit writes synchronously, so the reads right below already see the new uid, name and
        // avatar.
        host.getSharedPreferences("noah_user", Context.MODE_PRIVATE).edit()
                .putString("uid", "u7").putString("name", "Lin").putString("avatar", "content://noah/7").commit();
        assertEquals("u7", PlatformHelper.noahGetUID());
        assertEquals("Lin", PlatformHelper.noahGetName());
        assertEquals("content://noah/7", PlatformHelper.noahGetAvatarUri());
    }
}
