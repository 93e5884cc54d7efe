/*
 * Plays a program through a VideoView and takes schedule data from the shared CarouselService.
 * Playback control, display settings and most listener setters pass straight to the view, and the
 * player-event listener also goes to the carousel service. setDataSource gives the view the first
 * entry of the program's play_url_list. stop ends view playback and drops the service's current ts
 * table work, while release also shuts the service down.
 */
package com.alvilin.plugincenter.media.player.tvimpl;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.CarouselService;
import com.alvilin.plugincenter.media.player.tvimpl.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlvilinTVPlayer extends BasicMediaPlayer {
    private static final String TAG = "AlvilinTVPlayer";
	/**
	 * This is the shared instance from CarouselService.getInstance, so every AlvilinTVPlayer holds
	 * the same service. A release on any one of them tears down the server and cache that the
	 * others also use.
	 */
	private CarouselService mCarouselService;
	private VideoView mVideoView;
	public AlvilinTVPlayer(Context context) {
		super(context);
		mVideoView = new VideoView(context);
		mCarouselService = CarouselService.getInstance(context);
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mVideoView.setOnInfoListener(l);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mVideoView.setOnPreparedListener(l);

	}

	@Override
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mVideoView.setOnBufferingUpdateListener(l);

	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {

	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mVideoView.setOnErrorListener(l);

	}

	@Override
	public void setOnStateChangeCallback(OnStateChangeCallback callback) {
		mVideoView.setOnStateChangeCallback(callback);

	}

	@Override
	public void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener l) {

	}

	@Override
	public void setOnSkipVideoHeaderAndTailerListener(
			OnSkipVideoHeaderAndTailerListener l) {

	}
	
	@Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        
    }
	
	@Override
    public void setOnAdChangeCallback(OnAdChangeCallback callback) {
    }
	
	@Override
	public void setOnPositionChangeListener(
			OnPositionChangeListener onPositionChangeListener) {

	}

	@Override
	public void setOnPlayerEventListener(OnPlayerEventListener listener) {
		// The view and the carousel service both report through this one listener. The service
		// hands it to each TsTableCreator only when that creator is built, so a listener set here
		// after a program is prepared does not reach the creator already running.
		mVideoView.setOnPlayerEventListener(listener);
		if (mCarouselService !=null) {
			mCarouselService.setOnPlayerEventListener(listener);
		}
	}

	@Override
	public void start() {
		mVideoView.start();
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void stop() {
		// Stopping keeps the carousel's proxy server running for the next program. Only release
		// shuts the server down and deletes the cached ts.
		mVideoView.stopPlayback();
		mCarouselService.stopCreateTsTable();
	}

	@Override
	public void seekTo(int msec) {

	}

	@Override
	public void setHistoryPlayPosition(int historyPlayPosition) {

	}

	@Override
	public void setDataSource(JSONObject program) {
	    // Only the first URL is played, e.g. {"play_url_list":["a","b"]} plays "a". A missing or
	    // empty list leaves the view's URI untouched.
	    JSONArray json = program.optJSONArray("play_url_list");
	    if (json != null && json.length() > 0) {
	        mVideoView.setVideoUri(json.optString(0));
	    }
	}

	@Override
	public void setDecoderType(int type) {
		mVideoView.setDecoderType(type);
	}

	@Override
	public void setDisplayMode(int mode) {
		mVideoView.setDisplayMode(mode);
	}

	@Override
	public int getDisplayMode() {
		return mVideoView.getDisplayMode();
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}

	@Override
	public boolean isAdPlaying() {
		return false;
	}

	@Override
	public long getDuration() {
		return 0;
	}

	@Override
	public long getCurrentPosition() {
		return 0;
	}

	@Override
	public boolean isInPlaybackState() {
		return mVideoView.isInPlaybackState();
	}

	@Override
	public int getVideoHeader() {
		return 0;
	}

	@Override
	public int getVideoTailer() {
		return 0;
	}

	@Override
	public void setIsSkipHeaderAndTailer(boolean isSkip) {
	}

	@Override
	public int getDecoderType() {
		return mVideoView.getDecoderType();
	}

	@Override
	public void switchToDefinition(int definition) {
	}

	@Override
	public boolean canSwitchDefinition() {
		return false;
	}

	@Override
	public void setVisibility(int visibility) {
		mVideoView.setVisibility(visibility);
	}

	@Override
	public float getFrameRate() {
		return mVideoView.getFrameRate();
	}

	@Override
	public int getVideoWidth() {
		return mVideoView.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mVideoView.getVideoHeight();
	}

	@Override
	public View getVideoView() {
		return mVideoView;
	}

	@Override
	public void setSurfaceSize(int width, int height) {
		mVideoView.setSurfaceSize(width, height);
	}

	@Override
	public JSONObject getEpg() {
		// When no ts table has been prepared, the service returns PlayBillFactory's loading EPG
		// rather than null.
		return mCarouselService.getProgramEpg();
	}

	@Override
	public void release() {
		// The view is stopped first. The shared service then drops its creator and server and
		// deletes every cached ts.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		if (mCarouselService != null) {
			mCarouselService.release();
		}
	}

}
