/*
 * Stand-in for the SDK plug-in's player (a renderer, not rebuilt here): a plain simulation that
 * plays on a clock. Videos are looked up in the JSON file named by the system property
 * "kttv.video_list": {"<vid>": {"duration": ms, "width": px, "height": px, "pre_ad": ms,
 * "post_ad": ms, "prepare_delay": ms (200 by default), "logo": {"x", "y", "w", "h"}}}; a live sid is looked up the same way. An unknown
 * vid ends in onError with CGI code 101. Callbacks come from a thread of its own.
 */
package com.tencent.ktsdk.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_NetVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;

class SimulatedPlayer implements KTTV_IMediaPlayer {

    static final int CGI_ERROR_MODEL = 1;
    static final int CGI_ERROR_UNKNOWN_VID = 101;
    private static final int TICK_MS = 100;
    private static final int NEXT_LOOP_AHEAD_MS = 3000;
    private static final int PREPARE_MS = 200;

    private final HandlerThread mThread = new HandlerThread("kttv_player");
    private final Handler mHandler;

    private JSONObject mVideo;
    private KTTV_PlayerVideoInfo mNextInfo;
    private boolean mNextAsked;
    private int mPlayType;
    private long mSkipEnd;
    private long mStartPosition;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mStopped;
    private long mPosition;
    private long mAdDuration = -1;
    private long mAdPosition = -1;
    private boolean mPostAdDone;
    private long mLastTick;

    private OnVideoPreparedListener mPreparedListener;
    private OnVideoPreparingListener mPreparingListener;
    private OnErrorListener mErrorListener;
    private OnInfoListener mInfoListener;
    private OnCompletionListener mCompletionListener;
    private OnLogoPositonlistener mLogoListener;
    private OnPostrollAdListener mPostrollAdListener;
    private OnPreAdListener mPreAdListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    private OnVideoSizeChangedListener mSizeListener;
    private OnNetVideoInfoListener mNetVideoInfoListener;

