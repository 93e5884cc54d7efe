/*
 * Serves a live HLS channel from StandInServer, maps the program host name to it through
 * dnscache.hosts and turns the Alvilin player on in the parameter file. It then checks that a
 * carousel source is prepared from that stream, and that once the server is gone the same source
 * fails with -6001.
 */
package com.alvilin.plugincenter.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveProgramByAlvilinTest {

    /**
     * With the Alvilin player on, a live-program URL gets its stream URL from the parser and is
     * played directly; with no URL to be had it is reported as -6001.
     */
    @Test
    public void liveProgramUrlComesFromTheParser() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        // Three one-second segments and no end tag make the playlist live.
        HostRecorder.data(data, "live/sid9.m3u8", HostRecorder.playlist("sid9-", 3, 1, false));
        for (int i = 0; i < 3; i++) {
            HostRecorder.data(data, "live/sid9-" + i + ".ts", "segment " + i);
        }
        StandInServer server = new StandInServer(data);
        System.setProperty("dnscache.hosts", "tv.aiseet.atianqi.com=127.0.0.1:" + server.start(0));
        Context context = RuntimeEnvironment.getApplication();
        HostRecorder.parameters(context, "tv_player_config", "{\"use_alvilin_player\":1}");
        HostRecorder host = new HostRecorder(context);
        JSONObject live = new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/1/2/sid9\"}");

        host.player.setDataSource(live);
        assertTrue(host.runUntil("prepared", 5000));
        // The first segment was fetched exactly once, so the stream URL from the parser was
        // played.
        assertEquals(1, server.requests("/live/sid9-0.ts"));

        server.stop();
        // The same source again, now with nothing answering, must end in an error whose first line
        // is "error -6001".
        host.player.setDataSource(live);
        assertTrue(host.runUntil("error", 15000));
        assertEquals("error -6001", host.lines("error").get(0));
    }
}
