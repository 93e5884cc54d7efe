/*
 * Plays a six-second HLS video of six one-second segments from a local server with the plug-in
 * player turned on. It walks the video through a history start, pause, seek and completion. setUp
 * writes the playlist and segments s0.ts to s5.ts, starts the server and keeps the context. The
 * test writes the player parameter itself before it builds the recorder.
 */
package com.alvilin.plugincenter.media.player.videoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlvilinVideoPlayerTest {

    private StandInServer mServer;
    private int mPort;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        HostRecorder.data(data, "media/v7/playlist.m3u8", HostRecorder.playlist("s", 6, 1, true));
        for (int i = 0; i < 6; i++) {
            HostRecorder.data(data, "media/v7/s" + i + ".ts", "segment " + i);
        }
        mServer = new StandInServer(data);
        mPort = mServer.start(0);
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Wraps one loopback URL on the server's port into a play_url_list with a single entry.
     */
    private JSONObject video(String path) throws Exception {
        return new JSONObject().put("media_type", "video").put("play_url_list", new JSONArray().put("http://127.0.0.1:" + mPort + path));
    }

    /**
     * Reads the millisecond value between the "position " prefix and the slash, so "position
     * 2350/6000" gives 2350.
     */
    private static int position(String line) {
        return Integer.parseInt(line.substring("position ".length(), line.indexOf('/')));
    }

    /**
     * With the Alvilin player on, a play_url_list video plays from its history position, for
     * a host that sets no buffering listener and shows the view only after the source is set.
     */
    @Test
    public void playUrlListVideoPlaysPausesSeeksAndCompletes() throws Exception {
        HostRecorder.parameters(mContext, "alvilin_player_config", "{\"use_alvilin_player\":1}");
        HostRecorder host = new HostRecorder(mContext);
        // With no buffering listener set, playback must still go ahead.
        host.player.setOnBufferingUpdateListener(null);
        // The start point of 2000 ms is checked later against the first reported position.
        host.player.setHistoryPlayPosition(2000);
        // The view stays hidden for the first second after setDataSource and is shown again before
        // the wait for prepared.
        host.showing = false;
        host.player.setDataSource(video("/media/v7/playlist.m3u8"));
        HostRecorder.runFor(1000);
        host.showing = true;
        assertTrue(host.runUntil("prepared", 5000));
        assertTrue(host.runUntil("position ", 3000));
        // A first position of at least 2000 shows that the history position was applied. A
        // duration of 6000 is six one-second segments.
        assertTrue(host.toString(), position(host.lines("position ").get(0)) >= 2000);
        assertEquals(6000, host.player.getDuration());

        host.player.pause();
        // After 1.2 s the pause has taken hold. A further 1.2 s with the same position shows that
        // playback stopped.
        HostRecorder.runFor(1200);
        assertTrue(host.player.isPaused());
        int paused = (int) host.player.getCurrentPosition();
        HostRecorder.runFor(1200);
        assertEquals(paused, host.player.getCurrentPosition());

        // The seek target of 1000 lies below the paused position, which is at least 2000. Any
        // later position under the paused one therefore proves the seek.
        host.player.seekTo(1000);
        host.player.start();
        assertTrue(host.runUntil("completion", 10000));
        List<String> positions = host.lines("position ");
        boolean sought = false;
        for (String line : positions) {
            sought |= position(line) < paused;
        }
        assertTrue(positions.toString(), sought);
        assertEquals(0, host.count("error"));
        // A request for s5.ts shows that playback reached the last segment.
        assertTrue(mServer.requests("/media/v7/s5.ts") > 0);
    }
}
