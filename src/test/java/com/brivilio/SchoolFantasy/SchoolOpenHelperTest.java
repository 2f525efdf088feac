/*
 * Drives SchoolOpenHelper's login, openapp, isInstalled and pay against a game activity. The
 * activity is launched with an intent whose "from" and "data" extras act as launch data. Each call
 * either reports back toward native code, checked as "login …" or "pay …" strings from
 * NativeGame.drain, or starts the target app's activity. The target app exists only after
 * NativeGame.installApp registers it. Started intents are read from the shadow activity's queues
 * of normal and for-result starts.
 */
package com.brivilio.SchoolFantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SchoolOpenHelperTest {
    private static final String PKG = "com.noahedu.school";
    private static final String ACT = "com.noahedu.school.LoginActivity";

    /**
     * Launches the game with from=school and the given data. It returns the shadow so later starts
     * of other activities can be inspected.
     */
    private ShadowActivity game(String data) {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "school").putExtra("data", data);
        return shadowOf(NativeGame.start(launch).get());
    }

    @Test
    public void loginWithLaunchData() throws Exception {
        game("{\"token\":\"t1\"}");
        // The launch data carries a token, so login answers at once with return value 1 and code
        // 0. It reports the launch JSON with "status":0 added, and no other app is opened.
        assertEquals(1, SchoolOpenHelper.login("school", PKG, ACT, "{}", 0, 1));
        assertEquals(Collections.singletonList("login 0 school {\"token\":\"t1\",\"status\":0}"), NativeGame.drain());
    }

    @Test
    public void loginWithoutTokenFallsThroughToTheLoginApp() throws Exception {
        ShadowActivity game = game("{\"user\":\"u\"}");
        // Without a token, mode 1 returns 0 and reports nothing. Mode 3 with the app not installed
        // returns 1 and reports code 1 with an error message.
        assertEquals(0, SchoolOpenHelper.login("school", PKG, ACT, "{}", 0, 1));
        assertEquals(1, SchoolOpenHelper.login("school", PKG, ACT, "{}", 0, 3));
        assertEquals(Collections.singletonList("login 1 类名不存在 "), NativeGame.drain());

        NativeGame.installApp(PKG, ACT);
        // Once the app is installed, mode 3 starts ACT as a new task and copies each JSON field as
        // a string extra: the number 2 arrives as "2".
        SchoolOpenHelper.login("other", PKG, ACT, "{\"k\":\"v\",\"n\":2}", 0, 3);
        NativeGame.drain();
        Intent sent = game.getNextStartedActivity();
        assertEquals(ACT, sent.getComponent().getClassName());
        assertEquals("v", sent.getStringExtra("k"));
        assertEquals("2", sent.getStringExtra("n"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sent.getFlags());

        // Mode 2 starts the activity for a result with request code 7 and from=SchoolFantasy. It
        // still does so when the JSON cannot be parsed.
        SchoolOpenHelper.login("school", PKG, ACT, "not json", 7, 2);
        NativeGame.drain();
        ShadowActivity.IntentForResult forResult = game.getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertEquals("SchoolFantasy", forResult.intent.getStringExtra("from"));
    }

    @Test
    public void openAppAndIsInstalled() throws Exception {
        ShadowActivity game = game("");
        assertEquals(0, SchoolOpenHelper.isInstalled(PKG));
        // The app is not installed, so openapp must start nothing.
        SchoolOpenHelper.openapp("school", PKG, ACT, "{}", 0);
        NativeGame.drain();
        assertNull(game.getNextStartedActivity());

        NativeGame.installApp(PKG, ACT);
        assertEquals(1, SchoolOpenHelper.isInstalled(PKG));
        SchoolOpenHelper.openapp("school", PKG, ACT, "x", 0);
        // When the app is installed, openapp starts its package without sending anything back
        // toward native code.
        assertEquals(Collections.emptyList(), NativeGame.drain());
        Intent sent = game.getNextStartedActivity();
        assertEquals(PKG, sent.getComponent().getPackageName());
        assertEquals("SchoolFantasy", sent.getStringExtra("from"));
    }

    @Test
    public void pay() throws Exception {
        ShadowActivity game = game("");
        SchoolOpenHelper.pay(PKG, ACT, "{\"order\":1}", "", 0);
        SchoolOpenHelper.pay("", ACT, "{\"order\":1}", "", 0);
        // Pay reports "pay 1 " both for an uninstalled package and for an empty package name.
        assertEquals(Arrays.asList("pay 1 ", "pay 1 "), NativeGame.drain());

        NativeGame.installApp(PKG, ACT);
        SchoolOpenHelper.pay(PKG, ACT, "{\"order\":1}", "", 3);
        NativeGame.drain();
        // An installed app is started for a result, with the order JSON passed unchanged in the
        // "data" extra.
        Intent sent = game.getNextStartedActivityForResult().intent;
        assertEquals("{\"order\":1}", sent.getStringExtra("data"));
        assertEquals("SchoolFantasy", sent.getStringExtra("from"));
    }
}
