/*
 * Plays a live-TV stream in a SurfaceView: callers set a URI, start, stop and pick a display mode,
 * and get errors, info and player events back through listeners. Player work runs on one static
 * HandlerThread shared by every instance: creating, preparing, starting and releasing the player,
 * polling the position, and firing timeouts. Layout and surface changes run on a main-thread
 * Handler. Before posting, the two send helpers drop any pending message with the same code. Once
 * the player is prepared, a position check every second counts stalls, reports stuck and continue
 * statistics, shows buffering and asks for a reconnect. A prepare timeout and an optional
 * low-bandwidth check report an error if playback does not begin. mCurrState, mUri and mPlayer are
 * read and written from both threads.
 */
package com.alvilin.plugincenter.media.player.tvimpl.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public class VideoView extends SurfaceView implements AbsMediaPlayer.OnPreparedListener,
        AbsMediaPlayer.OnBufferingUpdateListener, AbsMediaPlayer.OnCompletionListener,
        AbsMediaPlayer.OnInfoListener, AbsMediaPlayer.OnErrorListener,
        AbsMediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "VideoView";
    /**
     * Ratio codes sent to the platform player by setVideoRatioForHisi, chosen by
     * convert2HisiVideoRatio from the view's own display mode.
     */
    private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
    private static final int HI_ASPECT_RATIO_4TO3 = 1;
    private static final int HI_ASPECT_RATIO_SQUARE = 3;
    /**
     * Message codes for mMainHandler. They are kept apart from the ACTION_ codes, which go to
     * mVideoHandler.
     */
    private static final int MSG_UPDATE_VIDEO_SIZE = 0x5001;
    private static final int MSG_RESET_SURFACE = 0x5002;
    private static final int MSG_VIDEO_SIZE_CHANGED = 0x5003;
    /**
     * In initEnv, a landscape display height from this value up to, but not including,
     * STAND_HEIGHT is treated as STAND_HEIGHT.
     */
    public static final int LETV_HEIGHT = 672;
    public static final int STAND_HEIGHT = 720;
    /**
     * Milliseconds between a video-size change and the layout recompute it triggers.
     */
    private static final int UPDATE_VIDEO_SIZE_DELAYED = 100;

    /**
     * Message codes handled on the shared video thread by mVideoHandler.
     */
    private static final int ACTION_SET_URI = 0;
    private static final int ACTION_START_PLAY = 1;
    private static final int ACTION_STOP = 2;
    private static final int ACTION_CHECK_POSITION = 3;
    private static final int ACTION_NOTIFY_ERROR = 4;
    private static final int ACTION_INIT_ENEV = 5;
    private static final int ACTION_LOW_BANDWIDTH = 6;

    /**
     * Marks mInitialPosition as holding no start position, so every stalled check counts toward
     * mBlockCount.
     */
    private static final int IMPOSSIBLE_POSITION = -1;
    /**
     * Milliseconds between position checks, so each mBlockCount step is roughly one second of a
     * frozen position.
     */
    private static final int CHECK_INTERVAL = 1000;
    /**
     * Default prepare timeout in milliseconds. A positive "livetv_prepare_timeout" online value
     * replaces it.
     */
    private static final int PREPARE_TIMEOUT = 15000;
    /**
     * The low-bandwidth check is armed only if its window is at least this many milliseconds and
     * shorter than mPrepareTimeout.
     */
    private static final int LOW_BANDWIDTH_TIMEOUT_LIMIT = 2000;
    private static final int LOW_BANDWIDTH_TIMEOUT_DEFAULT = 5000;
    /**
     * Defaults for the stall count that reports a stuck start and for the count after which a
     * reconnect is asked for. Both can be overridden by online parameters.
     */
    private static final int MIN_BLOCK_COUNT = 2;
    private static final int MAX_BLOCK_COUNT = 12;

    /**
     * Playback states. isInPlaybackState accepts only PREPARED and PLAYING, and ERROR is set by
     * handleError.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_COMPLETE = 4;

    private static final String KEY_SESSION_TYPE = "session_type";
    private static final String SESSION_TV_PLAY = "tv_play";
    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String EVENT_PAUSE = "pause";
    private static final String EVENT_CONTINUE = "continue";
    private static final String EVENT_STUCK_START = "stuck_start";
    private static final String EVENT_URL_SET_TO_PLAYER = "url_set_to_player";
    private static final String KEY_TIME_STAMP = "time_stamp";

    private static final int STAT_PREPARE_TIMEOUT = 5;

    /**
     * Time of the first stalled check in the current run of stalls. It is sent as the stuck_start
     * timestamp.
     */
    private long mBlockStartTime = 0;
    private boolean mIsStuck;
    private int mCurrState = STATE_IDLE;
    /**
     * Consecutive position checks that saw no progress. It is reset by handlePlaying and by
     * startPlayer_.
     */
    private int mBlockCount = 0;
    private int mPosition = 0;
    /**
     * Position seen at the first check after prepare, for the hardware decoder path. Stalls at
     * this position are not counted until playback has moved once.
     */
    private int mInitialPosition = 0;
    /**
     * Longer and shorter side of the default display, filled on the video thread by initEnv and
     * used when no explicit surface size is set.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    private int mPrepareTimeout = PREPARE_TIMEOUT;
    private int mMinBlockCount = MIN_BLOCK_COUNT;
    private int mMaxBlockCount = MAX_BLOCK_COUNT;
    private int mShowBufferingThreshold = 3;
    private int mCurrentMode;

    private OnStateChangeCallback mStatisticCallback;

    private boolean mIsBuffering = false;
    private boolean mIsHisiPlatform = false;
    private boolean mFirstCheckCurrentPosition = true;

    private String mUri = null;

    private AbsMediaPlayer mPlayer = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private BasicMediaPlayer.OnPlayerEventListener mOnEventListener;

    private SurfaceHolder mSurfaceHolder = null;
    private final Object mCurrStateLock = new Object();

    /**
     * A single static thread serves every VideoView, so player work from all instances runs in
     * order on it. It is started once in the static block below.
     */
    private static HandlerThread mVideoThread = new HandlerThread("VideoThread");

    private int mDecoderType;

    /**
     * A value of -1 or any non-positive value means no explicit size, and changeRatio falls back
     * to the display size.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    static {
        mVideoThread.start();
    }

    /**
     * Runs on the main looper, so surface visibility and layout changes requested from the video
     * thread or from player callbacks are applied there.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_VIDEO_SIZE:
                    changeRatio(mCurrentMode);
                    break;
                case MSG_RESET_SURFACE:
                    resetSurface();
                    break;
                case MSG_VIDEO_SIZE_CHANGED:
                    handleVideoSizeChanged((AbsMediaPlayer) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    // the handler running on the video thread
    private Handler mVideoHandler = new Handler(mVideoThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SET_URI:
                    // The URI is compared against mUri at handling time. A message queued for a
                    // URI that a later setVideoUri or stopPlayback has since replaced is dropped.
                    if (TextUtils.equals((String) msg.obj, mUri)) {
                        BasicMediaPlayer.printLog(TAG, "handle ACTION_SET_URI message -- " + msg.obj);
                        triggerLowBandwidthTimeoutEvent();
                        setVideoUri_(mUri);
                    }
                    break;
                case ACTION_START_PLAY:
                    start_();
                    break;
                case ACTION_STOP:
                    stopPlayback_();
                    break;
                case ACTION_CHECK_POSITION:
                    checkPosition();
                    break;
                // The prepare timeout fired: the pending low-bandwidth check is cancelled and mUri
                // is cleared, which also ends the position-check loop. handleError then ignores
                // this error if the player already reached a playback state.
                case ACTION_NOTIFY_ERROR:
                    Log.w(TAG, "************** prepare timeout *************");
                    removeMessages(ACTION_LOW_BANDWIDTH);
                    mUri = null;
                    handleError(-2003, STAT_PREPARE_TIMEOUT);
                    break;
                case ACTION_INIT_ENEV:
                    initEnv(getContext());
                    break;
                case ACTION_LOW_BANDWIDTH:
                    if (msg.obj == null) {
                        Log.e(TAG, "error msg obj for ACTION_LOW_BANDWIDTH!!");
                        break;
                    }
                    // TrafficStats counts bytes received by the whole device. The average rate
                    // over the window is compared with speed_limit in KB/s. Example: 2,000,000
                    // bytes over a 5000 ms window gives 400,000 B/s, which is below 500 × 1024 =
                    // 512,000, so the error is raised.
                    long totalRxBytes = TrafficStats.getTotalRxBytes();
                    long offset = totalRxBytes - ((Long) msg.obj).longValue();
                    long speed = offset / (getLowBandwidthTimeout() / 1000);
                    if (speed < getLowBandwidthTimeoutSpeed() * 1024L) {
                        Log.w(TAG, "*** low bandwidth timeout. change source ***");
                        // The prepare timeout is removed so the same failure is not reported
                        // twice.
                        removeMessages(ACTION_NOTIFY_ERROR);
                        handleError(-2003, STAT_PREPARE_TIMEOUT);
                    }
                    break;
                default:
                    Log.w(TAG, "unknown action: " + msg.what);
                    break;
            }
        }
    };

    public VideoView(Context context) {
        super(context);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Exceptions from the superclass are caught and printed instead of thrown, so resetSurface and
     * layout changes cannot crash the caller.
     */
    @Override
    public void setVisibility(int visibility) {
        try {
            super.setVisibility(visibility);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public float getFrameRate() {
        return mPlayer != null ? mPlayer.getFrameRate() : 0f;
    }

    /**
     * Posted from initView to the video thread. Width always holds the longer side, so a
     * portrait-reported 720x1280 display is stored as 1280x720.
     */
    private void initEnv(Context context) {
        // this func only run once time.
        Display dispaly = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dispaly.getMetrics(dm);
        if (dm.widthPixels > dm.heightPixels) {
            mDisplayWidth = dm.widthPixels;
            mDisplayHeight = dm.heightPixels;
        } else {
            mDisplayWidth = dm.heightPixels;
            mDisplayHeight = dm.widthPixels;
        }
        // treat displays reporting a height between 672 and 720 as 720.
        if (mDisplayHeight >= LETV_HEIGHT && mDisplayHeight < STAND_HEIGHT) {
            mDisplayHeight = STAND_HEIGHT;
        }
        //read online parameters
        readOnlineParams();

        mIsHisiPlatform = BasicMediaPlayer.isHisiPlatform();
    }

    /**
     * Only positive values replace the defaults. A missing key gives 0 from optInt and is ignored,
     * and malformed JSON is caught, leaving whatever values were already set.
     */
    private void readOnlineParams() {
        try {
            String onlineParams = BasicMediaPlayer.getOnlineParams("player_timeout_config");
            Log.d(TAG, " player online params: " + onlineParams);
            if (!TextUtils.isEmpty(onlineParams)) {
                JSONObject jObj = new JSONObject(onlineParams);
                int temp = jObj.optInt("livetv_prepare_timeout");
                if (temp > 0) {
                    mPrepareTimeout = temp;
                }
                temp = jObj.optInt("livetv_min_block_count");
                if (temp > 0) {
                    mMinBlockCount = temp;
                }
                temp = jObj.optInt("livetv_block_count");
                if (temp > 0) {
                    mMaxBlockCount = temp;
                }
                temp = jObj.optInt("show_buffering_threshold");
                if (temp > 0) {
                    mShowBufferingThreshold = temp;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Field initializers run before this constructor code, so both handlers and mSHCallback
     * already exist here. Reading the display and the online parameters is left to the video
     * thread.
     */
    private void initView() {
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(mSHCallback);
        this.setClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
    }

    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStatisticCallback = callback;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnPlayerEventListener(BasicMediaPlayer.OnPlayerEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Stores the mode and applies it now. If the player is not yet in a playback state, nothing
     * changes until onPrepared posts setDisplayMode again.
     */
    public void setDisplayMode(int mode) {
        mCurrentMode = mode;
        changeRatio(mCurrentMode);
    }

    public int getDisplayMode() {
        return mCurrentMode;
    }

    /**
     * Only stores the size. It takes effect the next time changeRatio runs.
     */
    public void setSurfaceSize(int width, int height) {
        Log.d(TAG, "set surface size width : " + width + " height: " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    public boolean isInPlaybackState() {
        Log.v(TAG, "state: " + mCurrState);
        return mPlayer != null && (mCurrState == STATE_PLAYING
                || mCurrState == STATE_PREPARED);
    }

    /**
     * Toggling GONE and then VISIBLE makes the SurfaceView drop and re-create its surface. It is
     * used after a software-decoder player is released.
     */
    private void resetSurface() {
        setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Modes 0 and 1 fit the video's own aspect ratio, mode 2 fits 4:3, mode 3 keeps the surface or
     * display size, and any other value is ignored. Example on 1920x1080 with 640x480 video: drat
     * 1.78 is above rrat 1.33, so mode 1 narrows the width to 1080×640/480 = 1440, while mode 0
     * keeps 1920x1080.
     */
    private void changeRatio(int changeRatio) {
        if (isInPlaybackState()) {
            try {
                int videoWidth = mPlayer.getVideoWidth();
                int videoHeight = mPlayer.getVideoHeight();
                Log.d(TAG, "====================  changeSurfaceSize: ar= "
                        + changeRatio + " " + videoWidth + "x" + videoHeight);
                if (videoWidth <=0 || videoHeight <= 0) {
                    return;
                }
                int displayWidth = (mSurfaceWidth > 0) ? mSurfaceWidth : mDisplayWidth;
                int displayHeight = (mSurfaceHeight > 0) ? mSurfaceHeight : mDisplayHeight;
                Log.d(TAG, "set display mode w:" + mDisplayWidth + " h: " + mDisplayHeight);
                // get the real scale size here, with this we could change the
                // surface center layout.
                int rw = -1;
                int rh = -1;
                // For mode 3, rw and rh stay -1, so the fitting block below is skipped.
                switch (changeRatio) {
                    case 0:
                    case 1:
                        rw = videoWidth;
                        rh = videoHeight;
                        break;
                    case 2:
                        rw = 4;
                        rh = 3;
                        break;
                    case 3:
                        break;
                    default:
                        return;
                }
                if (rw > 0 && rh > 0) {
                    // calculate and change the surface size here
                    double drat = (double) displayWidth / displayHeight;
                    double rrat = (double) rw / rh;
                    if (drat > rrat) {
                        // Mode 0 never narrows the width. It only shrinks the height when the
                        // video is wider than the display, for example 1920x800 video on 1920x1080
                        // gives 1920x800.
                        if (changeRatio != 0) {
                            displayWidth = displayHeight * rw / rh;
                        }
                    } else {
                        displayHeight = displayWidth * rh / rw;
                    }
                }
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (changeRatio == 3) {
                    // the default mode for the video player should set the size
                    // according to the design.
                    lp.width = mSurfaceWidth > 0 ? mSurfaceWidth : mDisplayWidth;
                    lp.height = mSurfaceHeight > 0 ? mSurfaceHeight : mDisplayHeight;
                } else {
                    lp.width = displayWidth;
                    lp.height = displayHeight;
                }
                setLayoutParams(lp);
                Log.d(TAG, "=changeSurfaceParams:displayWidth :  " + lp.width
                        + "  displayHeight : " + lp.height);
                invalidate();
                try {
                    // With decoder type 1, the holder is handed to the player again after the
                    // layout change.
                    if (mDecoderType == 1) {
                        setSurfaceToMediaPlayer();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (mIsHisiPlatform && mDecoderType == 1) {
                    Log.v(TAG, "set video ratio on hisi platform");
                    setVideoRatioForHisi(convert2HisiVideoRatio(changeRatio));
                    invalidate();
                }
                notifyDisplayModeChange(displayWidth, displayHeight);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void notifyDisplayModeChange(int width, int height) {
        try {
            JSONObject jObj = new JSONObject().put("w", width).put("h", height);
            notifyEvent(7, jObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the ratio code to the player through invoke as a parcel holding the interface token
     * and two ints. Both parcels are recycled after the call.
     */
    private void setVideoRatioForHisi(int ratio) {
        try {
            Parcel request = Parcel.obtain();
            request.writeInterfaceToken("android.media.IMediaPlayer");
            request.writeInt(26);
            request.writeInt(ratio);
            Parcel relay = Parcel.obtain();
            mPlayer.invoke(request, relay);
            request.recycle();
            relay.recycle();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Modes 0 and 1 map to SQUARE, mode 2 to 4TO3, and every other mode, including 3, to
     * FULLSCREEN.
     */
    private int convert2HisiVideoRatio(int oldRatio) {
        int result = HI_ASPECT_RATIO_FULLSCREEN;
        switch (oldRatio) {
            case 0:
            case 1:
                result = HI_ASPECT_RATIO_SQUARE;
                break;
            case 2:
                result = HI_ASPECT_RATIO_4TO3;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Asynchronous. start_ on the video thread ignores the request unless the player is already
     * PREPARED or PLAYING, so a start sent before prepare finishes is not queued.
     */
    public void start() {
        sendVideoMessage(ACTION_START_PLAY, null, 0);
    }

    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (isInPlaybackState() && mPlayer.isPlaying()) {
                playing = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return playing;
    }

    /**
     * Each forwarding callback checks that mp is the current player, so events from a player
     * already released by a URI change are dropped. Listeners get null in place of a framework
     * MediaPlayer.
     */
    @Override
    public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
        Log.v(TAG, "player buffering update: " + percent);
        if (mp != null && mp.equals(mPlayer)) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
            }
        }
    }

    @Override
    public void onCompletion(AbsMediaPlayer mp) {
        Log.v(TAG, "player completion");
        if (mp != null && mp.equals(mPlayer)) {
            Log.v(TAG, "reconnect again because live tv never complete");
            reconnectVideo();
        }
    }

    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError what : " + what + "  extra:  " + extra);
        if (mp != null && mp.equals(mPlayer)) {
            // notify the mediaplayer error and let the activity handle it.
            handleError(what, extra);
        }
        // Always reports the error as handled to the player.
        return true;
    }

    @Override
    public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "player info: " + what + ", " + extra);
        if (mp != null && mp.equals(mPlayer)) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(null, what, extra);
            }
        }
        return true;
    }

    @Override
    public void onPrepared(AbsMediaPlayer mp) {
        Log.v(TAG, "player prepared");
        if (mp != null && mp.equals(mPlayer)) {
            // Preparing succeeded, so the prepare timeout, the low-bandwidth check and any old
            // position check are cancelled. The position loop restarts one interval later.
            mVideoHandler.removeMessages(ACTION_NOTIFY_ERROR);
            mVideoHandler.removeMessages(ACTION_LOW_BANDWIDTH);
            mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
            // The prepared state is set first, so the display mode posted below finds it.
            setCurrState(STATE_PREPARED);
            mMainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    setDisplayMode(mCurrentMode);
                }
            });
            notifyEvent(2, null);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }
            sendVideoMessage(ACTION_CHECK_POSITION, null, CHECK_INTERVAL);
            Log.v(TAG, "get current position is support");
        }
    }

    // the message must be sent here. it is responsed to surfaceview size change
    @Override
    public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
        // The player may call from any thread. Handing mp to the main handler moves holder and
        // layout changes onto the UI thread, and a newer change replaces a pending one.
        sendUiMessage(MSG_VIDEO_SIZE_CHANGED, mp, 0);
    }

    /**
     * Armed only when a positive speed_limit is configured and the window lies from
     * LOW_BANDWIDTH_TIMEOUT_LIMIT up to, but not including, mPrepareTimeout. The current device
     * receive-byte count travels in the message as the starting point.
     */
    private void triggerLowBandwidthTimeoutEvent() {
        int timeout = getLowBandwidthTimeout();
        if (getLowBandwidthTimeoutSpeed() > 0
                && timeout >= LOW_BANDWIDTH_TIMEOUT_LIMIT
                && timeout < mPrepareTimeout) {
            sendVideoMessage(ACTION_LOW_BANDWIDTH, Long.valueOf(TrafficStats.getTotalRxBytes()), timeout);
        }
    }

    /**
     * Read from the online parameters on every call, so a changed value applies to the next check.
     * Anything not positive falls back to 5000 ms.
     */
    private int getLowBandwidthTimeout() {
        try {
            String onlineParam = BasicMediaPlayer.getOnlineParams(
                    "low_bandwidth_timeout_json");
            int temp = parseJsonInt(onlineParam,
                    "time_set");
            if (temp > 0) {
                return temp;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return LOW_BANDWIDTH_TIMEOUT_DEFAULT;
    }

    /**
     * Returns 0 when the value is unset or not positive, and 0 disables the low-bandwidth check.
     */
    private int getLowBandwidthTimeoutSpeed() {
        try {
            String onlineParam = BasicMediaPlayer.getOnlineParams(
                    "low_bandwidth_timeout_json");
            int temp = parseJsonInt(onlineParam,
                    "speed_limit");
            if (temp > 0) {
                return temp;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns -1 for an empty json or param, 0 when the key is absent, and -1 when the JSON does
     * not parse. Callers treat all of these as unset.
     */
    private int parseJsonInt(String json, String param) {
        int result = -1;
        if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(param)) {
            try {
                JSONObject jObj = new JSONObject(json);
                result = jObj.optInt(param);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public void setDecoderType(int type) {
        mDecoderType = type;
    }

    public int getDecoderType() {
        return mDecoderType;
    }

    /**
     * Can be called from any thread. All pending work on both handlers is discarded, and a
     * still-pending ACTION_INIT_ENEV is posted again so initEnv still runs.
     */
    public void setVideoUri(String uri) {
        onStateChanged(EVENT_URL_SET_TO_PLAYER, BasicMediaPlayer.getCurrentTimeMillis());
        boolean initPending = mVideoHandler.hasMessages(ACTION_INIT_ENEV);
        mVideoHandler.removeCallbacksAndMessages(null);
        mMainHandler.removeCallbacksAndMessages(null);
        if (initPending) {
            mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
        }
        // Order matters here. Pending work on both threads is discarded first, except the view's
        // own set-up, then the prepare timeout is armed. mUri is set before ACTION_SET_URI is posted so the handler's equality
        // check passes.
        sendVideoMessage(ACTION_NOTIFY_ERROR, null, mPrepareTimeout);

        mUri = uri;
        sendVideoMessage(ACTION_SET_URI, uri, 0);
        Log.v(TAG, "send ACTION_PARSE_URL message, url: " + uri);
    }

    /**
     * Clearing mUri first makes any in-flight ACTION_SET_URI, and the position loop, stop on their
     * next check. The release itself happens later on the video thread.
     */
    public void stopPlayback() {
        Log.v(TAG, "************* stop playback async");
        mUri = null;
        mVideoHandler.removeCallbacksAndMessages(null);
        mMainHandler.removeCallbacksAndMessages(null);
        mVideoHandler.sendEmptyMessage(ACTION_STOP);
    }

    /**
     * Always releases the old player before creating the new one. Any failure, including one
     * thrown by startPlayer_, is reported as error type -2001.
     */
    private void setVideoUri_(String uri) {
        try {
            Log.v(TAG, "exec setVideoUri_()");
            stopPlayback_();
            startPlayer_(uri);
        } catch (Throwable tr) {
            tr.printStackTrace();
            handleError(-2001, 0);
        }
    }

    private void start_() {
        if (isInPlaybackState()) {
            try {
                mPlayer.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The state becomes PLAYING even if mPlayer.start threw.
            setCurrState(STATE_PLAYING);
        }
    }

    private void stopPlayback_() {
        Log.v(TAG, "enter stopPlayback_()");
        try {
            if (mPlayer != null) {
                Log.v(TAG, "stop video play");
                // The display is detached before release.
                mPlayer.setDisplay(null);
                mPlayer.release();
                mPlayer = null;
                setCurrState(STATE_IDLE);
                // Only for software decoding (type 0) is the surface re-created on the UI thread
                // after release.
                if (mDecoderType == 0) {
                    Log.v(TAG, "software decode mode, reset surface");
                    sendUiMessage(MSG_RESET_SURFACE, null, 0);
                }
                Log.v(TAG, "release media player success");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run on the video thread after stopPlayback_. It resets all stall bookkeeping so counts
     * from the last stream do not carry over. Any player that is not the VLC implementation forces
     * mDecoderType to 1, which affects pixel format, surface re-attachment and position handling
     * later.
     */
    private void startPlayer_(String uri) throws Exception {
        mPosition = 0;
        mBlockCount = 0;
        mInitialPosition = 0;
        mFirstCheckCurrentPosition = true;
        mIsBuffering = false;
        setCurrState(STATE_PREPARING);

        mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
        mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType, false);
        if (!mPlayer.isVlcMediaPlayer()) {
            mDecoderType = 1;
        }
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setDataSource(uri, -1);
        // If no surface exists yet, the player is attached later by surfaceCreated or
        // surfaceChanged.
        setSurfaceToMediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);
        // Preparing is asynchronous, and the result comes back through onPrepared or onError while
        // the prepare timeout set by the caller is running.
        mPlayer.prepareAsync();
        BasicMediaPlayer.printLog(TAG, "set url: " + uri);
    }

    private void setCurrState(int state) {
        synchronized (mCurrStateLock) {
            mCurrState = state;
        }
    }

    private void checkPosition() {
        // A null mUri, from stop or a prepare timeout, ends the loop because nothing is
        // rescheduled.
        if (mPlayer == null || mUri == null) {
            return ;
        }
        int curPosition = 0;
        try {
            curPosition = mPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "check position : " + curPosition);
        boolean isReconnect = false;
        // The first check only records a baseline. A software decoder gets IMPOSSIBLE_POSITION, so
        // its stalls count from the start, while a hardware decoder's starting position is
        // remembered.
        if (mFirstCheckCurrentPosition) {
            mFirstCheckCurrentPosition = false;
            if (mDecoderType == 0) {
                mInitialPosition = IMPOSSIBLE_POSITION;
            } else {
                mInitialPosition = curPosition;
            }
            mPosition = curPosition;
            sendVideoMessage(ACTION_CHECK_POSITION, null, CHECK_INTERVAL);
        } else {
            if (mPosition == curPosition) {
                isReconnect = handleStuck(curPosition);
            } else {
                handlePlaying(curPosition);
            }
            notifyEvent(3, null);
            // On reconnect the loop is cancelled and reconnectVideo arms the timeouts instead.
            // Otherwise the next check is scheduled.
            if (isReconnect) {
                BasicMediaPlayer.printLog(TAG, "reconnect to: " + mUri);
                reconnectVideo();
                mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
            } else {
                mVideoHandler.sendEmptyMessageDelayed(ACTION_CHECK_POSITION,
                        CHECK_INTERVAL);
            }
        }
    }

    /**
     * Called when the position did not move since the last check. Example with the defaults:
     * stuck_start is reported when the count reaches 2, the buffering event fires when it passes
     * 3, and because the comparison uses the count before it is incremented, a reconnect is asked
     * for on the check that finds it already at 12.
     */
    private boolean handleStuck(int curPosition) {
        if (mBlockCount == 0) {
            mBlockStartTime = BasicMediaPlayer.getCurrentTimeMillis();
        }

        boolean isReconnect = false;
        // A hardware decoder sitting at its first reported position is not counted, so a slow
        // start is not taken for a stall.
        if (curPosition != mInitialPosition) {
            if (mBlockCount++ >= mMaxBlockCount || mCurrState == STATE_COMPLETE) {
                isReconnect = true;
            }
        }

        // mIsStuck makes sure stuck_start is sent once per run of stalls, until handlePlaying
        // sends continue.
        if (!mIsStuck && mBlockCount >= mMinBlockCount) {
            onStateChanged(EVENT_STUCK_START, mBlockStartTime);
            mIsStuck = true;
        }

        if (!mIsBuffering && mBlockCount > mShowBufferingThreshold) {
            Log.v(TAG, "show loading icon, mBlockCount: " + mBlockCount);
            notifyEvent(1, null);
            mIsBuffering = true;
        }
        return isReconnect;
    }

    /**
     * Called when the position moved. The first move after prepare only clears mInitialPosition.
     * Later moves end a buffering state that handleStuck started.
     */
    private void handlePlaying(int curPosition) {
        if (mIsStuck) {
            onStateChanged(EVENT_CONTINUE, BasicMediaPlayer.getCurrentTimeMillis());
            mIsStuck = false;
        }
        mBlockCount = 0;
        mPosition = curPosition;
        if (mInitialPosition != IMPOSSIBLE_POSITION) {
            mInitialPosition = IMPOSSIBLE_POSITION;
        } else if (mIsBuffering) {
            notifyEvent(2, null);
            mIsBuffering = false;
        }
    }

    private void setSurfaceToMediaPlayer() {
        try {
            if (mPlayer != null && mSurfaceHolder != null) {
                Log.v(TAG, "set surface to media player");
                mPlayer.setDisplay(mSurfaceHolder, getPixelFormat());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * RGB_565 for decoder type 1 or when NEON is not available, and RGBA_8888 otherwise.
     */
    private int getPixelFormat() {
        return (mDecoderType == 1
                || !BasicMediaPlayer.hasNEON()) ? PixelFormat.RGB_565
                : PixelFormat.RGBA_8888;
    }

    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.v(TAG, "surface change, W = " + w + " H = " + h + " format = "
                    + format);
            try {
                // The player is re-attached only when the holder changed. surfaceCreated has
                // usually already attached it.
                if (mSurfaceHolder != holder) {
                    Log.v(TAG, "set display when surface changed");
                    mSurfaceHolder = holder;
                    setSurfaceToMediaPlayer();
                }
                // A VLC player with a known video size gets a buffer that size, and in every other
                // case the buffer follows the surface size.
                if (mPlayer != null && mPlayer.isVlcMediaPlayer()
                        && mPlayer.getVideoWidth() > 0 && mPlayer.getVideoHeight() > 0) {
                    holder.setFixedSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
                } else {
                    holder.setFixedSize(w, h);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "SurfaceHolder.Callback:surfaceCreated!");
            mSurfaceHolder = holder;
            Log.v(TAG, "set display when surface created");
            setSurfaceToMediaPlayer();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "SurfaceHolder.Callback:surfaceDestroyed!");
            // Clearing the holder stops setSurfaceToMediaPlayer from handing a destroyed surface
            // to a new player until the surface is created again.
            mSurfaceHolder = null;
            try {
                if (mPlayer != null) {
                    mPlayer.setDisplay(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Sends nothing when no statistics callback is set. Each record carries the fixed tv_play
     * session type, the event name and the given timestamp.
     */
    private void onStateChanged(String state, long timeStamp) {
        if (mStatisticCallback != null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put(KEY_SESSION_TYPE, SESSION_TV_PLAY);
            data.put(KEY_EVENT_TYPE, state);
            data.put(KEY_TIME_STAMP, timeStamp);
            mStatisticCallback.onStateChange(data);
        }
    }

    /**
     * Leaves the player running. It re-arms the prepare timeout and the low-bandwidth check and
     * tells listeners. When that timeout fires, handleError ignores it if the player is still
     * PREPARED or PLAYING.
     */
    private void reconnectVideo() {
        sendVideoMessage(ACTION_NOTIFY_ERROR, null, mPrepareTimeout);
        triggerLowBandwidthTimeoutEvent();
        notifyEvent(6, null);
        notifyEvent(1, null);
        onStateChanged(EVENT_PAUSE, BasicMediaPlayer.getCurrentTimeMillis());
    }

    private void handleVideoSizeChanged(AbsMediaPlayer mp) {
        try {
            if (mp != null && mp.equals(mPlayer)) {
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                Log.v(TAG, "video size change: " + mp + videoWidth + " "
                        + videoHeight);
                // A zero size is ignored. Otherwise the buffer is set to the video size, and the
                // layout is recomputed 100 ms later through MSG_UPDATE_VIDEO_SIZE.
                if (videoWidth > 0 && videoHeight > 0) {
                    getHolder().setFixedSize(videoWidth, videoHeight);
                    sendUiMessage(MSG_UPDATE_VIDEO_SIZE, null, UPDATE_VIDEO_SIZE_DELAYED);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type -2003, used by both timeout paths, is dropped while playback is under way. Types -2002
     * and -2004 pass through, and every other type becomes -2001, so a player error of what=1
     * reaches the listener as -2001 with its extra as the code. The ERROR state makes
     * isInPlaybackState false.
     */
    private void handleError(int errType, int errCode) {
        Log.d(TAG, "player error: " + errType + ", " + errCode);

        if (-2003 == errType) {
            if (isInPlaybackState()) {
                Log.v(TAG, "video already playing, ignore timeout error!!!");
                return;
            }
        } else if (-2002 != errType
                && -2004 != errType) {
            errType = -2001;
        }
        setCurrState(STATE_ERROR);
        Log.i(TAG, "error type >>>>>>>>>>>>>>>>> " + errType);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, errType, errCode);
        }
    }

    private void notifyEvent(int event, JSONObject extras) {
        if (mOnEventListener != null) {
            mOnEventListener.onPlayerEvent(event, extras);
        }
    }

    /**
     * Removing a pending message with the same code first means a repeated request replaces the
     * earlier one and restarts its delay.
     */
    private void sendUiMessage(int what, Object obj, int delay) {
        mMainHandler.removeMessages(what);
        Message msg = mMainHandler.obtainMessage(what, obj);
        mMainHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Same as sendUiMessage, but for the shared video thread.
     */
    private void sendVideoMessage(int what, Object obj, int delay) {
        mVideoHandler.removeMessages(what);
        Message msg = mVideoHandler.obtainMessage(what, obj);
        mVideoHandler.sendMessageDelayed(msg, delay);
    }
}
