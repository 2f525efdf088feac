/*
 * Collects device, app and storage facts for the rest of the program through static methods. init
 * must run first with an Activity: it caches the package name, version name, the UMENG_CHANNEL
 * meta-data value, the Wi-Fi MAC, a device id and the screen size in static fields that the plain
 * getters return. Many other methods read the stored Activity, so they need init to have run and
 * release not to have cleared it. Toasts are posted as handler messages, and user details from
 * UserInfo and the per-install id are loaded once and kept for the process.
 */
package com.brivilio.SchoolFantasy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.noahedu.user.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

//平台版本实现类
public class PlatformHelper {
	/**
	 * Cached result of UserInfo.load, filled by the first noahGetUser call; a null result is not
	 * kept, so the next call loads again.
	 */
	private static UserInfo mNoahUser;

    public static String mResolution;
    public static String mChannelName;
    public static String mDeviceId;              //硬件NO
    public static String mMacAddress;
    public static String mVersion;
    public static String mPackageName;

    private static Activity mActivity;
	/**
	 * Handles what == 1 messages from toast by showing the text as a short toast on the stored
	 * Activity, and drops them once release has cleared it.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (mActivity != null)
					Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT)
							.show();
			}
		}
	};

	public static void init(Activity activity)
    {
        mActivity = activity;
        mPackageName = mActivity.getPackageName();
        // 版本
        try {
            mVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            mVersion = "unknow";
        }

        // 渠道
        try {
            PackageManager packageManager = mActivity.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        // The channel comes from the UMENG_CHANNEL meta-data entry; when it is
                        // absent mChannelName stays null and getFullUserAgent prints "null" for
                        // it.
                        Object channel = applicationInfo.metaData.get("UMENG_CHANNEL");
                        if (channel != null) {
                            mChannelName = channel.toString();
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // MAC地址
        WifiManager wifi = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        mMacAddress = wifi.getConnectionInfo().getMacAddress();
        if (mMacAddress == null)
            mMacAddress = "";
        // Placeholder addresses are turned into "" so callers see the same empty value for missing
        // and placeholder MACs.
        if (isPlaceholderMac(mMacAddress)) {
            mMacAddress = "";
        }

        // DeviceId
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        mDeviceId = tm.getDeviceId();
        // Without an IMEI the id falls back to the per-install UUID; getDeviceUUID can run here
        // because mActivity is already set.
        if (mDeviceId == null) {
            mDeviceId = getDeviceUUID();
        }

        //DisplayMetrics
        DisplayMetrics mDisplayMetrics = mActivity.getResources().getDisplayMetrics();
        // Width then height in pixels for the current orientation, e.g. "1080*1920" for a
        // 1080-wide, 1920-tall portrait display.
        mResolution = String.format("%d*%d",mDisplayMetrics.widthPixels,mDisplayMetrics.heightPixels);

    }

    /**
     * Clears the stored Activity only if it is the one passed in, so releasing an older Activity
     * after a newer one has called init leaves the newer one in place.
     */
    public static void release(Activity activity)
    {
        if (mActivity == activity)
        {
            mActivity = null;
        }
    }

    // toast
    public static void toast(String tip)
	{
		// Callers only post a message, so they need not be on the thread that owns the handler;
		// the toast is shown there.
		Message m = new Message();
		m.what = 1;
		m.obj = tip;
		PlatformHelper.handler.sendMessage(m);
	}

    public static String getVersion() {return mVersion; }
    public static String getPackageName() {return mPackageName; }


    /**
     * isTv == 1 uses the fixed name SchoolFantasyTv; any other value takes the last package
     * segment, e.g. com.brivilio.SchoolFantasy with version 1.2 on Android 9 gives
     * "SchoolFantasy/1.2 Webkit/1.0(Android 9; brand/model)".
     */
    public static String getUserAgent(int isTv){
        String userAgent = null;

        if(isTv == 1){
            userAgent = String.format("SchoolFantasyTv/%s Webkit/1.0(%s %s; %s/%s)",
                    getVersion(),
                    "Android", android.os.Build.VERSION.RELEASE,
                    Build.BRAND, android.os.Build.MODEL);
        }else{
            String packageName = mActivity.getPackageName();
            userAgent = String.format("%s/%s Webkit/1.0(%s %s; %s/%s)",
                    packageName.substring(packageName.lastIndexOf('.')+1),
                    getVersion(),
                    "Android", android.os.Build.VERSION.RELEASE,
                    Build.BRAND, android.os.Build.MODEL);
        }
        return userAgent;
    }

