/*
 * Wraps a real AbsMediaPlayer and decides which URL it actually receives, forwarding playback
 * calls and listeners directly. setVideoInfo must run first: it stores the media JSON, reads the
 * ad config and may attach the caching server. setDataSource then takes one of three paths. It can
 * give the real player an unplayable source when the URL is judged an ad, look up a cloud URL on a
 * worker thread, or hand the URL to setPlayUrl, which may route it through the caching server.
 * When the source is set asynchronously, mSourceDeferred makes prepareAsync skip, and the later
 * callback sets the source and prepares itself. Load-state events carry timestamps of the parsing
 * steps.
 */
package com.alvilin.plugincenter.media.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;
import com.alvilin.plugincenter.media.parser.BasicMediaParser;
import com.alvilin.plugincenter.media.player.videoimpl.utils.PlayerConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放器的代理, 使其可以支持扩展功能, 比如: 缓存, 云播
 */
public class ProxyMediaPlayer extends AbsMediaPlayer implements
        MediaCachingServer.OnCachingListener {

    /**
     * Called at the end of setDataSource with the path exactly as passed in, not the cloud or
     * cached URL that is finally played.
     */
    public static interface OnGetPlayUrlListener {
        void onGetPlayUrl(String source);
    }

    private static final String TAG = "ProxyMediaPlayer";

    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String EVENT_URL_SOURCE_PARSED = "url_source_parsed";
    private static final String KEY_TIME_STAMP = "time_stamp";
    private static final String KEY_SOURCE_PATH = "source_path";
    private static final String EVENT_URL_LOCAL_PARSED = "url_local_parsed";
    /**
     * The only message InnerHandler acts on; the worker thread treats any other value as a no-op.
     */
    private static final int MSG_GET_CLOUD_PLAY_URL = 1;
    private final AbsMediaPlayer mMediaPlayer;

    private String mPath;
    private int mOffset;
    private int mVideoDelay;
    private MediaCachingServer mMediaCachingServer;
    private JSONObject mSources;
    private int mDefinition;
    private boolean mIsLiveProgram;
    private boolean mIsCarousel;
    /**
     * Programs whose ads are kept, filled from the ad config by setVideoInfo. Empty ids and
     * duplicates are skipped, and the list is never cleared, so ids from earlier calls stay in it.
     */
    private ArrayList<String> mKeepAdPrograms = new ArrayList<String>();
    /**
     * When true, isPlayingAd always returns false and every URL is played.
     */
    private boolean mOpenAd = false;
    private boolean mIsUsingCloud = false;
    /**
     * Written by the caller's thread and by the cloud worker thread. True while the real player's
     * source will be set later by playCloudSource or onCachingPrepared.
     */
    private volatile boolean mSourceDeferred = false;
    private String mCloudSource;
    private InnerHandler mTaskHandler;
    private OnGetPlayUrlListener mListener;
    /**
     * Timestamp from onUrlSourceParsed. It is reused as the local-parsed timestamp when the URL is
     * played without caching.
     */
    private long mParseStartTime = 0L;

    /**
     * 构造函数, 一个 ProxyMediaPlayer 必须依赖一个正确的 AbsMediaPlayer<br>
     * 
     * @param mediaplayer 真实的播放器
     */
    public ProxyMediaPlayer(AbsMediaPlayer mediaplayer) {
        Log.d(TAG, "Creating a new media player :::::::: " + mediaplayer);
        mMediaPlayer = mediaplayer;
    }

    public void setOnGetPlayUrlListener(OnGetPlayUrlListener listener) {
        mListener = listener;
    }
    
    /**
     * 播放视频所需要的数据源.<br>
     * 
     * @param data 视频的相关信息, 如<br>
     *     {"media_type"    : "video", <br>
     *     ...
     *     }
     *  同时读取广告配置
     */
    public void setVideoInfo(JSONObject data) {

        // Defaults to 3. getCloudSource picks the yunbo entry whose "definition" equals this
        // value.
        mDefinition = data.optInt("alvilin_definition", 3);
        mIsLiveProgram = "live_program".equals(data
                .optString("media_type", "video"));
        // media_type cannot be both "live_program" and "carousel", so mIsLiveProgram is always
        // false when mIsCarousel is true.
        mIsCarousel = "carousel".equals(data
                .optString("media_type", "video"));
        mSources = data;
        // Caching applies only to non-live, cache-supported, non-VLC playback. If getInstance
        // returns null, isUsingCache stays false and URLs are played directly.
        if (!mIsLiveProgram && isSupportCache() && !mMediaPlayer.isVlcMediaPlayer()) {
            mMediaCachingServer = MediaCachingServer.getInstance();
            if (mMediaCachingServer != null) {
                mMediaCachingServer.setOnCachingListener(this);
            }
        }

        // The config is read on every call. open_ad equal to 1 turns ad detection off.
        JSONObject config = PlayerConfig.getAdConfig();
        Log.d(TAG, "config : " + config);
        if (config != null) {
            mOpenAd = config.optInt("open_ad", 0) == 1;
            JSONArray programs = config.optJSONArray("keep_ad_programs");
            if (programs != null) {
                for (int i = 0; i < programs.length(); i++) {
                    String aid = programs.optString(i);
                    if (!TextUtils.isEmpty(aid) && !mKeepAdPrograms.contains(aid)) {
                        mKeepAdPrograms.add(aid);
                    }
                }
            }
        }
    }

    public AbsMediaPlayer getRealMediaPlayer() {
        return mMediaPlayer;
    }

    private boolean isUsingCache() {
        return mMediaCachingServer != null;
    }

    /**
     * Passed to the caching server: 0 for VLC, 1 for any other player.
     */
    private int getDecodeType() {
        return mMediaPlayer.isVlcMediaPlayer() ? 0 : 1;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        mMediaPlayer.start();
        // start reports status 0, pause 1 and seekTo 2, each with the position in whole seconds;
        // for example, 125400 ms is reported as 125.
        if (isUsingCache()) {
            mMediaCachingServer.setPlayStatus(
                    0,
                    mMediaPlayer.getCurrentPosition() / 1000);
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        mMediaPlayer.pause();
        if (isUsingCache()) {
            mMediaCachingServer.setPlayStatus(
                    1,
                    mMediaPlayer.getCurrentPosition() / 1000);
        }
    }

    @Override
    public void prepare() {
        Log.d(TAG, "prepare");
        mMediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync");
        // A source that the cloud lookup or the caching server sets later is prepared there.
        if (!mSourceDeferred) {
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    public synchronized void release() {
        try {
            Log.d(TAG, "release start");
            mMediaPlayer.release();
            if (isUsingCache()) {
                mMediaCachingServer.setOnCachingListener(null);
                mMediaCachingServer.stopSync();
            }
            stopCloudService();
            releaseHandler();
            mListener = null;
            Log.d(TAG, "release finish");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
    }

    @Override
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
        if (isUsingCache()) {
            mMediaCachingServer.setPlayStatus(
                    2, msec / 1000);
        }
    }

    /**
     * 播放地址是一个 URL 或是一个文件路径
     * 
     * @param path url or file path
     */
    public void setDataSource(String path) {
        setDataSource(path, 0);
    }

    @Override
    public void setDataSource(String path, int offset) {
        setDataSource(path, offset, 0);
    }

    @Override
    public void setDataSource(String path, int offset, int videoDelay) {
        Log.d(TAG, "setDataSource, path=" + path + ", offset=" + offset
                + ", videoDelay" + videoDelay);
        // The returned timestamp is kept so a later onUrlLocalParsed can reuse it.
        mParseStartTime = onUrlSourceParsed(path);
        // mPath must be set before isPlayingAd, which inspects it.
        mPath = path;
        mOffset = offset;
        mVideoDelay = videoDelay;

        // Cleared before the path is chosen; openCloudPlayUrl or setPlayUrl set it back to true
        // when the source is set asynchronously.
        mSourceDeferred = false;
        // For an ad URL the real player gets the literal "error" (VLC) or null instead of the URL,
        // and no cloud or cache lookup runs.
        if (isPlayingAd()) {
            if (mMediaPlayer.isVlcMediaPlayer()) {
                mMediaPlayer.setDataSource("error", mOffset,
                        mVideoDelay);
            } else {
                mMediaPlayer.setDataSource(null, mOffset, mVideoDelay);
            }
        } else if (!openCloudPlayUrl(path)) {
            setPlayUrl(path);
        }
        if (mListener != null) {
            mListener.onGetPlayUrl(path);
        }
    }

    private void setPlayUrl(String playUrl) {
        // isUsingCache: 是否使用缓存
        // playUrl: 播放地址
        // 本地地址不走缓存的逻辑，解码也不启动对边端口通讯
        if (isUsingCache() && !playUrl.contains("127.0.0.1")) {
            String useServerProxy = "";
            // 默认设置缓存为跟系统内核:1
            int ret = mMediaCachingServer.mediaCachingPrepareAsync(playUrl, getDecodeType(), useServerProxy,
                    1, null);
            // A negative result means caching could not start; the listener is detached and the
            // URL is played directly. With a result of zero or more, the data source is set later
            // in onCachingPrepared, which also prepares.
            mSourceDeferred = ret >= 0;
            if (ret < 0) {
                onUrlLocalParsed(false, mParseStartTime);
                mMediaCachingServer.setOnCachingListener(null);
                mMediaPlayer.setDataSource(playUrl, mOffset, mVideoDelay);
            }
        } else {
            mSourceDeferred = false;
            // Without caching, the local-parsed event carries the same timestamp as the
            // source-parsed event.
            onUrlLocalParsed(false, mParseStartTime);
            mMediaPlayer.setDataSource(playUrl, mOffset, mVideoDelay);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (mMediaPlayer.isVlcMediaPlayer()) {
            // VLC的底层会自动应用SurfaceHolder.
            // 如果加入force资源，反而会出现问题
            mMediaPlayer.setDisplay(sh);
        } else {
            // Non-VLC players are given format 4 through the two-argument overload.
            setDisplay(sh, 4);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh, int formate) {
        mMediaPlayer.setDisplay(sh, formate);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int invoke(Parcel request, Parcel reply) {
        return mMediaPlayer.invoke(request, reply);
    }

    @Override
    public float getFrameRate() {
        return mMediaPlayer.getFrameRate();
    }

    @Override
    public void setOnBufferingUpdateListener(
            OnBufferingUpdateListener listener) {
        mMediaPlayer.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(listener);
    }
     /**
     * 是否正在播放广告
     */
    private boolean isPlayingAd() {
        boolean playingAd = false;
        if (!TextUtils.isEmpty(mPath) && mSources != null && !mOpenAd) {
            if (mIsCarousel) {
                // carousel类型中, 非直播内容且播放url不是本地地址时, 视为广告
                if (!mIsLiveProgram && !mPath.contains("127.0.0.1")) {
                    playingAd = true;
                }
            } else {
                String vid = mSources.optString("qq_vid");
                String cid = mSources.optString("qq_cid");
                Log.d(TAG, "cid : " + cid + "   vid :   " + vid);
                /**
                 * 识别广告的逻辑, Final播放地址是真实地址有以下三个字符串"hlskey=","sdtfrom=","guid=". 广告地址 中有"vids="这个字符串, 不可直接根据vids来判定是否为广告.
                 */
                playingAd = ((!TextUtils.isEmpty(vid) && mPath.contains(vid)) || mPath
                        .contains("hlskey=")
                        || mPath.contains("sdtfrom=")
                        || mPath.contains("guid=")) ? false : mPath
                        .contains("vids=");
                // 有部分视频不需要去广告
                if (playingAd
                        && (!TextUtils.isEmpty(cid) && mKeepAdPrograms
                                .contains(cid))) {
                    playingAd = false;
                }
            }
        }
        return playingAd;
    }
    @Override
    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        mMediaPlayer.setOnProgressUpdateListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mMediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mMediaPlayer.setOnSeekCompleteListener(listener);
    }

    /**
     * Caching-server callback that completes a deferred setPlayUrl. A non-empty path is the cached
     * URL to play. An empty one detaches the listener and falls back to the original mPath. Either
     * way, it prepares here because the proxy's prepareAsync skipped the call.
     */
    public void onCachingPrepared(String path) {
        Log.d(TAG, "get playing url --> " + path);
        onUrlLocalParsed(true, 0);
        if (!TextUtils.isEmpty(path)) {
            mMediaPlayer.setDataSource(path, mOffset, mVideoDelay);
        } else {
            if (isUsingCache()) {
                mMediaCachingServer.setOnCachingListener(null);
            }
            mMediaPlayer.setDataSource(mPath, mOffset, mVideoDelay);
        }
        mMediaPlayer.prepareAsync();
    }

    /**
     * This and the remaining caching callbacks ignore their events.
     */
    public void onCachingProgressUpdate(int percentage) {

    }

    public void onCachingRateUpdate(float rate) {

    }

    public void onCachingDifferentData() {

    }

    public void onCachingSpaceEmpty() {

    }

    public void onCachingDownloadFinish() {

    }

    public void onCachingStatus(int segNum, int status) {

    }
    
    /**
     * Reports the "url_source_parsed" event with the current time and the path, and returns that
     * time for the later local-parsed event.
     */
    private long onUrlSourceParsed(String path) {
        Log.d(TAG, "onUrlSourceParsed is invoked. path is " + path);
        long currTime = getCurrentTimeMills();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(KEY_EVENT_TYPE, EVENT_URL_SOURCE_PARSED);
        data.put(KEY_TIME_STAMP, currTime);
        data.put(KEY_SOURCE_PATH, path);
        onLoadStateChanged(data);
        return currTime;
    }

    /**
     * When caching was used, the event gets the current time and parseStartTime is ignored;
     * onCachingPrepared therefore passes 0. Otherwise it gets parseStartTime.
     */
    private void onUrlLocalParsed(boolean isUsingCache, long parseStartTime) {
        Log.d(TAG, "onUrlLocalParsed is invoked.");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(KEY_EVENT_TYPE, EVENT_URL_LOCAL_PARSED);
        long currTime = parseStartTime;
        if (isUsingCache) {
            currTime = getCurrentTimeMills();
        }
        data.put(KEY_TIME_STAMP, currTime);
        onLoadStateChanged(data);
    }
    
    /**
     * True only after getCloudPlayUrl accepted a cloud URL and a cloud source is known.
     */
    public boolean isUsingCloudPlay() {
        return !TextUtils.isEmpty(mCloudSource) && mIsUsingCloud;
    }

    public String getCloudUrl() {
        return mIsUsingCloud ? mCloudSource : "";
    }

    /**
     * The deferred flag is set before the message is posted, so a prepareAsync call right after
     * setDataSource skips and playCloudSource prepares instead.
     */
    private boolean openCloudPlayUrl(String source) {
        boolean ret = false;
        if (supportCloudPlay(source)) {
            mSourceDeferred = true;
            createHandler();
            sendMessage(MSG_GET_CLOUD_PLAY_URL, source, 0);
            ret = true;
        }
        return ret;
    }

    /**
     * 告知底层云播停止云播服务
     */
    private void stopCloudService() {
        // Only runs when a cloud source was chosen. It goes through the shared parser, so it does
        // nothing when none is set, and any failure is swallowed.
        try {
            if (!TextUtils.isEmpty(mCloudSource)) {
                JSONObject params = new JSONObject();
                params.put("cloud_source", mCloudSource);
                executeVideoTask("stop_cloud_task", params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * mCloudSource is only overwritten when the source contains the vid. A cloud source left from
     * an earlier call still makes this return true.
     */
    private boolean supportCloudPlay(String source) {
        boolean ret = false;
        if (!TextUtils.isEmpty(source) && mSources != null) {
            String vid = mSources.optString("qq_vid");
            if (!TextUtils.isEmpty(vid) && source.contains(vid)) {
                mCloudSource = getCloudSource();
            }
            if (!TextUtils.isEmpty(mCloudSource)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the "source" of the first yunbo entry whose definition equals mDefinition, or "" if
     * there is none. Entries without "definition" read as -1. For example, with mDefinition 3 and
     * entries [{definition:2},{definition:3,source:"s"}], the result is "s".
     */
    private String getCloudSource() {
        String ret = "";
        try {
            JSONArray yunbo_sources = mSources.optJSONArray("yunbo_sources");
            if (yunbo_sources != null) {
                for (int i = 0; i < yunbo_sources.length(); i++) {
                    JSONObject src = yunbo_sources.optJSONObject(i);
                    if (src != null
                            && src.optInt("definition", -1) == mDefinition) {
                        ret = src.optString("source");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private String getCloudPlayUrl(String source) {
        String ret = mPath;
        mIsUsingCloud = false;
        try {
            if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(mCloudSource)) {
                JSONObject params = new JSONObject();
                params.put("cloud_source", mCloudSource);
                params.put("play_url", source);
                JSONObject json = executeVideoTask("get_cloud_play_url", params);
                Log.i(TAG, "getCloudPlayUrl : " + json);
                if (json == null) {
                    return ret;
                }
                String cloud = json.optString("cloud_play_url");
                Log.d(TAG, "cloud play url : " + cloud);
                if (!TextUtils.isEmpty(cloud)
                        && cloud.startsWith("http://")) {
                    mIsUsingCloud = true;
                    ret = cloud;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * Returns null when no parser has been set through RootMediaAdapterImpl.setBasicMediaParser,
     * as well as whatever null the parser itself returns.
     */
    private JSONObject executeVideoTask(String target, JSONObject args) {
        JSONObject ret = null;
        BasicMediaParser baseParser = RootMediaAdapterImpl.getBaseParser();
        if (baseParser != null) {
            ret = baseParser.executeTaskSync(target, args);
        }
        return ret;
    }

    /**
     * The slow lookup runs outside the lock, so release is not held up. The result is applied
     * under the lock, and setPlayUrl may defer once more through the caching server.
     */
    private void playCloudSource(String source) {
        String cloud = getCloudPlayUrl(source);
        synchronized (this) {
            // release() ran while the lookup did: the player is gone.
            if (mTaskHandler == null) {
                return;
            }
            setPlayUrl(cloud);
            if (!mSourceDeferred) {
                mMediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * One worker thread is created lazily and reused by later setDataSource calls until
     * releaseHandler quits its looper.
     */
    private void createHandler() {
        if (mTaskHandler == null) {
            HandlerThread thread = new HandlerThread("cloud_get_thread");
            thread.start();
            mTaskHandler = new InnerHandler(thread.getLooper());
        }
    }

    private void releaseHandler() {
        try {
            Log.i(TAG, "release handler >>>>>>>>>> " + mTaskHandler);
            if (mTaskHandler != null) {
                mTaskHandler.removeCallbacksAndMessages(null);
                mTaskHandler.getLooper().quit();
                mTaskHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending messages of the same kind are removed first, so only the newest cloud request runs.
     */
    private void sendMessage(int what, Object obj, int delay) {
        if (mTaskHandler != null) {
            mTaskHandler.removeMessages(what);
            Message msg = mTaskHandler.obtainMessage(what, obj);
            mTaskHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Runs on the "cloud_get_thread" looper, keeping the blocking cloud lookup off the caller's
     * thread.
     */
    class InnerHandler extends Handler {

        InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GET_CLOUD_PLAY_URL:
                playCloudSource((String) msg.obj);
                break;

            default:
                break;
            }
        }

    }

}
