/*
 * Abstract player contract the host drives: listener setters, transport controls and state queries
 * that each concrete player implements. The static helpers are shared by all players and read
 * settings through PlayerConfig, which the adapter's constructor loads from the parameter file, so
 * what they return comes from that load. getPlayConfig parses a JSON parameter for positive ints,
 * isSupportCache tests a flag parameter, and isHisiPlatform checks Build.HARDWARE.
 */
package com.alvilin.plugincenter.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.plugincenter.media.player.videoimpl.utils.PlayerConfig;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The player surface the host drives, with the helpers every player shares. The online parameters
 * are those of the host's parameter file, read when the adapter is made.
 */
public abstract class BasicMediaPlayer {

    /**
     * Log tag for the warning written when player_timeout_config cannot be parsed.
     */
    private static final String TAG = "BasicMediaPlayer";

    public interface OnPlayerEventListener {
        void onPlayerEvent(int event, JSONObject extra);
    }

    public interface OnSkipVideoHeaderAndTailerListener {
        void onSeekToHeader(int header);

        void onPlayToTailer(long position);
    }

    public interface OnAdChangeCallback {
        void adTimeChanged(int remain);
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(int position, int duration);
    }

    /**
     * The base constructor stores nothing.
     */
    public BasicMediaPlayer(Context context) {
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Wall-clock time, which jumps when the device clock is changed.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Every parameter lookup by players goes through PlayerConfig.getStringConfig here.
     */
    public static String getOnlineParams(String key) {
        return PlayerConfig.getStringConfig(key);
    }

    /**
     * The positive int under key in the player_timeout_config parameter, else def.
     */
    public static int getPlayConfig(String key, int def) {
        // Example: with player_timeout_config {"a":15000}, getPlayConfig("a", 10000) gives 15000;
        // a missing key, a value of 0 or below, an empty parameter or text that is not a JSON
        // object all give 10000.
        try {
            String config = getOnlineParams("player_timeout_config");
            if (!TextUtils.isEmpty(config)) {
                int value = new JSONObject(config).optInt(key, def);
                if (value > 0) {
                    return value;
                }
            }
        } catch (Exception e) {
            // Bad JSON is only logged, and the caller still gets def instead of an exception.
            Log.w(TAG, "bad player_timeout_config: " + e);
        }
        return def;
    }

    public static boolean isHisiPlatform() {
        // String.valueOf turns a null HARDWARE into "null", and Locale.US keeps the lowercasing
        // the same whatever the device language, so the prefix test ignores case.
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase(Locale.US);
        return hardware.startsWith("bigfish") || hardware.startsWith("hi3");
    }

    public static boolean hasNEON() {
        return PlayerConfig.hasNEON();
    }

    public static boolean isWeboxDevice() {
        return PlayerConfig.isWeboxDevice();
    }

    public static boolean isSupportCache() {
        // Only the exact string "1" turns caching on; null, "" or "true" all give false.
        return "1".equals(getOnlineParams("support_cache"));
    }

    /**
     * A player that does not override this returns null, and callers such as the host's final
     * print must handle that null.
     */
    public JSONObject getEpg() {
        return null;
    }

    public abstract void setOnPlayerEventListener(OnPlayerEventListener l);

    public abstract void setOnSkipVideoHeaderAndTailerListener(OnSkipVideoHeaderAndTailerListener l);

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener l);

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener l);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener l);

    public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l);

    public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l);

    public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener l);

    public abstract void setOnStateChangeCallback(OnStateChangeCallback c);

    public abstract void setOnAdChangeCallback(OnAdChangeCallback c);

    public abstract void setOnPositionChangeListener(OnPositionChangeListener l);

    public abstract void start();

    public abstract void pause();

    public abstract void seekTo(int position);

    public abstract void stop();

    public abstract void setDataSource(JSONObject source);

    public abstract void setDecoderType(int type);

    public abstract int getDisplayMode();

    public abstract void setDisplayMode(int mode);

    public abstract void setHistoryPlayPosition(int position);

    public abstract boolean isPaused();

    public abstract boolean isPlaying();

    public abstract boolean isAdPlaying();

    public abstract int getDecoderType();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract void setVisibility(int visibility);

    public abstract float getFrameRate();

    public abstract View getVideoView();

    public abstract boolean isInPlaybackState();

    public abstract int getVideoHeader();

    public abstract int getVideoTailer();

    public abstract void setIsSkipHeaderAndTailer(boolean skip);

    public abstract void setSurfaceSize(int width, int height);

    public abstract void release();

    public abstract void switchToDefinition(int definition);

    public abstract boolean canSwitchDefinition();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();
}
