/*
 * Lazily creates one player and one Tencent SDK adapter per instance. It also keeps a single
 * parser in a static field, which ProxyMediaPlayer reads through getBaseParser to run its
 * cloud-play tasks. Whichever instance last called setBasicMediaParser decides the parser that
 * every caller sees.
 */
package com.alvilin.plugincenter.media.adapter.impl;

import android.content.Context;

import com.alvilin.media.tencent.QQSdkAdapter;
import com.alvilin.plugincenter.media.adapter.BasicMediaAdapter;
import com.alvilin.plugincenter.media.parser.BasicMediaParser;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.RootMediaPlayer;

public class RootMediaAdapterImpl extends BasicMediaAdapter {
    
    private static final String TAG = "RootThirdSdkAdapter";


    private BasicMediaPlayer mRootPlayer;

    private TencentSdkAdapterImpl mQQAdapter;

    private static BasicMediaParser sBaseParser;
    
    /**
     * 构造方法
     * @param context 上下文
     */
    public RootMediaAdapterImpl(Context context) {
        super(context);
    }

    /**
     * 获取共享的MediaParser基类<br>
     * @return MediaParser
     */
    public static BasicMediaParser getBaseParser() {
        return sBaseParser;
    }

    /**
     * The parser is stored in a static field, so the call replaces the parser for all instances
     * and for getBaseParser, not only for this adapter.
     */
    public void setBasicMediaParser(BasicMediaParser baseParser) {
        sBaseParser = baseParser;
    }

    public BasicMediaPlayer getBasicMediaPlayer(Context context) {
        // Lazy creation: the first call builds the player with the given context, and later calls
        // return that same player even if they pass a different context.
        synchronized (TAG) {
            if (mRootPlayer == null) {
                mRootPlayer = new RootMediaPlayer(context);
            }
            return mRootPlayer;
        }
    }

    /**
     * return a QQSdkAdapter instance.<br>
     * 
     * @return QQSdkAdapter
     */
    public QQSdkAdapter getQQSdkAdapter() {
        synchronized (this) {
            if (mQQAdapter == null) {
                mQQAdapter = new TencentSdkAdapterImpl();
            }
            return mQQAdapter;
        }
    }

}
