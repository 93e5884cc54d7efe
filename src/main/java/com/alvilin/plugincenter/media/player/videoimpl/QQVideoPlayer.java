/*
 * Adapts the ktsdk player SDK to the BasicMediaPlayer interface for on-demand and live sources.
 * Public calls such as setDataSource, start, pause, seekTo and stop post ACTION_ codes to
 * mHandler, whose handler runs the matching underscore method. SDK callbacks are posted as MSG_
 * codes to mEventHandler, which forwards them to MediaPlayer-style listeners and statistics. After
 * prepare, a one-second poll reads the position, counts polls where it does not move, reports
 * stall and continue events, shows loading, and past a limit re-requests the current definition.
 * The class also fits the video surface to a display mode, overlays a logo at the spot the SDK
 * reports, and shows pre-roll and post-roll ad countdowns.
 */
package com.alvilin.plugincenter.media.player.videoimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_NetVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_SDKMgr;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.ProxyMediaPlayer;
import com.alvilin.plugincenter.media.player.videoimpl.utils.PlayerConfig;
import com.alvilin.plugincenter.media.player.videoimpl.utils.QQPlayStatistic;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements OnGetPlayUrlListener only to pass each resolved play URL to the statistics collector.
 */
public class QQVideoPlayer extends BasicMediaPlayer implements ProxyMediaPlayer.OnGetPlayUrlListener {
    private static final String TAG = "QQVideoPlayer";

    private static final int ONLY_SHOW_LOADING = -300;
    /**
     * Passed to the ad callback when the pre-roll countdown ends; the post-roll countdown ends
     * with -1 instead.
     */
    private static final int ONLY_HIDE_AD_TIME_VIEW = -200;

    /**
     * First poll delay after prepare when a history offset exists, giving the resume seek time
     * before stall counting starts.
     */
    private static final long SEEK_INTERVAL = 3 * 1000;
    /**
     * Period of the position poll, and the delay of the first buffer-percentage report after
     * prepare.
     */
    private static final long GET_POSITION_INTERVAL = 1 * 1000;
    /**
     * Default in milliseconds for mReconnectThreshold: stalls closer than this to the end of the
     * video neither reconnect nor show loading.
     */
    private static final int RECONNECT_THRESHOLD = 30 * 1000;

    private static final String KEY_SESSION_TYPE = "session_type";
    private static final String SESSION_VIDEO_PLAY = "video_play";

    private static final String KEY_EVENT_TYPE = "event_type";
    /**
     * Event names passed to the statistics collector's onStateChanged, each with a timestamp.
     */
    private static final String EVENT_PAUSE = "pause";
    private static final String EVENT_STUCK_START = "stuck_start";

    private static final String KEY_TIME_STAMP = "time_stamp";
    private static final String EVENT_CONTINUE = "continue";
    private static final String LAUNCH_EVENT = "launch";

    /**
     * Counts of consecutive polls with an advancing position: more than 1 closes a stuck or seek
     * buffering episode, and more than 5 clears mIsSeeking.
     */
    private static final int VALID_LONG_PLAY_COUNT = 5;
    private static final int VALID_SHORT_PLAY_COUNT = 1;

    /**
     * Codes handled by mHandler; every call into the SDK player goes through these so it runs on
     * that handler's thread.
     */
    private static final int ACTION_SET_URI = 0;
    private static final int ACTION_START = 1;
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_SEEK = 3;
    private static final int ACTION_GET_POSITION = 4;
    private static final int ACTION_STOP = 5;
    private static final int ACTION_TIME_OUT = 6;
    private static final int ACTION_RATIO = 7;
    private static final int ACTION_GET_BUFFERING_PERCENTAGE = 8;
    private static final int ACTION_GET_PRE_AD_POSITION = 9;
    private static final int ACTION_GET_POSTROLL_AD_POSITION = 10;

    /**
     * Codes handled by EventHandler; SDK callbacks post these so that listener calls happen on
     * that handler's thread rather than the callback's.
     */
    private static final int MSG_COMPLETION = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_INFO = 3;
    private static final int MSG_PREPARED = 4;
    private static final int MSG_PRE_AD_PREPARED = 5;
    private static final int MSG_POSTROLL_AD_PREPARED = 6;

    /**
     * Values of the source's "type" field; PLAY_TYPE_TRY makes startPlayer_ drop the history
     * offset and start at 0.
     */
    public static final int PLAY_TYPE_NORMAL = 0;  // 正常点播类型
    public static final int PLAY_TYPE_VIP = 1;     // 会员用户
    public static final int PLAY_TYPE_TRY = 2;      // VIP试看类型

    /**
     * Null while stopped; stopPlayback_ drops it and startPlayer_ creates a new one for every data
     * source, bound to the shared mDisplayView.
     */
    private KTTV_IMediaPlayer mQQLivePlayer;
    /**
     * Created once in initQQSdk and reused by every player instance; stays null if SDK setup
     * threw.
     */
    private KTTV_IVideoViewBase mDisplayView;
    private KTTV_IProxyFactory mProxyFactory;
    /**
     * Set by setDataSource and cleared by stop; startPlayer_, canSwitchDefinition and
     * startVipCharge read it.
     */
    private JSONObject mSource;
    /**
     * Definition read from "alvilin_definition" when opening; reconnectVideo requests it again.
     */
    private int mCurrDefinition;
    /**
     * Header and tailer in milliseconds, converted from the source's second values in
     * setDataSource; zeroed when skipping is turned off.
     */
    private int mVideoHeader;
    private int mVideoTailer;
    /**
     * True from start_ or from the stall that reached mMinBlockCount until handlePlaying logs a
     * continue event, so each episode gets exactly one start and one end record.
     */
    private boolean mIsStuckBuffering = false;
    /**
     * Marks that the buffering after a seek has already been logged, so later stalled polls of the
     * same seek add no more pause events.
     */
    private boolean mIsSeekBuffering = false;
    /**
     * Set when a seek is issued; while true, stalled polls count as seek buffering rather than
     * stuck playback. Cleared after more than VALID_LONG_PLAY_COUNT advancing polls, on pause, on
     * prepare, or by a seek restart.
     */
    private boolean mIsSeeking = false;
    /**
     * Desired pause state; the poll re-pauses the player if it is found playing while this is
     * true.
     */
    private boolean mIsPause = false;
    private boolean mIsAdPlaying = false;
    private boolean mNotifySkipHeader = false;
    private boolean mNotifySkipTailer = false;
    private boolean mIsSkipVideoHeaderAndTailer = true;
    /**
     * Wall-clock time of the first advancing poll after a stall; used as the timestamp of the
     * continue event.
     */
    private long mPlayStartTime = 0;
    /**
     * Wall-clock time of the first stalled poll in a run; used as the timestamp of the stuck-start
     * event even though that event is logged some polls later.
     */
    private long mBlockStartTime = 0;
    private long mDuration = 0;
    private long mPreAdDuration = 0;
    private long mPostRollAdDuration = 0;
    /**
     * Ad countdown in whole seconds once running; -1 means no ad. The ad listeners seed it with
     * the ad duration plus 1000 so the first computed second is always lower and gets shown.
     */
    private long mPreAdRemainTime = -1;
    private long mPostRollAdRemainTime = -1;
    /**
     * Last position that the poll saw advance; handleStucking compares new readings with it, so it
     * stays put during a stall.
     */
    private long mPosition = 0;
    /**
     * Resume point in milliseconds: set by setHistoryPlayPosition and seek_, raised to the
     * furthest position seen by the poll and by reconnectVideo, and used as the start offset when
     * opening or after prepare.
     */
    private long mHistoryOffset = 0;
    /**
     * Playback state: -1 error, 0 stopped, 1 opening, 2 prepared, 3 playing, 4 paused, 5
     * completed, as set by handleError, stopPlayback_, startPlayer_, handlePrepared, start_,
     * pause_ and handleCompletion.
     */
    private int mCurrState = 0;
    /**
     * When 1, the start offset is applied by a seek after prepare instead of being passed to
     * openMediaPlayer, and live programs cannot switch definition.
     */
    private int mDecoderType = 1;
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    /**
     * Consecutive stalled polls; reset to 0 by any advancing poll, seek or pause.
     */
    private int mBlockCount = 0;
    private int mPlayCount = 0;
    /**
     * Display mode used by setRatio_: 0 fill, 1 video aspect, 2 original size, 3 for 4:3, 4 for
     * 16:9.
     */
    private int mCurrentMode = 1;

