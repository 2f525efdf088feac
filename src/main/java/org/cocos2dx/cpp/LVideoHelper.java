/*
 * Connects native engine calls to a set of LMediaPlayer objects keyed by integer index, all held
 * by one shared instance. Native code calls callAction with an Action ordinal. Commands that
 * change playback or views are posted to the activity's UI thread, while getters read the player
 * directly on the calling thread. Player events raised from the UI-thread listener are passed to
 * nativeExecuteVideoCallback on the GL thread. attachActivity must run first, since
 * createVideoView returns 0 with no activity; detachActivity and the lifecycle hooks then fan out
 * to the players in the map.
 */
package org.cocos2dx.cpp;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

public class LVideoHelper {
    /**
     * Shared instance, created lazily by attachActivity and reused across activities; while it is
     * null the static hooks do nothing and callAction returns -1.
     */
    private static LVideoHelper mCurrentInstance;

    private static String TAG = "LVideoHelper";

    private AppActivity mActivity;

    private FrameLayout mLayout;

    /**
     * Last index handed out; it is pre-incremented, so new players get 1, 2, 3 and so on, leaving
     * 0 free as the no-activity result of createVideoView.
     */
    private int mIndex = 0;

    /**
     * Players keyed by index. Entries are added and removed on the calling thread, while UI-thread
     * runnables look a player up again by index and skip it when the entry is gone.
     */
    private SparseArray<LMediaPlayer> mMediaPlayers = new SparseArray<LMediaPlayer>();

    public static void attachActivity(AppActivity activity, FrameLayout layout) {
        if (mCurrentInstance == null)
            mCurrentInstance = new LVideoHelper();
        mCurrentInstance.initHelper(activity, layout);
    }

    /**
     * Acts only when the activity changes: the old activity's players get releaseVideo through
     * doRelease, then each player still in the map is pointed at the new activity and layout.
     */
    protected void initHelper(AppActivity activity, FrameLayout layout) {
        if (mActivity != activity) {
            if (mActivity != null) {
                doRelease(mActivity);
            }
            mActivity = activity;
            mLayout = layout;
            for (int i = 0; i < mMediaPlayers.size(); i++) {
                mMediaPlayers.valueAt(i).setContext(activity, layout);
            }
        }
    }

