/*
 * Turns video-player events into HashMap records and hands each to an OnStateChangeCallback, doing
 * nothing while no callback is set. onStateChanged sends a generic playback record tagged with
 * session type, event type and timestamp. The onAd methods send records whose event_type is
 * advertise_status, with the sub-status under advertise_status_key. The last URL passed to
 * onGetVideoUrl is attached under "url" to every ad record, so it must be reported before the ad
 * events of a stream. Each call builds a fresh map, which this class does not touch again.
 */
package com.alvilin.plugincenter.media.player.videoimpl.utils;

import android.util.Log;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;

import java.util.HashMap;

public class QQPlayStatistic {

    /**
     * key values
     */
    public static final String EVENT_URL_PRE_AD_PREPARED = "url_pre_ad_prepared";
    public static final String EVENT_URL_PRE_AD_COMPLETED = "url_pre_ad_completed";
    public static final String EVENT_URL_PRE_AD_ERROR = "url_pre_ad_error";
    public static final String EVENT_URL_SET_TO_PLAYER = "url_set_to_player";
    public static final String EVENT_URL_LOAD_ERROR = "url_error";

    public static final String EVENT_STUCK_START ="stuck_start";
    public static final String EVENT_CONTINUE = "continue";
    public static final String EVENT_PAUSE = "pause";
    public static final String EVENT_LAUNCH = "launch";
    public static final String EVENT_URL_STRING = "url";

    public static final String KEY_SESSION_TYPE = "session_type";
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String SESSION_VIDEO_PLAY = "video_play";

    /**
     * ad statistic
     */

    private static final String EVENT_ADVERTISE_STATUS = "advertise_status";

    private static final String EVENT_ADVERTISE_TYPE = "advertise_type";
    /**
     * Ad type values are passed through unchanged as the advertise_type entry; this class does not
     * check them.
     */
    public static final int ADVERTISE_TYPE_PREPOSE = 1;
    public static final int ADVERTISE_TYPE_POSTROLL = 2;
    private static final String EVENT_ADVERTISE_STATUS_KEY = "advertise_status_key";

    private static final String EVENT_ADVERTISE_STATUS_PREPARE = "advertise_prepare";
    private static final String EVENT_ADVERTISE_STATUS_START = "advertise_start";
    private static final String EVENT_ADVERTISE_STATUS_STOP = "advertise_stop";
    private static final String EVENT_ADVERTISE_STATUS_FINISH = "advertise_finish";
    private static final String EVENT_ADVERTISE_STATUS_ERROR = "advertise_error";
    private static final String EVENT_ADVERTISE_STATUS_TIME_CHANGE = "advertise_update";

    private static final String EVENT_ADVERTISE_TIME_KEY = "advertise_time";


    /**
     * Receiver of every record; while it is null, every reporting method returns without sending
     * anything.
     */
    private OnStateChangeCallback mStateCallback;

    /**
     * Set by onGetVideoUrl and never cleared here, so ad records keep carrying the previous URL
     * until a new one is reported.
     */
    private String mCurrentUrl;

    private static final String TAG = "QQVideoPlayer";

    public void setOnStateChangeCallback(OnStateChangeCallback stateChangeCallback) {
        mStateCallback = stateChangeCallback;
    }

    /**
     * Unlike the ad methods, this one does not catch exceptions thrown by the callback, so they
     * reach the caller. The timestamp is boxed as a Long.
     */
    public void onStateChanged(String eventType, long timeStamp) {
        if (mStateCallback != null) {
            HashMap<String, Object> keyMap = new HashMap<String, Object>();
            keyMap.put(KEY_SESSION_TYPE, SESSION_VIDEO_PLAY);
            keyMap.put(KEY_EVENT_TYPE, eventType);
            keyMap.put(KEY_TIME_STAMP, timeStamp);
            mStateCallback.onStateChange(keyMap);
        }
    }

    public void onGetVideoUrl(String url) {
        mCurrentUrl = url;
    }

    /**
     * The ad type is included only here and in onAdStart; the other ad records leave it out, so a
     * consumer must carry it over from these. No session_type key is added, unlike in
     * onStateChanged.
     */
    public void onAdPrepare(int type) {
        Log.i(TAG, "onAdPrepare");
        try {
            if (mStateCallback != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_EVENT_TYPE, EVENT_ADVERTISE_STATUS);
                map.put(EVENT_ADVERTISE_TYPE, type);
                map.put(EVENT_ADVERTISE_STATUS_KEY, EVENT_ADVERTISE_STATUS_PREPARE);
                if (mCurrentUrl != null) {
                    map.put(EVENT_URL_STRING, mCurrentUrl);
                }
                mStateCallback.onStateChange(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * totalTime goes under advertise_time, the same key that onAdTimeChanged uses for its time
     * value.
     */
    public void onAdStart(long totalTime, int type) {
        Log.i(TAG, "onAdStart");
        try {
            if (mStateCallback != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_EVENT_TYPE, EVENT_ADVERTISE_STATUS);
                map.put(EVENT_ADVERTISE_TYPE, type);
                map.put(EVENT_ADVERTISE_STATUS_KEY, EVENT_ADVERTISE_STATUS_START);
                map.put(EVENT_ADVERTISE_TIME_KEY, totalTime);
                if (mCurrentUrl != null) {
                    map.put(EVENT_URL_STRING, mCurrentUrl);
                }
                mStateCallback.onStateChange(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same record shape as the stop, finish and update methods, differing only in the
     * advertise_status_key value; callback exceptions are caught and only printed.
     */
    public void onAdError() {
        Log.i(TAG, "onAdError");
        try {
            if (mStateCallback != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_EVENT_TYPE, EVENT_ADVERTISE_STATUS);
                map.put(EVENT_ADVERTISE_STATUS_KEY, EVENT_ADVERTISE_STATUS_ERROR);
                if (mCurrentUrl != null) {
                    map.put(EVENT_URL_STRING, mCurrentUrl);
                }
                mStateCallback.onStateChange(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends advertise_update with the given time under advertise_time and, unlike prepare, start
     * and error, writes no log line.
     */
    public void onAdTimeChanged(long time) {
        try {
            if (mStateCallback != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_EVENT_TYPE, EVENT_ADVERTISE_STATUS);
                map.put(EVENT_ADVERTISE_STATUS_KEY, EVENT_ADVERTISE_STATUS_TIME_CHANGE);
                map.put(EVENT_ADVERTISE_TIME_KEY, time);
                if (mCurrentUrl != null) {
                    map.put(EVENT_URL_STRING, mCurrentUrl);
                }
                mStateCallback.onStateChange(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends advertise_stop, a status value distinct from the advertise_finish sent by
     * onAdComplete.
     */
    public void onAdStop() {
        try {
            if (mStateCallback != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_EVENT_TYPE, EVENT_ADVERTISE_STATUS);
                map.put(EVENT_ADVERTISE_STATUS_KEY, EVENT_ADVERTISE_STATUS_STOP);
                if (mCurrentUrl != null) {
                    map.put(EVENT_URL_STRING, mCurrentUrl);
                }
                mStateCallback.onStateChange(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAdComplete() {
        try {
            if (mStateCallback != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_EVENT_TYPE, EVENT_ADVERTISE_STATUS);
                map.put(EVENT_ADVERTISE_STATUS_KEY, EVENT_ADVERTISE_STATUS_FINISH);
                if (mCurrentUrl != null) {
                    map.put(EVENT_URL_STRING, mCurrentUrl);
                }
                mStateCallback.onStateChange(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
