/*
 * Starts the app under Robolectric as a device would, with Wi-Fi as the active network, and calls
 * a handful of the Java entry points that native code uses. It prints their results instead of
 * asserting them. NativeGame.start creates the activity, and NativeGame.drain hands back the calls
 * the Java side made toward the game since the previous drain. The first drain only clears startup
 * output, so the last line prints what the login call produced.
 */
package org.cocos2dx.cpp;

import android.net.ConnectivityManager;

import com.brivilio.SchoolFantasy.App;
import com.brivilio.SchoolFantasy.PlatformHelper;
import com.brivilio.SchoolFantasy.SchoolOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (App, then AppActivity) and plays the native game's part for a few
 * entry points, printing what comes back. Run: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The network type is set before the activity starts, so helpers that read it during
        // startup already see Wi-Fi; the full user agent then carries "Network/Wifi".
        NativeGame.setNetwork(ConnectivityManager.TYPE_WIFI);

        AppActivity activity = NativeGame.start();
        // Throws away what startup queued, so the final drain shows only the result of the login
        // call below.
        NativeGame.drain();
        System.out.println("activity:    " + AppActivity.getCurrentActivity().getLocalClassName());
        System.out.println("push regid:  " + app.getNotifyRegId() + " (" + app.getNotifyChannel() + ")");
        System.out.println("package:     " + PlatformHelper.getPackageName());
        System.out.println("version:     " + PlatformHelper.getVersion());
        System.out.println("user agent:  " + PlatformHelper.getFullUserAgent(0));
        // CREATE hands back the index of the new video; other tests expect it to be at least 1
        // while an activity is attached.
        System.out.println("video index: " + LVideoHelper.callAction(0, LVideoHelper.Action.CREATE.ordinal(),
                0, 0, 0, 0, "file:///sdcard/intro.mp4"));
        System.out.println("WeChat installed: " + SchoolOpenHelper.isInstalled("com.tencent.mm"));
        // Any answer this sends toward native code is queued and shows up in the next drain.
        SchoolOpenHelper.login("school", "com.noahedu.school", "com.noahedu.school.Login", "{}", 0, 2);
        System.out.println("native got:  " + NativeGame.drain());
        // Finishing lets the activity's lifecycle run to its end.
        activity.finish();
    }
}
