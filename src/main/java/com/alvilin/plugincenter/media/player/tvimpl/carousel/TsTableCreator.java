/*
 * Builds the live m3u8 playlist for carousel playback out of a queue of Ts segments, and keeps
 * that queue filled program after program. prepareSync must run first: it resets state, reports
 * the current program's epg and fills mTsList synchronously. After that the player alternates
 * between getTsTable, which writes up to three entries starting at the segment last requested and
 * pre-caches the next fifteen, and getTs, which marks the requested segment, advances the media
 * sequence and trims the head of the queue. When less than two minutes of segments remain queued,
 * the next program is fetched through TsGetter. The result comes back in onGetTsListSuccess or
 * onGetTsListFailed, and stale results are dropped by comparing against mParsingProgram.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.download.TsCache;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.PlayBill;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Program;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Ts;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.factory.PlayBillFactory;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 轮播 ＴＳ文件列表生产者
 * 主要工作： １.轮播时拼接ｍ3u8文件
 *          ２．及时获取新电视直播源并通知外层
 */
public class TsTableCreator implements TsGetter.OnGetTsListCallback {
    private static final String TAG = "TsTableCreator";

    // m3u8文件中的ts片数量
    private static final int M3U8_SIZE = 3;
    // 缓存的ts大小
    private static final int CACHE_M3U8_SIZE = M3U8_SIZE * 2;
    // 预取的ts文件大小
    private static final int PRE_LOAD_M3U8_SIZE = M3U8_SIZE * 5;

    /**
     * The %d takes mSequence, which getTs increments once per change of requested segment; the
     * target duration is fixed at 15 seconds.
     */
    private static final String M3U8_HEADER = "#EXTM3U\n"
            + "#EXT-X-VERSION:3\n"
            + "#EXT-X-MEDIA-SEQUENCE:%d\n"
            + "#EXT-X-TARGETDURATION:15";
    
    // 当前节目序号
    private int mSequence = 0;
    /**
     * Ordered queue of segments still worth serving. getTs trims it from the head, one segment per
     * call, and it grows at the tail from the sync fetch and from onGetTsListSuccess.
     */
    private LinkedList<Ts> mTsList = new LinkedList<Ts>();
    // 正在下载ｔｓ集合的节目描述对象
    private LinkedList<Program> mDownloadingParams = new LinkedList<Program>();
    /**
     * Segment the player last asked for in getTs; its index is where getTsTable starts writing
     * entries.
     */
    private Ts mDownloadingTs;

    private Context mContext;
    private PlayBill mPlayBill;
    // 当前清晰度
    private int mDefinition = 0;
    
    private TsGetter mTsGetter;
    
    /**
     * Set once by release and never cleared, so getTs keeps returning null afterwards.
     */
    private boolean mIsReleased = false;
    /**
     * True while an async fetch is outstanding, so that getNextProgramTsAsync never starts a
     * second one; cleared by both callbacks and by resetParams.
     */
    private boolean mIsParsing = false;
    
    /**
     * Program of the previously trimmed head segment, used to detect when trimming crosses into a
     * new program.
     */
    private Program mLastProgram;
    
    /**
     * 120000, which isHasEnoughTs compares with the program duration minus the current segment
     * position.
     */
    private static final long TIME_2_MIN = 2 * 60 * 1000;

    private BasicMediaPlayer.OnPlayerEventListener mEventListener;
    
    // 当前解析的节目描述
    private Program mParsingProgram;
    
    public TsTableCreator(Context context, PlayBill playBill, int definition) {
        mDefinition = definition;
        this.mContext = context;
        this.mPlayBill = playBill;
        // ts文件获取者
        mTsGetter = new TsGetter(context);
        // Async results from the getter are delivered back into onGetTsListSuccess and
        // onGetTsListFailed of this instance.
        mTsGetter.setOnGetTsListCallback(this);
    }
    
    /**
     * 释放相关资源
     */
    public void release() {
        Log.d(TAG, "start release ts table creator :" + this);
        // The flag is raised before anything is torn down, so a concurrent getTs already returns
        // null while the getter is being released.
        mIsReleased = true;
        if(mTsGetter != null) {
            mTsGetter.release();
            mTsGetter.setOnGetTsListCallback(null);
            mTsGetter = null;
        }
        resetParams();
        Log.d(TAG, "stop refresh ts table >>>>>>>");
    }
    
