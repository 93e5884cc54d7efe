/*
 * Plays the host's part in Robolectric tests. Each instance builds the root adapter and its
 * player, and registers a listener for every callback the player offers. Each callback appends one
 * text line to heard under the instance lock. Tests then wait with runUntil or runFor, which drive
 * the main looper in real time and give surfaces to any surface views the player places in the
 * container. The static helpers write what a test needs before playing: a video list setting, a
 * parameter file, served data files and HLS playlists.
 */
package com.alvilin.plugincenter.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.RootMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test helper doing the host's part: it loads the root player as the host does, records every
 * callback the host can hear as a line, and runs the main looper on the real clock.
 */
public class HostRecorder {

    /**
     * Every recorder ever built, so that the static runFor can show surfaces for all of them;
     * nothing here removes an entry.
     */
    private static final List<HostRecorder> sHosts = new ArrayList<HostRecorder>();

    /**
     * Callback lines in arrival order, written only through add. heard, count and lines match on a
     * line's start, so "error" matches "error -6001", but "prepared" does not match "host
     * prepared".
     */
    public final List<String> heard = new ArrayList<String>();
    public final RootMediaAdapterImpl adapter;
    public final BasicMediaPlayer player;
    private final FrameLayout mContainer;
    /**
     * Surface views that already got surfaceCreated; Set.add returning false keeps a view from
     * being created twice.
     */
    private final java.util.Set<SurfaceView> mShown = new java.util.HashSet<SurfaceView>();
    /** False holds the surfaces back, as a screen that has not laid the view out yet. */
    public volatile boolean showing = true;

