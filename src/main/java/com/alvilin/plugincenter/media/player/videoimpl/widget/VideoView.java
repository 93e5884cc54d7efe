package com.alvilin.plugincenter.media.player.videoimpl.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基于SurfaceView的视频播放控件,在后台线程中操作AbsMediaPlayer
 */
public class VideoView extends SurfaceView implements AbsMediaPlayer.OnBufferingUpdateListener,
        AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener,
        AbsMediaPlayer.OnVideoSizeChangedListener, AbsMediaPlayer.OnProgressUpdateListener,
        AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnInfoListener, MediaCachingServer.OnCachingListener {

    /**
     * DebugTag
     */
    private static final String TAG = "VideoView";

    private static final String KEY_TIME_STAMP = "time_stamp";

    private static final String KEY_EVENT_TYPE = "event_type";

    private static final String EVENT_PAUSE = "pause";

    private static final String EVENT_CONTINUE = "continue";

    private static final String EVENT_STUCK_START = "stuck_start";

    private static final int MSG_BUFFERING_UPDATE = 16385;

    private static final int MSG_COMPLETION = 16386;

    private static final int MSG_ERROR = 16387;

    private static final int MSG_INFO = 16388;

    private static final int MSG_PREPARED = 16389;

    private static final int MSG_PROGRESS_UPDATE = 16390;

    private static final int MSG_VIDEO_SIZE_CHANGED = 16391;

    private static final int MSG_UPDATE_VIDEO_SIZE = 16392;

    private static final int MSG_CACHING_PREPARED = 16393;

    private static final int MSG_UPDATE_RATIO = 16396;

    private static final int MSG_DESTROY = 16398;

    private static final int DELAY_DESTROY = 2000;

    private static final long GET_POSITION_INTERVAL = 1000L;

    private static final long SEEK_INTERVAL = 3000L;

    private static final long RECONNECT_THRESHOLD = 90000L;

    private static final long UPDATE_VIDEO_SIZE_DELAYED = 100L;

    private static final int VALID_PLAY_COUNT = 5;

    private boolean mIsSupportVideoCaching = true;

    /**
     * 当前窗口的宽度
     */
    private int mDisplayWidth = 0;

    /**
     * 当前窗口的高度
     */
    private int mDisplayHeight = 0;

    private JSONObject mSource;

    private JSONObject mHeaders;

    /**
     * 设置视频地址
     */
    private static final int ACTION_SET_URI = 0;

    /**
     * 开始播放
     */
    private static final int ACTION_START = 1;

    /**
     * 暂停播放
     */
    private static final int ACTION_PAUSE = 2;

    /**
     * 进度操作
     */
    private static final int ACTION_SEEK = 3;

    /**
     * 获取当前播放位置,handle中每1秒发一条
     */
    private static final int ACTION_GET_POSITION = 4;

    /**
     * 停止播放,关闭流和播放器
     */
    private static final int ACTION_STOP = 5;

    /**
     * 错误计时器,如果播放器经过一定的的时间还未发送OnPreparedListener,那么就发送OnErrorListener
     */
    private static final int ACTION_TIME_OUT = 6;

    /**
     * 播放器缓冲时显示缓冲图标
     */
    private static final int ACTION_SHOW_LOADING = 7;

    /**
     * 切换画面的类型
     */
    private static final int ACTION_RATIO = 8;

    private static final int ACTION_INIT_ENV = 9;

    /**
     * 当前画面的类型
     */
    private int mCurrentMode = 1;

    /**
     * 解码类型
     */
    private int mDecoderType;

    /**
     * 事件通知Handler
     */
    private Handler mEventHandler;

    /**
     * 最大的阻塞次数,超过则重连
     */
    private int mMaxBlockCount = 12;

    private int mShowBufferingThreshold = 3;

    /**
     * SurfaceHolder media_player的显示载体
     */
    private SurfaceHolder mSurfaceHolder = null;
    private volatile boolean mUriPending = false;

    /**
     * 当前播放的URI
     */
    private String mUri = null;

    /**
     * 上一次播放的状态
     */
    private int mPreviousState = 0;

    /**
     * 当前播放状态
     */
    private int mCurrState = 0;

    private int mBeforeErrorState = 0;

    private boolean mShowLoading = false;// 是否显示缓冲

    private boolean mIsSeeking = false;

    private boolean mIsPause = false;

    private boolean mIsBuffering;

    /**
     * 视频时长
     */
    private int mDuration = 0;

    /**
     * 当前播放的位置
     */
    private int mPosition = 0;

    private int mHistoryOffset = 0;

    /**
     * 阻塞次数
     */
    private int mBlockCount = 0;

    /**
     * seek后进度前进的次数,超过VALID_PLAY_COUNT则认为seek结束
     */
    private int mPlayCount = 0;

    /**
     * 当前播放的播放器实例
     */
    private AbsMediaPlayer mPlayer = null;

    private MediaCachingServer mMediaCachingServer = null;

    private int mPrepareTimeout = 15 * 1000;

    private boolean mIs1080PResolution = false;

    /**
     * Callback notified when skipping the header or reaching the tailer.
     */
    private BasicMediaPlayer.OnSkipVideoHeaderAndTailerListener mSkipListener;

    private int mVideoHeader;

    private int mVideoTailer;

    private boolean mDoSkipHeaderAndTailer = false;

    private boolean mIsSkipedHeader = false;

    private OnStateChangeCallback mStateCallback;

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;

    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;

    private MediaPlayer.OnErrorListener mOnErrorListener = null;

    private MediaPlayer.OnInfoListener mOnInfoListener = null;

    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;

    private BasicMediaPlayer.OnPositionChangeListener mOnPositionChangeListener = null;

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;

    /**
     * 异步释放播放器的线程
     */
    private static HandlerThread sVideoStopThread = new HandlerThread("VidewStopThread");

    /**
     * 与播放器交互的线程
     */
    private static HandlerThread sVideoThread;

    static {
        sVideoStopThread.start();
        sVideoThread = new HandlerThread("VideoThread");
        sVideoThread.start();
    }

    public VideoView(Context context) {
        super(context);
        initView(context);
        mHandler.sendEmptyMessage(ACTION_INIT_ENV);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        mHandler.sendEmptyMessage(ACTION_INIT_ENV);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        mHandler.sendEmptyMessage(ACTION_INIT_ENV);
    }

    private void initEnv() {
        mPrepareTimeout = BasicMediaPlayer.getPlayConfig("livevideo_prepare_timeout", 15000);
        mMaxBlockCount = BasicMediaPlayer.getPlayConfig("livevideo_block_count", 12);
        mShowBufferingThreshold = BasicMediaPlayer.getPlayConfig("show_buffering_threshold", 3);
        Log.v(TAG, "prepare timeout: " + mPrepareTimeout + ", max block count: " + mMaxBlockCount);

        mIsSupportVideoCaching = BasicMediaPlayer.isSupportCache();
        if (mIsSupportVideoCaching) {
            mMediaCachingServer = MediaCachingServer.getInstance();
        }

    }

    /**
     * 初始化View
     * 
     * @param context 上下文
     */
    private void initView(Context context) {
        // 设置背景为黑色
        setBackgroundColor(Color.BLACK);
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dis.getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels; // 获取屏幕宽度
        mDisplayHeight = metrics.heightPixels; // 获取屏幕高度

        // 高度在672到720之间时调整为720
        if (mDisplayHeight >= 672 && mDisplayHeight < 720) {
            mDisplayHeight = 720;
        }

        if ((mDisplayWidth >= 1920) && (mDisplayHeight >= 1080)) {
            mIs1080PResolution = true;
        }

        Log.v(TAG, "width: " + mDisplayWidth + ", height: " + mDisplayHeight);

        // 给SurfaceView添加状态监听
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(mSHCallback);
        setClickable(true);

        mEventHandler = new EventHandler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    /**
     * 处理播放/暂停按键
     * 
     * @param keyCode 当前的keycode
     * @param event 详细事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSpecialKey =
                keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MENU
                        || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL;

        if (!isSpecialKey) {

            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && isPlaying()) {
                pause();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * return head buffer, set from outside.
     */
    public int getVideoHeader() {
        return this.mVideoHeader;
    }

    /**
     * return tailer buffer, set from outside. negative tailer means many second before video end. >= 0, normal
     * tailer time.
     */
    public int getVideoTailer() {
        int outTime = this.mVideoTailer;

        if (outTime < 0) {
            outTime += mDuration;
        }

        if (outTime < 0) {
            outTime = 0;
        }

        return outTime;
    }

    /**
     * set HeadBuffer and TrailerBuffer, unit: millisecond
     * 
     * @param head if <= 0, not skip.
     * @param tailer if < 0, counted back from the video end.
     */
    public void setVideoHeaderAndTailer(int head, int tailer) {
        if (head == 0 && tailer == 0) {
            mIsSkipedHeader = false;
        }

        this.mVideoHeader = head;
        this.mVideoTailer = tailer;
    }

    /**
     * Stores the skip flag, default false.
     */
    public void setIsSkipHeaderAndTailer(boolean value) {
        this.mDoSkipHeaderAndTailer = value;
    }

    public void setOnSkipVideoHeaderAndTailerListener(BasicMediaPlayer.OnSkipVideoHeaderAndTailerListener listener) {
        this.mSkipListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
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

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    public void setOnPositionChangeListener(BasicMediaPlayer.OnPositionChangeListener l) {
        mOnPositionChangeListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    /**
     * 设置URI
     * 
     * @param source 播放地址
     */
    public void setDataSource(JSONObject source) {
        JSONArray playUrls = source.optJSONArray("play_url_list");
        if (playUrls == null || playUrls.length() <= 0) {
            return;
        }
        // 请播放首地址
        final String url = playUrls.optString(0);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mUri = url;
        mSource = source;
        mHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(ACTION_SET_URI, 500);
    }

    /**
     * 设置解码类型,会影响底层播放器选择
     * 
     * @param decoderType 软解和硬解类型
     */
    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
        Log.v(TAG, "***************** setDecoderType: " + decoderType);
    }

    public int getDecoderType() {
        return mDecoderType;
    }

    public boolean isInPlaybackState() {
        return (mPlayer != null && mCurrState != -1 && mCurrState != 0 && mCurrState != 1);
    }

    public void start() {
        mIsPause = false;
        mHandler.sendEmptyMessage(ACTION_START);
    }

    public void pause() {
        mIsPause = true;
        mHandler.sendEmptyMessage(ACTION_PAUSE);
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCurrentPosition() {
        return mPosition;
    }

    public boolean isPlaying() {
        return getCurrState() == 3;
    }

    public boolean isPaused() {
        return getCurrState() == 4;
    }

    @Override
    public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_BUFFERING_UPDATE;
        msg.arg1 = percent;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void onCompletion(AbsMediaPlayer mp) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_COMPLETION;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError send MSG_ERROR, what: " + what + ", extra: " + extra);
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_ERROR;
        msg.arg1 = what;
        msg.arg2 = extra;
        mEventHandler.sendMessage(msg);
        removeTimeout();
        return true;
    }

    @Override
    public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_INFO;
        msg.arg1 = what;
        msg.arg2 = extra;
        mEventHandler.sendMessage(msg);
        return true;
    }

    @Override
    public void onPrepared(AbsMediaPlayer mp) {
        mp.start();
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_PREPARED;
        mEventHandler.sendMessage(msg);
        removeTimeout();
    }

    @Override
    public void onProgressUpdate(AbsMediaPlayer mp, int curPosition, int duration) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_PROGRESS_UPDATE;
        msg.arg1 = curPosition;
        msg.arg2 = duration;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_VIDEO_SIZE_CHANGED;
        msg.arg1 = width;
        msg.arg2 = height;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void onCachingPrepared(String path) {
        Message msg = Message.obtain();
        msg.obj = path;
        msg.what = MSG_CACHING_PREPARED;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void onCachingRateUpdate(float rate) {

    }

    @Override
    public void onCachingProgressUpdate(int progress) {

    }

    @Override
    public void onCachingDifferentData() {

    }

    @Override
    public void onCachingSpaceEmpty() {

    }

    @Override
    public void onCachingDownloadFinish() {

    }

    @Override
    public void onCachingStatus(int segNum, int status) {
    }

    private void setVideoUri_(String uri) {
        try {
            Log.v(TAG, "exec setVideoUri_()");
            stopPlayback_();
            startPlayer_(uri);
        } catch (Exception e) {
            e.printStackTrace();
            handleError(mPlayer, -2001, 0);
        }

    }

    private void start_() {
        if (isInPlaybackState()) {
            try {
                Log.v(TAG, "exec start_");
                mPlayer.start();
                onStateChanged(EVENT_CONTINUE, BasicMediaPlayer.getCurrentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(3);

            // for cache server.
            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                mMediaCachingServer.setPlayStatus(0, mHistoryOffset / 1000);
            }
        }
    }

    private void pause_() {
        if (isInPlaybackState()) {
            if (mPlayer.isPlaying()) {
                try {
                    Log.v(TAG, "exec pause_");
                    onStateChanged(EVENT_PAUSE, BasicMediaPlayer.getCurrentTimeMillis());
                    mShowLoading = false;
                    mBlockCount = 0;
                    mIsSeeking = false;
                    mPlayCount = 0;
                    mPlayer.pause();
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setCurrState(4);

                if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                    mMediaCachingServer.setPlayStatus(1, mHistoryOffset / 1000);
                }
            }
        }
    }

    private void seek_(int pos) {
        if (pos == 0) {
            pos = 10;
        }

        if (isInPlaybackState() || (BasicMediaPlayer.isWeboxDevice() && mPlayer != null)) {
            try {
                mPlayer.seekTo(pos);
                Log.v(TAG, "mPlayer.seekTo : " + pos);
                mIsSeeking = true;
                mPlayCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBlockCount = 0;

            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                mMediaCachingServer.setPlayStatus(2, pos / 1000);
            }
        }

        mHistoryOffset = pos;
        Log.v(TAG, "in seek_(), set history offset to: " + mHistoryOffset);
    }

    private void getCurrentPosition_() {
        boolean isInPlaybackState = isInPlaybackState();

        try {
            if (isInPlaybackState) {
                boolean isReconnect = false;
                int newPostion = mPlayer.getCurrentPosition();
                Log.v(TAG, "in getCurrentPosition_(), curPos: " + newPostion);
                if (mDuration <= 0) {
                    mDuration = mPlayer.getDuration();
                }

                if (newPostion > 0) {
                    // 更新播放记录信息
                    if (newPostion > mHistoryOffset) {
                        mHistoryOffset = newPostion;
                        Log.v(TAG, "in getCurrentPosition_(), set history offset to: " + mHistoryOffset);
                    }

                    if (mPlayer.isPlaying()) {
                        if (mIsPause) {
                            pause_();
                        } else {
                            setCurrState(3);
                        }
                    } else {
                        setCurrState(4);
                    }
                }

                if (getCurrState() != 4) {
                    if (mPosition == newPostion) {
                        mPlayCount = 0;
                        if (!mIsBuffering) {
                            mIsBuffering = true;
                            if (mIsSeeking) {
                                onStateChanged(EVENT_PAUSE, BasicMediaPlayer.getCurrentTimeMillis());
                            } else {
                                if (newPostion > 0) {
                                    onStateChanged(EVENT_STUCK_START, BasicMediaPlayer.getCurrentTimeMillis());
                                } else {
                                    onStateChanged(EVENT_PAUSE, BasicMediaPlayer.getCurrentTimeMillis());
                                }
                            }

                        }
                        // 比较的是自增前的阻塞次数
                        if ((mBlockCount++ >= mMaxBlockCount) && (mDuration - mPosition > RECONNECT_THRESHOLD)) {
                            isReconnect = true;
                        }
                        if (!mShowLoading && (mBlockCount > mShowBufferingThreshold)
                                && (mDuration - mPosition > RECONNECT_THRESHOLD)) {
                            mShowLoading = true;
                            mHandler.removeMessages(ACTION_SHOW_LOADING);
                            mHandler.sendEmptyMessage(ACTION_SHOW_LOADING);
                            Log.v(TAG, "show loading icon, mBlockCount: " + mBlockCount);
                        }
                    } else {
                        // reset block count
                        mBlockCount = 0;
                        mPosition = newPostion;
                        if (mShowLoading) {
                            mShowLoading = false;
                        }
                        if (mIsBuffering) {
                            if (mIsSeeking) {
                                mIsSeeking = false;
                            }
                            onStateChanged(EVENT_CONTINUE, BasicMediaPlayer.getCurrentTimeMillis());
                            mIsBuffering = false;
                        } else if (mIsSeeking) {
                            mPlayCount++;
                            if (mPlayCount > VALID_PLAY_COUNT) {
                                mIsSeeking = false;
                            }
                        }
                        mHandler.removeMessages(ACTION_SHOW_LOADING);
                        if (mOnBufferingUpdateListener != null) {
                            mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
                        }
                        progressChange(mPosition, mDuration);
                        checkSkipHeaderTailer(newPostion, mDuration);
                    }
                }

                if (mPreviousState == 3 && mCurrState == 4) {
                    Log.d(TAG, "previous state is playing, current state is paused");
                    progressChange(mPosition, mDuration);
                }

                if (isReconnect && !TextUtils.isEmpty(mUri)) {
                    Log.d(TAG, "buffering timeout, reconnect to: " + mUri);
                    mIsBuffering = false;
                    reconnectVideo();
                } else {
                    mHandler.removeMessages(ACTION_GET_POSITION);
                    mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, GET_POSITION_INTERVAL);
                }

                mPreviousState = mCurrState;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void progressChange(int pos, int dur) {
        if (mOnPositionChangeListener != null) {
            mOnPositionChangeListener.onPositionChanged(pos, dur);
        }
    }

    private void setRatio_(int ratio) {
        if (isInPlaybackState()) {
            try {
                int width = mPlayer.getVideoWidth();
                int height = mPlayer.getVideoHeight();
                Log.d(TAG, "====================  changeSurfaceSize: ar=" + ratio + " " + width + "x" + height);

                if (width > 0 && height > 0) {
                    int lpWidth = mDisplayWidth;
                    int lpHeight = mDisplayHeight;

                    int standardWidth = -1;
                    int standardHeight = -1;

                    switch (ratio) {
                    case 0:
                        break;
                    case 1:
                        // 保持视频原始比例
                        standardWidth = width;
                        standardHeight = height;
                        break;
                    case 2:
                        // 使用视频原始尺寸
                        lpWidth = width;
                        lpHeight = height;
                        break;
                    case 3:
                        standardWidth = 4;
                        standardHeight = 3;
                        break;
                    case 4:
                        standardWidth = 16;
                        standardHeight = 9;
                        break;
                    default:
                        return;
                    }

                    // 按目标比例缩放到窗口内
                    if ((standardWidth > 0) && (standardHeight > 0)) {
                        double displayAspectRatio = (double) lpWidth / lpHeight;
                        double standardAspectRatio = (double) standardWidth / standardHeight;
                        if (displayAspectRatio > standardAspectRatio) {
                            lpWidth = lpHeight * standardWidth / standardHeight;
                        } else {
                            lpHeight = lpWidth * standardHeight / standardWidth;
                        }
                    }

                    Log.d(TAG, "====================  changeSurfaceParams: " + lpWidth + "x" + lpHeight);

                    // 铺满父布局
                    if (ratio == 0) {
                        lpWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                        lpHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    mEventHandler.sendMessage(mEventHandler.obtainMessage(MSG_UPDATE_RATIO, lpWidth, lpHeight));

                    try {
                        // 重新设置一下holder的format
                        if ((mDecoderType == 1) && (mSurfaceHolder != null)) {
                            mSurfaceHolder.setFormat(getPixelFormat());
                            mPlayer.setDisplay(mSurfaceHolder);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopPlayback_() {
        Log.v(TAG, "enter stopPlayback_()");
        try {
            if (mPlayer != null) {
                Log.v(TAG, "stop video play");
                mPlayer.setDisplay(null);
                mPlayer.release();
                mPlayer = null;
                Log.v(TAG, "finish release media player");
            } else {
                Log.v(TAG, "mPlayer is null, already stopped");
            }

            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                mMediaCachingServer.stopSync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDuration = 0;
        mPosition = 0;
        removeTimeout();
        setCurrState(0);
    }

    private void startPlayer_(String uri) throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException {
        setCurrState(1);
        try {
            mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType, false);
            if (mPlayer != null) {
                int parseMethod = mSource.optInt("parse_method");
                Log.v(TAG, "video parse method is: " + parseMethod);

                // add cache server
                if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                    mMediaCachingServer.setOnCachingListener(this);

                    int cacheResult = mMediaCachingServer.mediaCachingPrepareAsync(uri, mDecoderType, "", 1, mHeaders);
                    if (cacheResult < 0) {
                        handleError(mPlayer, -2001, 0);
                    }
                } else {
                    prepareVideo(mUri);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void prepareVideo(String realUri) {
        try {
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            // 设置OnSeekCompleteListener
            mPlayer.setOnSeekCompleteListener(new AbsMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(AbsMediaPlayer mp) {
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(null);
                    }
                }
            });
            mPlayer.setDataSource(realUri, mHistoryOffset);
            if (mSurfaceHolder != null) {
                mSurfaceHolder.setFormat(getPixelFormat());
                mPlayer.setDisplay(mSurfaceHolder);
            } else {
                Log.v(TAG, "surface holder is null, don't set display");
            }
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.prepareAsync();
            resetTimeout();
            Log.d(TAG, "set url: " + realUri);
        } catch (Exception e) {
            e.printStackTrace();
            handleError(mPlayer, -2001, 0);
        }
    }

    /**
     * 根据解码类型选择像素点格式
     * 
     * @return 像素点格式
     */
    private int getPixelFormat() {
        int format = PixelFormat.RGBA_8888;
        if (mDecoderType != 1 && BasicMediaPlayer.hasNEON()) {
            if (mIs1080PResolution) {
                format = PixelFormat.RGBX_8888;
            } else {
                format = PixelFormat.RGBA_8888;
            }
        } else {
            format = PixelFormat.RGB_565;
        }
        return format;
    }

    private void checkSkipHeaderTailer(long currentPos, long duration) {
        Log.d(TAG, "currentPos = " + currentPos + "; duration = " + duration + "; startTime = " + mVideoHeader
                + "; endTime = " + mVideoTailer + "; mDoSkip = " + mDoSkipHeaderAndTailer + "; mSkipedTitles = "
                + mIsSkipedHeader);
        long videoTailer = getVideoTailer();
        if (mDoSkipHeaderAndTailer && (mVideoHeader > 0) && (currentPos < mVideoHeader) && (currentPos < videoTailer) && !mIsSkipedHeader
                && mHistoryOffset < mVideoHeader) {
            mIsSkipedHeader = true;
            seek(mVideoHeader);
            if (mSkipListener != null) {
                mSkipListener.onSeekToHeader(mVideoHeader);
            }
            Log.d(TAG, "skip titles ###################");
        }

        if (mDoSkipHeaderAndTailer && (videoTailer > 0) && (videoTailer < duration) && (currentPos > videoTailer) && mSkipListener != null) {
            mSkipListener.onPlayToTailer(videoTailer);
        }
    }

    private void reconnectVideo() {
        if (getCurrState() != 0 && !mHandler.hasMessages(ACTION_STOP)) {
            Log.v(TAG, "reconnect video previous position: " + mPosition + ", history offset: " + mHistoryOffset);

            // 更新播放记录信息
            if (mPosition > mHistoryOffset) {
                mHistoryOffset = mPosition;
            }

            setCurrState(0);
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(null, -1);
            }
            mHandler.sendEmptyMessage(ACTION_SET_URI);
            mHandler.removeMessages(ACTION_GET_POSITION);
        }
    }

    private int getCurrState() {
        return mCurrState;
    }

    private void setCurrState(int state) {
        mCurrState = state;
    }

    private void handleCachingPrepared(String path) {
        if (!isInPlaybackState()) {
            if (!TextUtils.isEmpty(path)) {
                prepareVideo(path);
            } else {
                Log.v(TAG, "handleCachingPrepared get null path");
                handleError(mPlayer, -2003, 0);
            }
        }
    }

    private void handleUpdateRatio(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
        invalidate();
    }

    private void handleBufferingUpdate(AbsMediaPlayer mp, int percent) {
        try {
            if (!mp.equals(mPlayer)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!BasicMediaPlayer.isWeboxDevice()) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
            }
        }
    }

    private void handleCompletion(AbsMediaPlayer mp) {
        Log.v(TAG, "player completion");
        try {
            if (!mp.equals(mPlayer)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((mPosition > 5 * 60 * 1000) && (mDuration - mPosition > 5 * 60 * 1000) && !TextUtils.isEmpty(mUri)) {
            Log.v(TAG, "current position: " + mPosition + ", duration: " + mDuration
                    + ", playback not finish reconnect again instead of exit");
            Log.d(TAG, "playback not completed, reconnect to: " + mUri);
            reconnectVideo();
        } else {
            Log.v(TAG, "end position: " + mPosition + ", duration: " + mDuration);
            setCurrState(5);
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(null);
            }
        }
    }

    private void handlePrepared(AbsMediaPlayer mp) {
        Log.v(TAG, "player prepared");
        long delayedMillis = GET_POSITION_INTERVAL;
        try {
            if (!mp.equals(mPlayer)) {
                return;
            }

            setCurrState(2);

            setDisplayMode(mCurrentMode);
            mShowLoading = false;
            mPosition = 0;
            mBlockCount = 0;
            mIsSeeking = false;
            mIsPause = false;
            mPlayCount = 0;

            mDuration = mp.getDuration();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }

            Log.d(TAG, "prepared >>>>>> decorder : " + mDecoderType + "  historyposition : " + mHistoryOffset);
            if (mDecoderType == 1 && mHistoryOffset > 0) {
                Log.v(TAG, "seek to history offset: " + mHistoryOffset);
                mp.seekTo(mHistoryOffset);
                delayedMillis = SEEK_INTERVAL;
                mIsSeeking = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, delayedMillis);
    }

    private void handleVideoSizeChanged(AbsMediaPlayer mp) {
        try {
            if (!((mp != null) && (mp.equals(mPlayer)))) {
                return;
            }

            int width = mp.getVideoWidth();
            int height = mp.getVideoHeight();
            Log.v(TAG, "video size change: " + width + " x " + height);
            if (width != 0 && height != 0) {
                getHolder().setFixedSize(width, height);
                mEventHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIDEO_SIZE, UPDATE_VIDEO_SIZE_DELAYED);
            }

            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(null, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleError(AbsMediaPlayer mp, int what, int extra) {
        Log.v(TAG, "player error: " + what + " " + extra);
        if ((mp != null)) {
            try {
                if (!(mp.equals(mPlayer))) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // 记录出错状态
            mBeforeErrorState = mCurrState;
            setCurrState(-1);

            // 只上报已知的错误码,其余统一为-2001
            int errNum = what;
            if (errNum != -2001 &&
                    errNum != -2002 &&
                    errNum != -2003 &&
                    errNum != -2004) {
                errNum = -2001;
            }

            if (mOnErrorListener != null) {
                mOnErrorListener.onError(null, errNum, extra);
            }
        }
    }

    private void handleInfo(AbsMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "player info: " + what + " " + extra);
        try {
            if (!mp.equals(mPlayer)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(null, what, extra);
        }
    }

    private void resetTimeout() {
        removeTimeout();
        mHandler.sendEmptyMessageDelayed(ACTION_TIME_OUT, mPrepareTimeout);
    }

    private void removeTimeout() {
        mHandler.removeMessages(ACTION_TIME_OUT);
    }

    public boolean handleTimeout() {
        boolean isTimeout = true;
        removeTimeout();
        if (isInPlaybackState()) {
            Log.v(TAG, "video already playing, receive timeout message, ignore!!!");
            isTimeout = false;
        } else {
            // 通知播放模块,播放超时
            Message msg = Message.obtain();
            msg.obj = mPlayer;
            msg.what = MSG_ERROR;
            msg.arg1 = -2003;
            msg.arg2 = 0;
            mEventHandler.sendMessage(msg);
        }
        return isTimeout;
    }

    public void seek(int msec) {
        mHandler.removeMessages(ACTION_SEEK);
        Message seekMsg = mHandler.obtainMessage(ACTION_SEEK, msec, 0);
        seekMsg.sendToTarget();
    }

    public void stop() {
        Log.v(TAG, "************* stop playback async");
        mUri = null;
        mHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(ACTION_STOP);
    }

    public void setDisplayMode(int mode) {
        mCurrentMode = mode;
        mHandler.removeMessages(ACTION_RATIO);
        mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 0);
    }

    public int getDisplayMode() {
        return mCurrentMode;
    }

    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    public void setHistoryPlayPosition(int pos) {
        mHistoryOffset = pos;
        Log.v(TAG, "in setHistoryOffset(), set history offset to: " + mHistoryOffset);
    }

    public void onDestroy(boolean immediatly) {
        Log.v(TAG, "onDestroy ---");

        if (immediatly) {
            Log.v(TAG, "send MSG_DESTROY to VideoStopHandler");
            Message msg = mVideoStopHandler.obtainMessage(MSG_DESTROY, mPlayer);
            mVideoStopHandler.sendMessageDelayed(msg, DELAY_DESTROY);
        }

        if (mHandler.hasMessages(ACTION_STOP)) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(ACTION_STOP);
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mMediaCachingServer != null) {
            mMediaCachingServer.setOnCachingListener(null);
        }

        mEventHandler.removeCallbacksAndMessages(null);

        mOnPositionChangeListener = null;
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnCompletionListener = null;
        mOnVideoSizeChangedListener = null;
        mOnSeekCompleteListener = null;

    }

    public float getFrameRate() {
        return mPlayer == null ? 0 : mPlayer.getFrameRate();
    }

    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStateCallback = callback;
    }

    private void onStateChanged(String stateInfo, long time) {
        if (mStateCallback != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put(KEY_EVENT_TYPE, stateInfo);
            params.put(KEY_TIME_STAMP, time);
            mStateCallback.onStateChange(params);
        }
    }

    public void setHeaders(JSONObject headers) {
        mHeaders = headers;
    }

    /**
     * VideoStopHandler,用于在线程里异步销毁底层播放器资源。
     */
    private Handler mVideoStopHandler = new Handler(sVideoStopThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_DESTROY: {
                if (mPlayer != null && msg.obj != null && msg.obj instanceof AbsMediaPlayer) {
                    try {
                        AbsMediaPlayer player = (AbsMediaPlayer) msg.obj;
                        Log.v(TAG, "VideoStopThread start stoping playback");
                        player.setDisplay(null);
                        player.release();
                        Log.v(TAG, "VideoStopThread finish stoping playback");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
                break;
            default:
                break;
            }
        }
    };

    /**
     * ActionHandler,用于与播放器交互。调用,设置,停止播放,查询播放状态
     */
    private Handler mHandler = new Handler(sVideoThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ACTION_SET_URI:
                Log.v(TAG, "handle ACTION_SET_URI");
                if (mSurfaceHolder != null) {
                    setVideoUri_(mUri);
                } else {
                    // surfaceCreated sets it once the surface is there.
                    mUriPending = true;
                }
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
            case ACTION_RATIO:
                setRatio_(mCurrentMode);
                break;
            case ACTION_STOP:
                mVideoStopHandler.removeCallbacksAndMessages(null);
                stopPlayback_();
                break;
            case ACTION_SHOW_LOADING:
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(null, -1);
                }
                break;
            case ACTION_TIME_OUT:
                Log.v(TAG, "handle ACTION_TIME_OUT");
                handleTimeout();
                break;
            case ACTION_INIT_ENV:
                VideoView.this.initEnv();
                break;
            default:
                Log.w(TAG, "unknown action: " + msg.what);
                break;
            }
        }
    };

    private final class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "==================== handle event: " + msg.what);
            switch (msg.what) {
            case MSG_BUFFERING_UPDATE:
                handleBufferingUpdate((AbsMediaPlayer) msg.obj, msg.arg1);
                break;
            case MSG_COMPLETION:
                handleCompletion((AbsMediaPlayer) msg.obj);
                break;
            case MSG_ERROR:
                handleError((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_INFO:
                handleInfo((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_VIDEO_SIZE_CHANGED:
                handleVideoSizeChanged((AbsMediaPlayer) msg.obj);
                break;
            case MSG_UPDATE_RATIO:
                handleUpdateRatio(msg.arg1, msg.arg2);
                break;
            case MSG_UPDATE_VIDEO_SIZE:
                setDisplayMode(mCurrentMode);
                break;
            case MSG_PREPARED:
                handlePrepared((AbsMediaPlayer) msg.obj);
                break;
            case MSG_CACHING_PREPARED:
                handleCachingPrepared((String) msg.obj);
                break;
            default:
                break;
            }
        }
    }

    /**
     * SurfaceCallBack,监听表面状态
     */
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        // 大小或格式改变时调用
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // 重新设置holder的分辨率宽度
            Log.i(TAG, "surface change, holder: " + holder + " W:" + w + " H:" + h + " format:" + format);
            if (mPlayer != null && mDecoderType != 1 && mPlayer.getVideoWidth() > 0
                    && mPlayer.getVideoHeight() > 0) {
                holder.setFixedSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
            } else {
                holder.setFixedSize(w, h);
            }
        }

        // Surface创建完成后,如果已有播放器则把显示载体设置给播放器
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "surface create, holder: " + holder);
            // 声明SurfaceHolder
            mSurfaceHolder = holder;
            try {
                if (mPlayer != null && mSurfaceHolder != null) {
                    Log.v(TAG, "set display when surface created");
                    mSurfaceHolder.setFormat(getPixelFormat());
                    mPlayer.setDisplay(mSurfaceHolder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mUriPending) {
                mUriPending = false;
                mHandler.sendEmptyMessage(ACTION_SET_URI);
            }
        }

        // Surface销毁时调用
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "surface destroy, holder: " + holder);
            // 将SurfaceHolder置位null
            mSurfaceHolder = null;
        }
    };

    public boolean isAdPlaying() {
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mCurrState == -1) {
            setCurrState(mBeforeErrorState);
        }
    }

}
