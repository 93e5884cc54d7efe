/*
 * Keeps one process-wide service that ties a local ProxyServer to a TsTableCreator, for one play
 * bill at a time. getPlayUrl prepares synchronously: it starts the server or closes its open
 * connections, clears the ts cache, releases any previous creator and builds a new one. If that
 * creator prepares, it returns a loopback playlist URL. getTsTable and getTs read whichever
 * creator is current, and the server is handed this service when the service is built.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel;

import android.content.Context;
import android.util.Log;

import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.download.TsCache;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.PlayBill;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Ts;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.factory.PlayBillFactory;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy.ProxyServer;

import org.json.JSONObject;

public class CarouselService {
    private ProxyServer mServer;
    private Context mContext;
    /**
     * This field is swapped by prepareSync and stopCreateTsTable while other threads may read it.
     * Readers copy it to a local so that the null check and the call use the same object.
     */
    private volatile TsTableCreator mTsTableCreator;
    private BasicMediaPlayer.OnPlayerEventListener mEventListener;
    private CarouselService(Context context) {
        mContext = context.getApplicationContext();
        mServer = ProxyServer.getInstance();
        mServer.setCarouselService(this);
    }
    
    /**
     * ProxyServer And TsCache Manage
     */
    private static final Object LOCK = new Object();
    private static CarouselService sInstance;
    public static CarouselService getInstance(Context context) {
    	// Only the first call's context is used; later calls get the existing instance whatever
    	// context they pass.
    	synchronized(LOCK) {
    	    if (sInstance == null) {
	            sInstance = new CarouselService(context); 
            }
    	    return sInstance;
    	}
    }
    
    public String getPlayUrl(PlayBill playBill, int definition) {
        try {
            if (prepareSync(playBill, definition)) {
                return String.format("http://127.0.0.1:%s/m3u8/playlist.m3u8", mServer.getPort());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public String getTsTable() {
        TsTableCreator creator = mTsTableCreator;
        if (creator == null || creator.isReleased()) {
            return "";
        }
        return creator.getTsTable();
    }
    
    public void setOnPlayerEventListener(BasicMediaPlayer.OnPlayerEventListener listener) {
        mEventListener = listener;
    }
    
    public Ts getTs(String name) {
        TsTableCreator creator = mTsTableCreator;
        if (creator != null) {
            return creator.getTs(name);
        }
        return null;
    }
    
    public void release() {
        try {
            if (mTsTableCreator != null) {
                mTsTableCreator.release();
            }
            
            if (mServer != null) {
                mServer.release();
            }
            
            TsCache.deleteAllCachedTs();
            Log.i("CarouselManager","release carouselmanager : " + CarouselService.this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public JSONObject getProgramEpg() {
        if (mTsTableCreator != null) {
            return mTsTableCreator.getProgramEpg();
        }
        return PlayBillFactory.getLoadingProgramEpg();
    }
    
    private boolean prepareSync(PlayBill playBill, int definition) {
        if (playBill == null) {
            return false;
        }
        checkAndStartProxyServer();
        // The cache is cleared and the old creator released before the new one is assigned, so the
        // new bill starts with no earlier segments.
        TsCache.deleteAllCachedTs();
        stopCreateTsTable();
        mTsTableCreator = new TsTableCreator(mContext, playBill, definition);
        // The listener is captured here; a later setOnPlayerEventListener does not reach this
        // creator.
        mTsTableCreator.setOnEventListener(mEventListener);
        return mTsTableCreator.prepareSync();
    }
    
    private synchronized void checkAndStartProxyServer() {
        if (!mServer.isAlive()) {
            mServer.start();
        } else {
            // A server that is already running is reused, but its connections from the previous
            // program are closed.
            mServer.closeAllConnections();
        }
    }
    
    public void stopCreateTsTable() {
        if (mTsTableCreator != null) {
            mTsTableCreator.release();
            // Clearing the field makes getTs return null and getTsTable return an empty string
            // until the next prepare.
            mTsTableCreator = null;
        }
    }
}
