/*
 * Adapts a VideoView to the BasicMediaPlayer contract. The constructor creates the view from the
 * given Context, and nearly every method forwards straight to it, so listeners, playback control,
 * display settings and state queries all live in the view. Callers get that same view from
 * getVideoView to place it on screen. Ad change callbacks, player events, surface size and
 * definition switching are accepted and ignored, and canSwitchDefinition reports false.
 */
package com.alvilin.plugincenter.media.player.videoimpl;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.videoimpl.widget.VideoView;

import org.json.JSONObject;

public class AlvilinVideoPlayer extends BasicMediaPlayer {

    /**
     * Created once in the constructor and never replaced, so every setter and query acts on the
     * same view that getVideoView returns.
     */
    private VideoView mVideoView;

    private Context mContext;

    public AlvilinVideoPlayer(Context context) {
        super(context);
        mVideoView = new VideoView(context);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener infoListener) {
        mVideoView.setOnInfoListener(infoListener);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        mVideoView.setOnPreparedListener(preparedListener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        mVideoView.setOnCompletionListener(completionListener);
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener) {
        mVideoView.setOnVideoSizeChangedListener(videoSizeChangedListener);
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener seekCompleteListener) {
        mVideoView.setOnSeekCompleteListener(seekCompleteListener);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener) {
        mVideoView.setOnBufferingUpdateListener(bufferingUpdateListener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {
        mVideoView.setOnErrorListener(errorListener);
    }

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback stateChangeCallback) {
        mVideoView.setOnStateChangeCallback(stateChangeCallback);
    }

    /**
     * No-op: the ad change callback is dropped and never reaches the view.
     */
    @Override
    public void setOnAdChangeCallback(OnAdChangeCallback adChangeCallback) {

    }

    @Override
    public void start() {
        mVideoView.start();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    /**
     * The base method name seekTo maps to the view's seek, and the position is passed on
     * unchanged.
     */
    @Override
    public void seekTo(int position) {
        mVideoView.seek(position);
    }

    @Override
    public void stop() {
        mVideoView.stop();
    }

    @Override
    public void setDataSource(JSONObject dataSource) {
        // A null data source is ignored, so the view keeps whatever source it had before.
        if (dataSource != null){
            mVideoView.setDataSource(dataSource);
        }
    }

    @Override
    public void setDecoderType(int decoderType) {
        mVideoView.setDecoderType(decoderType);
    }

    /**
     * The history position is only handed to the view; this class does not seek to it itself.
     */
    @Override
    public void setHistoryPlayPosition(int position) {
        mVideoView.setHistoryPlayPosition(position);
    }

    @Override
    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isAdPlaying() {
        return mVideoView.isAdPlaying();
    }

    /**
     * Always false, matching switchToDefinition below, which does nothing.
     */
    @Override
    public boolean canSwitchDefinition() {
        return false;
    }

    /**
     * No-op: the requested level is ignored because definition switching is not supported here.
     */
    @Override
    public void switchToDefinition(int level) {

    }

    @Override
    public int getDecoderType() {
        return mVideoView.getDecoderType();
    }

    @Override
    public int getDisplayMode() {
        return mVideoView.getDisplayMode();
    }

    @Override
    public void setDisplayMode(int mode) {
        mVideoView.setDisplayMode(mode);
    }

    @Override
    public long getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    /**
     * Changes the visibility of the view itself, which is the same view callers attach to a layout
     * through getVideoView.
     */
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

    /**
     * Returns the internal VideoView rather than a wrapper, so layout changes made by callers
     * apply directly to playback.
     */
    @Override
    public View getVideoView() {
        return mVideoView;
    }

    /**
     * Not part of the base contract, so callers must hold this concrete type to pass request
     * headers to the view.
     */
    public void setHeaders(JSONObject headers) {
        mVideoView.setHeaders(headers);
    }

    @Override
    public boolean isInPlaybackState() {
        return mVideoView.isInPlaybackState();
    }

    @Override
    public void setOnPositionChangeListener(OnPositionChangeListener positionChangeListener) {
        mVideoView.setOnPositionChangeListener(positionChangeListener);
    }

    @Override
    public int getVideoHeader() {
        return mVideoView.getVideoHeader();
    }

    @Override
    public int getVideoTailer() {
        return mVideoView.getVideoTailer();
    }

    /**
     * The skip flag is stored in the view; the header and tailer values it uses come from
     * getVideoHeader and getVideoTailer.
     */
    @Override
    public void setIsSkipHeaderAndTailer(boolean isSkipHeaderAndTail) {
        mVideoView.setIsSkipHeaderAndTailer(isSkipHeaderAndTail);
    }

    @Override
    public void setOnSkipVideoHeaderAndTailerListener(OnSkipVideoHeaderAndTailerListener listener) {
        mVideoView.setOnSkipVideoHeaderAndTailerListener(listener);
    }

    /**
     * No-op: player event listeners are dropped, so callers get events only through the other
     * listeners forwarded to the view.
     */
    @Override
    public void setOnPlayerEventListener(OnPlayerEventListener playerEventListener) {

    }

    /**
     * No-op: surface size is not passed to the view.
     */
    @Override
    public void setSurfaceSize(int width, int height) {

    }

    /**
     * release does no work of its own; it calls the view's onDestroy with true.
     */
    @Override
    public void release() {
        mVideoView.onDestroy(true);
    }
}
