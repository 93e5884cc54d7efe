/*
 * Routes each media source to one of four concrete players and makes that player current.
 * setDataSource reads media_type and either queues a play message directly or, for links
 * containing "carousel", splits the link and runs a ParseTask on a thread pool. ParseTask resolves
 * a play URL or play bill and queues a message. InnerHandler runs every message on the main
 * looper, where getCurrentMediaPlayer creates or reuses the keyed player, puts its view into the
 * container, pushes all stored listeners and settings, and then calls setDataSource on it. The
 * volatile mCurrentTask lets a task tell whether a newer source has replaced it, and
 * setVideoViewContainer must be called before the first message is handled.
 */
package com.alvilin.plugincenter.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.QQTVPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.AlvilinTVPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.CarouselService;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.PlayBill;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.factory.PlayBillFactory;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.parsers.QQVideoParser;
import com.alvilin.plugincenter.media.player.videoimpl.QQVideoPlayer;
import com.alvilin.plugincenter.media.player.videoimpl.AlvilinVideoPlayer;
import com.alvilin.plugincenter.media.player.videoimpl.utils.PlayerConfig;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根播放内核，仅负责选择具体的播放内核播放。
 * 
 * 播放偏好设置：
 * 1.播放视频： 通过QQ SDK播放
 * 2.播放频道：链接包含carousel时通过QQ TV SDK播放，否则通过Togic播放
 */
public class RootMediaPlayer extends BasicMediaPlayer implements BasicMediaPlayer.OnPlayerEventListener {

    private static final String TAG = "RootMediaPlayer";
    
    /**
     * Used when the link has no definition segment and the source has no "alvilin_definition".
     */
    private static final int DEFAULT_DEFINITION = 3;
    
    /**
     * Used as Message.what; sendMessage drops a still-queued message with the same code, so each
     * route plays only the latest source queued for it.
     */
    private static final int MSG_PLAY_CAROUSEL_BY_ALVILIN = 1;
    private static final int MSG_PLAY_CAROUSEL_BY_QQ = 2;
    private static final int MSG_PLAY_VIDEO_BY_ALVILIN = 3;
    private static final int MSG_PLAY_VIDEO_BY_QQ = 4;
    
    /**
     * Keys into mPlayers and createMediaPlayer; each key maps to at most one player instance,
     * which is then reused.
     */
    private static final String PLAYER_ALVILIN_CAROUSEL = "alvilin_carousel_player";
    private static final String PLAYER_QQ_CAROUSEL = "qq_carousel_player";
    private static final String PLAYER_ALVILIN_VIDEO = "alvilin_video_player";
    private static final String PLAYER_QQ_VIDEO = "qq_video_player";
    
    /**
     * Counts and positions refer to the array from url.split("/"), e.g. five segments give indices
     * 0 to 4, the channel id at 3 and the definition at 4; six or more add a program sid at 5.
     */
    private static final int LENGTH_CONTAINS_DEFINITION = 5;//卫视链接包含清晰度时的长度
    private static final int LENGTH_LIVE_PROGRAM = 6; // 直播节目链接包含的元素个数
    private static final int CHANNEL_ID_POSITION = 3; //频道id在链接中的位置
    private static final int DEFINITION_POSITION = 4; //清晰度在链接中的位置
    private static final int LIVE_PROGRAM_SID_POSITION = 5; // 直播程单ID在链接中的位置
    /**
     * Reported by ParseTask when neither a play URL nor a usable play bill is found, or the parse
     * throws.
     */
    private static final int ERROR_PARSE_CAROUSE_FAILED = -6001;
    
    /**
     * Filled lazily by getCurrentMediaPlayer and never emptied; it is only touched from handler
     * messages, so all access stays on the main thread.
     */
    private HashMap<String, BasicMediaPlayer> mPlayers;
    /**
     * Null until the first play message is handled; until then the forwarding getters return their
     * fallback values.
     */
    private BasicMediaPlayer mCurrentPlayer;
    /**
     * The last non-null source given to setDataSource; it is re-dispatched on event 6 and on a
     * failed definition switch.
     */
    private JSONObject mSources;
    private Context mContext;
    private InnerHandler mHandler;
    private ViewGroup mVideoViewContainer;
    private FrameLayout.LayoutParams mLayoutParams;
    
