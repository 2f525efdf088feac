/*
 * Checks App's push registration under Robolectric. In the main process, once the main looper has
 * run, exactly one MiPush receive broadcast goes out. Its "argument" extra must come back to App
 * as the reg id, with "mipush" as the channel. When the only running process is the app's
 * ":pushservice" process, running onCreate again must send no such broadcast.
 */
package com.brivilio.SchoolFantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Keeps only the broadcasts with MiPush's receive-message action, so other intents the app
     * sent do not change the counts.
     */
    private List<Intent> pushIntents() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.xiaomi.mipush.RECEIVE_MESSAGE".equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void pushRegistrationReachesApp() {
        // Runs pending main-looper work first, so any registration steps posted there, and the
        // local broadcast they cause, have completed.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = pushIntents();
        assertEquals(1, sent.size());
        String assigned = sent.get(0).getStringExtra("argument");
        assertNotNull(assigned);
        assertEquals(assigned, app.getNotifyRegId());
        assertEquals("mipush", app.getNotifyChannel());
    }

    @Test
    public void otherProcessDoesNotRegister() {
        // Uses this process's own pid, so App takes the current process to be the push-service
        // one.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":pushservice", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        // Drops the broadcasts from the application's first startup, so only those from the second
        // onCreate count.
        shadowOf(app).clearBroadcastIntents();

        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pushIntents().isEmpty());
    }
}