    /**
     * 设置轮播事件监听。
     * 用来通知轮播Logo的位置和轮播节目单信息。
     */
    public void setOnEventListener(BasicMediaPlayer.OnPlayerEventListener listener) {
        mEventListener = listener;
    }
    
    /**
     * mediaplayer中轮播异步创建后需要判断轮播是否已经释放，
     * 如果已经释放就不能设置数据源
     */
    public boolean isReleased() {
        return mIsReleased;
    }
    
    /**
     * 同步准备轮播数据源
     */
    public boolean prepareSync() {
        // Returns false when there is no playbill, when there is no current program, or when the
        // fetch of the current program and the fallback next program both yield nothing.
        return createTsList();
    }
    
    /**
     * 获取当前节目的epg，优先使用根据ts片校正后的epg
     */
    public JSONObject getProgramEpg() {
        // Fallback chain: the epg adjusted from the queued segments, then an empty epg if there is
        // no playbill, a no-program epg if nothing is on air, then the playbill's own epg for the
        // current program; any exception ends in the empty epg.
        try {
            JSONObject epg = getAdjustEpg();
            if(epg != null) {
                return epg;
            }
            if(mPlayBill == null) {
                return PlayBillFactory.getEmptyProgramEpg();
            }
            Program program = mPlayBill.getCurrentProgram();
            if(program == null) {
                return PlayBillFactory.getNoProgramEpg();
            }
            epg = mPlayBill.getProgramEpg(program, false);
            return epg;
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return PlayBillFactory.getEmptyProgramEpg();
    }
    
    /**
     * Leading finished programs are dropped one by one. The first playing one supplies the epg.
     * Otherwise the epg comes from the program of the head ts.
     */
    public JSONObject getAdjustEpg() {
        JSONObject epg = null;
        if(!mDownloadingParams.isEmpty()) {
            Program program = mDownloadingParams.getFirst();
            if(program.getCurrentState() == Program.STATE_FINISHED) {
                mDownloadingParams.remove(program);
                return getAdjustEpg();
            } else if(program.getCurrentState() == Program.STATE_PLAYING) {
                return mPlayBill.getProgramEpg(program, true);
            }
        }
        if(!mTsList.isEmpty()) {
            Ts ts = mTsList.getFirst();
            // Copies the head segment's position into its program's played time before building
            // the epg, so the epg reflects where the queue actually starts rather than the wall
            // clock.
            ts.mProgram.mPlayedTime = ts.mPosition;
            epg = mPlayBill.getProgramEpg(ts.mProgram, true);
        }
        
        return epg;
    }
    
    /**
     * 获取当前电视节目单，并解析生产ts列表
     */
    private boolean createTsList() {
        Log.i(TAG, "getPlayBillAndCreateTsList >>>>>>>>> ");
        if(mPlayBill == null) {
            return false;
        }
        // State is cleared first so that a re-prepare never mixes segments from an earlier run
        // into the new queue.
        resetParams();
        // 获取当前播放节目
        Program currentProgram = mPlayBill.getCurrentProgramAndCalculatePlayedTime();
        // ------------通知轮播轮播节目单信息---------------start
        notifyCarouselProgramEpg(currentProgram);
        // ------------通知轮播轮播节目单信息---------------end
        
        // 解析当前播放节目
        return getProgramTsSync(currentProgram);
    }
    
    /**
     * 重置相关参数
     */
    private synchronized void resetParams() {
        mSequence = 0;
        mDownloadingTs = null;
        mDownloadingParams.clear();
        mTsList.clear();
        mIsParsing = false;
        mParsingProgram = null;
    }
    
    /**
     * 根据节目描述获取节目文件列表
     */
    private boolean getProgramTsSync(Program program) {
        if(program == null || mTsGetter == null) {
            Log.d(TAG, "program is null, return directly !!!!!!!!!!!!   mTsGetter ::::::: " + mTsGetter);
            return false;
        }
        Log.i(TAG, "getProgramTsSync >>>>>>>>>>>>>>>> " + this);
        // 同步获取节目Ts片列表
        LinkedList<Ts> list = mTsGetter.getTsListSync(getVerifiedProgram(program));
        // An empty list, as opposed to null, means the program has already been fully played, so
        // exactly one retry is made with the next program; a null result is returned as failure
        // without a retry.
        if(list != null && list.isEmpty()) {
            // 已播放或者是拖动播放完整个节目，再次获取新的ｔｓ片流
            Log.d(TAG, "last ts seek completely get next program ts stream!!!!!!!");
            Program nextProgram = mPlayBill.getNextProgram(mContext);
            list = mTsGetter.getTsListSync(getVerifiedProgram(nextProgram));
        }
        if(list == null || list.isEmpty()) {
            return false;
        }
        mTsList.addAll(list);
        return true;
    }
    
    /**
     *  将ｍｉｎｉＴｓ片　list拼接成ｍ3u8文件内容
     *  同时对预取范围内的非云端ｔｓ片开始缓存
     */
    public synchronized String getTsTable() {
        // Worked example: with the current segment at index 2 and 30 queued, entries 2, 3 and 4 go
        // into the playlist and non-cloud segments 5 through 19 are handed to TsCache; with no
        // current segment, writing starts at index 0.
        StringBuilder builder = new StringBuilder(String.format(M3U8_HEADER, mSequence));
        builder.append("\n");
        // 保存一份当前播放的ｔｓ片
        int currentDownloadIndex = 0;
        if(mDownloadingTs != null) {
            currentDownloadIndex = mTsList.indexOf(mDownloadingTs);
        }
        // 缓存标识
        int cacheIndex = currentDownloadIndex + M3U8_SIZE;
        int lastPreLoadIndex = cacheIndex + PRE_LOAD_M3U8_SIZE;
        // 开始循环拼接
        for(int i = currentDownloadIndex; i < lastPreLoadIndex && i < mTsList.size(); i++) {
            if(i < cacheIndex) {
                Ts ts = mTsList.get(i);
                builder.append(ts.ts2String());
                builder.append("\n");
            } else {
                Ts ts = mTsList.get(i);
                if(!ts.isCloudTs()) {
                    TsCache.getInstance(mContext).startDownloadTs(ts);
                }
            }
        }
        return builder.toString();
    }
    
    /**
     * 根据文件名获取Ts片
     * 
     * @param tsFileName 文件名
     */
    public synchronized Ts getTs(String tsFileName) {
        // Returns null for an empty name, after release, or when the queue is empty.
        if(TextUtils.isEmpty(tsFileName) || mIsReleased || mTsList.isEmpty()) {
            Log.d(TAG, "is release >>>>>>>>>>>>>>>>>>>>>> " + mIsReleased);
            return null;
        }
        int size = mTsList.size();
        int index = 0;
        // 获取当前正在播放的ｔｓ片
        for(int i = 0; i < size; i++) {
            Ts ts = mTsList.get(i);
            // Matches by title. If no title matches, index stays 0 and mDownloadingTs keeps its
            // previous value.
            if(TextUtils.equals(tsFileName, ts.mTitle)) {
                index = i;
                // The sequence only moves when a different segment from the last one is requested,
                // so repeated requests for the same file leave the playlist header unchanged.
                if(mDownloadingTs != null && !mDownloadingTs.equals(ts)){
                    mSequence++;
                }
                mDownloadingTs = ts;
                notifyLogoPosition(ts.mProgram);
                break;
            }
        }
        // 添加正在下载ts片的节目描述参数
        if(mDownloadingTs != null && !mDownloadingParams.contains(mDownloadingTs.mProgram)) {
            mDownloadingParams.addLast(mDownloadingTs.mProgram);
        }
        // 清理已播失去播放意义的ｔｓ片
        final int count = index - CACHE_M3U8_SIZE;
        synchronized(this) {
            if(count >= 0) {
                Ts removedTs = mTsList.removeFirst();
                checkAndStopDownloadProgram(removedTs);
            }
        }
        // 判断如果需要及时获取下一节目的数据源，就异步获取
        checkToGetNextProgramTs();
        return mDownloadingTs;
    }
    
    private void checkAndStopDownloadProgram(Ts ts) {
        // When the trimmed segment belongs to a new program, the previous program's cloud task is
        // stopped and the new program's start time is chained to the previous end; e.g. start 1000
        // plus duration 600 gives 1600.
        if(mLastProgram != null && !mLastProgram.equals(ts.mProgram)) {
            stopDownloadProgram(mLastProgram);
            ts.mProgram.mStartTime = mLastProgram.mStartTime + mLastProgram.mDuration;
        }
        mLastProgram = ts.mProgram;
    }
    
    private void stopDownloadProgram(Program program) {
        if(mTsGetter != null) {
            mTsGetter.stopCloudTask(program);
        }
    }
    
    /**
     * 通知轮播Logo的位置，只通知一次
     */
    private void notifyLogoPosition(Program program) {
        try {
            // Event 5 carries the logo position, and the field is then nulled so later segments of
            // the same program do not resend it.
            if(program != null && program.mLogoPosition != null && mEventListener != null) {
                mEventListener.onPlayerEvent(5, program.mLogoPosition);
                program.mLogoPosition = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断如果需要及时获取下一节目的数据源，就异步获取
     */
    private void checkToGetNextProgramTs() {
        try {
            if(!isHasEnoughTs()) {
                Log.d(TAG, "start parse next program ts >>>>>> ");
                getNextProgramTsAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 判断是否还够２分钟的ｔｓ文件缓存，如果小于２分钟就需要拉取下一节目的ｔｓ文件列表
     * 目前根据时间来判断。
     */
    private boolean isHasEnoughTs() {
        // 剩余播放时间
        int leftTime = (int)(mDownloadingTs.mProgram.mDuration - mDownloadingTs.mPosition);
        // Example: duration 600000 and position 540000 leave 60000. If the last queued segment
        // belongs to a following program of duration 90000, the sum is 150000, which is enough; if
        // that segment is still from the current program, a fetch is needed.
        if(leftTime > TIME_2_MIN) {
            // 剩余时间大于２分钟，肯定不需要再去获取下一节点的ｔｓ文件列表
            return true;
        }
        if(mTsList.isEmpty()) {
            return false;
        }
        // 判断缓存的列表中是否有下一节目的ｔｓ片
        Ts lastTs = mTsList.getLast();
        if(lastTs.mProgram.equals(mDownloadingTs.mProgram)) {
            // 是当前节目的ｔｓ片
            return false;
        }
        return leftTime + lastTs.mProgram.mDuration > TIME_2_MIN; 
    }
    
    /**
     * 设置节目清晰度并记录为当前解析的节目，
     * 非首个解析的节目从头开始播放
     */
    private Program getVerifiedProgram(Program program) {
        // Only the first program parsed keeps its computed played time and so starts mid-program;
        // every later program gets 0. Storing it in mParsingProgram is what lets the callbacks
        // discard results for any other program.
        if(program == null || mPlayBill == null) {
            return null;
        }
        program.mDefinition = mDefinition;
        if(mParsingProgram != null) {
            program.mPlayedTime = 0;
        }
        mParsingProgram = program;
        return mParsingProgram;
    }
    
    private synchronized void getNextProgramTsAsync() {
        Log.d(TAG, "is parsing >>>>> " + mIsParsing);
        // Skips the fetch while one is in flight, or after release has nulled the getter.
        if(mTsGetter == null || mPlayBill == null || mIsParsing) {
            return;
        }
        mIsParsing = true;
        Program nextProgram = mPlayBill.getNextProgram(mContext);
        // 异步获取下一节目的ｔｓ文件列表
        mTsGetter.getTsListAsync(getVerifiedProgram(nextProgram));
    }
    
    /**
     * 通知轮播节目单信息
     */
    private void notifyCarouselProgramEpg(Program program) {
        if(mPlayBill != null && mEventListener != null && program != null) {
            JSONObject attches = mPlayBill.getProgramEpg(program, false);
            // Event 4 carries the program's epg.
            mEventListener.onPlayerEvent(4, attches);
        }
    }
    
    @Override
    public synchronized void onGetTsListSuccess(Program program,
            LinkedList<Ts> list) {
        // Results for any program other than mParsingProgram are discarded, and in that case
        // mIsParsing stays set.
        if(program == null || !program.equals(mParsingProgram)) {
            // 不是当前解析的节目，已获取的ｔｓ没有意义，直接忽略
            return;
        }
        mIsParsing = false;
        if(list == null || list.isEmpty()) {
            // An empty result moves on to the next program at once, and getNextProgramTsAsync sets
            // mIsParsing again.
            getNextProgramTsAsync();
        } else {
            mTsList.addAll(list);
        }
    }

    @Override
    public void onGetTsListFailed(Program program) {
        if(program == null || !program.equals(mParsingProgram)) {
            // 不是当前解析的节目，直接忽略
            return;
        }
        mIsParsing = false;
        // A failure does not retry the same program; it asks the playbill for the next one.
        getNextProgramTsAsync();
    }
}