    /**
     * Defaults that initEnv replaces with values from getPlayConfig under the keys named there.
     */
    private int mPrepareTimeout = 15000;
    private int mMaxBlockCount = 12;
    private int mShowBufferingThreshold = 3;
    private int mMinBlockCount = 2;
    private long mReconnectThreshold = RECONNECT_THRESHOLD;

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnInfoListener mOnInfoListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

    private BasicMediaPlayer.OnPositionChangeListener mOnPositionChangeListener = null;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
    private BasicMediaPlayer.OnAdChangeCallback mAdCallback = null;
    private BasicMediaPlayer.OnSkipVideoHeaderAndTailerListener mSkipListener;

    /**
     * Receives MSG_ codes from SDK callbacks; created on the thread that constructs this player.
     */
    private Handler mEventHandler = new EventHandler();

    private QQPlayStatistic mStatistic;
    private Context mContext;
    private ImageView mLogo;
    /**
     * Logo rectangle in video pixels as last reported by the SDK; setLogo scales it to the view.
     */
    private LogoLocation mLogoLocation = new LogoLocation();
    /**
     * Written by the token check thread; when true, startPlayer_ opens on-demand videos without
     * user credentials.
     */
    private boolean mTokenExpired = false;

    /**
     * Explicit surface size from setSurfaceSize; -1 means none, so setRatio_ and setLogo fall back
     * to the screen size.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    /**
     * View returned by getVideoView; it is the SDK video view cast to FrameLayout, and
     * setLayoutParams and setLogo resize or add children to it.
     */
    private FrameLayout mQQLiveSurface = null;

    /**
     * Keeps only the application context; player config loads on a background thread without the
     * constructor waiting, and the token check likewise finishes later, possibly after the first
     * video opens.
     */
    public QQVideoPlayer(Context context) {
        super(context);
        printLog(TAG, "Create QQVideoPlayer >>>>>>>>>>>>>>>>>>>> " + this);
        context = context.getApplicationContext();
        initPlayerConfig(context);
        mStatistic = new QQPlayStatistic();
        initQQSdk(context);
        mContext = context;
        initEnv(mContext);
        checkTokenExpired();
    }

