/*
 * Sets up push messaging when the application process starts. A local receiver for the "push_reg"
 * action copies each broadcast's "channel" and "regid" extras into fields that getNotifyChannel
 * and getNotifyRegId return; both stay null until the first such broadcast. Push registration with
 * the MiPush client runs only in the main process, after the receiver is in place, and onTerminate
 * unregisters the receiver.
 */
package com.brivilio.SchoolFantasy;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class App extends Application  {
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    
    public static final String TAG = "mipush";
    
    private BroadcastReceiver mLocalReceive;
    
    private String mNotifyChannel;
    
    private String mNotifyRegId;
    
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter tIntent = new IntentFilter();
        tIntent.addAction("push_reg");
        mLocalReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 获取消息内容
                mNotifyChannel = intent.getStringExtra("channel");
                mNotifyRegId = intent.getStringExtra("regid"); 
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceive, tIntent);

        if (Build.BRAND.equals("HUAWEI")) {
            
        }
        // Application.onCreate runs once in each process of the app, so push registration is
        // limited to the main process.
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);

        }    
    }
    
    @Override
    public void onTerminate() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceive);
        super.onTerminate();
    }
    
    /**
     * True only when the running-process entry with this process id has exactly the package name,
     * which is the main process's name; other processes of the app yield false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
    
    public String getNotifyChannel() {
        return mNotifyChannel;
    }
    
    public String getNotifyRegId() {
        return mNotifyRegId;
    }
}
