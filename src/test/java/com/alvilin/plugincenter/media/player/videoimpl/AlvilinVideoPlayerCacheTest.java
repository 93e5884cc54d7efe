package com.alvilin.plugincenter.media.player.videoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.file.Files;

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
public class AlvilinVideoPlayerCacheTest {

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
        HostRecorder.data(data, "media/clip.bin", "a whole clip");
        mServer = new StandInServer(data);
        mPort = mServer.start(0);
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private JSONObject video(String path) throws Exception {
        return new JSONObject().put("media_type", "video").put("play_url_list", new JSONArray().put("http://127.0.0.1:" + mPort + path));
    }

    /**
     * J7: when the plug-in caches, the caching server's copy is played. A class of its own: the
     * video views share one video thread, which Robolectric does not carry cleanly from one test
     * to the next.
     */
    @Test
    public void cachedCopyIsPlayedWhenCachingIsSupported() throws Exception {
        System.setProperty("mediacenter.file_duration_ms", "2000");
        HostRecorder.parameters(mContext, "alvilin_player_config", "{\"use_alvilin_player\":1}", "support_cache", "1");
        HostRecorder host = new HostRecorder(mContext);
        host.player.setDataSource(video("/media/clip.bin"));
        assertTrue(host.runUntil("completion", 8000));
        assertEquals(1, mServer.requests("/media/clip.bin"));
        assertEquals(0, host.count("error"));
    }
}