    /**
     * Fetches the SDK's proxy factory and builds the one video view all players render into; any
     * Throwable is only printed, leaving the factory, view and surface null.
     */
    private void initQQSdk(Context context) {
        try {
            Log.d(TAG, "init QQlive sdk");
            KTTV_SDKMgr sdkMgr = TvTencentSdk.getmInstance().getPlayerObj();
            mProxyFactory = sdkMgr.getProxyFactory();
            mDisplayView = mProxyFactory.createVideoView(context);
            mQQLiveSurface = (FrameLayout) mDisplayView.translateView();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads player config from local storage on a new thread so the constructor does not block on
     * file access.
     */
    private void initPlayerConfig(final Context context) {
        new Thread() {
            public void run() {
                try {
                    PlayerConfig.readConfigsFromLocalFile(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the screen size used as the fallback surface size and loads the prepare timeout, stall
     * count limits, loading threshold and reconnect margin, each with the default shown.
     */
    private void initEnv(Context context) {
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dis.getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;
        
        //高度接近720时按720处理
        if ((mDisplayHeight >= 672) && (mDisplayHeight < 720)) {
            // For example a reported height of 696 becomes 720, while 671 or anything from 720 up
            // is kept.
            mDisplayHeight = 720;
        }
        
        printLog(TAG, "width: " + mDisplayWidth + ", height: " + mDisplayHeight);

        mPrepareTimeout = getPlayConfig("livevideo_prepare_timeout", 15 * 1000);
        mMinBlockCount = getPlayConfig("livevideo_min_block_count", 2);
        mMaxBlockCount = getPlayConfig("livevideo_block_count", 12);
        mShowBufferingThreshold = getPlayConfig("show_buffering_threshold", 3);
        mReconnectThreshold = getPlayConfig("reconnect_threshold", RECONNECT_THRESHOLD);

        printLog(TAG, "prepare timeout: " + mPrepareTimeout + ", min block count: " + mMinBlockCount +
                ", max block count: " + mMaxBlockCount +
                ", mShowBufferingThreshold: " + mShowBufferingThreshold +
                ", mReconnectThreshold: " + mReconnectThreshold);

    }

    /**
     * Reports the SDK buffer percentage and re-posts itself every 3000 ms; the chain starts in
     * handlePrepared and ends only when stop, release or setDataSource clear mHandler.
     */
    private void getBufferPercentage() {
        if (mOnBufferingUpdateListener != null && mQQLivePlayer != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(null, mQQLivePlayer.getBufferPercent());
        }
        mHandler.removeMessages(ACTION_GET_BUFFERING_PERCENTAGE);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_BUFFERING_PERCENTAGE, 3000);
    }

    /**
     * Runs every 200 ms during a pre-roll ad and turns the ad position into whole seconds left for
     * the ad callback. The next tick is posted first so the end branch can cancel it. Example:
     * duration 15000 and position 3400 give 11600 / 1000 = 11; with the seed of 16000, 11 is
     * shown, and later ticks show 10, 9 and so on down to 0. A tick then finds the countdown at 0,
     * or the SDK returns a negative position, and the countdown is hidden.
     */
    private void getPreAdPosition() {
        if (mAdCallback != null && mQQLivePlayer != null) {
            long remainTime = mPreAdRemainTime;

            long adPosition = mQQLivePlayer.getAdCurrentPosition();
            printLog(TAG, "getAdCurrentPosition = " + adPosition);
            if ((adPosition >= 0)) {
                // The division is on longs, so it truncates before Math.round; 11999 ms left still
                // gives 11.
                remainTime = Math.round((mPreAdDuration - adPosition) / 1000);
            }

            printLog(TAG, "preAdPosition: " + adPosition + ", mPreAdRemainTime: " + mPreAdRemainTime);
            mHandler.sendEmptyMessageDelayed(ACTION_GET_PRE_AD_POSITION, 200);

            // Only strictly lower values are reported, so each second is sent once even though the
            // poll runs five times per second.
            if ((mPreAdRemainTime > 0) && (adPosition >= 0)) {
                if ((remainTime >= 0) && (remainTime < mPreAdRemainTime)) {
                    mPreAdRemainTime = remainTime;
                    mAdCallback.adTimeChanged((int)remainTime);
                    mStatistic.onAdTimeChanged(adPosition);
                    printLog(TAG, "show ad count time tips, ad remain time: " + remainTime);
                }
            } else {
                mAdCallback.adTimeChanged(ONLY_HIDE_AD_TIME_VIEW);
                mHandler.removeMessages(ACTION_GET_PRE_AD_POSITION);
                mStatistic.onAdComplete();
                printLog(TAG, "hide ad count time tips");
            }
        }
    }

    /**
     * Same countdown as getPreAdPosition for the post-roll ad, seeded from mPostRollAdRemainTime;
     * it ends by sending -1 to the ad callback.
     */
    private void getPostrollAdPosition() {
        if (mAdCallback != null && mQQLivePlayer != null) {
            long remainTime = mPostRollAdRemainTime;
            long adPosition = mQQLivePlayer.getAdCurrentPosition();
            if ((adPosition >= 0)) {
                remainTime = Math.round((mPostRollAdDuration - adPosition) / 1000);
            }

            mHandler.sendEmptyMessageDelayed(ACTION_GET_POSTROLL_AD_POSITION, 200);
            if ((mPostRollAdRemainTime > 0) && (adPosition >= 0)) {
                if ((remainTime >= 0) && (remainTime < mPostRollAdRemainTime)) {
                    mPostRollAdRemainTime = remainTime;
                    mAdCallback.adTimeChanged((int)remainTime);
                    mStatistic.onAdTimeChanged(adPosition);
                    printLog(TAG, "show ad count time tips, ad remain time: " + mPostRollAdRemainTime);
                }
            } else {
                mAdCallback.adTimeChanged(-1);
                mHandler.removeMessages(ACTION_GET_POSTROLL_AD_POSITION);
                mStatistic.onAdComplete();
                printLog(TAG, "hide ad count time tips");
            }
        }
    }

    /**
     * Runs all ACTION_ codes on the thread that built this object, so SDK player calls are
     * serialized with the poll and with each other.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SET_URI:
                    setVideoUri_();
                    break;

                case ACTION_START:
                    start_();
                    break;
                case ACTION_PAUSE:
                    pause_();
                    break;
                case ACTION_SEEK:
                    seek_(msg.arg1);
                    break;
                case ACTION_GET_POSITION:
                    getCurrentPosition_();
                    break;
                case ACTION_STOP:
                    stopPlayback_();
                    break;
                case ACTION_TIME_OUT:
                    printLog(TAG, "handle " + "ACTION_TIME_OUT");
                    handleTimeout();
                    break;
                case ACTION_RATIO:
                    setRatio_(mCurrentMode);
                    break;
                case ACTION_GET_BUFFERING_PERCENTAGE:
                    getBufferPercentage();
                    break;
                case ACTION_GET_PRE_AD_POSITION:
                    getPreAdPosition();
                    break;
                case ACTION_GET_POSTROLL_AD_POSITION:
                    getPostrollAdPosition();
                    break;
                default:
                    printLog(TAG, "unknown action: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Posts an SDK callback to mEventHandler; arg1 and arg2 carry codes such as what, extra or an
     * ad duration.
     */
    private void sendEventMessage(int type, Object obj, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    @Override
    public void setOnVideoSizeChangedListener(
            MediaPlayer.OnVideoSizeChangedListener l) {
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    @Override
    public void setOnAdChangeCallback(BasicMediaPlayer.OnAdChangeCallback callback) {
        mAdCallback = callback;
    }

    /**
     * True only with a live player in state 2, 3, 4 or 5; start_, pause_, seek_, the poll,
     * setRatio_ and reconnectVideo all check it.
     */
    @Override
    public boolean isInPlaybackState() {
        return (mQQLivePlayer != null) && (mCurrState != -1)
                && (mCurrState != 0) && (mCurrState != 1);
    }

    /**
     * mIsPause is cleared at once, before the queued start_ runs, so a poll in between does not
     * pause again.
     */
    @Override
    public void start() {
        mIsPause = false;
        mHandler.sendEmptyMessage(ACTION_START);
    }

    /**
     * mIsPause is set at once; if the SDK keeps playing, the next poll calls pause_ again.
     */
    @Override
    public void pause() {
        mIsPause = true;
        mHandler.sendEmptyMessage(ACTION_PAUSE);
    }

    /**
     * Cached value: set at prepare or by the poll, 0 after stop.
     */
    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Last advancing position from the poll, not a live SDK reading; 0 after stop.
     */
    @Override
    public long getCurrentPosition() {
        return mPosition;
    }

    @Override
    public boolean isPlaying() {
        return (getCurrState() == 3);
    }

    @Override
    public boolean isPaused() {
        return (getCurrState() == 4);
    }

    /**
     * Every data source gets a fresh SDK player: the old one is stopped and dropped before the new
     * one is created.
     */
    private void setVideoUri_() {
        printLog(TAG, "exec setVideoUri_()");
        mStatistic.onStateChanged("url_set_to_player", getCurrentTimeMillis());
        stopPlayback_();
        startPlayer_();
    }

    /**
     * Sets mIsStuckBuffering so that once the position advances on two polls a continue event
     * closes the launch; state becomes 3 even if the SDK start threw.
     */
    private void start_() {
        if (isInPlaybackState()) {
            try {
                printLog(TAG, "exec start_");
                mQQLivePlayer.start();
                mStatistic.onStateChanged(LAUNCH_EVENT, getCurrentTimeMillis());
                mIsStuckBuffering = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(3);
        }
    }

    /**
     * Only acts while the SDK reports playing. Clearing the stall and play counts and mIsSeeking
     * means the paused time is not later counted as a stall or seek buffering.
     */
    private void pause_() {
        if (isInPlaybackState() && mQQLivePlayer.isPlaying()) {
            try {
                printLog(TAG, "exec pause_");
                mStatistic.onStateChanged(EVENT_PAUSE, getCurrentTimeMillis());
                mBlockCount = 0;
                mIsSeeking = false;
                mPlayCount = 0;
                mQQLivePlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(4);
        }
    }

    /**
     * A target of 0 becomes 10 ms. Without playback state the seek is still sent on a device where
     * isWeboxDevice is true and a player exists. In every case the target becomes the history
     * offset, so a later open or prepare starts there; seekTo(0) before prepare leaves an offset
     * of 10.
     */
    private void seek_(int msec) {
        if (msec == 0) {
            msec = 10;
        }
        if (isInPlaybackState() || (isWeboxDevice() && mQQLivePlayer != null)) {
            try {
                mQQLivePlayer.seekTo(msec);
                printLog(TAG, "mPlayer.seekTo : " + msec);
                mIsSeeking = true;
                mPlayCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBlockCount = 0;
        }
        // 设置历史播放进度
        mHistoryOffset = msec;
        printLog(TAG, "in seek_(), set history offset to: " + mHistoryOffset);
    }
    /**
     * One-second poll: reads the SDK position, fills in the duration, syncs the play state, then
     * sorts the tick into paused or ad, stalled, or advancing. It re-posts itself except when a
     * reconnect is started, when it is outside playback state, or when an exception is thrown.
     */
    private void getCurrentPosition_() {
        try {
            if (isInPlaybackState()) {
                long curPos = mQQLivePlayer.getCurrentPostion();
                printLog(TAG, "in getCurrentPosition_(), curPos: " + curPos);

                // The duration is taken from the current AbsMediaPlayer when one exists, else from
                // the SDK, and is retried each poll while it is 0 or less.
                if (mDuration <= 0) {
                    AbsMediaPlayer currentPlayer = AbsMediaPlayer.getCurrMediaPlayer();
                    if (currentPlayer != null) {
                        mDuration = currentPlayer.getDuration();
                    } else {
                        mDuration = mQQLivePlayer.getDuration();
                    }
                }

                // Keeps the furthest position reached so a reconnect or reopen resumes there.
                if (curPos > mHistoryOffset) {
                    mHistoryOffset = curPos;
                    printLog(TAG, "in getCurrentPosition_(), set history offset to: " + mHistoryOffset);
                }

                // A position of 0 or less leaves the state unchanged, since the player may not
                // have rendered yet.
                if (curPos > 0) {
                    if (mQQLivePlayer.isPlaying()) {
                        if (mIsPause) {
                            pause_();
                        } else {
                            setCurrState(3);
                        }
                    } else {
                        setCurrState(4);
                    }
                }

                boolean isReconnect = false;
                // Paused and ad time are neither stalls nor progress; an unchanged position counts
                // as a stall, anything else as progress.
                if ((getCurrState() == 4) || isAdPlaying()) {

                } else if (mPosition == curPos) {
                    isReconnect = handleStucking(curPos);
                } else {
                    handlePlaying(curPos);
                }

                // With mSource null, as after stop, no reconnect happens and the poll goes on.
                if (isReconnect && mSource != null) {
                    printLog(TAG, "buffering stuck for " + mBlockCount + ", should do reconnect");
                    reconnectVideo();
                } else {
                    mHandler.removeMessages(ACTION_GET_POSITION);
                    mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, GET_POSITION_INTERVAL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one stalled poll and logs it, then decides whether to show loading or reconnect. A
     * negative position logs a pause. During a seek the buffering is logged once, and PlayerConfig
     * may ask for a pause and start to unstick it. Otherwise a stuck start is logged once the
     * count reaches mMinBlockCount (default 2), stamped with the time of the first stalled poll.
     * Returns true to ask the poll for a reconnect.
     */
    private boolean handleStucking(long curPos) {
        boolean isReconnect = false;

        if (mBlockCount == 0) {
            mBlockStartTime = getCurrentTimeMillis();
        }
        mBlockCount++;
        mPlayCount = 0;

        printLog(TAG, "in handleStucking(): mIsStuckBuffering = " + mIsStuckBuffering +
                ", mIsSeekBuffering = " + mIsSeekBuffering +
                ", mBlockCount = " + mBlockCount +
                ", mIsSeeking = " + mIsSeeking);

        if (curPos < 0) {
            mStatistic.onStateChanged(EVENT_PAUSE, getCurrentTimeMillis());
        } else if (mIsSeeking) {
            //seek后的缓冲只记录一次
            if (!mIsSeekBuffering) {
                mStatistic.onStateChanged(EVENT_PAUSE, getCurrentTimeMillis());
                mIsSeekBuffering = true;
            }
            //按配置在seek缓冲时重启播放
            if (PlayerConfig.seekNeedRestart(mDecoderType)) {
                mQQLivePlayer.pause();
                mQQLivePlayer.start();
                mIsSeeking = false;
                Log.i(TAG, "process    seek restart >>>>>>>>>>>>>>>>>>>>>>>>> ");
            }
        } else {
            // 卡顿次数达到下限时记录一次卡顿开始，直到恢复播放
            if (mBlockCount >= mMinBlockCount && !mIsStuckBuffering) {
                mStatistic.onStateChanged(EVENT_STUCK_START, mBlockStartTime);
                mIsStuckBuffering = true;
            }
        }

        // Nothing more happens within mReconnectThreshold of the end. Example with defaults:
        // duration 600000 and position 100000 leave 500000 > 30000, so the 4th stalled poll shows
        // loading and the 12th reconnects if the position is above 0. While the duration is still
        // 0 the difference is never positive, so neither happens.
        if ((mDuration - mPosition) > mReconnectThreshold) {
            if ((mBlockCount >= mMaxBlockCount) && (curPos > 0)) {
                isReconnect = true;
            }

            if (mBlockCount > mShowBufferingThreshold) {
                // 卡顿次数超过阈值时显示loading动画
                mOnBufferingUpdateListener.onBufferingUpdate(null, -1);
                printLog(TAG, "show loading icon, mBlockCount: " + mBlockCount);
            }
        }

        return isReconnect;
    }

    /**
     * Counts one advancing poll: clears the stall count, stores the position, and after two
     * advancing polls closes any open stuck or seek buffering episode with a continue event. It
     * then sends -2, the counterpart of the -1 sent for loading, and reports progress.
     */
    private void handlePlaying(long curPos) {
        if (mPlayCount == 0) {
            // The continue event uses this time, the first advancing poll after a stall, not the
            // poll where the episode is closed.
            mPlayStartTime = getCurrentTimeMillis();
        }
        mBlockCount = 0;
        mPlayCount++;

        mPosition = curPos;

        printLog(TAG, "in handlePlaying(): mIsStuckBuffering = " + mIsStuckBuffering +
                ", mIsSeekBuffering = " + mIsSeekBuffering +
                ", mIsSeeking = " + mIsSeeking);

        if ((mIsStuckBuffering || mIsSeekBuffering) && (mPlayCount > VALID_SHORT_PLAY_COUNT)) {
            mStatistic.onStateChanged(EVENT_CONTINUE, mPlayStartTime);
            mIsStuckBuffering = false;
            mIsSeekBuffering = false;
        }

        if (mIsSeeking && (mPlayCount > VALID_LONG_PLAY_COUNT)) {
            mIsSeeking = false;
        }

        mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
        notifyProgressChange(mPosition, mDuration);
    }

    /**
     * Positions go out as int milliseconds, which hold values up to about 24 days.
     */
    private void notifyProgressChange(long position, long duration) {
        if (mOnPositionChangeListener != null) {
            mOnPositionChangeListener.onPositionChanged((int) position, (int) duration);
        }
    }

    /**
     * One-shot: the flag set in startPlayer_ is cleared here so the header skip is reported once
     * per open.
     */
    private void notifySkipVideoHeader() {
        if (mNotifySkipHeader) {
            mNotifySkipHeader = false;
            if (mSkipListener != null) {
                mSkipListener.onSeekToHeader(mVideoHeader);
            }
        }
    }

    /**
     * A tailer above 0 means handleCompletion reports a tailer skip instead of completion.
     */
    private boolean isSkipVideoTailer() {
        printLog(TAG, "isSkipVideoTailer    startTime = "
                + mVideoHeader + "; endTime = " + mVideoTailer);
        return mVideoTailer > 0;
    }

    /**
     * Sizes the surface for a display mode once the SDK knows the video size, retrying every 100
     * ms until it does. The box starts as the explicit surface size or the screen size. Fill sends
     * -1 for both sides, which is MATCH_PARENT. Original size uses the video size only when it
     * fits inside the box, else keeps the box and fits to the video ratio. Ratio modes shrink one
     * side to fit: a 1920x1080 box in 4:3 gives dr 1.78 > vr 1.33, so the width becomes 1080 * 4 /
     * 3 = 1440. An unknown mode returns without resizing.
     */
    private void setRatio_(int ratio) {
        if (isInPlaybackState()) {
            try {
                int w = mQQLivePlayer.getVideoWidth();
                int h = mQQLivePlayer.getVideoHeight();

                printLog(TAG, "====================  changeSurfaceSize: ar=" + ratio + " " + w + "x" + h);

                if ((w <= 0) || (h <= 0)) {
                    mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 100);
                    return;
                }

                int vw = -1;
                int vh = -1;
                int dw, dh;
                if (mSurfaceWidth > 0) {
                    dw = mSurfaceWidth;
                } else {
                    dw = mDisplayWidth;
                }
                if (mSurfaceHeight > 0) {
                    dh = mSurfaceHeight;
                } else {
                    dh = mDisplayHeight;
                }
                Log.d(TAG, "display width : " + dw + "   height:  " + dh);
                switch (ratio) {
                    case 0: // 铺满
                        dw = -1;
                        dh = -1;
                        break;
                    case 4: // 16:9
                        vw = 16;
                        vh = 9;
                        break;
                    case 3: // 4:3
                        vw = 4;
                        vh = 3;
                        break;
                    case 2: // 原始尺寸
                        if ((dw <= w) || (dh <= h)) {
                            vw = w;
                            vh = h;
                        } else {
                            dw = w;
                            dh = h;
                        }
                        break;
                    case 1: // 按视频比例
                        vw = w;
                        vh = h;
                        break;
                    default:
                        return;
                }

                // 调整坐标
                mQQLivePlayer.setXYaxis(1);

                if ((vw > 0) && (vh > 0)) {
                    double dr = (double) dw / dh;
                    double vr = (double) vw / vh;
                    if (dr > vr) {
                        dw = dh * vw / vh;
                    } else {
                        dh = dw * vh / vw;
                    }
                }

                printLog(TAG, "====================  changeSurfaceParams: " + dw + "x" + dh);
                setLayoutParams(dw, dh);
                setLogo(dw, dh);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places the logo image from assets over the video at the rectangle the SDK reported, scaled
     * from video pixels to the view. The logo is removed and re-added on each call; when it has no
     * parent, as on the first call or after the container was dropped, a new container is added to
     * the surface. The box is 1.1 times wider and 1.5 times taller than reported. The margins
     * shift it by half the extra width and a sixth of the logo height, with x used as a right
     * margin. Example: video width 1920 in a 1280 view gives scaleX of about 0.667, so a 150 pixel
     * logo becomes about 110.
     */
    private void setLogo(int w, int h) {
        try {
            if (mLogo == null) {
                mLogo = new ImageView(mContext);
                mLogo.setImageBitmap(getImageFromAssetsFile("images/cloud_logo.png"));
            }
            mLogo.setVisibility(View.VISIBLE);
            RelativeLayout container = (RelativeLayout) mLogo.getParent();
            if (container == null) {
                container = new RelativeLayout(mContext);
                mQQLiveSurface.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.removeView(mLogo);
            if (mLogoLocation != null && mLogoLocation.isShow) {
                int videoW = mQQLivePlayer.getVideoWidth();
                int videoH = mQQLivePlayer.getVideoHeight();
                int dw = w == -1 ? mDisplayWidth : w;
                if (mSurfaceWidth > 0) {
                    dw = mSurfaceWidth;
                }
                int dh = h == -1 ? mDisplayHeight : h;
                if (mSurfaceHeight > 0) {
                    dh = mSurfaceHeight;
                }
                double scaleX = 1.0 * dw / videoW;
                double scaleY = 1.0 * dh / videoH;

                int logoW = (int) (mLogoLocation.w * scaleX * 1.1);
                int logoH = (int) (mLogoLocation.h * scaleY * 1.5);
                //logo过大时不显示
                if (logoW > ApplicationInfo.sWidthPixels * 0.25 || mLogoLocation.w > videoW * 0.25) {
                    mQQLiveSurface.removeView(container);
                    return;
                }
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(logoW, logoH);
                layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                //减去透明部分
                layout.rightMargin = (int) (mLogoLocation.x * scaleX - logoW / 1.1 * (1.1 - 1) / 2d);
                layout.topMargin = (int) (mLogoLocation.y * scaleY - logoH / 1.5 * 0.5 / 3d);
                container.addView(mLogo, layout);
            } else {
                mQQLiveSurface.removeView(container);
            }
            container.invalidate();

        } catch (Throwable e) {
            e.printStackTrace();
            printLog(TAG, "Error occured while trying to show logo.");
        }
    }

    /**
     * Stops and drops the SDK player, clears duration, position and both ad countdowns back to no
     * ad, cancels the prepare timeout, and sets state 0. An ad-stop statistic is logged if an ad
     * was flagged as playing. It runs with no player too, as the first step of every open.
     */
    private void stopPlayback_() {
        printLog(TAG, "enter stopPlayback_()");
        try {
            if (mQQLivePlayer != null) {
                printLog(TAG, "stop video play");
                mQQLivePlayer.stop();
                mQQLivePlayer = null;

                printLog(TAG, "finish release media player");
            } else {
                printLog(TAG, "mQQlivePlayer is null, already stopped");
            }
            if(mIsAdPlaying){
                mStatistic.onAdStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDuration = 0;
        mPosition = 0;

        mPreAdDuration = 0;
        mPostRollAdDuration = 0;
        mPreAdRemainTime = -1;
        mPostRollAdRemainTime = -1;

        removeTimeout();

        setCurrState(0);
    }

    /**
     * Builds a player bound to the shared display view and registers every SDK listener before
     * openMediaPlayer, so no early callback is missed. It passes decoder and pixel format settings
     * and an ad config that turns off the SDK's own countdown, since this class draws it through
     * the ad callback. Live and on-demand sources are then opened differently, and the prepare
     * timeout is armed. Any exception, including a null mSource, is only printed and leaves the
     * timeout unarmed.
     */
    private void startPlayer_() {
        setCurrState(1);
        try {
            mQQLivePlayer = mProxyFactory.createMediaPlayer(mContext, mDisplayView);
            mQQLivePlayer.setOnVideoPreparedListener(mVideoPreparedListener);
            mQQLivePlayer.setOnPreAdListener(mPreAdListener);
            mQQLivePlayer.setOnMidAdListener(mMidAdListener);
            mQQLivePlayer.setOnPostrollAdListener(mOnPostrollAdListener);
            mQQLivePlayer.setOnErrorListener(mErrorListener);
            mQQLivePlayer.setOnInfoListener(mInfoListener);
            mQQLivePlayer.setOnCompletionListener(mCompletionListener);
            mQQLivePlayer.setOnSeekCompleteListener(mSeekCompletionListener);
            mQQLivePlayer.setOnLogoPositonlistener(mOnLogoPositonlistener);
            mQQLivePlayer.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            mQQLivePlayer.setOnNetVideoInfoListener(mNetVideoInfoListener);
            mQQLivePlayer.setPlayerVipChargeListener(mVipChargeListener);
            mQQLivePlayer.setOnVideoPreparingListener(mVideoPreparingListener);

            printLog(TAG, "startPlayer_  mSources = " + mSource);

            KTTV_UserInfo userInfo = new KTTV_UserInfo();
            KTTV_PlayerVideoInfo playerInfo = new KTTV_PlayerVideoInfo();

            JSONObject configJsonObject = new JSONObject();
            try {
                configJsonObject.put("pixel_format_type", getPixelFormat());
                configJsonObject.put("player_type", mDecoderType);
                playerInfo.setConfigMap("taijieconfig", configJsonObject.toString());
                
                String adConfig = "{\n" +
                        "    \"adver_list\": [\n" +
                        "        {\n" +
                        "            \"cid\": \"\",\n" +
                        "            \"gController\": {\n" +
                        "                \"show_countdown\": \"false\"\n" +
                        "            }\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}";

                playerInfo.setConfigMap("adconfig", adConfig);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mCurrDefinition = mSource.optInt("alvilin_definition");
            boolean isLiveProgram = "live_program".equals(mSource.optString("media_type", "video"));
            // Live programs open by sid with pid defaulting to sid and play type 1, and always
            // from 0 with no tailer.
            if (isLiveProgram) {
                String sid = mSource.optString("sid");
                String pid = mSource.optString("pid", sid);
                printLog(TAG, "pid = " + pid);
                playerInfo.setVid(sid);
                playerInfo.setCid(pid);
                playerInfo.setPlayType(1);

                mQQLivePlayer.openMediaPlayer(mContext, userInfo, playerInfo, PlayerConfig.definition2String(mSource, mCurrDefinition), 0, 0);
            } else {
                // On-demand videos pass user credentials unless the token check marked them
                // expired. The header skip is flagged when the header lies beyond the resume
                // point. With decoder type other than 1 the start offset is the larger of history
                // offset and header: history 5000 and header 90000 flag a skip and open at 90000.
                // With decoder type 1 the offset passed is 0 and handlePrepared seeks instead.
                int playType = mSource.optInt("type", PLAY_TYPE_NORMAL);
                if (!mTokenExpired) {
                    userInfo.setOpenApi(TvTencentSdk.getmInstance().getOpenId(), TvTencentSdk.getmInstance()
                            .getAccessToken(), TvTencentSdk.getmInstance().getAppid(), "qzone");
                }

                //try看时，播放时间为0s
                if (playType == PLAY_TYPE_TRY) {
                    mHistoryOffset = 0;
                }

                playerInfo.setNeedCharge(false);
                playerInfo.setCid(mSource.optString("qq_cid"));
                playerInfo.setVid(mSource.optString("qq_vid"));
                playerInfo.setPlayType(2);

                //视频断点跳转回调
                if (mVideoHeader > mHistoryOffset && mVideoHeader > 0) {
                    mNotifySkipHeader = true;
                }

                long header = 0;
                if (mDecoderType != 1) {
                    header = mHistoryOffset > mVideoHeader ? mHistoryOffset : mVideoHeader;
                }

                Log.d(TAG, "startPlayer_: header : " + header + "  offset :  " + mHistoryOffset);

                mQQLivePlayer.openMediaPlayer(mContext, userInfo, playerInfo, PlayerConfig.definition2String(mSource, mCurrDefinition), header, mVideoTailer);
            }

            // If neither prepare, a pre-roll ad nor an error arrives within mPrepareTimeout
            // (default 15000 ms), handleTimeout reports an error.
            resetTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Value for pixel_format_type: 4 for decoder type 1 or without NEON, else 1.
     */
    private int getPixelFormat() {
        return (mDecoderType == 1 || !hasNEON()) ? 4 : 1;
    }

    /**
     * Saves the furthest position as the resume point, logs a pause, shows loading, and requests
     * the current definition again. switchToDefinition re-arms the prepare timeout, so a reconnect
     * that never prepares ends in an error.
     */
    private void reconnectVideo() {
        if (isInPlaybackState()) {
            printLog(TAG, "reconnect video previous position: " + mPosition + ", history offset: " + mHistoryOffset);

            if (mPosition > mHistoryOffset) {
                mHistoryOffset = mPosition;
            }

            mStatistic.onStateChanged(EVENT_PAUSE, getCurrentTimeMillis());
            mOnBufferingUpdateListener.onBufferingUpdate(null, -1);

            switchToDefinition(mCurrDefinition);
        }
    }

    private int getCurrState() {
        return mCurrState;
    }

    private void setCurrState(int state) {
        mCurrState = state;
    }

    /**
     * Completion, error, info and prepare callbacks are only posted here and are handled later by
     * EventHandler.
     */
    private KTTV_IMediaPlayer.OnCompletionListener mCompletionListener =
            new KTTV_IMediaPlayer.OnCompletionListener() {
                public void onCompletion(KTTV_IMediaPlayer mpl) {
                    printLog(TAG, "receive completion message");
                    sendEventMessage(MSG_COMPLETION, mpl, 0, 0);
                }
            };

    /**
     * State becomes 5. With a tailer set, a skip listener present, and no post-roll ad this
     * session (mNotifySkipTailer false), the skip listener gets onPlayToTailer at the last polled
     * position instead of a completion. Otherwise the completion listener is called.
     */
    private void handleCompletion(KTTV_IMediaPlayer mpl) {
        //视频播放完毕回调
        printLog(TAG, "player completion  mNotifySkipTailer : " + mNotifySkipTailer);
        setCurrState(5);

        if (isSkipVideoTailer() && mSkipListener != null && !mNotifySkipTailer) {
            printLog(TAG, "notify skip tailer >>>> ");
            mSkipListener.onPlayToTailer(mPosition);
        } else if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(null);
        }
    }

    /**
     * Logs the error, posts it with what and extra, and cancels the prepare timeout; returning
     * true tells the SDK the error is handled.
     */
    private KTTV_IMediaPlayer.OnErrorListener mErrorListener =
            new KTTV_IMediaPlayer.OnErrorListener() {
                public boolean onError(KTTV_IMediaPlayer mp, int model, int what, int extra, String detailInfo, Object obj) {
                    printErrorMessage(model, what, detailInfo, obj);
                    sendEventMessage(MSG_ERROR, mp, what, extra);
                    removeTimeout();
                    return true;
                }

                private void printErrorMessage(int model, int what, String detailInfo, Object obj) {
                    switch (what) {
                        case 102:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_CGI_GETKEY_ERR");
                            break;
                        case 101:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_CGI_GETVINFO_ERR");
                            break;

                        case 104:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_CGI_GETPROGINFO_ERR");
                            break;
                        case 122:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_PLAYER_CORE_ERR");
                            break;
                        case 123:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_JAVA_LOGIC_ERR");
                            break;
                        case 230:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", is KTTV_PlayerMsg.MODEL_DOWNLOAD_ERR");
                            break;
                        default:
                            Log.e(TAG, "onError, model: " + model + ", what: " + what + ", detailInfo: " + detailInfo + ", info: " + obj);
                            break;
                    }
                }

            };

    /**
     * Forwards the info code with extra 0; the value object only reaches the log.
     */
    private KTTV_IMediaPlayer.OnInfoListener mInfoListener =
            new KTTV_IMediaPlayer.OnInfoListener() {
                public boolean onInfo(KTTV_IMediaPlayer mp, int what, Object value) {
                    sendEventMessage(MSG_INFO, mp, what, 0);
                    printInfoMessage(what, value);
                    return true;
                }

                private void printInfoMessage(int what, Object value) {
                    switch (what) {
                        case 23:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_START_RENDERING");
                            break;
                        case 21:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_START_BUFFERING");
                            break;
                        case 22:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_ENDOF_BUFFERING");
                            break;
                        case 26:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_RETURN_VIDEO_DURATION");
                            break;
                        case 29:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_RETRY_PLAYER");
                            break;

                        case 33:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_START_GET_VINFO");
                            break;
                        case 34:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_END_GET_VINFO");
                            break;

                        case 32:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_PRE_AD_PLAYER_TYPE");
                            break;
                        case 31:
                            Log.i(TAG, "onInfo, what: " + what + " is KTTV_PlayerMsg.PLAYER_INFO_PLAYER_TYPE");
                            break;
                        default:
                            Log.i(TAG, "onInfo, what: " + what + ", extra: " + value);
                            break;
                    }
                }
            };

    /**
     * The listener receives the SDK info code as what and 0 as extra.
     */
    private void handleInfo(int what, int extra) {
        printLog(TAG, "player info: " + what + " " + extra);
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(null, what, extra);
        }
    }

    /**
     * Unlike the other SDK callbacks, seek completion is not posted; the listener runs on whatever
     * thread the SDK calls from.
     */
    private KTTV_IMediaPlayer.OnSeekCompleteListener mSeekCompletionListener =
            new KTTV_IMediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(KTTV_IMediaPlayer mp) {
                    handleSeekCompletion();
                }
            };

    private void handleSeekCompletion() {
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(null);
        }
    }

    /**
     * Cancels the prepare timeout at once, before the posted MSG_PREPARED is handled.
     */
    private KTTV_IMediaPlayer.OnVideoPreparedListener mVideoPreparedListener =
            new KTTV_IMediaPlayer.OnVideoPreparedListener() {
                public void onVideoPrepared(KTTV_IMediaPlayer mp) {
                    printLog(TAG, "receive prepare message");
                    sendEventMessage(MSG_PREPARED, mp, 0, 0);
                    removeTimeout();
                }
            };

    /**
     * Ignores a prepare from a player that setDataSource has since replaced, and then schedules no
     * polls. Otherwise it moves to state 2, hides any ad countdown, resets stall and seek
     * tracking, and reads the duration. With decoder type 1 it seeks to the larger of history
     * offset and header. It then reports the header skip and prepare, reapplies the display mode,
     * stops the ad countdown polls and starts the position and buffer polls.
     */
    private void handlePrepared(KTTV_IMediaPlayer mpl) {
        printLog(TAG, "player prepared");
        long delay = GET_POSITION_INTERVAL;
        try {
            if (!mpl.equals(mQQLivePlayer)) {
                return;
            }
            setCurrState(2);

            if (mAdCallback != null) {
                mAdCallback.adTimeChanged(-1);
            }

            mIsSeeking = false;
            mIsPause = false;
            mIsAdPlaying = false;
            mPosition = 0;
            mBlockCount = 0;
            mPlayCount = 0;

            AbsMediaPlayer currentPlayer = AbsMediaPlayer.getCurrMediaPlayer();
            if (currentPlayer != null) {
                mDuration = currentPlayer.getDuration();
            } else {
                mDuration = mQQLivePlayer.getDuration();
            }

            // A resume seek delays the first position poll to 3 s, so the jump is not read as a
            // stall.
            if (mHistoryOffset > 0) {
                delay = SEEK_INTERVAL;
            }

            if (mDecoderType == 1) {
                if (mVideoHeader > 0 && mVideoHeader > mHistoryOffset) {
                    mHistoryOffset = mVideoHeader;
                }
                printLog(TAG, "seek to history offset: " + mHistoryOffset + "        duration:  " + mDuration);
                if (mHistoryOffset > 0) {
                    // The resume seek goes through the current AbsMediaPlayer; with none, the
                    // offset is kept but no seek is made.
                    if(currentPlayer != null) {
                        currentPlayer.seekTo((int) mHistoryOffset);
                        mIsSeeking = true;
                    }
                }
            }
            notifySkipVideoHeader();

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }

            setDisplayMode(mCurrentMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHandler.removeMessages(ACTION_GET_PRE_AD_POSITION);
        mHandler.removeMessages(ACTION_GET_POSTROLL_AD_POSITION);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, delay);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_BUFFERING_PERCENTAGE, GET_POSITION_INTERVAL);
    }

    private KTTV_IMediaPlayer.OnVideoPreparingListener mVideoPreparingListener = new KTTV_IMediaPlayer.OnVideoPreparingListener() {
        @Override
        public void onVideoPreparing(KTTV_IMediaPlayer mpImpl) {
            Log.d(TAG, "onVideoPreparing: >>>>>>>>>");
        }
    };

    /**
     * The pre-roll starts playing inside the SDK callback, the prepare timeout is cleared because
     * the ad counts as progress, and the countdown is seeded from the ad duration.
     */
    private KTTV_IMediaPlayer.OnPreAdListener mPreAdListener =
            new KTTV_IMediaPlayer.OnPreAdListener() {

                @Override
                public void onPreAdPrepared(KTTV_IMediaPlayer mp, long duration) {
                    printLog(TAG, "onPreAdPrepared, duration: " + duration);
                    mp.start();

                    removeTimeout();
                    mPreAdDuration = duration;
                    mPreAdRemainTime = mPreAdDuration + 1000;
                    sendEventMessage(MSG_PRE_AD_PREPARED, mp, (int) duration, 0);
                }

                @Override
                public void onPreAdPreparing(KTTV_IMediaPlayer mpImpl) {
                    printLog(TAG, "onPreAdPreparing");
                    mStatistic.onAdPrepare(QQPlayStatistic.ADVERTISE_TYPE_PREPOSE);
                }
            };

    /**
     * Starts the post-roll inside the callback; unlike the pre-roll it leaves the prepare timeout
     * alone.
     */
    private KTTV_IMediaPlayer.OnPostrollAdListener mOnPostrollAdListener =
            new KTTV_IMediaPlayer.OnPostrollAdListener() {

                @Override
                public void onPostrollAdPrepared(KTTV_IMediaPlayer mpl, long adDuration) {
                    printLog(TAG, "postroll ad prepared, ad duration: " + adDuration);
                    mpl.start();
                    mPostRollAdDuration = adDuration;
                    mPostRollAdRemainTime = mPostRollAdDuration + 1000;
                    sendEventMessage(MSG_POSTROLL_AD_PREPARED, mpl, (int) adDuration, 0);
                }

                @Override
                public void onPostrollAdPreparing(KTTV_IMediaPlayer mpImpl) {
                    mStatistic.onAdPrepare(QQPlayStatistic.ADVERTISE_TYPE_POSTROLL);
                }
            };

    /**
     * Flags the ad so the poll neither counts stalls nor reports progress, reapplies the display
     * mode, starts the 200 ms countdown, and sends -2.
     */
    private void handlePreAdPrepared() {
        printLog(TAG, "pre ad player prepared");
        mStatistic.onStateChanged("url_pre_ad_prepared", getCurrentTimeMillis());
        try {
            mIsAdPlaying = true;
            setDisplayMode(mCurrentMode);

            mHandler.sendEmptyMessage(ACTION_GET_PRE_AD_POSITION);
            mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting mNotifySkipTailer makes the next completion go to the completion listener rather
     * than a tailer skip.
     */
    private void handlePostRollAdPrepared() {
        printLog(TAG, "postroll ad player prepared");
        try {
            mIsAdPlaying = true;
            mHandler.sendEmptyMessage(ACTION_GET_POSTROLL_AD_POSITION);

            mNotifySkipTailer = true;
            mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State -1 takes the player out of playback state, so the poll and start_ stop acting. The
     * listener always receives -2005 as its code and msg.arg2 as extra, which is 0 for timeout and
     * invalid-source errors.
     */
    private void handleError(int what, int extra) {
        mStatistic.onStateChanged("url_error", getCurrentTimeMillis());

        setCurrState(-1);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, -2005, extra);
        }
    }

    private void resetTimeout() {
        removeTimeout();
        mHandler.sendEmptyMessageDelayed(ACTION_TIME_OUT, mPrepareTimeout);
    }

    private void removeTimeout() {
        mHandler.removeMessages(ACTION_TIME_OUT);
    }

    /**
     * 准备超时后仍未进入播放状态时，按错误处理
     */
    public boolean handleTimeout() {
        // Posts an error with arg1 -2003 and returns true only when playback state was never
        // reached; a late timeout after prepare is ignored.
        boolean handled = false;

        removeTimeout();

        if (isInPlaybackState()) {
            printLog(TAG, "video already playing, receive timeout message, ignore!!!");
        } else {
            Message msg = Message.obtain();
            msg.obj = mQQLivePlayer;
            msg.what = MSG_ERROR;
            msg.arg1 = -2003;
            msg.arg2 = 0;
            mEventHandler.sendMessage(msg);
            handled = true;
        }

        return handled;
    }

    /**
     * Reported for a null source in setDataSource; it goes through mEventHandler like other
     * errors.
     */
    private void handleInvalidSource() {
        Message msg = Message.obtain();
        msg.what = MSG_ERROR;
        msg.arg1 = -2002;
        msg.arg2 = 0;
        mEventHandler.sendMessage(msg);
    }

    /**
     * Any pending seek is dropped first, so rapid calls only run the latest target.
     */
    @Override
    public void seekTo(int msec) {
        mHandler.removeMessages(ACTION_SEEK);
        Message msg = mHandler.obtainMessage(ACTION_SEEK, msec, 0);
        msg.sendToTarget();
    }

    /**
     * mSource is cleared first so a running poll cannot reconnect. All pending actions, polls,
     * timeouts and events are dropped before ACTION_STOP is queued, so the stop itself is not
     * removed.
     */
    @Override
    public void stop() {
        printLog(TAG, "************* stop playback async");

        mSource = null;

        mHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(ACTION_STOP);
        if (mLogo != null)
            mLogo.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes effect at the next open or prepare; it does not seek a player that is already running.
     */
    @Override
    public void setHistoryPlayPosition(int historyOffset) {
        mHistoryOffset = historyOffset;
        printLog(TAG, "in setHistoryOffset(), set history offset to: " + mHistoryOffset);
    }

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStatistic.setOnStateChangeCallback(callback);
    }

    @Override
    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }

    @Override
    public int getDecoderType() {
        return mDecoderType;
    }

    /**
     * Read when opening and at prepare, so it must be set before setDataSource to apply to that
     * source.
     */
    @Override
    public void setDecoderType(int type) {
        mDecoderType = type;
    }

    @Override
    public float getFrameRate() {
        AbsMediaPlayer currentPlayer = AbsMediaPlayer.getCurrMediaPlayer();
        return currentPlayer == null ? 0.0f : currentPlayer.getFrameRate();
    }

    @Override
    public void setVisibility(int visibility) {
    }

    @Override
    public void setOnSkipVideoHeaderAndTailerListener(BasicMediaPlayer.OnSkipVideoHeaderAndTailerListener l) {
        mSkipListener = l;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    @Override
    public void setOnPositionChangeListener(BasicMediaPlayer.OnPositionChangeListener l) {
        mOnPositionChangeListener = l;
    }

    /**
     * Header and tailer arrive in seconds: a qq_header of 90 becomes 90000 ms. All pending work is
     * dropped before the rebuild is queued, so old polls cannot act on the new source. A null
     * source only posts an invalid-source error.
     */
    @Override
    public void setDataSource(JSONObject source) {
        if (source != null) {
            mSource = source;
            if (mIsSkipVideoHeaderAndTailer)
                setVideoHeaderAndTailer(source.optInt("qq_header", 0) * 1000, source.optInt("qq_tailer", 0) * 1000);

            mHandler.removeCallbacksAndMessages(null);
            mEventHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(ACTION_SET_URI, 0);
        } else {
            handleInvalidSource();
        }
    }

    @Override
    public View getVideoView() {
        return mQQLiveSurface;
    }

    @Override
    public int getVideoHeader() {
        return mVideoHeader;
    }

    /**
     * Returns where the tailer starts: duration minus tailer, clamped at 0. Duration 2700000 and
     * tailer 120000 give 2580000; before the duration is known the result is 0.
     */
    @Override
    public int getVideoTailer() {
        int end = mVideoTailer;

        if (end >= 0) {
            end = (int) mDuration - end;
        }

        if (end < 0) {
            end = 0;
        }

        return end;
    }

    /**
     * Turning skipping off zeros header and tailer at once; turning it on again has no effect
     * until the next setDataSource reads them.
     */
    @Override
    public void setIsSkipHeaderAndTailer(boolean isSkipHeaderAndTailer) {
        mIsSkipVideoHeaderAndTailer = isSkipHeaderAndTailer;

        if (!mIsSkipVideoHeaderAndTailer) {
            mVideoHeader = 0;
            mVideoTailer = 0;
        }
    }

    /**
     * Clears both one-shot skip flags so the new header and tailer can be reported once each.
     */
    public void setVideoHeaderAndTailer(int header, int tailer) {
        mNotifySkipHeader = false;
        mNotifySkipTailer = false;

        mVideoHeader = header;
        mVideoTailer = tailer;

        printLog(TAG, "set video header : " + mVideoHeader + "    tailer:  " + mVideoTailer);
    }

    @Override
    public void setSurfaceSize(int width, int height) {
        setSurfaceSize(width, height, mCurrentMode);
    }

    /**
     * Stores the size for later ratio and logo passes, applies it now, then queues a ratio pass
     * for the given mode, which may shrink it again.
     */
    public void setSurfaceSize(int width, int height, int displayMode) {
        Log.d(TAG, "setSurfaceSize : width : " + width + "  height:  " + height + "  ratio:  " + displayMode);

        mSurfaceWidth = width;
        mSurfaceHeight = height;
        setLayoutParams(width, height);
        setDisplayMode(displayMode);
    }

    /**
     * Resizes and centers the surface and each of its children; -1 means MATCH_PARENT. The surface
     * must already have layout params from a parent, else the outer catch skips the whole update;
     * a child without FrameLayout params is skipped alone.
     */
    private void setLayoutParams(int width, int height) {
        try {
            Log.d(TAG, "set layout params width : " + width + "  height:  " + height);
            ViewGroup.LayoutParams params = mQQLiveSurface.getLayoutParams();

            params.width = width;
            params.height = height;

            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                Log.d(TAG, "set gravity center : >>>>> ");
            }

            int size = mQQLiveSurface.getChildCount();
            Log.d(TAG, "surface size : " + size);
            for (int i = 0; i < size; i++) {
                try {
                    View subSurface = mQQLiveSurface.getChildAt(i);
                    FrameLayout.LayoutParams surfaceLayoutParams = (FrameLayout.LayoutParams) subSurface.getLayoutParams();
                    surfaceLayoutParams.width = width;
                    surfaceLayoutParams.height = height;
                    surfaceLayoutParams.gravity = Gravity.CENTER;
                    subSurface.setLayoutParams(surfaceLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mQQLiveSurface.setLayoutParams(params);
            mQQLiveSurface.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the queue before posting ACTION_STOP keeps the stop from being removed. Only the
     * listeners nulled here are dropped.
     */
    @Override
    public void release() {
        printLog(TAG, "onDestroy ---");

        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(ACTION_STOP);
        mEventHandler.removeCallbacksAndMessages(null);

        mOnPositionChangeListener = null;
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
    }

    /**
     * Handles MSG_ codes on the thread that built this player.
     */
    @SuppressLint("HandlerLeak")
    private final class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            printLog(TAG, "==================== handle event: " + msg.what);

            switch (msg.what) {
                case MSG_COMPLETION:
                    handleCompletion((KTTV_IMediaPlayer) msg.obj);
                    break;
                case MSG_ERROR:
                    handleError(msg.arg1, msg.arg2);
                    break;
                case MSG_INFO:
                    handleInfo(msg.arg1, msg.arg2);
                    break;
                case MSG_PREPARED:
                    handlePrepared((KTTV_IMediaPlayer) msg.obj);
                    break;
                case MSG_PRE_AD_PREPARED:
                    // The ad-start statistic is logged with the ad duration from arg1 before the
                    // ad state is set up.
                    mStatistic.onAdStart(msg.arg1, QQPlayStatistic.ADVERTISE_TYPE_PREPOSE);
                    handlePreAdPrepared();
                    break;
                case MSG_POSTROLL_AD_PREPARED:
                    mStatistic.onAdStart(msg.arg1, QQPlayStatistic.ADVERTISE_TYPE_POSTROLL);
                    handlePostRollAdPrepared();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onGetPlayUrl(String url) {
        printLog(TAG, "on setCurrentUrl:" + url);
        mStatistic.onGetVideoUrl(url);
    }

    /**
     * Only acts with a live player. The logo is hidden until the next ratio pass places it again.
     * The definition is stored so a reconnect asks for it again, and the prepare timeout is
     * re-armed so a switch that never prepares reports an error.
     */
    @Override
    public void switchToDefinition(int definition) {
        if (mQQLivePlayer != null) {
            if (mLogo != null) mLogo.setVisibility(View.INVISIBLE);
            mCurrDefinition = definition;
            mQQLivePlayer.switchDefinition(PlayerConfig.definition2String(mSource, definition));

            resetTimeout();
        }
    }

    /**
     * False only for a live program with decoder type 1; mSource must be set.
     */
    @Override
    public boolean canSwitchDefinition() {
        boolean isLiveProgram = "live_program".equals(mSource.optString("media_type", "video"));

        return !isLiveProgram || (mDecoderType != 1);
    }

    /**
     * Only logs the preview time, the definition list and the current definition; nothing here
     * changes playback.
     */
    private KTTV_IMediaPlayer.OnNetVideoInfoListener mNetVideoInfoListener = new KTTV_IMediaPlayer.OnNetVideoInfoListener() {
        @Override
        public void onNetVideoInfo(KTTV_IMediaPlayer mpImpl, KTTV_NetVideoInfo videoInfo) {
            Log.i(TAG, "onNetVideoInfo, videoInfo: " + videoInfo.getState());

            //付费影片可试看
            if (videoInfo.getState() == 8) {
                long previewTime = videoInfo.getPrePlayTime(); // 获取能够试看时长单位秒
                Log.d(TAG, "onNetVideoInfo: 当前是付费影片，允许试看" + previewTime + "秒");
            }

            //清晰度列表
            ArrayList<KTTV_NetVideoInfo.DefnInfo> defList = videoInfo.getDefinitionList();
            if (defList != null && !defList.isEmpty()) {
                for (KTTV_NetVideoInfo.DefnInfo videoDefinition : defList) {
                    Log.i(TAG, "onNetVideoInfo, videoDefinition.getmDefn(): " + videoDefinition.getmDefn());
                }
            }

            //当前播放的清晰度
            KTTV_NetVideoInfo.DefnInfo curDef = videoInfo.getCurDefinition();
            if (curDef != null) {
                Log.i(TAG, "onNetVideoInfo, curDef.getmDefn(): " + curDef.getmDefn());
            }
        }
    };

    private KTTV_IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener =
            new KTTV_IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(KTTV_IMediaPlayer mpImpl, int width, int heigth) {
                    Log.i(TAG, "onVideoSizeChanged, width: " + width + ", heigth: " + heigth);
                }
            };

    private KTTV_IMediaPlayer.OnPlayerVipChargeListener mVipChargeListener =
            new KTTV_IMediaPlayer.OnPlayerVipChargeListener() {
                @Override
                public void onPlayerVipCharge(KTTV_IMediaPlayer mpImpl) {
                    Log.i(TAG, "onPlayerVipCharge");
                }
            };

    private KTTV_IMediaPlayer.OnMidAdListener mMidAdListener =
            new KTTV_IMediaPlayer.OnMidAdListener() {
                @Override
                public void onMidAdStartCountdown(KTTV_IMediaPlayer mpImpl, long adId, long remainTime) {
                    Log.i(TAG, "onMidAdStartCountdown");
                }

                @Override
                public void onMidAdPlayCompleted(KTTV_IMediaPlayer mpImpl) {
                    Log.i(TAG, "onMidAdPlayCompleted");
                }

                @Override
                public void onMidAdEndCountdown(KTTV_IMediaPlayer mpImpl, long remainTime) {
                    Log.i(TAG, "onMidAdEndCountdown");
                }

                @Override
                public void onMidAdCountdown(KTTV_IMediaPlayer mpImpl, long remainTime) {
                    Log.i(TAG, "onMidAdCountdown");
                }
            };


    /**
     * Stores the logo rectangle in video pixels for the next setLogo call; note that the SDK
     * passes height before width.
     */
    private KTTV_IMediaPlayer.OnLogoPositonlistener mOnLogoPositonlistener =
            new KTTV_IMediaPlayer.OnLogoPositonlistener() {
                @Override
                public void onOriginalLogoPosition(KTTV_IMediaPlayer mpImpl, int Xaxis, int Yaxis, int heigth, int width, boolean isShow) {
                    printLog(TAG, "Xaxis:" + Xaxis + " Yaxis:" + Yaxis + " heigth:" + heigth + " width:" + width + " isShow:" + isShow);
                    mLogoLocation.x = Xaxis;
                    mLogoLocation.y = Yaxis;
                    mLogoLocation.w = width;
                    mLogoLocation.h = heigth;
                    mLogoLocation.isShow = isShow;
                }

                @Override
                public void onLogoPosition(KTTV_IMediaPlayer mpImpl, int Xaxis, int Yaxis, int heigth, int width, boolean isShow) {
                    Log.d(TAG, "onLogoPosition: " +
                            "Xaxis : " + Xaxis +
                            " Yaxis: " + Yaxis +
                            " heigth: " + heigth +
                            " width: " + width + " isShow: " + isShow);
                }
            };

    /**
     * Returns null when the asset cannot be opened, and the logo is then shown with no image.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = mContext.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Logo rectangle in video pixels; x is used as a right margin and y as a top margin.
     */
    private static class LogoLocation {
        int x, y, w, h;
        boolean isShow;
    }


    @Override
    public void setOnPlayerEventListener(BasicMediaPlayer.OnPlayerEventListener listener) {

    }

    @Override
    public int getDisplayMode() {
        return mCurrentMode;
    }

    /**
     * Replaces any pending ratio pass with one for the new mode.
     */
    @Override
    public void setDisplayMode(int displayMode) {
        mCurrentMode = displayMode;

        mHandler.removeMessages(ACTION_RATIO);
        mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 0);
    }

    /**
     * Returns 0 while no player exists.
     */
    @Override
    public int getVideoWidth() {
        return mQQLivePlayer != null ? mQQLivePlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mQQLivePlayer != null ? mQQLivePlayer.getVideoHeight() : 0;
    }

    /**
     * 检查登录token是否过期，过期则登出
     */
    private void checkTokenExpired() {
        // Runs on a new thread: if a stored login token exists, the SDK checks it, and a failed
        // check or an expired token logs the user out and marks the token expired for later opens.
        new Thread() {
            public void run() {
                try {
                    VipchargeInterface vipCharge = TvTencentSdk.getmInstance().getVipchargeObj();
                    VipchargeInterface.AccountBaseInfo info = vipCharge.getLoginUserBaseInfo();
                    if (info != null && !TextUtils.isEmpty(info.accessToken)) {
                        Log.d(TAG, "check the accountBaseInfo token");
                        vipCharge.isTokenExpired(info.accessToken, new VipchargeInterface.OnTokenExpiredListener() {

                            @Override
                            public void OnTokenExpiredFail(int errorCode) {
                                Log.d(TAG, "OnTokenExpiredFail:" + errorCode);
                                mTokenExpired = true;
                                vipCharge.Logout();
                            }

                            @Override
                            public void OnTokenExpiredSuc(boolean isExpired) {
                                Log.d(TAG, "OnTokenExpiredSuc is expired:" + isExpired);
                                mTokenExpired = isExpired;
                                if (isExpired) {
                                    vipCharge.Logout();
                                }
                            }
                        });
                    }
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Starts the SDK purchase flow for the current cid and vid; the result callbacks only log.
     */
    private void startVipCharge() {
        VipchargeInterface vipCharge = TvTencentSdk.getmInstance().getVipchargeObj();
        String videoCid = mSource.optString("qq_cid");
        String videoVid = mSource.optString("qq_vid");
        vipCharge.startPlayerVipCharge(mContext, 0, videoCid, videoVid, new VipchargeInterface.OnChargeStatusListener() {

            @Override
            public void OnChargeSuccess(VipchargeInterface.ChargeOrder order) {
                Log.d(TAG, "OnChargeSuccess");
            }

            @Override
            public void OnChargeFail(int errorCode) {
                Log.d(TAG, "OnChargeFail");
            }

            @Override
            public void OnTry() {
                Log.d(TAG, "OnTry");
            }

            @Override
            public void OnPlay() {
                Log.d(TAG, "OnPlay");
            }

            @Override
            public void OnLogin() {
                Log.d(TAG, "OnLogin");
            }
        });
    }
}
