/*
 * Stand-in for the host app's player base (the host app and its decoders are not part of this
 * project). getMediaPlayer makes a plain HTTP playback stand-in, HttpPlaybackPlayer: it fetches the
 * source over HTTP but decodes nothing.
 */
package com.alvilin.mediacenter.player;

import android.os.Parcel;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.HashMap;

public abstract class AbsMediaPlayer {

    private static final String TAG = "AbsMediaPlayer";

    private static AbsMediaPlayer sCurrentPlayer;

    public interface OnPreparedListener {
        void onPrepared(AbsMediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbsMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(AbsMediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AbsMediaPlayer mp);
    }

    public interface OnProgressUpdateListener {
        void onProgressUpdate(AbsMediaPlayer mp, int position, int duration);
    }

    /**
     * A new player: the VLC kind for decoder type 0, the system kind otherwise. It is the current
     * player until it is released.
     */
    public static AbsMediaPlayer getMediaPlayer(int decoderType, boolean unused) {
        AbsMediaPlayer player = new HttpPlaybackPlayer(decoderType == 0);
        synchronized (AbsMediaPlayer.class) {
            sCurrentPlayer = player;
        }
        return player;
    }

    public static synchronized AbsMediaPlayer getCurrMediaPlayer() {
        return sCurrentPlayer;
    }

    protected static synchronized void onReleased(AbsMediaPlayer player) {
        if (sCurrentPlayer == player) {
            sCurrentPlayer = null;
        }
    }

    public boolean isVlcMediaPlayer() {
        return false;
    }

    /**
     * Whether the host caches sources: the system property "mediacenter.support_cache".
     */
    public boolean isSupportCache() {
        return Boolean.getBoolean("mediacenter.support_cache");
    }

    public long getCurrentTimeMills() {
        return System.currentTimeMillis();
    }

    /**
     * Hands a load-state map to the host's log.
     */
    public void onLoadStateChanged(HashMap<String, Object> data) {
        Log.i(TAG, "load state: " + data);
    }

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getVideoHeight();

    public abstract int getVideoWidth();

    public abstract boolean isPlaying();

    public abstract void start();

    public abstract void pause();

    public abstract void prepare();

    public abstract void prepareAsync();

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int msec);

    public abstract void setDataSource(String path, int offset);

    public abstract void setDataSource(String path, int offset, int videoDelay);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setDisplay(SurfaceHolder holder, int format);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract int invoke(Parcel request, Parcel reply);

    public abstract float getFrameRate();

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener l);

    public abstract void setOnCompletionListener(OnCompletionListener l);

    public abstract void setOnErrorListener(OnErrorListener l);

    public abstract void setOnInfoListener(OnInfoListener l);

    public abstract void setOnPreparedListener(OnPreparedListener l);

    public abstract void setOnProgressUpdateListener(OnProgressUpdateListener l);

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener l);
}