    public HostRecorder(Context context) {
        adapter = new RootMediaAdapterImpl(context);
        // The SDK is initialised, with no load callback, before the player is asked for.
        adapter.getQQSdkAdapter().initQQSdk(context, null);
        player = adapter.getBasicMediaPlayer(context);
        // The container is handed to the root player next, and showSurfaces looks in it for
        // surface views.
        mContainer = new FrameLayout(context);
        ((RootMediaPlayer) player).setVideoViewContainer(mContainer);
        // Registering here lets runFor reach this recorder's surfaces whichever test calls it.
        sHosts.add(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The prepared line is recorded before start, so a test that sees "prepared" knows
                // start was already asked for.
                add("prepared");
                player.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                add("error " + what);
                // True reports the error as handled for this listener type; the line is "error "
                // followed by the what code.
                return true;
            }
        });
        // Buffering percentages are ignored, so they never crowd the lines.
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                add("completion");
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                add("info " + what);
                return true;
            }
        });
        player.setOnPlayerEventListener(new BasicMediaPlayer.OnPlayerEventListener() {
            public void onPlayerEvent(int event, JSONObject extra) {
                // For event 3 with extra {"a":1} the line is "event 3 {"a":1}"; a null extra
                // leaves just the number.
                add("event " + event + (extra == null ? "" : " " + extra));
            }
        });
        player.setOnStateChangeCallback(new OnStateChangeCallback() {
            public void onStateChange(HashMap<String, Object> data) {
                // The line is "state ", the event_type value and, only when the map has a url key,
                // a space and that URL; ProxyMediaPlayerTest waits on such a line.
                add("state " + data.get("event_type") + (data.containsKey("url") ? " " + data.get("url") : ""));
            }
        });
        player.setOnAdChangeCallback(new BasicMediaPlayer.OnAdChangeCallback() {
            public void adTimeChanged(int remain) {
                add("ad " + remain);
            }
        });
        player.setOnPositionChangeListener(new BasicMediaPlayer.OnPositionChangeListener() {
            public void onPositionChanged(int position, int duration) {
                add("position " + position + "/" + duration);
            }
        });
        player.setOnSkipVideoHeaderAndTailerListener(new BasicMediaPlayer.OnSkipVideoHeaderAndTailerListener() {
            public void onSeekToHeader(int header) {
                add("header " + header);
            }

            public void onPlayToTailer(long position) {
                add("tailer " + position);
            }
        });
    }

    /**
     * Synchronized like the readers below, so a line added from a player thread cannot break a
     * scan in progress.
     */
    public synchronized void add(String line) {
        heard.add(line);
    }

    public synchronized boolean heard(String prefix) {
        for (String line : heard) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int count(String prefix) {
        int count = 0;
        for (String line : heard) {
            if (line.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    public synchronized List<String> lines(String prefix) {
        List<String> lines = new ArrayList<String>();
        for (String line : heard) {
            if (line.startsWith(prefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Runs the main looper on the real clock until a line starting with prefix is heard; fails
     * with all that was heard when it is not.
     */
    public boolean runUntil(String prefix, long millis) throws InterruptedException {
        // The deadline is checked only between 50 ms slices, so the wait can overrun millis by
        // about one slice; the method always returns true or throws, letting callers wrap it in
        // assertTrue.
        long end = System.currentTimeMillis() + millis;
        while (!heard(prefix) && System.currentTimeMillis() < end) {
            runFor(50);
        }
        // Checked once more after the loop, so a line heard during the last slice still counts.
        if (!heard(prefix)) {
            throw new AssertionError("not heard: " + prefix + " in " + this);
        }
        return true;
    }

    /**
     * The screen's part: a surface view placed in the container gets its surface. Robolectric has
     * no window system that would create it.
     */
    private void showSurfaces() {
        // showing is tested before every child, so turning it false stops the pass; views skipped
        // then are still absent from mShown and get their surface on a later pass.
        for (int i = 0; showing && i < mContainer.getChildCount(); i++) {
            if (mContainer.getChildAt(i) instanceof SurfaceView && mShown.add((SurfaceView) mContainer.getChildAt(i))) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(mContainer.getChildAt(i))).getFakeSurfaceHolder();
                // The callbacks are copied first, so a callback that registers or removes another
                // does not disturb this loop.
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so even millis of zero makes one pass.
        do {
            for (HostRecorder host : sHosts) {
                host.showSurfaces();
            }
            // Main-looper tasks due within the next 25 ms of the looper's clock run here, then the
            // real sleep lets player and server threads move on; both clocks thus advance about 25
            // ms per pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
    }

    /** Writes the SDK player stand-in's video list and names it in its setting. */
    public static void videoList(String json) throws Exception {
        File list = File.createTempFile("videos", ".json");
        Files.write(list.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // A system property is JVM-wide, so the latest call decides which list is named.
        System.setProperty("kttv.video_list", list.getPath());
    }

    /** Writes the host's parameter file: name/value pairs, values given as JSON text. */
    public static void parameters(Context context, String... nameValues) throws Exception {
        org.json.JSONArray params = new org.json.JSONArray();
        // Arguments come in pairs, name then value; an odd count makes nameValues[i + 1] throw. A
        // value is stored as JSON text in a string, not parsed into an object.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
        }
        // The file goes in the context's cache directory under the name paramters.xml, replacing
        // any earlier one.
        Files.write(new File(context.getCacheDir(), "paramters.xml").toPath(), params.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a file of the stand-in server's data folder. */
    public static void data(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // Parents are made first, so path may name subfolders such as media/cloud/s0.ts.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A media playlist of count segments of seconds each, with an end when ended. */
    public static String playlist(String prefix, int count, int seconds, boolean ended) {
        // playlist("s", 2, 1, true) gives the header with target duration 1, then "#EXTINF:1.0,"
        // before s0.ts and before s1.ts, then the end tag. Without the end tag, HLS players treat
        // the list as live.
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n");
        for (int i = 0; i < count; i++) {
            m3u8.append("#EXTINF:").append(seconds).append(".0,\n").append(prefix).append(i).append(".ts\n");
        }
        return m3u8.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    /**
     * Gives the heard lines; runUntil and the tests put them in their failure messages.
     */
    @Override
    public synchronized String toString() {
        return heard.toString();
    }
}
