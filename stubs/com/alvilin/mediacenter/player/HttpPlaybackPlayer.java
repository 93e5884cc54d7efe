/*
 * Stand-in for the host app's players (the host app and its decoders are not part of this
 * project): a plain HTTP playback stand-in, not a decoder. It fetches its source over HTTP; an m3u8
 * playlist is read and its segments fetched in order while a clock runs (a live list without an end
 * is read again for new segments); a local file path is read from disk. A source that is no playlist counts as one segment of
 * "mediacenter.file_duration_ms" (10000 by default). The picture size is the system property
 * "mediacenter.video_size" ("1280x720" by default). Callbacks come on the main looper.
 */
package com.alvilin.mediacenter.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class HttpPlaybackPlayer extends AbsMediaPlayer {

    private static final int TICK_MS = 50;
    private static final int MEDIA_ERROR_IO = -1004;

    private final boolean mVlc;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<String> mSegmentUrls = new ArrayList<String>();
    private final List<Integer> mSegmentEnds = new ArrayList<Integer>();

    private String mPath;
    private boolean mSourceSet;
    private int mOffset;
    private boolean mEnded;
    private volatile boolean mPlaying;
    private volatile boolean mPrepared;
    private volatile boolean mReleased;
    private volatile int mPosition;
    private int mFetched;
    private int mWidth;
    private int mHeight;
    private Thread mWorker;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnProgressUpdateListener mOnProgressUpdateListener;

    HttpPlaybackPlayer(boolean vlc) {
        mVlc = vlc;
    }

    @Override
    public boolean isVlcMediaPlayer() {
        return mVlc;
    }

    @Override
    public void setDataSource(String path, int offset) {
        setDataSource(path, offset, 0);
    }

    @Override
    public void setDataSource(String path, int offset, int videoDelay) {
        mPath = path;
        mSourceSet = true;
        mOffset = Math.max(offset, 0);
    }

    @Override
    public void prepare() {
        prepareAsync();
    }

    @Override
    public synchronized void prepareAsync() {
        // Before any data source there is nothing to prepare.
        if (mWorker != null || !mSourceSet) {
            return;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "http_playback");
        mWorker.start();
    }

    private void work() {
        try {
            if (mPath == null || "error".equals(mPath)) {
                throw new IOException("bad source: " + mPath);
            }
            readPlaylist();
            fetchSegment(0);
            String[] size = System.getProperty("mediacenter.video_size", "1280x720").split("x");
            mWidth = Integer.parseInt(size[0]);
            mHeight = Integer.parseInt(size[1]);
            mPosition = Math.min(mOffset, getDuration() > 0 ? getDuration() : mOffset);
            mPrepared = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChangedListener(HttpPlaybackPlayer.this, mWidth, mHeight);
                    }
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(HttpPlaybackPlayer.this);
                    }
                }
            });
            long last = System.currentTimeMillis();
            while (!mReleased) {
                Thread.sleep(TICK_MS);
                long now = System.currentTimeMillis();
                if (mPlaying) {
                    mPosition += (int) (now - last);
                    if (!play()) {
                        return;
                    }
                }
                last = now;
            }
        } catch (final Exception e) {
            if (!mReleased) {
                mPlaying = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(HttpPlaybackPlayer.this, 1, MEDIA_ERROR_IO);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the segments the clock has reached; false once playback completed.
     */
    private boolean play() throws IOException {
        int index = segmentAt(mPosition);
        while (index < 0 && !mEnded) {
            int known = mSegmentUrls.size();
            readPlaylist();
            if (mSegmentUrls.size() == known) {
                mPosition = known == 0 ? 0 : mSegmentEnds.get(known - 1);
                return true;
            }
            index = segmentAt(mPosition);
        }
        if (index < 0) {
            mPosition = getDuration();
            mPlaying = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(HttpPlaybackPlayer.this);
                    }
                }
            });
            return false;
        }
        while (mFetched <= index) {
            fetchSegment(mFetched);
        }
        final int position = mPosition;
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnProgressUpdateListener != null) {
                    mOnProgressUpdateListener.onProgressUpdate(HttpPlaybackPlayer.this, position, getDuration());
                }
            }
        });
        return true;
    }

    private synchronized int segmentAt(int position) {
        for (int i = 0; i < mSegmentEnds.size(); i++) {
            if (position < mSegmentEnds.get(i)) {
                return i;
            }
        }
        return -1;
    }

    private void fetchSegment(int index) throws IOException {
        get(mSegmentUrls.get(index));
        mFetched = index + 1;
    }

    private synchronized void readPlaylist() throws IOException {
        String body = new String(get(mPath), StandardCharsets.UTF_8);
        if (!body.startsWith("#EXTM3U")) {
            mSegmentUrls.clear();
            mSegmentEnds.clear();
            mSegmentUrls.add(mPath);
            mSegmentEnds.add(Integer.getInteger("mediacenter.file_duration_ms", 10000));
            mEnded = true;
            return;
        }
        int end = mSegmentEnds.isEmpty() ? 0 : mSegmentEnds.get(mSegmentEnds.size() - 1);
        int length = 0;
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                length = (int) (Float.parseFloat(comma >= 0 ? value.substring(0, comma) : value) * 1000);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                mEnded = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String url = mPath.startsWith("http") ? new URL(new URL(mPath), line).toString()
                        : line.startsWith("http") ? line : new File(new File(mPath).getParentFile(), line).getPath();
                if (!mSegmentUrls.contains(url)) {
                    end += length;
                    mSegmentUrls.add(url);
                    mSegmentEnds.add(end);
                }
            }
        }
    }

    private static byte[] get(String url) throws IOException {
        if (!url.startsWith("http")) {
            return Files.readAllBytes(new File(url).toPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void post(Runnable r) {
        if (!mReleased) {
            mMainHandler.post(r);
        }
    }

    @Override
    public int getCurrentPosition() {
        return mPosition;
    }

    @Override
    public synchronized int getDuration() {
        return mEnded && !mSegmentEnds.isEmpty() ? mSegmentEnds.get(mSegmentEnds.size() - 1) : 0;
    }

    @Override
    public int getVideoHeight() {
        return mHeight;
    }

    @Override
    public int getVideoWidth() {
        return mWidth;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void start() {
        mPlaying = mPrepared;
    }

    @Override
    public void pause() {
        mPlaying = false;
    }

    @Override
    public void release() {
        mReleased = true;
        mPlaying = false;
        onReleased(this);
    }

    @Override
    public void reset() {
        mPlaying = false;
    }

    @Override
    public void seekTo(int msec) {
        mPosition = Math.max(msec, 0);
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(HttpPlaybackPlayer.this);
                }
            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder, int format) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int invoke(Parcel request, Parcel reply) {
        return -1;
    }

    @Override
    public float getFrameRate() {
        return mPrepared ? 25f : 0f;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnProgressUpdateListener(OnProgressUpdateListener l) {
        mOnProgressUpdateListener = l;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }
}
