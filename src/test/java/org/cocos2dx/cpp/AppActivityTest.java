/*
 * Follows one AppActivity from start to destroy. While it is alive it is the current activity,
 * PlatformHelper answers, and LVideoHelper's CREATE gives an index of at least 1. After pause,
 * stop and destroy, the current activity is null and CREATE returns 0, so the helpers no longer
 * hold the activity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivilio.SchoolFantasy.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsUpTheHelpersAndDestroyLetsGo() {
        ActivityController<AppActivity> game = NativeGame.start(null);
        AppActivity activity = game.get();

        assertSame(activity, AppActivity.getCurrentActivity());
        assertEquals("com.brivilio.SchoolFantasy", PlatformHelper.getPackageName());
        assertTrue(LVideoHelper.callAction(0, LVideoHelper.Action.CREATE.ordinal(), 0, 0, 0, 0, "a.mp4") >= 1);

        // Runs the lifecycle in device order, so onDestroy's detach and release steps run as they
        // do on a phone.
        game.pause().stop().destroy();
        assertNull(AppActivity.getCurrentActivity());
        assertEquals(0, LVideoHelper.callAction(0, LVideoHelper.Action.CREATE.ordinal(), 0, 0, 0, 0, "b.mp4"));
    }
}
