/*
 * Stands in for the native side of the game in Robolectric tests. The shadow classes replace the
 * game helpers' native callbacks and the analytics calls with code that appends one text line to
 * calls. They also replace the WeChat SDK's API object with one that answers from weixinInstalled
 * and weixinAccepts and keeps each request in weixinRequests. start resets that shared static
 * state before building AppActivity. drain then runs the queued UI and GL work and hands back the
 * lines recorded so far. installApp and setNetwork shape the package manager and the connectivity
 * that the activity sees.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivilio.SchoolFantasy.SchoolOpenHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays the native game's part: records what reaches the native callbacks, and starts the game. */
public class NativeGame {
    /**
     * Lines added by the shadows, in call order. record and drain both lock on this list, so a
     * line added from another thread is either returned by the current drain or kept for the next
     * one.
     */
    public static final List<String> calls = new ArrayList<>();

    /** WeChat as the SDK sees it: installed or not, and the requests handed to it. */
    public static boolean weixinInstalled;
    /**
     * Returned by the shadowed sendReq; set it to false to make each request look refused, which
     * the share test expects to surface as error -100.
     */
    public static boolean weixinAccepts = true;
    /**
     * Every request passed to sendReq, in the order sent, refused ones included; tests read them
     * by index, so get(0) is the first request.
     */
    public static final List<BaseReq> weixinRequests = new ArrayList<>();

    /**
     * The static fields outlive a single test, so resetting them here keeps one test's calls and
     * WeChat settings from leaking into the next; setup then drives the activity through creation
     * to a resumed, visible state.
     */
    public static ActivityController<AppActivity> start(Intent intent) {
        calls.clear();
        weixinInstalled = false;
        weixinAccepts = true;
        weixinRequests.clear();
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /**
     * Starts without an intent and returns the activity itself rather than its controller.
     */
    public static AppActivity start() {
        return start(null).get();
    }

    /** Installs another app with a launch activity. */
    public static void installApp(String pkg, String activity) {
        ComponentName component = new ComponentName(pkg, activity);
        // ACTION_MAIN with CATEGORY_LAUNCHER is what a launch-intent lookup for the package
        // matches; without this filter the activity would be known but the app would have no
        // launch entry.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, launcher);
    }

    /** Puts the device on a connected network of that type, or on none for a type below 0. */
    public static void setNetwork(int type) {
        NetworkInfo info = null;
        // A negative type leaves info null, so the connectivity manager reports no active network
        // at all.
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
            // newInstance sets no type name, so one is filled in here; for example, setNetwork(1)
            // gives a connected network of type 1 named "type1".
            ReflectionHelpers.setField(info, "mTypeName", "type" + type);
        }
        Context host = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Runs what the UI thread and then the GL thread have queued; returns and clears the calls. */
    public static List<String> drain() throws InterruptedException {
        // The main looper is idled first because UI-thread work may itself queue work for the GL
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The GL executor in the engine activity has a single thread, so this latch counts down
        // only after every task queued before it has finished.
        AppActivity.getCurrentActivity().runOnGLThread(done::countDown);
        // The result of await is ignored: if the GL thread stalls, drain still returns after five
        // seconds with whatever has been recorded.
        done.await(5, TimeUnit.SECONDS);
        synchronized (calls) {
            List<String> copy = new ArrayList<>(calls);
            calls.clear();
            return copy;
        }
    }

    static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /**
     * Each native login or pay callback becomes one line, with the arguments joined by spaces.
     */
    @Implements(SchoolOpenHelper.class)
    public static class ShadowSchoolOpenHelper {
        @Implementation
        protected static void nativeExecuteLoginCallback(int errcode, String from, String data) {
            record("login " + errcode + " " + from + " " + data);
        }

        @Implementation
        protected static void nativeExecutePayCallback(int errcode, String data) {
            record("pay " + errcode + " " + data);
        }
    }

    @Implements(LVideoHelper.class)
    public static class ShadowLVideoHelper {
        @Implementation
        protected static void nativeExecuteVideoCallback(int videoIndex, int eventID) {
            record("video " + videoIndex + " " + eventID);
        }
    }

    /**
     * A null argument is printed as the word null; for example, a send answer with errCode 0, type
     * 2, extra "ok" and no content is recorded as "wx 0 2 ok null".
     */
    @Implements(WeixinHelper.class)
    public static class ShadowWeixinHelper {
        @Implementation
        protected static void nativeExecuteCallback(int errCode, int type, String extra, String content) {
            record("wx " + errCode + " " + type + " " + extra + " " + content);
        }

        @Implementation
        protected static void nativeExecutePayCallback(int errCode, int type, String extra) {
            record("wxpay " + errCode + " " + type + " " + extra);
        }
    }

    /**
     * Analytics calls are recorded rather than sent; a map is printed through its toString.
     */
    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        @Implementation
        protected static void onEvent(Context context, String eventId, Map<String, String> map) {
            record("onEvent " + eventId + " " + map);
        }

        @Implementation
        protected static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
            record("onEventValue " + eventId + " " + map + " " + value);
        }

        @Implementation
        protected static void onProfileSignIn(String userId) {
            record("onProfileSignIn " + userId);
        }
    }

    /**
     * The shadow is applied by class name; both install checks below answer from weixinInstalled,
     * so registration fails exactly when WeChat counts as not installed.
     */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    public static class ShadowWXApi {
        @Implementation
        protected boolean isWXAppInstalled() {
            return weixinInstalled;
        }

        @Implementation
        protected boolean registerApp(String appId) {
            return weixinInstalled;
        }

        /**
         * The request is kept even when weixinAccepts is false, so tests can inspect refused
         * requests too.
         */
        @Implementation
        protected boolean sendReq(BaseReq req) {
            weixinRequests.add(req);
            return weixinAccepts;
        }
    }
}
