/*
 * Adapts the Tencent TV SDK player to the BasicMediaPlayer interface. It plays either a live
 * channel named by a sid or a play bill of on-demand programs that the SDK plays as a loop. Most
 * public calls post a message to one Handler, and the underscore methods run on that handler's
 * thread, so creating, starting, resizing and stopping the SDK player happen one at a time.
 * setDataSource queues player creation; the SDK prepared callback then moves to the prepared
 * state, reapplies the display mode and starts a once-a-second position poll, and start() begins
 * playback. The poll counts samples where the position has not moved, which drives the stuck,
 * loading and reconnect reporting. Results go out through the plain MediaPlayer listeners with a
 * null player, through numbered player events, and through a state-change callback map.
 */
package com.alvilin.plugincenter.media.player.tvimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_SDKMgr;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.PlayBill;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class QQTVPlayer extends BasicMediaPlayer {

    private static final String TAG = "QQLivePlayer";

    /**
     * Message codes for mVideoHandler, one case each; sendVideoMessage removes any pending message
     * with the same code first, so each code it posts has at most one copy waiting.
     */
    private static final int ACTION_SET_URI = 0;
    private static final int ACTION_START = 1;
    private static final int ACTION_RATIO = 7;
    private static final int ACTION_CHECK_POSITION = 4;
    private static final int ACTION_GET_BUFFERING_PERCENTAGE = 8;
    private static final int ACTION_STOP = 5;
    private static final int ACTION_TIME_OUT = 6;

    /**
     * Outer listeners set by callers. They are called with null as the MediaPlayer argument,
     * because no android MediaPlayer backs this class.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    /**
     * Display mode read by setRatio_: 0 and 1 keep the video's own ratio, 2 forces 4:3, 3 fills
     * the parent, and any other value leaves the layout as it is.
     */
    private int mCurrentMode;

    /**
     * Delay in milliseconds between two position samples in checkPosition.
     */
    private static final int CHECK_INTERVAL = 1000;

    /**
     * Sentinel for mInitialPosition that means there is no start position whose stall should be
     * ignored.
     */
    private static final int IMPOSSIBLE_POSITION = -1;

    /**
     * Holds one of the STATE_ constants; isInPlaybackState and isPlaying read it instead of asking
     * the SDK.
     */
    private int mCurrState;
    /**
     * Number of consecutive samples whose position equalled mPosition; handlePlaying and
     * startPlayer_ reset it to 0.
     */
    private int mBlockCount = 0;
    /**
     * Last sampled position that differed from the one before; checkPosition compares each new
     * sample against it.
     */
    private long mPosition = 0;
    /**
     * Position from the first sample. While the player still reports it, handleStuck never times
     * out. It becomes IMPOSSIBLE_POSITION once playback moves, or right away when mDecoderType is
     * 0.
     */
    private long mInitialPosition = 0;
    /**
     * Screen size in landscape order (width is the larger side), used when no surface size was
     * given.
     */
    private int mDisplayWidth = 0, mDisplayHeight = 0;

    /**
     * Milliseconds that ACTION_TIME_OUT waits after a player is opened or a reconnect starts.
     */
    private static final int PREPARE_TIMEOUT = 15000;

    /**
     * Defaults for the stall counters: stuck is reported once mBlockCount reaches the minimum, and
     * a timeout comes after the maximum number of unchanged samples.
     */
    private static final int MIN_BLOCK_COUNT = 2;
    private static final int MAX_BLOCK_COUNT = 12;

    /**
     * Working copies of the limits above; readOnlineParams may replace them with positive values
     * from online config.
     */
    private int mPrepareTimeout = PREPARE_TIMEOUT, mMinBlockCount = MIN_BLOCK_COUNT, mMaxBlockCount = MAX_BLOCK_COUNT, mShowBufferingThreshold = 3;

    /**
     * True while the loading event has been sent and not yet cleared by handlePlaying or a new
     * player.
     */
    private boolean mIsBuffering = false;

    /**
     * initQQSdk runs before mContext is assigned, so it uses the parameter directly; initEnv then
     * reads the screen size and the online limits.
     */
    public QQTVPlayer(Context context) {
        super(context);
        printLog(TAG, "Create QQVideoPlayer >>>>>>>>>>>>>>>>>>>> " + this);
        initQQSdk(context);
        mContext = context;
        initEnv(context);
    }

    private void initQQSdk(Context context) {
        try {
            Log.d(TAG, "init QQlive sdk");
            // Builds the SDK video view once per instance; each player later made in startPlayer_
            // renders into this same mDisplayView and its FrameLayout.
            final KTTV_SDKMgr sdkMgr = TvTencentSdk.getmInstance().getPlayerObj();
            mProxyFactory = sdkMgr.getProxyFactory();
            mDisplayView = mProxyFactory.createVideoView(context);
            mQQLiveSurface = (FrameLayout) mDisplayView.translateView();
            //初始化qq的播放器底层
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Records the screen size for setRatio_ and loads the tunable limits.
     */
    private void initEnv(Context context) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = winMgr.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dis.getMetrics(metrics);

        // Swaps the sides when the screen is portrait; for example 1080x1920 is stored as width
        // 1920 and height 1080.
        if (metrics.widthPixels > metrics.heightPixels) {
            mDisplayWidth = metrics.widthPixels;
            mDisplayHeight = metrics.heightPixels;
        } else {
            mDisplayWidth = metrics.heightPixels;
            mDisplayHeight = metrics.widthPixels;
        }
        // A height from 672 up to 719 is stored as 720; for example 1280x700 becomes 1280x720.
        if (mDisplayHeight >= 672 && mDisplayHeight < 720) {
            mDisplayHeight = 720;
        }

        printLog(TAG, "width: " + mDisplayWidth + ", height: " + mDisplayHeight);

        readOnlineParams();
    }

    /**
     * Reads the JSON under player_timeout_config. optInt gives 0 for a missing or non-numeric key,
     * so only positive values replace a default. Malformed JSON throws into the catch, which keeps
     * every default.
     */
    private void readOnlineParams() {
        try {
            String configString = getOnlineParams("player_timeout_config");
            Log.d(TAG, " player online params: " + configString);
            if (!TextUtils.isEmpty(configString)) {
                JSONObject paramsJson = new JSONObject(configString);
                int tempValue = paramsJson.optInt("livetv_prepare_timeout");
                if (tempValue > 0) {
                    mPrepareTimeout = tempValue;
                }
                tempValue = paramsJson.optInt("livetv_min_block_count");
                if (tempValue > 0) {
                    mMinBlockCount = tempValue;
                }
                tempValue = paramsJson.optInt("livetv_block_count");
                if (tempValue > 0) {
                    mMaxBlockCount = tempValue;
                }
                tempValue = paramsJson.optInt("show_buffering_threshold");
                if (tempValue > 0) {
                    mShowBufferingThreshold = tempValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks that the next checkPosition call is the first sample for the current player;
     * startPlayer_ sets it back to true.
     */
    private boolean mFirstCheckCurrentPosition = true;

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // 不处理此接口
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        // 不处理此接口
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        // 不处理此接口
    }

    /**
     * True for the prepared, playing and exception states, and only while an SDK player exists;
     * idle, preparing and error all give false.
     */
    @Override
    public boolean isInPlaybackState() {
        return mQQLivePlayer != null && mCurrState != STATE_ERROR && mCurrState != STATE_IDLE && mCurrState != STATE_PREPARING;
    }

    /**
     * pause() does nothing here, so this player never reports a paused state.
     */
    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isAdPlaying() {
        return false;
    }

    /**
     * Asynchronous; start_ only acts if the state allows playback when the message runs, so a
     * start sent while still preparing has no effect.
     */
    @Override
    public void start() {
        sendVideoMessage(ACTION_START, null, 0);
    }

    @Override
    public boolean isPlaying() {
        return getCurrState() == STATE_PLAYING;
    }

    @Override
    public long getDuration() {
        // 不提供此接口
        return 0;
    }

    /**
     * Stops and drops any current SDK player before creating the next one, so old and new players
     * never run side by side from this class.
     */
    private void setVideoUri_() {
        printLog(TAG, "exec setVideoUri_()");
        stopPlayback_();
        startPlayer_();
    }

    private void start_() {
        if (isInPlaybackState()) {
            try {
                printLog(TAG, "exec start_");
                mQQLivePlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The state becomes playing even if the SDK start call threw, since the exception is
            // only printed.
            setCurrState(STATE_PLAYING);
        }
    }

    /**
     * 每秒调用
     */
    private void checkPosition() {
        if (mQQLivePlayer != null) {
            long curPosition = 0;
            try {
                // Prefers the position of the current AbsMediaPlayer when one is registered and
                // falls back to the SDK player; if either call throws, the sample stays 0.
                AbsMediaPlayer player = AbsMediaPlayer.getCurrMediaPlayer();
                if (player != null) {
                    curPosition = player.getCurrentPosition();
                } else {
                    curPosition = mQQLivePlayer.getCurrentPostion();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.v(TAG, " check position current position: " + curPosition);

            boolean bTimeout = false;

            // The first sample only records a baseline and schedules the next check; stall
            // counting starts with the second sample.
            if (mFirstCheckCurrentPosition) {
                mFirstCheckCurrentPosition = false;
                // With decoder type 0 the start position gets no grace, so a stall at the very
                // start counts toward the timeout.
                if (mDecoderType == 0) {
                    mInitialPosition = IMPOSSIBLE_POSITION;
                } else {
                    mInitialPosition = curPosition;
                }

                mPosition = curPosition;
                sendVideoMessage(ACTION_CHECK_POSITION, null, CHECK_INTERVAL);
            } else {

                // An unchanged position counts as a stall; any change, even a backwards one,
                // counts as progress.
                if (mPosition == curPosition) {
                    bTimeout = handleStuck(curPosition);
                } else {
                    handlePlaying(curPosition);
                }
                // Event 3 is sent after every sample except the first, whether the position moved
                // or not.
                notifyEvent(3, null);

                // After a timeout the poll is cancelled, and it restarts only when a prepared
                // callback queues it again; otherwise the next sample is queued one interval
                // later.
                if (bTimeout) {
                    reconnectVideo();
                    mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
                } else {
                    mVideoHandler.sendEmptyMessageDelayed(ACTION_CHECK_POSITION, CHECK_INTERVAL);
                }
            }
        }
    }

    /**
     * Counts one stalled sample and returns true when the stall should trigger a reconnect. With
     * the default limits of 2, 3 and 12, consecutive stalls report stuck at the 2nd sample, send
     * the loading event at the 4th, and time out at the 13th, about 13 seconds at a 1000 ms
     * interval.
     */
    private boolean handleStuck(long curPosition) {
        // The stall start time is taken on the first unchanged sample, before the counter moves.
        if (mBlockCount == 0) {
            mBlockStartTime = getCurrentTimeMillis();
        }

        boolean bTimeout = false;
        // Parsed as initial-match OR (count++ < max AND not exception). Because of
        // short-circuiting, the counter does not grow while the position still equals
        // mInitialPosition, and the exception state causes a timeout on the next stall.
        if (curPosition == mInitialPosition || mBlockCount++ < mMaxBlockCount && mCurrState != STATE_EXCEPTION) {
            bTimeout = false;
        } else {
            bTimeout = true;
        }

        // mIsStuck makes the stuck_start report happen once per stall; handlePlaying sends the
        // matching continue.
        if (!mIsStuck && mBlockCount >= mMinBlockCount) {
            onStateChanged(EVENT_STUCK_START, mBlockStartTime);
            mIsStuck = true;
        }

        // The log marks event 1 as showing the loading icon; mIsBuffering keeps it to one event
        // per stall.
        if (!mIsBuffering && mBlockCount > mShowBufferingThreshold) {
            Log.v(TAG, "show loading icon, mBlockCount: " + mBlockCount);
            notifyEvent(1, null);
            mIsBuffering = true;
        }
        return bTimeout;
    }

    /**
     * Ends a stall when the position moves: reports continue if stuck was reported, resets the
     * counter and stores the new baseline.
     */
    private void handlePlaying(long curPosition) {
        if (mIsStuck) {
            onStateChanged(EVENT_CONTINUE, getCurrentTimeMillis());
            mIsStuck = false;
        }
        mBlockCount = 0;
        mPosition = curPosition;

        // The first move away from the start position only clears mInitialPosition. The loading
        // event stays active until a later sample that also moves, which then sends event 2.
        if (mInitialPosition != IMPOSSIBLE_POSITION) {
            mInitialPosition = IMPOSSIBLE_POSITION;
        } else {
            if (mIsBuffering) {
                notifyEvent(2, null);
                mIsBuffering = false;
            }
        }
    }

    /**
     * Wall-clock time of the first unchanged sample in the current stall; it becomes the
     * stuck_start timestamp.
     */
    private long mBlockStartTime = 0;
    private boolean mIsStuck;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this player; every queued action runs there in order.
     */
    @SuppressLint("HandlerLeak")
    private Handler mVideoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SET_URI:
                    setVideoUri_();
                    break;
                case ACTION_START:
                    start_();
                    break;
                case ACTION_RATIO:
                    setRatio_(mCurrentMode);
                    break;
                case ACTION_CHECK_POSITION:
                    checkPosition();
                    break;

                case ACTION_STOP:
                    stopPlayback_();
                    break;
                case ACTION_TIME_OUT:
                    printLog(TAG, "handle ACTION_TIME_OUT");
                    handleTimeout();
                    break;

                case ACTION_GET_BUFFERING_PERCENTAGE:
                    getBufferPercentage();
                    break;

                default:
                    printLog(TAG, "unknown action: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Surface size from setSurfaceSize; a value of 0 or less means use the screen size instead.
     */
    private int mSurfaceWidth = -1, mSurfaceHeight = -1;

    /**
     * Resizes mQQLiveSurface for the chosen mode and reports the new size. It does nothing outside
     * the playback state and retries every 100 ms until the SDK reports a video size.
     */
    private void setRatio_(int mode) {
        if (isInPlaybackState()) {

            try {
                int videoWidth = mQQLivePlayer.getVideoWidth();
                int videoHeight = mQQLivePlayer.getVideoHeight();

                printLog(TAG, "====================  changeSurfaceSize: ar=" + mode + " " + videoWidth + "x" + videoHeight);

                if (videoWidth > 0 && videoHeight > 0) {
                    int surfaceWidth;
                    int surfaceHeight;
                    // Each side falls back to the screen size on its own, so a caller can override
                    // just one of them.
                    if (mSurfaceWidth > 0) {
                        surfaceWidth = mSurfaceWidth;
                    } else {
                        surfaceWidth = mDisplayWidth;
                    }
                    if (mSurfaceHeight > 0) {
                        surfaceHeight = mSurfaceHeight;
                    } else {
                        surfaceHeight = mDisplayHeight;
                    }

                    int targetWidth = -1, targetHeight = -1;
                    // Modes 0 and 1 fit the video's own ratio and mode 2 fits 4:3. Mode 3 sets
                    // both sides to -1, which equals ViewGroup.LayoutParams.MATCH_PARENT. Any
                    // other mode returns with no layout change and no event.
                    switch (mode) {
                        case 0:
                        case 1:
                            targetWidth = videoWidth;
                            targetHeight = videoHeight;
                            mQQLivePlayer.setXYaxis(2);
                            break;
                        case 2:
                            targetWidth = 4;
                            targetHeight = 3;
                            mQQLivePlayer.setXYaxis(1);
                            break;
                        case 3:
                            // 全屏：铺满父布局
                            surfaceWidth = -1;
                            surfaceHeight = -1;
                            mQQLivePlayer.setXYaxis(1);
                            break;
                        default:
                            return;
                    }

                    // Fits the target ratio inside the surface with integer math. Example: a
                    // 1920x1080 surface in mode 2 has ratio 1.78, more than 1.33, so the width
                    // becomes 1080*4/3 = 1440 and the result is 1440x1080. A 1280x720 video on the
                    // same surface takes the else branch and keeps 1920x1080.
                    if (targetWidth > 0 && targetHeight > 0) {
                        double surfaceRatio = surfaceWidth / (double) surfaceHeight;
                        double aspectRatio = targetWidth / (double) targetHeight;

                        if (surfaceRatio > aspectRatio) {
                            surfaceWidth = surfaceHeight * targetWidth / targetHeight;
                        } else {
                            surfaceHeight = surfaceWidth * targetHeight / targetWidth;
                        }
                    }

                    printLog(TAG, "====================  changeSurfaceParams: " + surfaceWidth + "x" + surfaceHeight);

                    ViewGroup.LayoutParams lp = mQQLiveSurface.getLayoutParams();
                    lp.width = surfaceWidth;
                    lp.height = surfaceHeight;
                    mQQLiveSurface.setLayoutParams(lp);
                    mQQLiveSurface.invalidate();
                    // 播放器比例模式改变的时候，播放器的大小可能发生改变
                    notifyDisplayModeChange(surfaceWidth, surfaceHeight);
                } else {
                    // A width or height of 0 means the SDK does not know the video size yet, so
                    // the same mode is tried again in 100 ms.
                    sendVideoMessage(ACTION_RATIO, null, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 播放器比例模式改变的时候，通知播放器的新大小
    private void notifyDisplayModeChange(int width, int height) {
        // Sent as event 7 with keys w and h; in mode 3 both are -1.
        try {
            JSONObject extraJson = new JSONObject().put("w", width).put("h", height);
            notifyEvent(7, extraJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler thread and always leaves the state idle, even when there was no player
     * or stop threw.
     */
    private void stopPlayback_() {
        printLog(TAG, "enter stopPlayback_()");
        try {
            if (mQQLivePlayer != null) {
                printLog(TAG, "stop video play");
                mQQLivePlayer.stop();
                // Clearing the field also makes later callbacks from the stopped player fail the
                // equals checks in the listeners below.
                mQQLivePlayer = null;
                printLog(TAG, "finish release media player");
            } else {
                printLog(TAG, "mQQLivePlayer is null, already stopped");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        setCurrState(STATE_IDLE);
    }

    /**
     * The end of the SDK stream is treated like a stall timeout, and only for the current player.
     */
    private KTTV_IMediaPlayer.OnCompletionListener mCompletionListener = new KTTV_IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(KTTV_IMediaPlayer player) {
            printLog(TAG, "receive completion message");
            if (player != null && player.equals(mQQLivePlayer)) {
                reconnectVideo();
            }
        }
    };

    /**
     * Reports an error only when it comes from the current player, so late errors from a replaced
     * player are logged and then ignored.
     */
    private KTTV_IMediaPlayer.OnErrorListener mErrorListener = new KTTV_IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(KTTV_IMediaPlayer player, int model, int what, int position, String detailInfo, Object info) {
            printLog(TAG, "receive error: " + what + ", " + position + ", " + detailInfo + "  player:  " + player);
            // 注意：这里可能发生qq播放器内部运行，已经开始了新播放，但收到了老播放器的通知，因此收到错误时，需要判断是哪个播放器的错误通知。
            if (player != null && player.equals(mQQLivePlayer)) {
                handleError(what, 0);
                printErrorMessage(model, what, detailInfo, info);
            }
            // Returns true for every error, including ones from an old player.
            return true;
        }

        // Writes one log line whose label is chosen by the SDK error code; any other code logs the
        // detail text and info object.
        private void printErrorMessage(int model, int what, String detailInfo, Object info) {
            switch (what) {
                case 104:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_CGI_GETPROGINFO_ERR");
                    break;
                case 230:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_DOWNLOAD_ERR");
                    break;
                case 101:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_CGI_GETVINFO_ERR");
                    break;
                case 102:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_CGI_GETKEY_ERR");
                    break;
                case 123:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_JAVA_LOGIC_ERR");
                    break;
                case 122:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_PLAYER_CORE_ERR");
                    break;
                default:
                    Log.e(TAG, "onError, model: " + model + ", what: " + what + ", detailInfo: " + detailInfo + ", info: " + info);
                    break;
            }
        }
    };

    /**
     * Starts a pre-roll ad as soon as it is ready and cancels the prepare timeout and the position
     * poll so the ad time is not counted as a stall. There is no current-player check here.
     */
    private KTTV_IMediaPlayer.OnPreAdListener mPreAdListener = new KTTV_IMediaPlayer.OnPreAdListener() {

        @Override
        public void onPreAdPrepared(KTTV_IMediaPlayer player, long adDuration) {
            printLog(TAG, "onPreAdPrepared, duration: " + adDuration);
            player.start();

            mVideoHandler.removeMessages(ACTION_TIME_OUT);
            mVideoHandler.removeMessages(ACTION_CHECK_POSITION);

            notifyEvent(2, null);
        }

        @Override
        public void onPreAdPreparing(KTTV_IMediaPlayer player) {
            printLog(TAG, "onPreAdPreparing");
        }
    };

    /**
     * Builds and opens a fresh SDK player for the current data source; it must run after
     * setDataSource has set mIsLiveProgram together with mSid or mPlayBill.
     */
    private void startPlayer_() {
        setCurrState(STATE_PREPARING);
        // Resets all stall tracking so counts from an earlier player carry nothing into this one.
        mPosition = 0;
        mBlockCount = 0;
        mInitialPosition = 0;
        mFirstCheckCurrentPosition = true;
        mIsBuffering = false;
        try {
            // The EPG list is rebuilt from the program opened below and the programs that onInfo
            // queues later.
            mDownloadingPrograms.clear();
            //create player
            mQQLivePlayer = mProxyFactory.createMediaPlayer(mContext, mDisplayView);
            // Every listener is attached before openMediaPlayer, so no early callback from the new
            // player is missed.
            mQQLivePlayer.setOnVideoPreparedListener(mVideoPreparedListener); //绑定prepare侦听。
            mQQLivePlayer.setOnErrorListener(mErrorListener);
            mQQLivePlayer.setOnInfoListener(mInfoListener);
            mQQLivePlayer.setOnCompletionListener(mCompletionListener);
            mQQLivePlayer.setOnLogoPositonlistener(mOnLogoPositionListener);
            mQQLivePlayer.setOnMidAdListener(mMidAdListener);
            mQQLivePlayer.setOnPostrollAdListener(mOnPostrollAdListener);
            mQQLivePlayer.setOnPreAdListener(mPreAdListener);

            // Login details come from the SDK singleton; the last argument is the fixed string
            // qzone.
            KTTV_UserInfo userInfo = new KTTV_UserInfo();

            final String openId = TvTencentSdk.getmInstance().getOpenId();
            final String accessToken = TvTencentSdk.getmInstance().getAccessToken();
            final String appid = TvTencentSdk.getmInstance().getAppid();
            userInfo.setOpenApi(openId, accessToken, appid, "qzone");

            KTTV_PlayerVideoInfo videoInfo = new KTTV_PlayerVideoInfo(); //播放的视频Detail信息
            JSONObject configJsonObject = new JSONObject();
            try {
                // The taijieconfig entry carries the pixel format and decoder type. If building
                // the JSON fails, only that step is skipped and the player still opens.
                configJsonObject.put("pixel_format_type", getPixelFormat());
                configJsonObject.put("player_type", mDecoderType);
                videoInfo.setConfigMap("taijieconfig", configJsonObject.toString());
                // Ad config with one adver_list entry whose show_countdown flag is false.
                String adconfig = "{\n" + "    \"adver_list\": [\n" + "        {\n" + "            \"cid\": \"\",\n" + "            \"gController\": {\n"
                        + "                \"show_countdown\": \"false\"\n" + "            }\n" + "        }\n" + "    ]\n" + "}";
                videoInfo.setConfigMap("adconfig", adconfig);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Live playback uses the sid as both vid and cid with play type 1 and start offset 0.
            // The other branch opens the play bill's current program as play type 8, starting at
            // its saved played time.
            if (mIsLiveProgram) {
                printLog(TAG, "pid = " + mSid);
                videoInfo.setVid(mSid);
                videoInfo.setCid(mSid);
                videoInfo.setPlayType(1); //直播
                mQQLivePlayer.openMediaPlayer(mContext, userInfo, videoInfo, getQQDefinition(mDefinition), 0L, 0L);
            } else {
                videoInfo.setNeedCharge(true);
                Program program = mPlayBill.getCurrentProgram();
                mDownloadingPrograms.add(program);
                checkVidAndCid(program);
                videoInfo.setCid(program.mCid);
                videoInfo.setVid(program.mVid);
                videoInfo.setPlayType(8); //点播列表
                mQQLivePlayer.openMediaPlayer(mContext, userInfo, videoInfo, getQQDefinition(mDefinition), program.mPlayedTime, 0L);
            }
            Log.d(TAG, "startPlayer_: " + mQQLivePlayer);
            // Arms the prepare timeout; the prepared and pre-roll callbacks remove it.
            resetTimeout();
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while building or opening the player is reported as error -2001 and
            // leaves the state as error.
            handleError(-2001, 0);
        }
    }

    /**
     * Fills a missing or literal "null" vid or cid from the last two slash-separated parts of
     * mSource. Example: source x/c1/v1.mp4 splits into three parts, giving vid v1 (everything from
     * the first dot on is removed) and cid c1. Sources with fewer than three parts are left
     * unchanged.
     */
    private void checkVidAndCid(Program program) {
        if (program == null) {
            return;
        }
        if (!TextUtils.isEmpty(program.mSource) && (TextUtils.isEmpty(program.mCid)
                || TextUtils.isEmpty(program.mVid)
                || "null".equalsIgnoreCase(program.mCid)
                || "null".equalsIgnoreCase(program.mVid))) {
            String[] infos = program.mSource.split("/");
            if (infos.length > 2) {
                String vid = infos[infos.length - 1].replaceAll("\\..+", "");
                String cid = infos[infos.length - 2];
                if (!TextUtils.isEmpty(vid)) {
                    program.mVid = vid;
                }
                if (!TextUtils.isEmpty(cid)) {
                    program.mCid = cid;
                }
            }
        }
    }

    /**
     * Quality levels as passed in alvilin_definition; getQQDefinition turns them into SDK strings.
     */
    private static final int DEFINITION_QQLIVE_SD = 1; // 标清
    private static final int DEFINITION_QQLIVE_HD = 2; // 高清
    private static final int DEFINITION_QQLIVE_SHD = 3; // 超清
    private static final int DEFINITION_QQLIVE_FHD = 4; // 全高清

    /**
     * Returns sd, hd or fhd for levels 1, 2 and 4. Any other value, including
     * DEFINITION_QQLIVE_SHD, returns auto.
     */
    private String getQQDefinition(int definition) {
        String qqDefinition;
        switch (definition) {
            case DEFINITION_QQLIVE_SD:
                qqDefinition = "sd";
                break;
            case DEFINITION_QQLIVE_HD:
                qqDefinition = "hd";
                break;
            case DEFINITION_QQLIVE_FHD:
                qqDefinition = "fhd";
                break;
            default:
                qqDefinition = "auto";
                break;
        }

        return qqDefinition;
    }

    /**
     * Returns 4 when decoder type is 1 or the device lacks NEON, otherwise 1; the result goes into
     * taijieconfig.
     */
    private int getPixelFormat() {
        return mDecoderType == 1 || !hasNEON() ? 4 : 1;
    }

    /**
     * Arms the prepare timeout again, sends events 6 and then 1, and reports a pause with the
     * current time. It does not stop the current player.
     */
    private void reconnectVideo() {
        sendVideoMessage(ACTION_TIME_OUT, null, mPrepareTimeout);

        notifyEvent(6, null);

        notifyEvent(1, null);
        onStateChanged(EVENT_PAUSE, getCurrentTimeMillis());
    }

    /**
     * Values for mCurrState; isInPlaybackState treats prepared, playing and exception as playable.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_EXCEPTION = 5;

    /**
     * Requested quality level; setDataSource replaces it, using this value as the default.
     */
    private int mDefinition = DEFINITION_QQLIVE_SHD;

    /**
     * Handles SDK info codes and forwards every code to the outer info listener with a null player
     * and extra 0.
     */
    private KTTV_IMediaPlayer.OnInfoListener mInfoListener = new KTTV_IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(KTTV_IMediaPlayer player, int what, Object extra) {
            printLog(TAG, "onInfo  player info: " + what + " " + extra);

            switch (what) {
                // Code 36 asks for the next loop item: the next program from the play bill gets
                // its ids repaired, is queued in the SDK as play type 8 and is added to the EPG
                // list.
                case 36:
                    Log.d(TAG, "handle info set next program info : " + what);
                    Program newProgram = mPlayBill.getNextProgram(mContext);

                    checkVidAndCid(newProgram);
                    KTTV_PlayerVideoInfo nextVideoInfo = new KTTV_PlayerVideoInfo();
                    nextVideoInfo.setNeedCharge(true);
                    nextVideoInfo.setCid(newProgram.mCid);
                    nextVideoInfo.setVid(newProgram.mVid);
                    nextVideoInfo.setPlayType(8); //点播列表

                    mDownloadingPrograms.add(newProgram);
                    mQQLivePlayer.setNextLoopVideoInfo(nextVideoInfo, getQQDefinition(mDefinition));

                    break;
                case 37: //开始播放广告
                    Log.d(TAG, "handle info play ad start  : " + what);
                    break;
                case 38: //开始播放下一个视频
                    Log.d(TAG, "handle info loop video start  : " + what);
                    break;
                default:
                    break;
            }

            // Forwarding happens after the switch, so it also covers the codes this class handles
            // itself.
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(null, what, 0);
            }
            return true;
        }
    };

    /**
     * Reacts only to the current player: cancels the timeout, marks it prepared, sends event 2 and
     * calls the outer prepared listener.
     */
    private KTTV_IMediaPlayer.OnVideoPreparedListener mVideoPreparedListener = new KTTV_IMediaPlayer.OnVideoPreparedListener() {
        @Override
        public void onVideoPrepared(KTTV_IMediaPlayer player) {
            Log.v(TAG, "player prepared");

            if (player != null && player.equals(mQQLivePlayer)) {
                mVideoHandler.removeMessages(ACTION_TIME_OUT);
                mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
                setCurrState(STATE_PREPARED);

                notifyEvent(2, null);

                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(null);
                }
                // Queues a ratio pass now that the state allows it, because setRatio_ does nothing
                // before prepare.
                setDisplayMode(mCurrentMode); // 设置播放器比例

                // Starts a new poll; mFirstCheckCurrentPosition was set back by startPlayer_, so
                // the first sample only sets the baseline.
                sendVideoMessage(ACTION_CHECK_POSITION, null, CHECK_INTERVAL);
                Log.v(TAG, "get current position is support");
            }
        }
    };

    /**
     * Reports the SDK buffer percent when a listener and a player exist, then reschedules itself
     * every 3000 ms until the queue is cleared by stop, release or setDataSource.
     */
    private void getBufferPercentage() {
        if (mOnBufferingUpdateListener != null && mQQLivePlayer != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(null, mQQLivePlayer.getBufferPercent());
        }
        sendVideoMessage(ACTION_GET_BUFFERING_PERCENTAGE, null, 3000);
    }

    @Override
    public void setOnSkipVideoHeaderAndTailerListener(OnSkipVideoHeaderAndTailerListener listener) {
    }

    @Override
    public void setIsSkipHeaderAndTailer(boolean flag) {
    }

    /**
     * Forwards the SDK's original logo box as event 5 with x, y, w, h and show set to 1 or 0. The
     * SDK passes height before width, so the keys are set by name. onLogoPosition only logs.
     */
    private KTTV_IMediaPlayer.OnLogoPositonlistener mOnLogoPositionListener = new KTTV_IMediaPlayer.OnLogoPositonlistener() {
        @Override
        public void onOriginalLogoPosition(KTTV_IMediaPlayer mpImpl, int Xaxis, int Yaxis, int height, int width, boolean isShow) {
            printLog(TAG, "Xaxis:" + Xaxis + " Yaxis:" + Yaxis + " heigth:" + height + " width:" + width + " isShow:" + isShow);
            try {
                JSONObject logoLocation = new JSONObject();
                logoLocation.put("x", Xaxis).put("y", Yaxis).put("w", width).put("h", height).put("show", isShow ? 1 : 0);
                notifyEvent(5, logoLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLogoPosition(KTTV_IMediaPlayer mpImpl, int Xaxis, int Yaxis, int height, int width, boolean isShow) {
            printLog(TAG, "onLogoPosition >>>>> x : " + Xaxis + " y: " + Yaxis + "  height: " + height + "  width: " + width);
        }
    };

    /**
     * Mid-roll ad callbacks only log.
     */
    private KTTV_IMediaPlayer.OnMidAdListener mMidAdListener = new KTTV_IMediaPlayer.OnMidAdListener() {
        @Override
        public void onMidAdStartCountdown(KTTV_IMediaPlayer player, long adId, long remainTime) {
            printLog(TAG, "onMidAdStartCountdown >>>>>> adId : " + adId + "  remainTime:  " + remainTime);
        }

        @Override
        public void onMidAdCountdown(KTTV_IMediaPlayer player, long remainTime) {
            printLog(TAG, "onMidAdCountdown  remainTime :" + remainTime);

        }

        @Override
        public void onMidAdEndCountdown(KTTV_IMediaPlayer player, long remainTime) {
            printLog(TAG, "onMidAdEndCountdown >>>>>> remainTime : " + remainTime);
        }

        @Override
        public void onMidAdPlayCompleted(KTTV_IMediaPlayer player) {
            printLog(TAG, "onMidAdPlayCompleted >>>> ");
        }
    };

    /**
     * Starts the post-roll ad once ready and sends event 2; the preparing callback only logs.
     */
    private KTTV_IMediaPlayer.OnPostrollAdListener mOnPostrollAdListener = new KTTV_IMediaPlayer.OnPostrollAdListener() {
        @Override
        public void onPostrollAdPreparing(KTTV_IMediaPlayer player) {
            printLog(TAG, "onPostrollAdPreparing >>>>>>> ");
        }

        @Override
        public void onPostrollAdPrepared(KTTV_IMediaPlayer player, long adDuration) {
            printLog(TAG, "postroll ad prepared, ad duration: " + adDuration);
            player.start();
            printLog(TAG, "postroll ad player prepared");

            notifyEvent(2, null);
        }
    };

    @Override
    public void setVisibility(int visibility) {

    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener infoListener) {
        mOnInfoListener = infoListener;
    }

    @Override
    public void setOnAdChangeCallback(OnAdChangeCallback callback) {
        //不提供此接口
    }

    /**
     * Reports 0 when no SDK player exists; getVideoHeight does the same.
     */
    @Override
    public int getVideoWidth() {
        return mQQLivePlayer != null ? mQQLivePlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mQQLivePlayer != null ? mQQLivePlayer.getVideoHeight() : 0;
    }

    @Override
    public View getVideoView() {
        return mQQLiveSurface;
    }

    /**
     * Marks the error state, tells the outer error listener with a null player and cancels the
     * prepare timeout. Other queued messages stay.
     */
    private void handleError(int what, int extra) {
        setCurrState(STATE_ERROR);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, what, extra);
        }
        mVideoHandler.removeMessages(ACTION_TIME_OUT);
    }

    /**
     * Checks and stores the source, then replaces any queued work with one ACTION_SET_URI. A null
     * object, a live source without sid or an on-demand source without playBill reports error
     * -2002 and queues nothing.
     */
    @Override
    public void setDataSource(JSONObject data) {
        if (data == null) {
            handleError(-2002, 0);
        } else {
            // A media_type of live_program selects live mode; any other value, including a missing
            // one, which defaults to video, selects play bill mode.
            mIsLiveProgram = "live_program".equals(data.optString("media_type", "video"));
            if (mIsLiveProgram) {
                mPlayBill = null;
                mSid = data.optString("sid");
                if (TextUtils.isEmpty(mSid)) {
                    handleError(-2002, 0);
                    return;
                }
            } else {
                mSid = null;
                // opt returns the raw object stored under playBill, so the caller must have put a
                // PlayBill instance there.
                mPlayBill = (PlayBill) data.opt("playBill");
                if (mPlayBill == null) {
                    handleError(-2002, 0);
                    return;
                }
            }

            onStateChanged(EVENT_URL_SET_TO_PLAYER, getCurrentTimeMillis());
            // alvilin_definition defaults to DEFINITION_QQLIVE_SHD when absent.
            mDefinition = data.optInt("alvilin_definition", DEFINITION_QQLIVE_SHD);

            // Dropping every pending message stops the old poll and timeout before the new player
            // is set up.
            mVideoHandler.removeCallbacksAndMessages(null);
            sendVideoMessage(ACTION_SET_URI, null, 0);
        }

    }

    /**
     * Replaces any pending prepare timeout so only one is waiting, due mPrepareTimeout ms from
     * now.
     */
    private void resetTimeout() {
        mVideoHandler.removeMessages(ACTION_TIME_OUT);
        mVideoHandler.sendEmptyMessageDelayed(ACTION_TIME_OUT, mPrepareTimeout);
    }

    /**
     * Returns true only when the player is not yet in a playable state; when it is playing the
     * timeout is just logged.
     */
    public boolean handleTimeout() {
        boolean handled = false;
        if (isInPlaybackState()) {
            printLog(TAG, "video already playing, receive timeout message, ignore!!!");
            handled = false;
        } else {
            handled = true;
        }

        return handled;
    }

    /**
     * Clears every queued action, then queues the stop so it runs on the handler thread. The EPG
     * list is cleared at once on the caller's thread.
     */
    @Override
    public void stop() {
        printLog(TAG, "************* stop playback async");
        mVideoHandler.removeCallbacksAndMessages(null);
        mVideoHandler.sendEmptyMessage(ACTION_STOP);
        mDownloadingPrograms.clear();
    }

    private OnStateChangeCallback mOnStateCallback;

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mOnStateCallback = callback;
    }

    private static final String KEY_SESSION_TYPE = "session_type";
    private static final String KEY_TIME_STAMP = "time_stamp";
    private static final String KEY_EVENT_TYPE = "event_type";

    private static final String EVENT_URL_SET_TO_PLAYER = "url_set_to_player";
    private static final String EVENT_PAUSE = "pause";
    private static final String EVENT_STUCK_START = "stuck_start";
    private static final String EVENT_CONTINUE = "continue";

    private static final String SESSION_TV_PLAY = "tv_play";

    /**
     * Sends a map with session_type tv_play, the event name and the timestamp; nothing happens
     * when no callback is set.
     */
    private void onStateChanged(String eventType, long timestamp) {
        if (mOnStateCallback != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put(KEY_SESSION_TYPE, SESSION_TV_PLAY);
            params.put(KEY_EVENT_TYPE, eventType);
            params.put(KEY_TIME_STAMP, timestamp);
            mOnStateCallback.onStateChange(params);
        }
    }

    /**
     * Decoder choice from setDecoderType; it is read by the first position sample and written into
     * taijieconfig when a player is opened.
     */
    private int mDecoderType;

    @Override
    public int getDecoderType() {
        return mDecoderType;
    }

    @Override
    public void setDecoderType(int decorderType) {
        mDecoderType = decorderType;
    }

    /**
     * Takes the frame rate from the current AbsMediaPlayer, or 0 when none is registered.
     */
    @Override
    public float getFrameRate() {
        AbsMediaPlayer player = AbsMediaPlayer.getCurrMediaPlayer();
        float frameRate = 0;
        if (player != null) {
            frameRate = player.getFrameRate();
        }
        return frameRate;
    }

    private Context mContext;
    private KTTV_IMediaPlayer mQQLivePlayer;
    private FrameLayout mQQLiveSurface;
    private KTTV_IProxyFactory mProxyFactory;
    private KTTV_IVideoViewBase mDisplayView;
    private OnPlayerEventListener mOnEventListener;
    private PlayBill mPlayBill;
    private String mSid;
    private boolean mIsLiveProgram;

    @Override
    public void seekTo(int msec) {
        // 不提供此接口
    }

    /**
     * Like stop, but also drops the prepared, error and info listeners at once, so callbacks that
     * arrive before the queued stop runs reach no one.
     */
    @Override
    public void release() {
        printLog(TAG, "onDestroy ---");
        mVideoHandler.removeCallbacksAndMessages(null);
        mVideoHandler.sendEmptyMessage(ACTION_STOP);

        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    @Override
    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Numbered events go to the single event listener and are dropped when none is set.
     */
    private void notifyEvent(int event, JSONObject info) {
        if (mOnEventListener != null) {
            mOnEventListener.onPlayerEvent(event, info);
        }
    }

    private int getCurrState() {
        return mCurrState;
    }

    private void setCurrState(int state) {
        mCurrState = state;
    }

    @Override
    public int getDisplayMode() {
        return mCurrentMode;
    }

    /**
     * Stores the mode and queues a ratio pass; it takes effect only once the state allows
     * playback, and the prepared callback applies it again.
     */
    @Override
    public void setDisplayMode(int mode) {
        mCurrentMode = mode;
        sendVideoMessage(ACTION_RATIO, null, 0);
    }

    /**
     * Only stores the size; it is used on the next ratio pass, for example after setDisplayMode.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        Log.d(TAG, "set surface size width : " + width + " height: " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * In live mode nothing is ever added to mDownloadingPrograms, so this returns null.
     */
    @Override
    public JSONObject getEpg() {
        try {
            // Finished programs are dropped. The first playing program supplies the EPG, and
            // all others are kept and skipped. Returns null if none matches or on error.
            Iterator<Program> itor = mDownloadingPrograms.iterator();
            Program program;
            while (itor.hasNext()) {
                program = itor.next();
                if (program.getCurrentState() == Program.STATE_FINISHED) {
                    itor.remove();
                } else if (program.getCurrentState() == Program.STATE_PLAYING) {
                    return mPlayBill.getProgramEpg(program, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes any pending message with the same code before posting, so repeated calls keep only
     * the newest, and its delay starts again.
     */
    private void sendVideoMessage(int action, Object obj, int delay) {
        mVideoHandler.removeMessages(action);
        Message msg = mVideoHandler.obtainMessage(action, obj);
        mVideoHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Programs handed to the SDK, in order: the one opened in startPlayer_, then each one queued
     * by info code 36. getEpg removes finished ones, and startPlayer_ and stop clear the list.
     */
    private ArrayList<Program> mDownloadingPrograms = new ArrayList<Program>();

    @Override
    public void switchToDefinition(int definition) {
        //不支持码率切换
    }

    @Override
    public boolean canSwitchDefinition() {
        // 不支持播放中切换码率
        return false;
    }

    @Override
    public void setOnPositionChangeListener(OnPositionChangeListener onPositionChangeListener) {
        //空方法
    }

    @Override
    public void pause() {
        //空方法
    }

    @Override
    public void setHistoryPlayPosition(int position) {
        //空方法
    }

    /**
     * The position poll reads the SDK directly and does not use this method.
     */
    @Override
    public long getCurrentPosition() {
        //空方法
        return 0;
    }

    @Override
    public int getVideoHeader() {
        return 0;
    }

    @Override
    public int getVideoTailer() {
        return 0;
    }

    public void skipAd() {
    }
}