    /**
     * -1 means no size set; release restores -1, and the value is passed to each player as it
     * becomes current.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;
    /**
     * These settings are cached so a player selected later receives them from
     * getCurrentMediaPlayer; the getters return them while no player exists.
     */
    private int mDecoderType;
    private int mDisplayMode;
    private boolean mSkipHeaderAndTailer = true;
    private int mHistoryPosition;

    private OnPlayerEventListener mPlayerEventListener;
    private OnSkipVideoHeaderAndTailerListener mSkipHeaderAndTailerListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;
    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private OnStateChangeCallback mStateChangeCallback;
    private OnAdChangeCallback mAdChangeCallback;
    private OnPositionChangeListener mPositionChangeListener;
    
    private ExecutorService mParsePool;
    /**
     * Written on the caller's thread and read from pool threads, hence volatile; a task compares
     * itself with this field by identity, so setting it to null or to a new task makes any running
     * task discard its result.
     */
    private volatile ParseTask mCurrentTask;
    
    public RootMediaPlayer(Context context) {
        super(context);
        mPlayers = new HashMap<String, BasicMediaPlayer>();
        mContext = context;
        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Bound to the main looper so player creation, view changes and each player's
        // setDataSource run on the main thread, whichever thread queued the message.
        mHandler = new InnerHandler(Looper.getMainLooper());
        mLayoutParams.gravity = Gravity.CENTER;
        mParsePool = Executors.newCachedThreadPool();
    }

    @Override
    public void setOnPlayerEventListener(OnPlayerEventListener l) {
        mPlayerEventListener = l;
    }

