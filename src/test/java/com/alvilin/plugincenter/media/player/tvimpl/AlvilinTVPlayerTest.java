/*
 * Plays a direct HTTP live channel from a local server and checks that a stall ends in a reconnect
 * rather than an error. setUp writes a two-segment playlist and its segments into a temporary
 * directory and serves them on a free port. It also writes the live-TV timeout settings, and only
 * then builds the recorder that owns the player. tearDown stops the server after each test.
 */
package com.alvilin.plugincenter.media.player.tvimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The tv video views share one video thread, which Robolectric does not carry cleanly from one
 * test to the next, so each direct-channel case has a class of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AlvilinTVPlayerTest {

    private StandInServer mServer;
    private int mPort;
    private HostRecorder mHost;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        // The prefix "ch1-" and the count 2 must match the segment files written next, ch1-0.ts
        // and ch1-1.ts.
        HostRecorder.data(data, "live/ch1.m3u8", HostRecorder.playlist("ch1-", 2, 1, false));
        HostRecorder.data(data, "live/ch1-0.ts", "segment 0");
        HostRecorder.data(data, "live/ch1-1.ts", "segment 1");
        mServer = new StandInServer(data);
        // Port 0 lets the server take any free port, and the port it returns is put into the
        // channel URL.
        mPort = mServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // These settings are written before the recorder is constructed.
        HostRecorder.parameters(context, "player_timeout_config",
                "{\"livetv_prepare_timeout\":3000,\"livetv_min_block_count\":1,\"livetv_block_count\":2,\"show_buffering_threshold\":1}");
        mHost = new HostRecorder(context);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A channel URL without "carousel" plays directly; a stall shows loading and reconnects. */
    @Test
    public void directChannelPlaysAndReconnectsAfterAStall() throws Exception {
        // The source path is the playlist written under live/ in the data directory.
        mHost.player.setDataSource(new JSONObject().put("media_type", "carousel").put("source", "http://127.0.0.1:" + mPort + "/live/ch1.m3u8"));
        assertTrue(mHost.runUntil("prepared", 5000));
        assertTrue(mHost.heard("event 2"));
        assertTrue(mHost.runUntil("event 7 ", 2000));
        // two one-second segments and no new ones: the position stops, loading shows, and the source is played again
        assertTrue(mHost.runUntil("event 1", 10000));
        // Waits up to 200 rounds of 100 ms, about 20 s of run time, for the second prepare, and
        // stops early once it appears.
        for (int i = 0; i < 200 && mHost.count("prepared") < 2; i++) {
            HostRecorder.runFor(100);
        }
        // The recorder's text is the failure message. Two prepares and two url_set_to_player
        // states mean one of each for the first play and one for the replay, and the reconnect
        // must raise no error.
        assertEquals(mHost.toString(), 2, mHost.count("prepared"));
        assertEquals(2, mHost.count("state url_set_to_player"));
        assertEquals(0, mHost.count("error"));
    }
}