    /**
     * Appends resolution, network state and channel, e.g. "... Resolution/1080*1920 Network/Wifi
     * Channel/xyz"; needs init for the cached values.
     */
    public static String getFullUserAgent(int isTv){
        return String.format("%s Resolution/%s Network/%s Channel/%s",
                getUserAgent(isTv), getResolution(),
                getNetWorkStates(), getChannel());
    }

	
	public static String getNetWorkStates(){
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

        String states = "NONE";
        // "NONE" when no network is active and connected; every mobile subtype maps to "Mobile",
        // Wi-Fi to "Wifi", and any other type, such as Ethernet, to "UNKNOWN".
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            activeNetInfo.getTypeName().toLowerCase();
            switch (activeNetInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    states = "Mobile";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    states = "Wifi";
                    break;
                default:
                    states = "UNKNOWN";
                
            };
        }
        return states;
    }
    // 分辨率
    public static String getResolution() {return mResolution; }
    // 渠道
    public static String getChannel() {return mChannelName; }
    // 硬件NO: IMEI，取不到时为安装UUID
    public static String getDeviceId() { return mDeviceId; }
    // MAC地址
    public static String getMacAddress() { return mMacAddress; }
    // 平台版本
    public static String getPlatformVersion()
    {
        return Build.VERSION.RELEASE;
    }
    public static String getPlatformModel()
    {
        return Build.BRAND + "/" + android.os.Build.MODEL;
    }
    // 系统版本
    public static String getOs() {return "Android/" + android.os.Build.VERSION.RELEASE; }


    // Tv专用方法
    public static String getDeviceIdTv()
    {
        // WIFI: MAC address
        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        // Unlike init, reads the MAC afresh on each call and falls back to the install UUID
        // instead of "" when it is missing or a placeholder.
        String uuid = wifi.getConnectionInfo().getMacAddress();
        if ((uuid == null) || isPlaceholderMac(uuid))
            uuid = getDeviceUUID();
        return uuid;
    }
    // 取不到真实MAC时系统给出的占位值
    private static boolean isPlaceholderMac(String mac)
    {
        return mac.equals("02:00:00:00:00:00") || mac.equals("111111111111111") || mac.equals("00:00:00:00:00:00");
    }
    // 检查存储器是否可用
    private static boolean externalMemoryAvailable()
    {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }
    // 内部存储可用空间
    public static long getAvailableInternalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4,096,000; both are held as long before multiplying, so large volumes do not overflow
        // int.
        return availableBlocks*blockSize;
    }
    // 外部存储可用空间
    public static long getAvailableExternalMemorySize()
    {
        long size = 0;
        // Reports 0 when external storage is not mounted instead of querying its path.
        if (externalMemoryAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = availableBlocks*blockSize;
        }
        return size;
    }

    public static String getExternalCacheDir()
    {
        File dir = mActivity.getExternalCacheDir();
        // Gives "" rather than null when the directory is unavailable, for example when external
        // storage is not mounted.
        return null != dir ? dir.getAbsolutePath() : "";
    }
    public static String getExternalFilesDir()
    {
        File dir = mActivity.getExternalFilesDir(null);
        return null != dir ? dir.getAbsolutePath() : "";
    }
    // 指定路径的可用空间，路径不可用时为0
    public static long getSdcardMemorySize(String sdcardpath)
    {
        // getStatFs yields null for a path that StatFs cannot query, which this method reports as
        // 0 free bytes.
        StatFs stat = getStatFs(sdcardpath);
        if (stat == null)
        {
            return 0;
        }
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * 获取内置SD卡路径
     */
    public static String getSdcardPath() {
        if (mActivity == null) {
            return "";
        }

        StorageManager storageManager = (StorageManager) mActivity.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is not part of the public StorageManager API, so it is looked up by
            // reflection; the reflection exceptions caught below lead to the "" result.
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            getVolumePathsMethod.setAccessible(true);
            Object invoke = getVolumePathsMethod.invoke(storageManager);
            String directory = "";
            long maxSize = 0;
            // Picks the volume with the most free bytes, skipping unreadable paths and full
            // volumes; e.g. volumes with 2 GB and 10 GB free yield the 10 GB path, and on a tie
            // the earlier one stays because only a strictly larger size replaces it.
            for (int i = 0; i < ((String[]) invoke).length; i++) {
                // 如果storage不可用
                String path = ((String[]) invoke)[i];
                StatFs stat = getStatFs(path);
                if (stat == null) {
                    continue;
                }
                long availableBlocks = stat.getAvailableBlocks();
                long size = availableBlocks * stat.getBlockSize();
                if (size > 0){
                    if (size > maxSize) {
                        maxSize = size;
                        directory = path;
                    }
                }
            }
            // The chosen path is returned with a trailing slash; when no volume had free space
            // directory is still the initial "" and the method falls through to "".
            if (directory != "") {
                return directory + "/";
            }

        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static StatFs getStatFs(String sdcardpath) {
        try {
            // StatFs throws for a path it cannot query; the exception is logged and turned into
            // null for callers to skip.
            return new StatFs(sdcardpath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static UserInfo noahGetUser(){
    	if(mNoahUser == null)
    		mNoahUser = UserInfo.load(mActivity);
    	return mNoahUser;
    }
    
    public static String noahGetUID()
    {
    	UserInfo uUser = PlatformHelper.noahGetUser();
    	String nUid = "";
    	if (uUser != null)
    	{
    		nUid = uUser.getUID();
    	}
    	// Both a missing user and a null UID come back as "", so callers never receive null; the
    	// name and avatar getters below follow the same rule.
    	return (nUid == null) ? "" : nUid;
    }
    
    public static String noahGetName()
    {
    	UserInfo uUser = PlatformHelper.noahGetUser();
    	String nName = "";
    	if (uUser != null)
    	{
    		nName = uUser.getName();
    	}
    	return (nName == null) ? "" : nName;
    }
    
    public static String noahGetAvatarUri()
    {
    	UserInfo uUser = PlatformHelper.noahGetUser();
    	String nAvatarUri = "";
    	if (uUser != null && uUser.getAvatarUri() != null)
    	{
    		nAvatarUri = uUser.getAvatarUri().toString();
    	}
    	return (nAvatarUri == null) ? "" : nAvatarUri;
    }

	/**
	 * The id is a UUID kept in the INSTALLATION file in the app's private files directory, created
	 * on first use, so it stays the same across launches until app data is cleared; sID caches it
	 * for the process and any I/O failure is rethrown unchecked.
	 */
	public static String getDeviceUUID()
    {
        if (sID == null)
        {
            File installation = new File(mActivity.getFilesDir(), "INSTALLATION");
            try
            {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file, which holds the 36-character UUID text written by
        // writeInstallationFile.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Process-wide cache of the install id; null until getDeviceUUID first reads it.
     */
    private static String sID = null;

}