    SimulatedPlayer() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    static JSONObject lookUp(String vid) {
        try {
            String path = System.getProperty("kttv.video_list");
            JSONObject list = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            return vid == null ? null : list.optJSONObject(vid);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void openMediaPlayer(Context context, KTTV_UserInfo userInfo, final KTTV_PlayerVideoInfo videoInfo, final String definition, final long startPosition, final long skipEndPosition) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                open(videoInfo, definition, startPosition, skipEndPosition);
            }
        });
    }

    private synchronized void open(KTTV_PlayerVideoInfo videoInfo, String definition, long startPosition, long skipEnd) {
        mVideo = lookUp(videoInfo.getVid());
        mPlayType = videoInfo.getPlayType();
        mStartPosition = startPosition;
        mSkipEnd = skipEnd;
        mPrepared = false;
        mNextAsked = false;
        mNextInfo = null;
        if (mVideo == null) {
            if (mErrorListener != null) {
                mErrorListener.onError(this, CGI_ERROR_MODEL, CGI_ERROR_UNKNOWN_VID, 0, "CGI error: unknown vid " + videoInfo.getVid(), null);
            }
            return;
        }
        if (mPreparingListener != null) {
            mPreparingListener.onVideoPreparing(this);
        }
        if (mNetVideoInfoListener != null) {
            ArrayList<KTTV_NetVideoInfo.DefnInfo> definitions = new ArrayList<KTTV_NetVideoInfo.DefnInfo>();
            for (String name : new String[] {"sd", "hd", "shd", "fhd"}) {
                definitions.add(new KTTV_NetVideoInfo.DefnInfo(name));
            }
            mNetVideoInfoListener.onNetVideoInfo(this, new KTTV_NetVideoInfo(2, 0, definitions, new KTTV_NetVideoInfo.DefnInfo(definition)));
        }
        long preAd = mVideo.optLong("pre_ad", 0);
        if (preAd > 0 && mPreAdListener != null) {
            mAdDuration = preAd;
            mAdPosition = -1;
            mPreAdListener.onPreAdPreparing(this);
            mPreAdListener.onPreAdPrepared(this, preAd);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoPrepared();
                }
            }, mVideo.optLong("prepare_delay", PREPARE_MS));
        }
    }

    private synchronized void videoPrepared() {
        if (mStopped || mVideo == null) {
            return;
        }
        mAdDuration = -1;
        mAdPosition = -1;
        mPrepared = true;
        mPosition = mStartPosition;
        if (mSizeListener != null) {
            mSizeListener.onVideoSizeChanged(this, getVideoWidth(), getVideoHeight());
        }
        if (mPreparedListener != null) {
            mPreparedListener.onVideoPrepared(this);
        }
        JSONObject logo = mVideo.optJSONObject("logo");
        if (logo != null && mLogoListener != null) {
            mLogoListener.onOriginalLogoPosition(this, logo.optInt("x"), logo.optInt("y"), logo.optInt("h"), logo.optInt("w"), true);
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private synchronized void tick() {
        if (mStopped || !mPlaying) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - mLastTick;
        mLastTick = now;
        if (mAdDuration > 0) {
            mAdPosition = Math.max(mAdPosition, 0) + elapsed;
            if (mAdPosition >= mAdDuration) {
                if (mPrepared) {
                    complete();
                    return;
                }
                videoPrepared();
            }
        } else if (mPrepared) {
            mPosition += elapsed;
            long end = mSkipEnd > 0 ? Math.min(mSkipEnd, duration()) : duration();
            if (mPlayType == 8 && !mNextAsked && mPosition >= end - NEXT_LOOP_AHEAD_MS && mInfoListener != null) {
                mNextAsked = true;
                mInfoListener.onInfo(this, 36, null);
            }
            if (mPlayType != 1 && mPosition >= end) {
                mPosition = end;
                if (mNextInfo != null) {
                    JSONObject next = lookUp(mNextInfo.getVid());
                    mNextInfo = null;
                    mNextAsked = false;
                    if (next != null) {
                        mVideo = next;
                        mPosition = 0;
                        mSkipEnd = 0;
                        if (mInfoListener != null) {
                            mInfoListener.onInfo(this, 38, null);
                        }
                    }
                } else {
                    long postAd = mVideo.optLong("post_ad", 0);
                    if (postAd > 0 && !mPostAdDone && mPostrollAdListener != null) {
                        mPostAdDone = true;
                        mAdDuration = postAd;
                        mAdPosition = 0;
                        mPostrollAdListener.onPostrollAdPreparing(this);
                        mPostrollAdListener.onPostrollAdPrepared(this, postAd);
                    } else {
                        complete();
                        return;
                    }
                }
            }
        }
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private void complete() {
        mPlaying = false;
        mAdDuration = -1;
        mAdPosition = -1;
        if (mCompletionListener != null) {
            mCompletionListener.onCompletion(this);
        }
    }

    private long duration() {
        return mVideo == null ? 0 : mVideo.optLong("duration");
    }

    @Override
    public synchronized void setNextLoopVideoInfo(KTTV_PlayerVideoInfo videoInfo, String definition) {
        mNextInfo = videoInfo;
    }

    @Override
    public synchronized void switchDefinition(String definition) {
        final long position = mPosition;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SimulatedPlayer.this) {
                    mPrepared = false;
                    mStartPosition = position;
                }
                videoPrepared();
            }
        });
    }

    @Override
    public synchronized void start() {
        if (mStopped || mPlaying) {
            return;
        }
        mPlaying = true;
        mLastTick = System.currentTimeMillis();
        mHandler.postDelayed(mTick, TICK_MS);
    }

    @Override
    public synchronized void stop() {
        mStopped = true;
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        mThread.quitSafely();
    }

    @Override
    public synchronized void pause() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public synchronized void seekTo(int position) {
        mPosition = Math.max(0, Math.min(position, duration()));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSeekCompleteListener != null) {
                    mSeekCompleteListener.onSeekComplete(SimulatedPlayer.this);
                }
            }
        });
    }

    @Override
    public synchronized long getCurrentPostion() {
        return mPosition;
    }

    @Override
    public synchronized long getDuration() {
        return duration();
    }

    @Override
    public synchronized long getAdCurrentPosition() {
        return mAdDuration > 0 ? Math.max(mAdPosition, 0) : -1;
    }

    @Override
    public synchronized int getBufferPercent() {
        return mPrepared ? 100 : 0;
    }

    @Override
    public synchronized int getVideoWidth() {
        return mVideo == null ? 0 : mVideo.optInt("width", 1280);
    }

    @Override
    public synchronized int getVideoHeight() {
        return mVideo == null ? 0 : mVideo.optInt("height", 720);
    }

    @Override
    public void setXYaxis(int type) {
    }

    @Override
    public void setOnVideoPreparedListener(OnVideoPreparedListener l) {
        mPreparedListener = l;
    }

    @Override
    public void setOnVideoPreparingListener(OnVideoPreparingListener l) {
        mPreparingListener = l;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mErrorListener = l;
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        mInfoListener = l;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        mCompletionListener = l;
    }

    @Override
    public void setOnLogoPositonlistener(OnLogoPositonlistener l) {
        mLogoListener = l;
    }

    @Override
    public void setOnMidAdListener(OnMidAdListener l) {
    }

    @Override
    public void setOnPostrollAdListener(OnPostrollAdListener l) {
        mPostrollAdListener = l;
    }

    @Override
    public void setOnPreAdListener(OnPreAdListener l) {
        mPreAdListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mSeekCompleteListener = l;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mSizeListener = l;
    }

    @Override
    public void setOnNetVideoInfoListener(OnNetVideoInfoListener l) {
        mNetVideoInfoListener = l;
    }

    @Override
    public void setPlayerVipChargeListener(OnPlayerVipChargeListener l) {
    }
}
