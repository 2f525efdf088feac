/*
 * Checks that PafActivity and RhActivity each stay open after setup and start finishing once back
 * is pressed.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkActivitiesTest {
    @Test
    public void openUntilBack() {
        for (Class<? extends Activity> type : new Class[] {PafActivity.class, RhActivity.class}) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // setup has already resumed the activity, so if it were finishing here it would have
            // closed itself on start.
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
