/*
 * Exercises the recorder's player on on-demand, failing and live sources declared through
 * videoList. va lasts 7000 ms with a 2000 ms pre-roll, vb lasts 5000 ms, vslow lasts 5000 ms with
 * a 60000 ms prepare delay, and live1 has a duration of 0. setUp declares these before it builds
 * the recorder. Each test sets a JSON source and reads back the recorder's lines for ads, header,
 * positions, tailer, states and errors.
 */
package com.alvilin.plugincenter.media.player.videoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QQVideoPlayerTest {

    private HostRecorder mHost;

    @Before
    public void setUp() throws Exception {
        HostRecorder.videoList("{\"va\": {\"duration\": 7000, \"pre_ad\": 2000},"
                + " \"vb\": {\"duration\": 5000},"
                + " \"vslow\": {\"duration\": 5000, \"prepare_delay\": 60000},"
                + " \"live1\": {\"duration\": 0}}");
        mHost = new HostRecorder(RuntimeEnvironment.getApplication());
    }

    /** An on-demand video plays its pre-roll, then from the header, pauses, resumes and ends. */
    @Test
    public void videoPlaysAdThenFromHeaderToCompletion() throws Exception {
        // The history position of 1000 lies inside the 2000 ms header. Even so, the first position
        // must be at least 2000.
        mHost.player.setHistoryPlayPosition(1000);
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"va\",\"qq_cid\":\"ca\",\"qq_header\":2}"));
        assertTrue(mHost.runUntil("prepared", 8000));
        // The first ad line must be "ad 2" and the last must be "ad -1".
        List<String> ads = mHost.lines("ad ");
        assertEquals(mHost.toString(), "ad 2", ads.get(0));
        assertEquals("ad -1", ads.get(ads.size() - 1));
        // A header value of 2 is reported as 2000, seconds given as milliseconds.
        assertTrue(mHost.heard("header 2000"));
        assertEquals(7000, mHost.player.getDuration());

        assertTrue(mHost.runUntil("position ", 5000));
        String first = mHost.lines("position ").get(0);
        // substring(9, ...) skips the nine characters of "position ". The line must end in /7000,
        // the video's duration.
        assertTrue(first, Integer.parseInt(first.substring(9, first.indexOf('/'))) >= 2000 && first.endsWith("/7000"));
        mHost.player.pause();
        HostRecorder.runFor(1500);
        assertTrue(mHost.player.isPaused());
        // No new position lines may appear during a further 1.5 s of pause.
        int positions = mHost.count("position ");
        HostRecorder.runFor(1500);
        assertEquals(positions, mHost.count("position "));

        mHost.player.start();
        // Switching definition after resuming prepares the video again, which is why two prepared
        // lines are expected.
        mHost.player.switchToDefinition(2);
        assertTrue(mHost.runUntil("completion", 10000));
        assertEquals(2, mHost.count("prepared"));
        assertTrue(mHost.heard("state url_set_to_player") && mHost.heard("state url_pre_ad_prepared")
                && mHost.heard("state launch") && mHost.heard("state pause"));
    }

    /** With a tailer set, the end of the video is reported as reaching the tailer. */
    @Test
    public void tailerIsReportedInsteadOfCompletion() throws Exception {
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"vb\",\"qq_cid\":\"cb\",\"qq_tailer\":2}"));
        assertTrue(mHost.runUntil("tailer ", 8000));
        String tailer = mHost.lines("tailer ").get(0);
        // The number after "tailer " is the position in milliseconds.
        long position = Long.parseLong(tailer.substring("tailer ".length()));
        // The last position polled (once a second) before the tailer at 2000 ms.
        assertTrue(tailer, position > 0 && position <= 2000);
        assertEquals(0, mHost.count("completion"));
    }

    /** An unknown vid and a prepare that never comes both reach the host as -2005. */
    @Test
    public void unknownVidAndPrepareTimeoutReportMinus2005() throws Exception {
        // "nope" is not declared in videoList.
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"nope\",\"qq_cid\":\"c\"}"));
        assertTrue(mHost.runUntil("error", 3000));
        assertEquals("error -2005", mHost.lines("error").get(0));

        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"vslow\",\"qq_cid\":\"c\"}"));
        HostRecorder.runFor(200);
        // 16 s on the looper clock is far short of vslow's 60000 ms delay, so only the prepare
        // timeout can produce the error.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        // The count of 2 includes the earlier error for "nope".
        assertEquals(mHost.toString(), 2, mHost.count("error -2005"));
        assertEquals(0, mHost.count("prepared"));
    }

    /** A live program opens its sid as a live stream. */
    @Test
    public void liveProgramPlaysItsSid() throws Exception {
        // live1 is the zero-duration entry from videoList.
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"live_program\",\"sid\":\"live1\"}"));
        assertTrue(mHost.runUntil("prepared", 5000));
        // Another 2.5 s without a completion shows that a zero duration is not taken as an ended
        // video.
        HostRecorder.runFor(2500);
        assertEquals(0, mHost.count("completion"));
        assertEquals(0, mHost.count("error"));
    }
}
