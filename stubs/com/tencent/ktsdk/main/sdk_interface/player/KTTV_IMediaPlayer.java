/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import android.content.Context;

public interface KTTV_IMediaPlayer {

    interface OnCompletionListener {
        void onCompletion(KTTV_IMediaPlayer player);
    }

    interface OnErrorListener {
        boolean onError(KTTV_IMediaPlayer player, int model, int what, int position, String detailInfo, Object info);
    }

    interface OnInfoListener {
        boolean onInfo(KTTV_IMediaPlayer player, int what, Object extra);
    }

    interface OnVideoPreparedListener {
        void onVideoPrepared(KTTV_IMediaPlayer player);
    }

    interface OnVideoPreparingListener {
        void onVideoPreparing(KTTV_IMediaPlayer player);
    }

    interface OnPreAdListener {
        void onPreAdPrepared(KTTV_IMediaPlayer player, long adDuration);

        void onPreAdPreparing(KTTV_IMediaPlayer player);
    }

    interface OnPostrollAdListener {
        void onPostrollAdPreparing(KTTV_IMediaPlayer player);

        void onPostrollAdPrepared(KTTV_IMediaPlayer player, long adDuration);
    }

    interface OnMidAdListener {
        void onMidAdStartCountdown(KTTV_IMediaPlayer player, long adId, long remainTime);

        void onMidAdCountdown(KTTV_IMediaPlayer player, long remainTime);

        void onMidAdEndCountdown(KTTV_IMediaPlayer player, long adId);

        void onMidAdPlayCompleted(KTTV_IMediaPlayer player);
    }

    interface OnLogoPositonlistener {
        void onOriginalLogoPosition(KTTV_IMediaPlayer player, int x, int y, int h, int w, boolean show);

        void onLogoPosition(KTTV_IMediaPlayer player, int x, int y, int h, int w, boolean show);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(KTTV_IMediaPlayer player);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(KTTV_IMediaPlayer player, int width, int height);
    }

    interface OnNetVideoInfoListener {
        void onNetVideoInfo(KTTV_IMediaPlayer player, KTTV_NetVideoInfo info);
    }

    interface OnPlayerVipChargeListener {
        void onPlayerVipCharge(KTTV_IMediaPlayer player);
    }

    void openMediaPlayer(Context context, KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo videoInfo, String definition, long startPosition, long skipEndPosition);

    void setNextLoopVideoInfo(KTTV_PlayerVideoInfo videoInfo, String definition);

    void switchDefinition(String definition);

    void start();

    void stop();

    void pause();

    boolean isPlaying();

    void seekTo(int position);

    long getCurrentPostion();

    long getDuration();

    long getAdCurrentPosition();

    int getBufferPercent();

    int getVideoWidth();

    int getVideoHeight();

    void setXYaxis(int type);

    void setOnVideoPreparedListener(OnVideoPreparedListener l);

    void setOnVideoPreparingListener(OnVideoPreparingListener l);

    void setOnErrorListener(OnErrorListener l);

    void setOnInfoListener(OnInfoListener l);

    void setOnCompletionListener(OnCompletionListener l);

    void setOnLogoPositonlistener(OnLogoPositonlistener l);

    void setOnMidAdListener(OnMidAdListener l);

    void setOnPostrollAdListener(OnPostrollAdListener l);

    void setOnPreAdListener(OnPreAdListener l);

    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

    void setOnNetVideoInfoListener(OnNetVideoInfoListener l);

    void setPlayerVipChargeListener(OnPlayerVipChargeListener l);
}