    @Override
    public void setOnSkipVideoHeaderAndTailerListener(OnSkipVideoHeaderAndTailerListener l) {
        mSkipHeaderAndTailerListener = l;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        mVideoSizeChangedListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mSeekCompleteListener = l;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mBufferingListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mErrorListener = l;
    }

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStateChangeCallback = callback;
    }

    @Override
    public void setOnAdChangeCallback(OnAdChangeCallback callback) {
        mAdChangeCallback = callback;
    }

    @Override
    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        mPositionChangeListener = listener;
    }

    @Override
    public void start() {
        // Before the handler has selected a player, start, pause, seekTo and stop do nothing.
        if (mCurrentPlayer != null) {
            mCurrentPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.pause();
        }
    }

    @Override
    public void seekTo(int position) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.seekTo(position);
        }
    }

    @Override
    public void stop() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop();
        }
    }

    @Override
    public void setDataSource(JSONObject source) {
        if (source == null) {
            // Error codes go to OnErrorListener as the "what" argument, with a null MediaPlayer
            // and extra 0.
            notifyError(-2002);
            return;
        }
        
        // The previous player is stopped before mSources is replaced. A failure while stopping is
        // swallowed so the new source still loads. A channel lookup still running is made stale.
        stopLastPlay();
        mCurrentTask = null;
        
        mSources = source;
        
        // optString gives an empty string for a missing key, which falls through to the -2006
        // branch.
        String mediaType = source.optString("media_type");
        
        if ("carousel".equals(mediaType)) {
            parseCarousel(source);
            
        } else if ("video".equals(mediaType)) {
            // "video" goes to the Alvilin video player when the local player config turns it on,
            // else to the QQ video player like "live_program". Only "carousel" is parsed further.
            sendMessage(PlayerConfig.useAlvilinPlayer() ? MSG_PLAY_VIDEO_BY_ALVILIN : MSG_PLAY_VIDEO_BY_QQ, source);
            
        } else if ("live_program".equals(mediaType)) {
            // A "live_program" source handed in directly always goes to the QQ video player.
            sendMessage(MSG_PLAY_VIDEO_BY_QQ, source);
            
        } else {
            notifyError(-2006);
        }
    }

    private void parseCarousel(JSONObject source) {
        String url = source.optString("source");
        
        printLog(TAG, "playerCarousel url : " + url);
        
        if (TextUtils.isEmpty(url)) {
            notifyError(-2002);
            return;
        }
        
        // Channel links without "carousel" are played as is by the Alvilin carousel player, with no
        // parsing.
        if (!url.contains("carousel")) {
            sendMessage(MSG_PLAY_CAROUSEL_BY_ALVILIN, source);
            return;
        }
        
        // Any link with fewer than four segments makes params[CHANNEL_ID_POSITION] throw, and a
        // non-numeric definition segment makes Integer.valueOf throw; both end in the catch below
        // with -2001.
        String[] params = url.split("/");
        try {
            String channelId = params[CHANNEL_ID_POSITION];
            // A definition stored in the source (a switch) wins over the link's.
            int definition = source.optInt("alvilin_definition", DEFAULT_DEFINITION);
            
            // For a live program, the Alvilin config decides between parsing on the pool and
            // handing the sid straight to the QQ carousel player, which then gets a new source of
            // sid, definition and "live_program" type.
            if (params.length >= LENGTH_LIVE_PROGRAM) {
                definition = source.optInt("alvilin_definition", Integer.valueOf(params[DEFINITION_POSITION]));
                String sid = params[LIVE_PROGRAM_SID_POSITION];
                if (useAlvilinPlayer()) {
                    mCurrentTask = new ParseTask(null, sid, definition);
                    mParsePool.execute(mCurrentTask);
                } else {
                    sendMessage(MSG_PLAY_CAROUSEL_BY_QQ, getLiveProgramSource(sid, definition));
                }
            } else {
                // With exactly five segments the link's definition is used unless the source
                // overrides it; with four the value stays 3 or the source's, e.g. a source holding
                // 2 with a four-segment link gives 2.
                if (params.length == LENGTH_CONTAINS_DEFINITION) {
                    definition = source.optInt("alvilin_definition", Integer.valueOf(params[DEFINITION_POSITION]));
                }
                
                // Plain channels are always parsed on the pool; the player choice is made inside
                // ParseTask.run.
                mCurrentTask = new ParseTask(channelId, null, definition);
                mParsePool.execute(mCurrentTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-2001);
        }
    }
    
    @Override
    public void setDecoderType(int type) {
        // Stored even with no current player, so the next selected player receives it.
        mDecoderType = type;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setDecoderType(type);
        }
    }
    
    @Override
    public int getDisplayMode() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getDisplayMode() : 
                    mDisplayMode;
    }

    @Override
    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setDisplayMode(mode);
        }
    }

    @Override
    public void setHistoryPlayPosition(int position) {
        // release resets this to 0, so a player selected after release starts with no history
        // position.
        mHistoryPosition = position;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setHistoryPlayPosition(position);
        }
    }

    @Override
    public boolean isPaused() {
        return mCurrentPlayer != null && 
                mCurrentPlayer.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return mCurrentPlayer != null && 
                mCurrentPlayer.isPlaying();
    }

    @Override
    public boolean isAdPlaying() {
        return mCurrentPlayer != null && 
                mCurrentPlayer.isAdPlaying();
    }

    @Override
    public int getDecoderType() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getDecoderType() : 
                    mDecoderType;
    }

    @Override
    public long getDuration() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getDuration() : 
                    0;
    }

    @Override
    public long getCurrentPosition() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getCurrentPosition() : 
                    0;
    }

    @Override
    public void setVisibility(int visible) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setVisibility(visible);
        }
    }

    @Override
    public float getFrameRate() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getFrameRate() : 
                    0;
    }

    @Override
    public View getVideoView() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getVideoView() : 
                    null;
    }

    @Override
    public boolean isInPlaybackState() {
        return mCurrentPlayer != null && 
                mCurrentPlayer.isInPlaybackState();
    }

    @Override
    public int getVideoHeader() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getVideoHeader() :
                    0;
    }

    @Override
    public int getVideoTailer() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getVideoTailer() : 
                    0;
    }

    @Override
    public void setIsSkipHeaderAndTailer(boolean skip) {
        mSkipHeaderAndTailer = skip;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setIsSkipHeaderAndTailer(skip);
        }
    }

    @Override
    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setSurfaceSize(width, height);
        }
    }

    @Override
    public void release() {
        // Only the current player is released; other players stay in mPlayers.
        if (mCurrentPlayer != null) {
            mCurrentPlayer.release();
        }
        if (mHandler != null) {
            // Drops any queued play messages, and clearing mCurrentTask below stops pending parse
            // results from queuing new ones.
            mHandler.removeCallbacksAndMessages(null);
        }
        mCurrentTask = null;
        mHistoryPosition = 0;
        mSurfaceWidth = -1;
        mSurfaceHeight = -1;
    }

    @Override
    public void switchToDefinition(int definition) {
        // Does nothing before a player is selected. The definition is written into mSources first
        // so that, if the player's switch throws, setDataSource re-dispatches with it;
        // parseCarousel then reads "alvilin_definition" in preference to the link's value.
        if (mCurrentPlayer != null) {
            try {
                mSources.put("alvilin_definition", definition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (!switchDefinition(definition)) {
                setDataSource(mSources);
            }
        }
    }
    
    private boolean switchDefinition(int definition) {
        // Returns true unless the current player's switchToDefinition throws.
        boolean result = false;
        
        try {
            mCurrentPlayer.switchToDefinition(definition);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

    @Override
    public boolean canSwitchDefinition() {
        // False while an ad is playing, even if the player itself can switch.
        return mCurrentPlayer != null && 
                mCurrentPlayer.canSwitchDefinition() && 
                    !mCurrentPlayer.isAdPlaying();
    }

    @Override
    public int getVideoWidth() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getVideoWidth() : 
                    0;
    }

    @Override
    public int getVideoHeight() {
        return mCurrentPlayer != null ? 
                mCurrentPlayer.getVideoHeight() : 
                    0;
    }
    
    public void setVideoViewContainer(ViewGroup container) {
        // The container is required because getCurrentMediaPlayer adds the chosen player's view to
        // it.
        if (container == null) {
            throw new IllegalArgumentException("It must given a viewGroup to contain the videoView.");
        }
        
        mVideoViewContainer = container;
    }
    
    @Override
    public JSONObject getEpg() {
        return mCurrentPlayer != null ?
                mCurrentPlayer.getEpg() :
                    null;
    }
                    
    /**
     * Returns null for a null instance. Otherwise the proxy gets mSources as video info and, when
     * the current player implements OnGetPlayUrlListener, that player as its listener.
     */
    public AbsMediaPlayer getMediaPlayer(AbsMediaPlayer instance) {
        ProxyMediaPlayer player = null;
        
        if (instance != null) {
            player = new ProxyMediaPlayer(instance);
            
            if (mCurrentPlayer instanceof ProxyMediaPlayer.OnGetPlayUrlListener) {
                player.setOnGetPlayUrlListener((ProxyMediaPlayer.OnGetPlayUrlListener) mCurrentPlayer);
            }
            player.setVideoInfo(mSources);
        }
        
        return player;
    }

    @Override
    public void onPlayerEvent(int event, JSONObject object) {
        switch(event) {
        // This object is the event listener of every managed player and of CarouselService, so
        // event 6 from any of them re-dispatches mSources here and never reaches
        // mPlayerEventListener; with mSources still null that reports -2002.
        case 6:
            // 重新解析并播放当前资源
            setDataSource(mSources);
            break;
        default:
            if (mPlayerEventListener != null) {
                mPlayerEventListener.onPlayerEvent(event, object);
            }
            break;
        }
    }
    
    /**
     * A failing put is only logged, so the returned object may lack keys.
     */
    private JSONObject getLiveProgramSource(String sid, int definition) {
        JSONObject source = new JSONObject();
        
        try {
            source.put("sid", sid);
            source.put("alvilin_definition", definition);
            source.put("media_type", "live_program");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return source;
    }
    
    /**
     * Stores the PlayBill object itself in the JSON for the QQ carousel player, together with the
     * definition and "carousel" type.
     */
    private JSONObject getPlayBillSource(PlayBill playBill, int definition) {
        JSONObject source = new JSONObject();
        
        try {
            source.put("playBill", playBill);
            source.put("alvilin_definition", definition);
            source.put("media_type", "carousel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return source;
    }
    
    /**
     * Runs on the calling thread, which for ParseTask is a pool thread, so the error listener is
     * not always called on the main thread.
     */
    private void notifyError(int error) {
        if (mErrorListener != null) {
            mErrorListener.onError(null, error, 0);
        }
    } 
    
    class InnerHandler extends Handler {
        
        InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any Throwable from selecting or starting a player, such as a missing container, is
            // only logged; the error listener is not told.
            try {
                switch(msg.what) {
                case MSG_PLAY_CAROUSEL_BY_ALVILIN:
                    printLog(TAG, "play tv by alvilin : " + msg.obj);
                    playCarouselByAlvilin((JSONObject) msg.obj);
                    break;
                case MSG_PLAY_CAROUSEL_BY_QQ:
                    printLog(TAG, "play tv by QQ : " + msg.obj);
                    playCarouselByQQ((JSONObject) msg.obj);
                    break;
                case MSG_PLAY_VIDEO_BY_QQ:
                    playVideoByQQ((JSONObject) msg.obj);
                    break;
                case MSG_PLAY_VIDEO_BY_ALVILIN:
                    playVideoByAlvilin((JSONObject) msg.obj);
                    break;
                default:
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
    }
    
    private void sendMessage(int msg, Object obj) {
        if (mHandler != null) {
            // If two sources of the same route are queued before the main thread runs, only the
            // second plays; messages of different routes both run in order, and the last one
            // leaves its player current.
            mHandler.removeMessages(msg);
            Message message = mHandler.obtainMessage(msg, obj);
            mHandler.sendMessage(message);
        }
    }
    
    private void playCarouselByQQ(JSONObject source) {
        BasicMediaPlayer player = getCurrentMediaPlayer(PLAYER_QQ_CAROUSEL);
        if (player != null) {
            player.setDataSource(source);
        }
    }
    
    private void playCarouselByAlvilin(JSONObject source) {
        // Wraps the single "source" URL in a one-element "play_url_list" array, changing the given
        // JSON object before handing it to the Alvilin carousel player.
        try{
            JSONArray playList = new JSONArray();
            playList.put(source.optString("source"));
            source.put("play_url_list", playList);
            BasicMediaPlayer carouselPlayer = getCurrentMediaPlayer(PLAYER_ALVILIN_CAROUSEL);
            if (carouselPlayer != null) {
                carouselPlayer.setDataSource(source);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void playVideoByQQ(JSONObject source) {
        BasicMediaPlayer player = getCurrentMediaPlayer(PLAYER_QQ_VIDEO);
        if (player != null) {
            player.setDataSource(source);
        }
    }
    
    private void playVideoByAlvilin(JSONObject source) {
        BasicMediaPlayer player = getCurrentMediaPlayer(PLAYER_ALVILIN_VIDEO);
        if (player != null) {
            player.setDataSource(source);
        }
    }
    
    /**
     * An unknown key yields null and leaves mCurrentPlayer and the view unchanged.
     */
    private BasicMediaPlayer getCurrentMediaPlayer(String key) {
        BasicMediaPlayer player = null;
        if (mPlayers.containsKey(key)) {
            player = mPlayers.get(key);
        } else {
            player = createMediaPlayer(key);
        }
        
        if (player != null) {
            if (!mPlayers.containsKey(key)) {
                mPlayers.put(key, player);
            }
            mCurrentPlayer = player;
            // Only the chosen player's view is kept: other children are removed before it is added
            // with centred MATCH_PARENT params.
            if (!containsView(player.getVideoView())) {
                removeAllChildViews();
                mVideoViewContainer.addView(player.getVideoView(), mLayoutParams);
            }
            
            // Listeners and settings are pushed on every selection, so values changed while
            // another player was current still reach this one.
            player.setOnPreparedListener(mOnPreparedListener);
            player.setOnStateChangeCallback(mStateChangeCallback);
            player.setOnErrorListener(mErrorListener);
            player.setOnBufferingUpdateListener(mBufferingListener);
            player.setOnInfoListener(mOnInfoListener);
            // Events come back through onPlayerEvent, which handles event 6 and forwards the rest.
            player.setOnPlayerEventListener(this);
            player.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
            player.setDecoderType(mDecoderType);
            player.setDisplayMode(mDisplayMode);
            player.setOnSkipVideoHeaderAndTailerListener(mSkipHeaderAndTailerListener);
            player.setOnAdChangeCallback(mAdChangeCallback);
            player.setOnPositionChangeListener(mPositionChangeListener);
            player.setHistoryPlayPosition(mHistoryPosition);
            player.setIsSkipHeaderAndTailer(mSkipHeaderAndTailer);
            player.setOnCompletionListener(mOnCompletionListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        }
        
        return player;
    }
    
    /**
     * Returns null for any key other than the four player keys.
     */
    private BasicMediaPlayer createMediaPlayer(String key) {
        BasicMediaPlayer player = null;
        
        if (PLAYER_QQ_CAROUSEL.equals(key)) {
            player = new QQTVPlayer(mContext);
        } else if (PLAYER_QQ_VIDEO.equals(key)) {
            player = new QQVideoPlayer(mContext);
        } else if (PLAYER_ALVILIN_CAROUSEL.equals(key)) {
            player = new AlvilinTVPlayer(mContext);
        } else if (PLAYER_ALVILIN_VIDEO.equals(key)) {
            player = new AlvilinVideoPlayer(mContext);
        }
        
        return player;
    }
    
    private void removeAllChildViews() {
        try {
            if (mVideoViewContainer != null) {
                mVideoViewContainer.removeAllViewsInLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void stopLastPlay() {
        try {
            if (mCurrentPlayer != null) {
                mCurrentPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private boolean containsView(View view) {
        boolean isContain = false;
        // False when the view or the container is null, in which case the caller adds the view
        // again.
        if (view != null && mVideoViewContainer != null) {
            int childIndex = mVideoViewContainer.indexOfChild(view);
            if (childIndex >= 0) {
                isContain = true;
            }
        }
        
        return isContain;
    }
    
    private boolean useAlvilinPlayer() {
        String onlineConfig;
        boolean useAlvilin = false;
        try {
            // Read again on every call: parseCarousel reads it on the caller's thread for live
            // programs, and ParseTask reads it on a pool thread.
            onlineConfig = getOnlineParams("tv_player_config");
            printLog(TAG, "tv player config : " + onlineConfig);
            if (!TextUtils.isEmpty(onlineConfig)) {
                JSONObject object = new JSONObject(onlineConfig);
                // Only the value 1 enables the Alvilin player. A missing key, unparsable config or
                // empty config all give false.
                int useAlvilinPlayer = object.optInt("use_alvilin_player");
                useAlvilin = (useAlvilinPlayer == 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return useAlvilin;
    }
    
    /**
     * 解析频道信息
     */
    class ParseTask implements Runnable{
        /**
         * Exactly one of channelId and sid is non-null as built by parseCarousel; a non-null sid
         * selects the live-program branch.
         */
        String channelId;
        String sid;
        int definition;
        
        ParseTask(String chanelId, String sid, int definition) {
            this.channelId = chanelId;
            this.sid = sid;
            this.definition = definition;
            printLog(TAG, "parse task chanel id : " + chanelId + " sid: " + sid + " definition: " + definition);
        }

        @Override
        public void run() {
            try {
                // A task replaced before it starts does no work at all.
                if (this.equals(mCurrentTask)) {
                    // With the Alvilin player a live program's URL comes from the parser, and a
                    // channel is played from the local proxy's playlist of its play bill, prepared
                    // under the service's lock and only for the current task, since every channel
                    // gets the same playlist URL.
                    boolean byAlvilin = useAlvilinPlayer();
                    String playUrl = null;
                    PlayBill playBill = null;
                    if (sid != null) {
                        // Only this branch's play URL is looked up; playBill stays null, so an
                        // empty URL ends in -6001.
                        playUrl = QQVideoParser.getInstance(mContext).getLiveProgramPlayUrl(sid, definition);
                    } else {
                        playBill = PlayBillFactory.getPlayBillByChannelId(mContext, channelId);
                        if (playBill != null && byAlvilin) {
                            CarouselService carouselService = CarouselService.getInstance(mContext);
                            synchronized (carouselService) {
                                // Checked again under the service lock because a newer task may
                                // have replaced this one while the play bill was fetched; only the
                                // current task registers as listener and takes the play URL.
                                if (this.equals(mCurrentTask)) {
                                    carouselService.setOnPlayerEventListener(RootMediaPlayer.this);
                                    playUrl = carouselService.getPlayUrl(playBill, definition);
                                }
                            }
                        }
                    }
                    // Outcomes: a non-empty URL plays on the Alvilin carousel player; a play bill
                    // without the Alvilin config goes to the QQ carousel player; anything else,
                    // e.g. the Alvilin config with no play bill, reports -6001.
                    if (this.equals(mCurrentTask)) {
                        if (!TextUtils.isEmpty(playUrl)) {
                            // JSONObject.put may throw JSONException, which the catch below turns
                            // into -6001 for the current task.
                            sendMessage(MSG_PLAY_CAROUSEL_BY_ALVILIN, new JSONObject().put("media_type", "carousel").put("source", playUrl));
                        } else if (playBill != null && !byAlvilin) {
                            sendMessage(MSG_PLAY_CAROUSEL_BY_QQ, getPlayBillSource(playBill, this.definition));
                        } else {
                            notifyError(ERROR_PARSE_CAROUSE_FAILED);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A stale task that fails reports nothing, so errors only ever describe the latest
                // source.
                if (this.equals(mCurrentTask)) {
                    notifyError(ERROR_PARSE_CAROUSE_FAILED);
                }
            }
        }
    }
    
}
