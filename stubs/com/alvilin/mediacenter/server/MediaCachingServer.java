/*
 * Stand-in for the host app's local caching server (the host app is not part of this project):
 * it fetches a source over HTTP into a cache file and hands back that file's path. A playlist's copy
 * names its segments by absolute URL, so they are fetched from the source.
 */
package com.alvilin.mediacenter.server;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class MediaCachingServer {

    public interface OnCachingListener {
        void onCachingPrepared(String path);

        void onCachingProgressUpdate(int percentage);

        void onCachingRateUpdate(float rate);

        void onCachingDifferentData();

        void onCachingSpaceEmpty();

        void onCachingDownloadFinish();

        void onCachingStatus(int segNum, int status);
    }

    private static final MediaCachingServer INSTANCE = new MediaCachingServer();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile OnCachingListener mListener;
    private volatile Thread mTask;

    public static MediaCachingServer getInstance() {
        return INSTANCE;
    }

    public void setOnCachingListener(OnCachingListener l) {
        mListener = l;
    }

    /**
     * status 0 start, 1 pause, 2 seek; seconds is the play position. The source is fetched whole,
     * so neither changes the fetch.
     */
    public void setPlayStatus(int status, int seconds) {
    }

    public synchronized void stopSync() {
        Thread task = mTask;
        mTask = null;
        if (task != null) {
            task.interrupt();
            try {
                task.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Starts fetching url into a cache file; onCachingPrepared gets its path, or "" when the
     * fetch fails. Returns -1 when there is nothing to fetch.
     */
    public synchronized int mediaCachingPrepareAsync(final String url, int decodeType, String useServerProxy, int mode, final JSONObject headers) {
        if (url == null || !url.startsWith("http")) {
            return -1;
        }
        final Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "";
                try {
                    path = fetch(url, headers);
                } catch (Exception e) {
                    path = "";
                }
                if (mTask == Thread.currentThread()) {
                    final String result = path;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnCachingListener l = mListener;
                            if (l != null) {
                                l.onCachingPrepared(result);
                                if (!result.isEmpty()) {
                                    l.onCachingDownloadFinish();
                                }
                            }
                        }
                    });
                }
            }
        }, "media_caching");
        mTask = task;
        task.start();
        return 0;
    }

    private static String fetch(String url, JSONObject headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Iterator<String> keys = headers.keys(); keys.hasNext();) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.optString(key));
            }
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception(url + " answered " + connection.getResponseCode());
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "media_cache");
        dir.mkdirs();
        String name = new File(new URL(url).getPath()).getName();
        File file = File.createTempFile("cache", "_" + (name.isEmpty() ? "media" : name), dir);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                body.write(buf, 0, read);
            }
        } finally {
            in.close();
            connection.disconnect();
        }
        String text = body.toString("UTF-8");
        if (text.startsWith("#EXTM3U")) {
            // The copy lies elsewhere, so the playlist names its segments by absolute URL.
            StringBuilder playlist = new StringBuilder();
            for (String line : text.split("\n")) {
                String trimmed = line.trim();
                playlist.append(trimmed.isEmpty() || trimmed.startsWith("#") ? line : new URL(new URL(url), trimmed).toString()).append('\n');
            }
            body.reset();
            body.write(playlist.toString().getBytes("UTF-8"));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            body.writeTo(out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
