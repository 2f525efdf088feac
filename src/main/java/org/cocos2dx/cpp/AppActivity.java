/*
 * Ties the game's helpers to the activity lifecycle. On create it records itself as the current
 * activity and initialises PlatformHelper, StatHelper and the video helper with its frame layout.
 * Pause, resume and configuration changes go on to LVideoHelper. On destroy the helpers are
 * released in the reverse order of their setup, before the parent class tears down.
 */
package org.cocos2dx.cpp;

import android.content.res.Configuration;
import android.os.Bundle;

import com.brivilio.SchoolFantasy.PlatformHelper;
import com.brivilio.SchoolFantasy.StatHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The live instance is what the helpers reach through getCurrentActivity.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Static, so helpers reached from native code can find the activity without a reference. It is
     * null before the first onCreate and after the current instance is destroyed.
     */
    private static AppActivity sCurrentActivity;

    public static AppActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
        PlatformHelper.init(this);
        StatHelper.init(this);
        // mFrameLayout is passed only after super.onCreate, where the parent class sets it up.
        LVideoHelper.attachActivity(this, mFrameLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LVideoHelper.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LVideoHelper.onActivityResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LVideoHelper.onActivityChange();
    }

    @Override
    protected void onDestroy() {
        LVideoHelper.detachActivity(this);
        StatHelper.destory(this);
        PlatformHelper.release(this);
        // The check keeps a newer instance. If a second activity was created before this one is
        // destroyed, the field already points at it and must not be cleared.
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }
}