    /**
     * Reuses the player whose data source equals a non-empty url, or else makes a new one at the
     * next index; release is called for keys other than the match. Example: with players 1
     * ('a.mp4') and 2 ('b.mp4') and url 'b.mp4', player 1 is released and 2 is returned. If
     * several players match, the last one in key order wins.
     */
    protected int createVideoView(final String url, final boolean preload) {
        if (mActivity == null)
            return 0;
        int index = 0;
        // -1 means no match, and it cannot clash with a key because keys start at 1.
        int exisitIndex = -1;
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            if (url.equals(mMediaPlayers.valueAt(i).getDataSource())
                    && !url.equals("")) {
                exisitIndex = mMediaPlayers.keyAt(i);
            }
        }
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            if (mMediaPlayers.keyAt(i) != exisitIndex) {
                release(mMediaPlayers.keyAt(i));
            }
        }
        if (exisitIndex >= 0) {
            index = exisitIndex;
        } else {
            index = ++mIndex;
        }
        // For a reused player, the video is created again on the UI thread with the same url, and
        // no event listener is set here.
        if (exisitIndex >= 0) {
            final int playerIndex = index;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(playerIndex);
                    if (player != null) {
                        player.createVideo(url, mActivity, mLayout);
                        // This step is the only difference between CREATE and PRELOAD: preloading
                        // skips attachVideoLink.
                        if (!preload) {
                            player.attachVideoLink();
                        }
                    }
                }
            });

        } else {
            LMediaPlayer player = new LMediaPlayer();
            // The player is stored before the runnable is posted, so native getters and commands
            // find it by this index even before createVideo runs.
            mMediaPlayers.put(index, player);
            final int playerIndex = index;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(playerIndex);
                    if (player != null) {
                        player.createVideo(url, mActivity, mLayout);
                        if (!preload) {
                            player.attachVideoLink();
                        }
                        player.setEventListener(new LMediaPlayer.OnEventListener() {
                            public void onEvent(final int eventType) {
                                // The event is re-posted to the GL thread, tagged with the same
                                // index native got back from this method, so native can match it
                                // to its player.
                                mActivity.runOnGLThread(new Runnable() {
                                    public void run() {
                                        nativeExecuteVideoCallback(playerIndex, eventType);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        return index;
    }

    protected void setDataSource(int index, int type, String url) {
    }

    /**
     * Like the other commands, this posts to the UI thread and looks the player up there, so a
     * player released in between is skipped; without an activity nothing is posted.
     */
    protected void prepare(final int index) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(index);
                    if (player != null) {
                        player.prepareAsync();
                    }
                }
            });
        }
    }

    protected void start(final int index) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(index);
                    if (player != null) {
                        player.start();
                    }
                }
            });
        }
    }

    protected void pause(final int index) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(index);
                    if (player != null) {
                        player.pause();
                    }
                }
            });
        }
    }

    /**
     * Getters run on the caller's thread and return 0 or false for an unknown index, which native
     * cannot tell apart from a real zero.
     */
    protected int getBufferPercent(int index) {

        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.getBufferPercent();
        }
        return 0;
    }

    protected int getLastError(int index) {
        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.getLastError();
        }
        return 0;
    }

    protected int getLastErrorCode(int index) {
        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.getLastErrorCode();
        }
        return 0;
    }

    protected int getLastErrorExtra(int index) {
        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.getLastErrorExtra();
        }
        return 0;
    }

    protected int getDuration(int index) {

        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    protected int getCurrentPosition(int index) {

        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * The speed arrives as an int percentage, so 150 becomes 1.5f.
     */
    protected void setSpeed(final int index, final int speed) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(index);
                    if (player != null) {
                        player.setSpeed(speed / 100f);
                    }
                }
            });
        }
    }

    /**
     * The value is passed to the player unscaled.
     */
    protected void seekTo(final int index, final int second) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(index);
                    if (player != null) {
                        player.seekTo(second);
                    }
                }
            });
        }
    }

    protected boolean isPlaying(int index) {

        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    protected boolean isStart(int index) {

        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            return player.isStart();
        }
        return false;
    }

    /**
     * Only hiding has an effect: false pauses the player, and true does nothing here.
     */
    protected void setVisible(final int index, final boolean visible) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!visible) {
                        LMediaPlayer player = mMediaPlayers.get(index);
                        if (player != null) {
                            player.pause();
                        }
                    }
                }
            });
        }
    }

    /**
     * The view link is detached but the player stays in the map, so its index still works for
     * later calls; REMOVE goes through here, not through release.
     */
    protected void releaseView(final int index) {
        final LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    player.releaseVideoLink();
                }
            });
        }
    }

    /**
     * The player is removed from the map right away on the calling thread, so later lookups return
     * null, and it is destroyed later on the UI thread.
     */
    protected void release(final int index) {
        final LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            mMediaPlayers.remove(index);
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    player.destoryVideo();
                }
            });
        }
    }

    /**
     * The rect is stored at once on the calling thread, then set again on the UI thread and
     * applied there with reloadVideoRect.
     */
    protected void setVideoRect(final int index, final int left,
                                final int top, final int width, final int height) {
        LMediaPlayer player = mMediaPlayers.get(index);
        if (player != null) {
            player.setVideoRect(left, top, width, height);
        }
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LMediaPlayer player = mMediaPlayers.get(index);
                    if (player != null) {
                        player.setVideoRect(left, top, width, height);
                        player.reloadVideoRect();
                    }
                }
            });
        }
    }

    /**
     * doRelease compares the activity with the attached one, so a teardown from an older activity
     * after a newer attach changes nothing.
     */
    public static void detachActivity(AppActivity activity) {
        if (mCurrentInstance != null) {
            mCurrentInstance.doRelease(activity);
        }
    }

    /**
     * Video is released for the players in the map, but they stay in it, so a later initHelper can
     * bind them to a new activity.
     */
    public void doRelease(AppActivity activity) {
        if (activity == mActivity) {
            for (int i = 0; i < mMediaPlayers.size(); i++) {
                mMediaPlayers.valueAt(i).releaseVideo();
            }
            mActivity = null;
            mLayout = null;
        }
    }

    /**
     * The lifecycle hooks run on the caller's thread without checking for an activity and forward
     * to the players in the map.
     */
    public static void onActivityPause() {
        if (mCurrentInstance != null) {
            mCurrentInstance.doPause();
        }
    }

    public void doPause() {
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            mMediaPlayers.valueAt(i).onActivityPause();
        }
    }

    public static void onActivityResume() {
        if (mCurrentInstance != null) {
            mCurrentInstance.doResume();
        }
    }

    public static void onActivityChange() {
        if (mCurrentInstance != null) {
            mCurrentInstance.doChange();
        }
    }

    public void doResume() {
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            mMediaPlayers.valueAt(i).onActivityResume();
        }
    }

    public void doChange() {
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            mMediaPlayers.valueAt(i).onActivityChange();
        }
    }

    /**
     * actionIndex is an Action ordinal. The other arguments mean different things per action:
     * extra is the url for CREATE and PRELOAD, and x is the seek value, the speed percentage or
     * the visibility flag (nonzero means visible). It returns -1 without an instance, 1 for
     * commands, or the queried value. An out-of-range actionIndex throws
     * ArrayIndexOutOfBoundsException from values().
     */
    public static int callAction(
            int index, int actionIndex,
            int x, int y, int w, int h, String extra) {
        Log.d("MediaPlayer", String.format("callAction: %d,%d", index, actionIndex));
        if (mCurrentInstance == null) {
            return -1;
        }

        int ret = 0;
        Action action = Action.values()[actionIndex];
        if (action != Action.CREATE && mCurrentInstance.mMediaPlayers.get(index) != null) {

        }

        switch (action) {
            case CREATE:
                // The result is the player index, or 0 when no activity is attached.
                ret = mCurrentInstance.createVideoView(extra, false);
                break;
            case PRELOAD:
                ret = mCurrentInstance.createVideoView(extra, true);
                break;
            case REMOVE:
                mCurrentInstance.releaseView(index);
                ret = 1;
                break;
            case SET_DATA_SOURCE:
                ret = 1;
                break;
            case PREPARE:
                mCurrentInstance.prepare(index);
                ret = 1;
                break;
            case START:
                mCurrentInstance.start(index);
                ret = 1;
                break;
            case PAUSE:
                mCurrentInstance.pause(index);
                ret = 1;
                break;
            case SET_VIDEO_RECT:
                mCurrentInstance.setVideoRect(index, x, y, w, h);
                ret = 1;
                break;
            case SEEK_TO:
                mCurrentInstance.seekTo(index, x);
                ret = 1;
                break;
            case GET_BUFFER_PERCENT:
                ret = mCurrentInstance.getBufferPercent(index);
                break;
            case GET_CURRENT_POSITION:
                ret = mCurrentInstance.getCurrentPosition(index);
                break;
            case GET_DURATION:
                ret = mCurrentInstance.getDuration(index);
                break;
            case IS_PLAYING:
                ret = mCurrentInstance.isPlaying(index) ? 1 : 0;
                break;
            case IS_START:
                ret = mCurrentInstance.isStart(index) ? 1 : 0;
                break;
            case SET_VISIBLE:
                mCurrentInstance.setVisible(index, x != 0);
                ret = 1;
                break;
            case GET_LAST_ERROR:
                ret = mCurrentInstance.getLastError(index);
                break;
            case GET_LAST_ERROR_CODE:
                ret = mCurrentInstance.getLastErrorCode(index);
                break;
            case GET_LAST_ERROR_EXTRA:
                ret = mCurrentInstance.getLastErrorExtra(index);
                break;
            case SET_SPEED:
                mCurrentInstance.setSpeed(index, x);
                ret = 1;
                break;
            // Reports 1 on API level 23 (M) and above, 0 below.
            case CAN_SET_SEPPD:
                Log.d("MediaPlayer", "call can set speed.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ret = 1;
                } else {
                    ret = 0;
                }
                break;
            default:
                ret = -1;
        }

        return ret;
    }

    /**
     * Native code sends each constant's ordinal, so new constants may only be appended, never
     * inserted or reordered.
     */
    public enum Action {
        CREATE,     //创建视频
        REMOVE,     //移除视频
        PREPARE,    //准备视频
        START,      //开始播放视频
        PAUSE,      //暂停播放视频
        SET_DATA_SOURCE,    //设置视频播放url
        GET_BUFFER_PERCENT, //获取缓冲百分比
        GET_DURATION,       //获取视频的长度
        GET_CURRENT_POSITION,   //获取当前播放的时间位置
        SET_VIDEO_RECT,     //设置视频显示的位置和大小
        SEEK_TO,            //设置视频播放的时间
        IS_PLAYING,         //是否正在播放
        SET_VISIBLE,        //视频是否可见状态
        IS_START,           //是否开始
        GET_LAST_ERROR,
        GET_LAST_ERROR_CODE,
        GET_LAST_ERROR_EXTRA,
        PRELOAD,
        SET_SPEED,
        CAN_SET_SEPPD
    }

    /**
     * Implemented in native code; this class calls it only from the GL thread, with the index from
     * createVideoView and the player's event type.
     */
    public static native void nativeExecuteVideoCallback(int videoIndex, int eventID);
}
