/*
 * Tests ProxyMediaPlayer, the wrapper the root player puts around a host player. Each test gives
 * the root player media JSON, wraps a host player through play, and checks what the wrapper
 * fetches from StandInServer and what it reports. setUp serves two ended playlists, v8 and cloud,
 * plus a plain clip, writes a video list for vq and registers HostMediaParser so that cloud
 * lookups go through it. Lines from the wrapper start with "host ", which keeps them apart from
 * the root player's own lines in the same HostRecorder.
 */
package com.alvilin.plugincenter.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.mediacenter.parser.HostMediaParser;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyMediaPlayerTest {

    private StandInServer mServer;
    private String mBase;
    private HostRecorder mHost;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        // Each playlist has two one-second segments whose bodies name their folder and index, as
        // "cloud 1".
        for (String name : new String[] {"v8", "cloud"}) {
            HostRecorder.data(data, "media/" + name + "/playlist.m3u8", HostRecorder.playlist("s", 2, 1, true));
            HostRecorder.data(data, "media/" + name + "/s0.ts", name + " 0");
            HostRecorder.data(data, "media/" + name + "/s1.ts", name + " 1");
        }
        HostRecorder.data(data, "media/clip.bin", "a whole clip");
        mServer = new StandInServer(data);
        // mBase is built on the port start returns, and every URL below starts with it.
        mBase = "http://127.0.0.1:" + mServer.start(0);
        // The list gives vq, the vid used below, a duration and a post_ad entry; the post-roll
        // check that ends the first test relies on it.
        HostRecorder.videoList("{\"vq\": {\"duration\": 6000, \"post_ad\": 1000}}");
        Context context = RuntimeEnvironment.getApplication();
        mHost = new HostRecorder(context);
        // Registered after the recorder is built, so the proxies ask this parser for cloud URLs.
        mHost.adapter.setBasicMediaParser(new HostMediaParser(context));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The host wraps one of its players and plays url through it, recording what it hears. */
    private ProxyMediaPlayer play(String url) {
        // Each call builds a new wrapper around the host player from
        // AbsMediaPlayer.getMediaPlayer(1, false).
        AbsMediaPlayer proxy = ((RootMediaPlayer) mHost.player).getMediaPlayer(AbsMediaPlayer.getMediaPlayer(1, false));
        proxy.setOnPreparedListener(new AbsMediaPlayer.OnPreparedListener() {
            public void onPrepared(AbsMediaPlayer mp) {
                mHost.add("host prepared");
            }
        });
        proxy.setOnErrorListener(new AbsMediaPlayer.OnErrorListener() {
            public boolean onError(AbsMediaPlayer mp, int what, int extra) {
                mHost.add("host error");
                return true;
            }
        });
        ((ProxyMediaPlayer) proxy).setDataSource(url);
        // prepareAsync comes after the URL; prepared or error then arrive as host lines.
        proxy.prepareAsync();
        return (ProxyMediaPlayer) proxy;
    }

    /** The wrapped player gets no ad URL, a cloud source through the parser, and a real URL. */
    @Test
    public void wrappedHostPlayerSkipsAdsAndPlaysCloudAndRealSources() throws Exception {
        // The root player must hold the vq media and its cloud source before any wrapper plays,
        // since the cloud URL the wrapper reports is that source.
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"vq\",\"qq_cid\":\"cq\","
                + "\"yunbo_sources\":[{\"definition\":3,\"source\":\"" + mBase + "/media/cloud/playlist.m3u8\"}]}"));
        assertTrue(mHost.runUntil("prepared", 5000));

        // An ad URL ends in host error, with no request reaching the server.
        play(mBase + "/media/ad.m3u8?vids=x1");
        assertTrue(mHost.runUntil("host error", 3000));
        assertEquals(0, mServer.requests("/media/ad.m3u8"));

        // vq's origin URL is replaced by the cloud playlist: the wrapper prepares, reports that
        // cloud URL, and never asks for the origin.
        ProxyMediaPlayer cloud = play(mBase + "/media/vq/origin.m3u8");
        assertTrue(mHost.runUntil("host prepared", 3000));
        assertEquals(mBase + "/media/cloud/playlist.m3u8", cloud.getCloudUrl());
        assertEquals(0, mServer.requests("/media/vq/origin.m3u8"));
        cloud.release();

        String real = mBase + "/media/v8/playlist.m3u8?sdtfrom=8057&vids=x1";
        // A URL that is neither an ad nor vq's origin is played as given.
        play(real);
        HostRecorder.runFor(1500);
        // Two host prepared lines, the cloud wrapper's and this one; the ad wrapper only errored.
        assertEquals(mHost.toString(), 2, mHost.count("host prepared"));
        // The parsed-URL report is looked for among Robolectric's captured logs for the
        // AbsMediaPlayer tag.
        assertTrue(ShadowLog.getLogsForTag("AbsMediaPlayer").toString().contains("event_type=url_source_parsed"));
        // the video player heard the URL: its post-roll ad reports name it
        assertTrue(mHost.runUntil("state advertise_status " + real, 8000));
    }

    /** A wrapped player released while its cloud URL is looked up plays nothing. */
    @Test
    public void releaseDuringTheCloudLookupPlaysNothing() throws Exception {
        // lookup opens when the parser is entered; released holds the parser, for at most five
        // seconds, until the wrapper has been released.
        final CountDownLatch lookup = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        Context context = RuntimeEnvironment.getApplication();
        mHost.adapter.setBasicMediaParser(new HostMediaParser(context) {
            @Override
            public JSONObject executeTaskSync(String target, JSONObject args) {
                lookup.countDown();
                try {
                    released.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so it is not lost.
                    Thread.currentThread().interrupt();
                }
                return super.executeTaskSync(target, args);
            }
        });
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"vq\",\"qq_cid\":\"cq\","
                + "\"yunbo_sources\":[{\"definition\":3,\"source\":\"" + mBase + "/media/cloud/playlist.m3u8\"}]}"));
        ProxyMediaPlayer cloud = play(mBase + "/media/vq/origin.m3u8");
        // The release happens while the lookup is blocked; only then is the lookup let finish.
        assertTrue(lookup.await(5, TimeUnit.SECONDS));
        cloud.release();
        released.countDown();
        HostRecorder.runFor(1000);
        // After a second of running, the cloud playlist was never fetched and nothing was
        // prepared.
        assertEquals(0, mServer.requests("/media/cloud/playlist.m3u8"));
        assertEquals(0, mHost.count("host prepared"));
    }

    /** When the host caches, the wrapped player plays the caching server's copy, of the cloud URL for a cloud source. */
    @Test
    public void wrappedHostPlayerPlaysTheCachedCopy() throws Exception {
        // Caching is turned on through a system property and cleared in finally, so later tests
        // run without it.
        System.setProperty("mediacenter.support_cache", "true");
        try {
            // a loopback address is never cached, so the server is named as localhost here
            String base = mBase.replace("127.0.0.1", "localhost");
            mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"vq\",\"qq_cid\":\"cq\","
                    + "\"yunbo_sources\":[{\"definition\":3,\"source\":\"" + base + "/media/cloud/playlist.m3u8\"}]}"));
            // A plain clip is fetched once, through the caching server.
            play(base + "/media/clip.bin?guid=g");
            assertTrue(mHost.runUntil("host prepared", 3000));
            assertEquals(1, mServer.requests("/media/clip.bin"));

            play(base + "/media/vq/origin.m3u8");
            // Waits up to 30 slices of 100 ms for the second prepare.
            for (int i = 0; i < 30 && mHost.count("host prepared") < 2; i++) {
                HostRecorder.runFor(100);
            }
            assertEquals(mHost.toString(), 2, mHost.count("host prepared"));
            // The cloud playlist, not the origin, was fetched exactly once.
            assertEquals(1, mServer.requests("/media/cloud/playlist.m3u8"));
            assertEquals(0, mServer.requests("/media/vq/origin.m3u8"));
        } finally {
            System.clearProperty("mediacenter.support_cache");
        }
    }
}
