/*
 * Plays a carousel channel end to end through the local proxy, with use_alvilin_player set to 1
 * under tv_player_config. A local server serves two programs' playlists and segments, a logo, and
 * the bill for channel 7, and the second program also lists a cloud source. The test checks the
 * first title and logo, then waits for the switch to the second program. It verifies that the
 * second program's segments were cached and that its cloud playlist, not its media one, was
 * fetched. Finally, stop must reset the guide, and release must shut the proxy and empty the
 * cache.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.alvilin.mediacenter.parser.HostMediaParser;
import com.alvilin.plugincenter.media.HostRecorder;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy.ProxyServer;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CarouselServiceTest {

    private StandInServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Drops a leading "hh:mm " time from current_program. Unlike the other helpers, it needs a
     * non-null guide.
     */
    private static String title(JSONObject epg) {
        return epg.optString("current_program").replaceAll("^\\d\\d:\\d\\d ", "");
    }

    /**
     * The two places segments may be cached: the app's private tscache directory, which getDir
     * creates, and a tscache folder under the package's directory on external storage.
     */
    private static File[] cacheDirs(Context context) {
        return new File[] {context.getDir("tscache", 0),
                new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/tscache")};
    }

    /**
     * Counts .m2ts files across both directories. dir.list() returns null for a missing directory,
     * and that counts as zero.
     */
    private static int cachedSegments(Context context) {
        int count = 0;
        for (File dir : cacheDirs(context)) {
            String[] names = dir.list();
            for (String name : names == null ? new String[0] : names) {
                count += name.endsWith(".m2ts") ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Returns true when a loopback connection to the proxy's port succeeds. Any exception, such as
     * a refused connection after release, returns false.
     */
    private static boolean proxyAnswers() {
        try {
            new Socket(InetAddress.getLoopbackAddress(), ProxyServer.getInstance().getPort()).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With the Alvilin player on, a channel plays through the local proxy: the host player
     * reads its playlist and segments, the next program follows from its cloud source, which the
     * host's parser turns into a URL, and release drops it all.
     */
    @Test
    public void channelPlaysThroughTheLocalProxy() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        // Each of the three folders gets an eight-segment playlist of one-second segments, s0.ts
        // to s7.ts. Each segment's body names its folder and index, so every file served is
        // distinct.
        for (String vid : new String[] {"media/vidA0000001", "media/vidB0000001", "cloud/vidB0000001"}) {
            HostRecorder.data(data, vid + "/playlist.m3u8", HostRecorder.playlist("s", 8, 1, true));
            for (int i = 0; i < 8; i++) {
                HostRecorder.data(data, vid + "/s" + i + ".ts", vid + " segment " + i);
            }
        }
        HostRecorder.data(data, "media/vidA0000001/logo.json", "{\"x\":1,\"y\":2,\"w\":3,\"h\":4}");
        mServer = new StandInServer(data);
        int port = mServer.start(0);
        // The bill is written after start because the cloud source URL for B needs the port. A
        // runs from 20 to 60 and B from 60, that is 20 + 40.
        HostRecorder.data(data, "channels/7.json", "{\"data\": ["
                + "{\"site\":\"qq\",\"qq_cid\":\"c7\",\"qq_vid\":\"vidA0000001\",\"title\":\"Title A\",\"start_offset\":20,\"duration\":40},"
                + "{\"site\":\"qq\",\"qq_cid\":\"c7\",\"qq_vid\":\"vidB0000001\",\"title\":\"Title B\",\"start_offset\":60,\"duration\":40,"
                + "\"yunbo_source\":[{\"definition\":3,\"source\":\"http://127.0.0.1:" + port + "/cloud/vidB0000001/playlist.m3u8\"}]}]}");
        // Both names in the property map to the same local server.
        System.setProperty("dnscache.hosts", "carousel.tvservice.example=127.0.0.1:" + port + ",vv.play.aiseet.atianqi.com=127.0.0.1:" + port);
        Context context = RuntimeEnvironment.getApplication();
        for (File dir : cacheDirs(context)) {
            // the device's free space, which the segment cache checks
            ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        }
        // This turns on the path through the local proxy for channels.
        HostRecorder.parameters(context, "tv_player_config", "{\"use_alvilin_player\":1}");
        HostRecorder host = new HostRecorder(context);
        // The host's parser is set on the adapter before the source, because it turns B's cloud
        // source into a URL.
        host.adapter.setBasicMediaParser(new HostMediaParser(context));

        host.player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/7\"}"));
        assertTrue(host.runUntil("prepared", 8000));
        // The first event 4 line must contain Title A followed by a closing quote.
        assertTrue(host.toString(), host.lines("event 4 ").get(0).contains("Title A\""));
        assertTrue(host.runUntil("event 5 {\"x\":1,\"y\":2,\"w\":3,\"h\":4}", 2000));
        assertEquals("Title A", title(host.player.getEpg()));

        // eight one-second segments of A, then B's, which are fetched and cached ahead
        for (int i = 0; i < 200 && !"Title B".equals(title(host.player.getEpg())); i++) {
            HostRecorder.runFor(100);
        }
        // Up to 200 rounds of 100 ms, about 20 s, allow the eight seconds of A to pass and the
        // guide to turn to Title B.
        assertEquals(host.toString(), "Title B", title(host.player.getEpg()));
        assertTrue(cachedSegments(context) > 0);
        // B was reached through its cloud playlist and never through media/vidB0000001, so the
        // cloud source takes precedence over the vid path.
        assertTrue(mServer.requests("/cloud/vidB0000001/playlist.m3u8") > 0);
        assertEquals(0, mServer.requests("/media/vidB0000001/playlist.m3u8"));
        assertEquals(host.toString(), 0, host.count("error"));

        host.player.stop();
        HostRecorder.runFor(200);
        // After stop, current_program starts with the fixed text checked here instead of a program
        // title.
        assertTrue(host.player.getEpg().toString(), host.player.getEpg().getString("current_program").startsWith("获取"));
        host.player.release();
        HostRecorder.runFor(200);
        // release must leave the proxy port refusing connections and no .m2ts files in either
        // cache directory.
        assertFalse(proxyAnswers());
        assertEquals(0, cachedSegments(context));
    }
}
