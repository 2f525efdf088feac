/*
 * Plays one video by pairing an Android MediaPlayer with a SurfaceView that it adds to a
 * caller-supplied FrameLayout. It keeps its own state machine: mState is where the player actually
 * is, and mTargetState is what the caller last asked for. createVideo and initVideo build the
 * player and surface and set the data source, which moves the state to INITED. start() then
 * prepares asynchronously, and playback begins in internalStart once both onPrepared and
 * surfaceCreated have happened, in either order. Failures pass through internalError, which
 * silently rebuilds the player twice before reporting. Progress is sent to the listener as Event
 * ordinals unless mDisableEvent mutes it.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Registers itself for every MediaPlayer callback and the surface lifecycle, and those callbacks
 * drive most state transitions.
 */
public class LMediaPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {
    private final static String TAG = "LMediaPlayer";

    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private MediaPlayer mMediaPlayer;
    private Activity mActivity;
    private FrameLayout mParentLayout;


    public interface OnEventListener {
        void onEvent(int event);
    }

    private float mSpeed = 1f;
    private int mSourceType = 0;

    private OnEventListener mListener;
    private String mSource = "";

    /**
     * Splitting actual and requested state lets a start() issued while PREPARING or before the
     * surface exists be honoured later by onPrepared or surfaceCreated.
     */
    private State mState = State.IDLE;
    private State mTargetState = State.IDLE;

    private Rect mVideoRect;
    private boolean mPlayWhenPrepared = false;
    private boolean mPlayWhenResume = false;
    private boolean mPlayWhenSetDisplay = false;


    private Error mLastErrorWhat = Error.NONE;
    private int mLastErrorCode = 0;
    private int mLastErrorExtra = 0;
    private String mLastErrorMessage;

    private int mDuration = 0;
    private int mCurrentPosition = 0;
    /**
     * A value of -1 means no pending position. Any value of 0 or more is reported by
     * getCurrentPosition and sought to on the next internalStart. Release and completion set it to
     * 0 so playback restarts from the beginning.
     */
    private int mTargetPosition = -1;
    private int mBufferPercent = 0;
    /**
     * While true, triggerEvent drops every event. innerReleaseVideo and releaseVideoLink set it,
     * and only attachVideoLink clears it.
     */
    private boolean mDisableEvent = false;
    private boolean mIsLoading = false;
    private boolean isReportedError = false;
    /**
     * Counts automatic rebuilds after errors. Only createVideo resets it, so the retry budget
     * lasts for the whole life of a source.
     */
    private int mErrorReloadTimes = 0;

    public LMediaPlayer() {

    }

    /**
     * Does nothing when both references are unchanged. Otherwise, if a surface already exists, the
     * player and surface are torn down and rebuilt under the new parent.
     */
    public void setContext(Activity context, FrameLayout parent) {

        if (mActivity == context && parent == mParentLayout) {
            return;
        }
        mActivity = context;
        mParentLayout = parent;

        if (mSurfaceView != null) {
            reloadVideo();
        }
    }

    /**
     * A change of activity, layout or source releases everything first, which nulls the player so
     * initVideo runs. With the same triple and a live player and surface, only the error record is
     * cleared and nothing is rebuilt.
     */
    public void createVideo(String source, Activity activity, FrameLayout frameLayout) {
        if (mActivity != activity || frameLayout != mParentLayout ||  !mSource.equals(source)) {
            innerReleaseVideo();
        }
        mActivity = activity;
        mParentLayout = frameLayout;
        mSource = source;
        mErrorReloadTimes=0;
        mLastErrorCode=0;
        mLastErrorMessage="";
        mLastErrorWhat=Error.NONE;
        mLastErrorExtra=0;

        if (mMediaPlayer == null || mSurfaceView == null) {
            initVideo();
        }
    }

    /**
     * Always creates a fresh MediaPlayer, but creates a surface only when none exists, so
     * reloadMediaOnly reuses the current surface. Creating a surface needs mActivity and
     * mParentLayout to be set. The display itself is attached later, in setVideoDataSource or
     * surfaceCreated, depending on which finds a holder.
     */
    public void initVideo() {
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(mActivity);
            mSurfaceView.setFocusable(true);
            mSurfaceView.setFocusableInTouchMode(false);
            mSurfaceView.requestFocus();
            mSurfaceView.getHolder().addCallback(this);
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.setZOrderOnTop(false);
            mSurfaceView.setZOrderMediaOverlay(false);

            reloadVideoRect();

            mParentLayout.addView(mSurfaceView);
        }

