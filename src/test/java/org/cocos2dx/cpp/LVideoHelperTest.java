/*
 * Drives LVideoHelper through callAction as native code would, against a shadowed MediaPlayer and
 * the activity NativeGame starts. Each video is addressed by the index CREATE or PRELOAD returns.
 * Its events come back through NativeGame.drain as "video <index> <Event ordinal>". The tests
 * cover playback and pausing, seeking, speed and buffering. They also cover reloading a file that
 * will not open, reusing and hiding preloaded videos, and moving the video view across pause,
 * rotation and a second activity. The surface is never created by the host on its own, so
 * showSurface fires it by hand.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.LVideoHelper.Action;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LVideoHelperTest.HostMediaPlayer.class)
public class LVideoHelperTest {
    /** The host's player, which also keeps the playback speed (the host's own has none). */
    @Implements(MediaPlayer.class)
    public static class HostMediaPlayer extends ShadowMediaPlayer {
        /**
         * Holds the speed given to setPlaybackParams so the test can read it back. Being static,
         * it carries over from one test to the next.
         */
        static PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams newParams) {
            params = newParams;
        }
    }

    /**
     * y, width and height are fixed at 20, 300 and 200, while x carries each action's number.
     * SET_VIDEO_RECT uses it as the left margin (10), SET_SPEED as a percentage (150 gives 1.5×)
     * and SEEK_TO as milliseconds (1000). CREATE and PRELOAD pass index 0.
     */
    private static int call(Action action, int index, int x, String url) {
        return LVideoHelper.callAction(index, action.ordinal(), x, 20, 300, 200, url);
    }

    private static MediaInfo media(String url) {
        // Registers a 5000 ms clip with no preparation delay for the URL, so the player can open
        // it and GET_DURATION gives 5000.
        MediaInfo info = new MediaInfo(5000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), info);
        return info;
    }

    static FrameLayout layout(AppActivity activity) {
        // The frame layout is the first child of the content view, and the video view is child 0
        // of it.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The host creates the surface of the activity's video view, as Android does. */
    static SurfaceView showSurface(AppActivity activity) {
        // Fires surfaceCreated on every callback registered with the holder, because the shadow
        // never creates the surface by itself.
        SurfaceView view = (SurfaceView) layout(activity).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return view;
    }

    /** A video that plays: created, placed, its surface shown, prepared and started. */
    private static int playing(AppActivity activity, String url) throws Exception {
        int index = call(Action.CREATE, 0, 0, url);
        call(Action.SET_VIDEO_RECT, index, 10, null);
        // Clears what creation and placement reported, so callers see only the events from showing
        // the surface onward.
        NativeGame.drain();
        showSurface(activity);
        call(Action.PREPARE, index, 0, null);
        call(Action.START, index, 0, null);
        return index;
    }

    private static List<String> events(int index, Event... events) {
        List<String> calls = new ArrayList<>();
        for (Event event : events) {
            // Builds the expected drain strings, one per event, in the order given.
            calls.add("video " + index + " " + event.ordinal());
        }
        return calls;
    }

    /** LMediaPlayer's events, in their order. */
    enum Event { PREPARING, PREPARED, PAUSED, STARTED, COMPLETED, ERROR, SEEKING, SEEKCOMPLETED, B1, B2, START, PAUSE }

    @Test
    public void play() throws Exception {
        AppActivity activity = NativeGame.start();
        media("file:///videos/a.mp4");
        int index = playing(activity, "file:///videos/a.mp4");

        assertTrue(index >= 1);
        // SET_VIDEO_RECT with x 10 puts the view at left margin 10 and top margin 20.
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) layout(activity).getChildAt(0).getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        // The expected order is PREPARING, the START request, PREPARED, then a seek wrapped around
        // STARTED.
        assertEquals(events(index, Event.PREPARING, Event.START, Event.PREPARED, Event.SEEKING, Event.STARTED,
                Event.SEEKCOMPLETED), NativeGame.drain());
        assertEquals(1, call(Action.IS_PLAYING, index, 0, null));
        assertEquals(1, call(Action.IS_START, index, 0, null));
        assertEquals(5000, call(Action.GET_DURATION, index, 0, null));
    }

    @Test
    public void control() throws Exception {
        AppActivity activity = NativeGame.start();
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the created MediaPlayer so its buffering listener can be called by hand below.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        media("file:///videos/a.mp4");
        int index = playing(activity, "file:///videos/a.mp4");
        NativeGame.drain();

        call(Action.PAUSE, index, 0, null);
        assertEquals(events(index, Event.PAUSE, Event.PAUSED), NativeGame.drain());
        assertEquals(0, call(Action.IS_PLAYING, index, 0, null));
        // Speed 150 becomes 1.5× on the player, as read back from HostMediaPlayer.params after the
        // next START.
        call(Action.SET_SPEED, index, 150, null);
        call(Action.START, index, 0, null);
        assertEquals(events(index, Event.START, Event.STARTED), NativeGame.drain());
        assertEquals(1.5f, HostMediaPlayer.params.getSpeed(), 0.001);
        assertEquals(1, call(Action.CAN_SET_SEPPD, index, 0, null));

        call(Action.SEEK_TO, index, 1000, null);
        assertEquals(events(index, Event.SEEKING, Event.SEEKCOMPLETED), NativeGame.drain());
        assertEquals(1000, call(Action.GET_CURRENT_POSITION, index, 0, null));

        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(player[0], "mOnBufferingUpdateListener");
        // The reported percent depends on the sequence. After 5 then 100 it reads 5, and after 40
        // then 100 it reads 100.
        buffering.onBufferingUpdate(player[0], 5);
        buffering.onBufferingUpdate(player[0], 100);
        assertEquals(5, call(Action.GET_BUFFER_PERCENT, index, 0, null));
        buffering.onBufferingUpdate(player[0], 40);
        buffering.onBufferingUpdate(player[0], 100);
        assertEquals(100, call(Action.GET_BUFFER_PERCENT, index, 0, null));

        // SET_VISIBLE with 0 pauses a playing video and reports PAUSE, then PAUSED.
        call(Action.SET_VISIBLE, index, 0, null);
        assertEquals(events(index, Event.PAUSE, Event.PAUSED), NativeGame.drain());
        call(Action.START, index, 0, null);
        // Idling five seconds plays the 5000 ms clip to its end, so COMPLETED follows and the
        // position reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(events(index, Event.START, Event.STARTED, Event.COMPLETED), NativeGame.drain());
        assertEquals(0, call(Action.GET_CURRENT_POSITION, index, 0, null));
        // Starting after completion restarts from 0, so a seek wraps around STARTED.
        call(Action.START, index, 0, null);
        assertEquals(events(index, Event.START, Event.SEEKING, Event.STARTED, Event.SEEKCOMPLETED), NativeGame.drain());
        assertEquals(0, call(Action.GET_CURRENT_POSITION, index, 0, null));
    }

    @Test
    public void unopenableVideoIsReloadedTwiceThenFails() throws Exception {
        AppActivity activity = NativeGame.start();
        int[] players = new int[1];
        // Counts created players: 3 means the first attempt plus two reloads.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players[0]++);
        String url = "file:///videos/missing.mp4";
        // Makes setDataSource throw for this URL, so every load fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(url)), new IOException("missing"));

        int index = call(Action.CREATE, 0, 0, url);
        call(Action.SET_VIDEO_RECT, index, 10, null);
        // Failing loads report nothing while the video is created and placed.
        assertEquals(Collections.emptyList(), NativeGame.drain());
        assertEquals(3, players[0]);
        // The last error reads 1, with code 0 and extra -1.
        assertEquals(1, call(Action.GET_LAST_ERROR, index, 0, null));
        assertEquals(0, call(Action.GET_LAST_ERROR_CODE, index, 0, null));
        assertEquals(-1, call(Action.GET_LAST_ERROR_EXTRA, index, 0, null));

        call(Action.START, index, 0, null);
        // A START on the failed video reports START and then ERROR.
        assertEquals(events(index, Event.START, Event.ERROR), NativeGame.drain());
    }

    @Test
    public void preloadReuseAndRemove() throws Exception {
        AppActivity activity = NativeGame.start();
        media("file:///videos/a.mp4");
        // PRELOAD returns an index like CREATE, but its prepare reports no events.
        int a = call(Action.PRELOAD, 0, 0, "file:///videos/a.mp4");
        call(Action.SET_VIDEO_RECT, a, 10, null);
        NativeGame.drain();
        showSurface(activity);
        call(Action.PREPARE, a, 0, null);
        assertEquals(Collections.emptyList(), NativeGame.drain());

        // CREATE with a URL already preloaded returns that video's index instead of a new one.
        assertEquals(a, call(Action.CREATE, 0, 0, "file:///videos/a.mp4"));
        call(Action.START, a, 0, null);
        assertEquals(events(a, Event.START, Event.SEEKING, Event.STARTED, Event.SEEKCOMPLETED), NativeGame.drain());

        // Creating another video gives a higher index, and afterwards the old one reports duration
        // 0 and is not started.
        int b = call(Action.CREATE, 0, 0, "file:///videos/b.mp4");
        assertTrue(b > a);
        assertEquals(0, call(Action.GET_DURATION, a, 0, null));
        assertEquals(0, call(Action.IS_START, a, 0, null));
        call(Action.REMOVE, b, 0, null);
        NativeGame.drain();
        View view = layout(activity).getChildAt(0);
        // REMOVE moves the shared video view off screen to left margin 4000, and the next
        // SET_VIDEO_RECT brings it back to 10.
        assertEquals(4000, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        call(Action.SET_VIDEO_RECT, b, 10, null);
        NativeGame.drain();
        assertEquals(10, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);
    }

    @Test
    public void followsTheActivity() throws Exception {
        ActivityController<AppActivity> first = NativeGame.start(null);
        media("file:///videos/a.mp4");
        int index = playing(first.get(), "file:///videos/a.mp4");
        NativeGame.drain();

        // Activity pause and resume are forwarded to the playing video as PAUSE then PAUSED, and
        // START then STARTED.
        first.pause();
        assertEquals(events(index, Event.PAUSE, Event.PAUSED), NativeGame.drain());
        first.resume();
        assertEquals(events(index, Event.START, Event.STARTED), NativeGame.drain());

        View before = layout(first.get()).getChildAt(0);
        Configuration turned = new Configuration(first.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change replaces the video view with a new one in the same layout.
        first.configurationChange(turned);
        NativeGame.drain();
        assertNotSame(before, layout(first.get()).getChildAt(0));

        // A second activity takes the video view away from the first. START then shows it as a
        // SurfaceView in the new layout.
        ActivityController<AppActivity> second = NativeGame.start(null);
        assertEquals(0, layout(first.get()).getChildCount());
        call(Action.START, index, 0, null);
        NativeGame.drain();
        assertTrue(layout(second.get()).getChildAt(0) instanceof SurfaceView);

        second.destroy();
        // After the second activity is destroyed, REMOVE still accepts the existing index, but
        // CREATE returns 0 because no activity is attached.
        assertEquals(1, call(Action.REMOVE, index, 0, null));
        assertEquals(0, call(Action.CREATE, 0, 0, "file:///videos/b.mp4"));
    }
}
