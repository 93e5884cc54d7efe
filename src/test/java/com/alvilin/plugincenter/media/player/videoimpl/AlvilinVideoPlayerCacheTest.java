/*
 * Serves a closed two-segment playlist from a local server and turns on both the plug-in player
 * and caching in the host's parameters. It plays the URL through play_url_list until completion
 * and then counts the server's requests. One request each for the playlist and the last segment
 * shows that the player played the caching server's copy.
 */
package com.alvilin.plugincenter.media.player.videoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * A class of its own: the video views share one video thread, which Robolectric does not carry
 * cleanly from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AlvilinVideoPlayerCacheTest {

    /** When the plug-in caches, the caching server's copy of a playlist is played. */
    @Test
    public void cachedCopyIsPlayedWhenCachingIsSupported() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        HostRecorder.data(data, "media/playlist.m3u8", HostRecorder.playlist("s", 2, 1, true));
        HostRecorder.data(data, "media/s0.ts", "segment 0");
        HostRecorder.data(data, "media/s1.ts", "segment 1");
        StandInServer server = new StandInServer(data);
        // Port 0 picks a free port, and the URL points at media/playlist.m3u8 as written above.
        String url = "http://127.0.0.1:" + server.start(0) + "/media/playlist.m3u8";
        // The finally block stops the server even when an assertion fails.
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The parameters are given as key and value pairs: alvilin_player_config turns the
            // player on, and support_cache is set to 1.
            HostRecorder.parameters(context, "alvilin_player_config", "{\"use_alvilin_player\":1}", "support_cache", "1");
            HostRecorder host = new HostRecorder(context);
            host.player.setDataSource(new JSONObject().put("media_type", "video").put("play_url_list", new JSONArray().put(url)));
            assertTrue(host.runUntil("completion", 8000));
            // The counts are exact, so any repeated fetch of the playlist or of s1.ts fails the
            // test.
            assertEquals(1, server.requests("/media/playlist.m3u8"));
            assertEquals(1, server.requests("/media/s1.ts"));
            assertEquals(0, host.count("error"));
        } finally {
            server.stop();
        }
    }
}