        if (mSource != null && !mSource.equals("")) {
            setVideoDataSource(mSource);
        }
    }

    /**
     * The state becomes INITED only on success. Any exception is routed to internalError, which
     * may rebuild the player and reach this method again through initVideo, bounded by
     * mErrorReloadTimes.
     */
    public boolean setVideoDataSource(String source) {
        mSource = source;
        try {
            mBufferPercent=0;
            mMediaPlayer.setDataSource(mActivity, Uri.parse(source));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Before surfaceCreated has run, mHolder is null and surfaceCreated attaches the
            // display instead.
            if (mHolder != null) {
                mMediaPlayer.setDisplay(mHolder);
                mMediaPlayer.setScreenOnWhilePlaying(true);
            }

            mState=State.INITED;
            return true;
        } catch (Exception e) {

            internalError(Error.INIT_ERROR, "视频文件不存在", 0, -1);
            return false;
        }
    }

    public void releaseVideo() {
        innerReleaseVideo();


        triggerEvent(Event.RELEASE);
    }

    /**
     * Clearing the activity and layout makes later setContext-triggered reloads and reloadVideo
     * return early until createVideo supplies them again.
     */
    public void destoryVideo() {
        releaseVideo();


        mActivity = null;
        mParentLayout = null;
    }

    /**
     * stop() is called only in a playback state. After release, the state and target are both END,
     * so the next start() takes the rebuild path through reloadMediaOnly.
     */
    public void innerReleaseVideo() {
        // 重书写，播放前都以0开始
        mTargetPosition=0;

        mDisableEvent=true;
        if (mMediaPlayer != null) {
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        Log.d(TAG, "innerReleaseVideo: " + mParentLayout);
        // 移除掉SurfaceView
        if (mParentLayout != null) {
            mSurfaceView = null;

            mParentLayout.removeAllViews();
        }


        mState = State.END;
        mTargetState = State.END;
    }

    public void attachVideoLink(){
        mDisableEvent=false;
    }

    /**
     * Pauses and clears the rect. reloadVideoRect then moves the surface off-screen, and start()
     * returns early until setVideoRect is called again.
     */
    public void releaseVideoLink(){
        // 重书写，播放前都以0开始
        mTargetPosition=0;

        mDisableEvent=true;
        pause();
        mVideoRect=null;

        reloadVideoRect();
    }

    /**
     * Rebuilds only the player and keeps the surface and its holder. When the target is STARTED,
     * start() prepares the new INITED player, and onPrepared finishes the start.
     */
    public void reloadMediaOnly(){
        if (mMediaPlayer != null) {
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        initVideo();
        if (isInPlaybackState()) {
            prepareAsync();
        }
        if (mTargetState== State.STARTED){
            start();
        }
    }

    /**
     * isPlaying must be read before innerReleaseVideo, because release resets the state to END.
     * After initVideo the state is INITED, so it is the start() call that prepares and resumes
     * playback.
     */
    public void reloadVideo() {

        if (mActivity == null || mParentLayout == null) {
            return;
        }

        boolean isPlay = isPlaying();

        innerReleaseVideo();

        initVideo();
        if (isInPlaybackState()) {
            prepareAsync();
        }
        if (isPlay) {
            start();
        }
    }

    public void setEventListener(OnEventListener listener) {
        mListener = listener;
    }

    public String getDataSource() {
        return mSource;
    }

    /**
     * Prepares only from INITED, so repeated calls while PREPARING or later do nothing.
     */
    public void prepareAsync() {
        try {
            if (mState  == State.INITED) {
                mMediaPlayer.prepareAsync();
                mState = State.PREPARING;
                triggerEvent(Event.PREPARING);
            }
        } catch (Exception e) {
            internalError(Error.INIT_ERROR, "视频加载失败", 0, -1);
        }
    }

    /**
     * Nothing happens until setVideoRect has supplied a rect. START announces the request only
     * once. Trace: from END, the target becomes STARTED, reloadMediaOnly rebuilds the player to
     * INITED and prepares it, and onPrepared later calls internalStart. From PREPARING, only the
     * target is recorded.
     */
    public void start() {
        if(mVideoRect==null){
            return;
        }
        if (!isStart()) {
            triggerEvent(Event.START);
        }
        mTargetState =State.STARTED;
        if (mState == State.ERROR || mState == State.END){
            reloadMediaOnly();
            if (mState== State.INITED){
                start();
            }
        }else{
            if (mState  == State.INITED) {
                prepareAsync();
            }
            if (isInPlaybackState()) {
                internalStart();
            }
        }

    }

    /**
     * PAUSE reports the request, while PAUSED fires only if the player was really playing. Setting
     * the target to PAUSED in every case cancels a start still pending in onPrepared or
     * surfaceCreated.
     */
    public void pause() {
        if (isStart()) {
            triggerEvent(Event.PAUSE);
        }
        boolean playing = isPlaying();
        if (playing) {
            mMediaPlayer.pause();
            mState = State.PAUSED;
            triggerEvent(Event.PAUSED);
        }
        mTargetState = State.PAUSED;
    }

    /**
     * The call is ignored unless the player is prepared and a surface holder exists. SEEKING fires
     * at once, and SEEKCOMPLETED comes from onSeekComplete.
     */
    public void seekTo(int position) {
        if (isInPlaybackState() && mHolder != null) {

            mIsLoading = true;
            mMediaPlayer.seekTo(position);
            triggerEvent(Event.SEEKING);
        }

    }

    /**
     * The speed is always stored but applied only while playing and on API 23 or later.
     * internalStart reapplies the stored value on each start.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (isPlaying()) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speed));
            }

        }
    }

    public int getBufferPercent() {
        return mBufferPercent;
    }

    /**
     * Outside a playback state, the last cached duration is returned, which is 0 before the first
     * prepare.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            mDuration = mMediaPlayer.getDuration();
        }
        return mDuration;
    }

    public int getLastError() {
        return mLastErrorWhat.ordinal();
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    public int getLastErrorExtra() {
        return mLastErrorExtra;
    }

    /**
     * A pending target wins. After completion it is 0, so 0 is reported until the next start seeks
     * and clears it.
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
        }

        return mTargetPosition >= 0 ? mTargetPosition : mCurrentPosition;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * True when playback is running or has merely been requested, for example while PREPARING with
     * target STARTED.
     */
    public boolean isStart(){
        return mState == State.STARTED || mTargetState == State.STARTED;
    }

    /**
     * Remembers only a started or requested playback, so that onActivityResume restarts only what
     * was playing.
     */
    public void onActivityPause() {
        if(isStart()){
            mPlayWhenResume=true;
            pause();
        }
    }

    public void onActivityChange() {
        Log.d(TAG, "onActivityChange: ");
        reloadVideo();
    }

    /**
     * The flag is cleared after use so that a second resume does not start playback again.
     */
    public void onActivityResume() {
        if(mPlayWhenResume) {
            start();
        }
        mPlayWhenResume = false;
        try {
            if(mSurfaceView!=null){
                mSurfaceView.requestLayout();
            }
        }catch (Exception e){

        }
    }


    /**
     * Trace: with a counter of 0 or 1, the player is rebuilt silently and the counter is
     * incremented. With a counter of 2, the error is recorded, the target becomes ERROR and ERROR
     * is reported. A failure during the rebuild re-enters here with the counter already
     * incremented.
     */
    private void internalError(Error error, String message, int what, int extra) {

        Log.d("cocos2dx", "error "+message+","+what+","+extra+","+mErrorReloadTimes);

        mState = State.ERROR;

        if(mErrorReloadTimes<2) {
            mErrorReloadTimes++;
            reloadMediaOnly();
        }else{
            mTargetState = State.ERROR;

            mLastErrorWhat = error;
            mLastErrorMessage = message;
            mLastErrorCode = what;
            mLastErrorExtra = extra;

            triggerEvent(Event.ERROR);
        }
    }

    /**
     * Listeners receive ordinals, so the declaration order of Event is part of the contract with
     * them.
     */
    private void triggerEvent(Event event) {
        if (mListener!=null && !mDisableEvent) {
            mListener.onEvent(event.ordinal());
        }
    }

    /**
     * PREPARING is excluded, so player queries are skipped until onPrepared.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null &&
                (
                        mState  == State.PREPARED ||
                                mState  == State.STARTED ||
                                mState  == State.PAUSED
                                || mState  == State.COMPLETED
                );
    }

    /**
     * Called from start, onPrepared and surfaceCreated, whichever comes last, and it needs both a
     * prepared player and a holder. The pending position is sought, then reset to -1 so
     * getCurrentPosition reports live values.
     */
    private void internalStart() {
        if (isInPlaybackState() && mHolder != null) {
            if (mTargetPosition >= 0) {
                seekTo(mTargetPosition);
                // 需要清掉
                mTargetPosition = -1;
            }

            mMediaPlayer.start();

            setSpeed(mSpeed);

            mState = State.STARTED;

            triggerEvent(Event.STARTED);
        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared: ");
        mState = State.PREPARED;

        triggerEvent(Event.PREPARED);

        if (mTargetState == State.STARTED) {
            internalStart();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.d(TAG, "onBufferingUpdate: ");
        // A report of 100 is ignored while the stored value is 10 or less. For example, stored 5
        // with report 100 stays 5, but stored 50 with report 100 becomes 100. Any other report is
        // taken as is.
        mBufferPercent=percent==100 && mBufferPercent<=10?mBufferPercent:percent;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onSeekComplete: ");
        mIsLoading = false;
        triggerEvent(Event.SEEKCOMPLETED);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Buffering start and end are mapped to their events. Returning false leaves other info
        // codes unhandled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mIsLoading = true;
            triggerEvent(Event.BUFFERING_START);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mIsLoading = false;
            triggerEvent(Event.BUFFERING_END);
        }
        return false;
    }

    /**
     * An unknown error whose extra is MEDIA_ERROR_IO is treated as IO. Returning false means
     * MediaPlayer also invokes onCompletion, whose guard skips the call while the state is ERROR
     * or END.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {


        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {

            internalError(Error.OTHER, "other", what, extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {

            internalError(Error.IO_ERROR, "视频文件不存在", what, extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (extra==MediaPlayer.MEDIA_ERROR_IO) {

                internalError(Error.IO_ERROR, "视频文件不存在", what, extra);
            }else{

                internalError(Error.OTHER, "msg", what, extra);
            }
        } else {

            internalError(Error.OTHER, "msg", what, extra);
        }

        return false;
    }

    /**
     * COMPLETED still counts as a playback state, so a later start() calls internalStart directly,
     * and the target position of 0 makes it restart from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mState == State.ERROR || mState == State.END){
            return;
        }

        mState = State.COMPLETED;

        mTargetState = State.COMPLETED;


        triggerEvent(Event.COMPLETED);

        mTargetPosition=0;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {


    }


    /**
     * Sizes the buffer to the rect and attaches the display. If playback was requested earlier,
     * this is where it begins.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mVideoRect != null) {
            surfaceHolder.setFixedSize(mVideoRect.width(), mVideoRect.height());
        } else {
            surfaceHolder.setFixedSize(0, 0);
        }
        Log.d(TAG, "surfaceCreated: ");

        mHolder = surfaceHolder;
        mMediaPlayer.setDisplay(mHolder);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        if (mTargetState == State.STARTED) {
            internalStart();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: ");

    }

    /**
     * Without a holder, seekTo and internalStart do nothing. pause() sets the target to PAUSED, so
     * recreating the surface does not resume playback by itself.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed: ");

        mHolder = null;

        if (mMediaPlayer != null && isStart()) {
            pause();
        }
    }

    /**
     * Only stores the rect, for example (10, 20, 300, 200) becomes Rect(10, 20, 310, 220) with a
     * width of 300. It takes effect through reloadVideoRect or surfaceCreated.
     */
    public void setVideoRect(int x, int y, int width, int height) {
        mVideoRect = new Rect(x, y, x + width, y + height);
    }

    /**
     * Places the surface by its top-left margins inside the FrameLayout and sets the buffer to the
     * rect's size. Returns false when no surface exists yet.
     */
    public boolean reloadVideoRect() {

        if (mSurfaceView == null) {
            return false;
        }

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // without a video rect the surface is moved off-screen
        Rect vRect = mVideoRect == null ? new Rect(4000, 4000, 0, 0) : mVideoRect;
        lParams.leftMargin = vRect.left;
        lParams.topMargin = vRect.top;
        lParams.gravity = Gravity.TOP | Gravity.LEFT;
        mSurfaceView.setLayoutParams(lParams);

        Log.d(TAG, "reloadVideoRect: " + vRect);

        mSurfaceView.getHolder().setFixedSize(vRect.width(), vRect.height());
        mSurfaceView.requestLayout();

        return true;
    }

    private enum State {
        IDLE,
        INITED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        ERROR,
        END
    }

    /**
     * getLastError returns the ordinal, so NONE is 0 and means no error has been recorded.
     */
    private enum Error {
        NONE,
        INIT_ERROR,
        IO_ERROR,
        OTHER
    }

    /**
     * The first group reports what the player actually did. START and PAUSE report a request,
     * fired before the player acts on it.
     */
    private enum Event {
        PREPARING,
        PREPARED,
        PAUSED,
        STARTED,
        COMPLETED,
        ERROR,
        SEEKING,
        SEEKCOMPLETED,
        BUFFERING_START,
        BUFFERING_END,

        START,
        PAUSE,
        REINIT,
        RELEASE,
        RELEASE_VIEW
    }
}
