/*
 * Drives carousel channels whose play bill is served as JSON from a local server. setUp writes the
 * bill for channel 7 and maps the carousel host name to that server. It also declares the videos
 * the player can open and then builds the recorder. The tests cover following a channel from one
 * program to the next, replaying when the bill is unchanged and when the server is gone, a channel
 * with no bill, a video that replaces a pending channel, and the six-part sid form.
 */
package com.alvilin.plugincenter.media.player.tvimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QQTVPlayerTest {

    private StandInServer mServer;
    private HostRecorder mHost;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        new File(data, "channels").mkdirs();
        // Program A starts 4 s before now and lasts 40 s, so it ends at -4 + 40 = 36. That is
        // exactly where program B starts.
        Files.write(new File(data, "channels/7.json").toPath(), ("{\"data\": ["
                + "{\"site\":\"qq\",\"qq_cid\":\"c7\",\"qq_vid\":\"pa\",\"title\":\"Title A\",\"start_offset\":-4,\"duration\":40},"
                + "{\"site\":\"qq\",\"qq_cid\":\"c7\",\"qq_vid\":\"pb\",\"title\":\"Title B\",\"start_offset\":36,\"duration\":40}]}")
                .getBytes(StandardCharsets.UTF_8));
        mServer = new StandInServer(data);
        // The property maps the name to the loopback address and the server's port, in
        // host=address:port form.
        System.setProperty("dnscache.hosts", "carousel.tvservice.example=127.0.0.1:" + mServer.start(0));
        // Video pa lasts 8000 ms and has a logo box, which later comes back as an event 5 line.
        // Video pb lasts 30000 ms, and live1 has a duration of 0.
        HostRecorder.videoList("{\"pa\": {\"duration\": 8000, \"logo\": {\"x\": 10, \"y\": 20, \"w\": 30, \"h\": 40}},"
                + " \"pb\": {\"duration\": 30000}, \"live1\": {\"duration\": 0}}");
        mHost = new HostRecorder(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Strips a leading "hh:mm " time from current_program, so "09:30 Title A" becomes "Title A". A
     * null guide gives null rather than an exception, which the tests expecting no guide rely on.
     */
    private static String epgTitle(JSONObject epg) {
        return epg == null ? null : epg.optString("current_program").replaceAll("^\\d\\d:\\d\\d ", "");
    }

    /** A channel plays its current program, then the next one, and keeps its play bill. */
    @Test
    public void carouselPlaysTheCurrentProgramThenTheNext() throws Exception {
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/7\"}"));
        assertTrue(mHost.runUntil("prepared", 5000));
        assertTrue(mHost.heard("event 2"));
        // The logo from videoList must arrive within 1000 ms, with "show":1 added after its four
        // box values.
        assertTrue(mHost.runUntil("event 5 {\"x\":10,\"y\":20,\"w\":30,\"h\":40,\"show\":1}", 1000));
        JSONObject epg = mHost.player.getEpg();
        assertEquals("Title A", epgTitle(epg));
        // Only the end of next_program is checked, since the title follows a prefix there.
        assertTrue(epg.toString(), epg.getString("next_program").endsWith(" Title B"));

        // the program's video (8 s, opened 4 s in) asks for the next program, then plays it
        assertTrue(mHost.runUntil("info 36", 5000));
        assertTrue(mHost.runUntil("info 38", 8000));
        assertEquals(0, mHost.count("error"));

        // unchanged since the last answer (304), and then with the server gone, the play bill
        // saved from the last answer is played
        for (int plays = 2; plays <= 3; plays++) {
            if (plays == 3) {
                mServer.stop();
            }
            mHost.player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/7\"}"));
            // Each pass waits up to 50 rounds of 100 ms, about 5 s. The prepare count is
            // cumulative, so it reaches 2 on the first replay and 3 on the offline one.
            for (int i = 0; i < 50 && mHost.count("prepared") < plays; i++) {
                HostRecorder.runFor(100);
            }
            assertEquals(plays, mHost.count("prepared"));
        }
        assertEquals(0, mHost.count("error"));
        mHost.player.stop();
    }

    /** A channel with no play bill, served or saved, is reported as -6001. */
    @Test
    public void channelWithoutPlayBillReportsMinus6001() throws Exception {
        // setUp writes only channels/7.json, so no bill is served for channel 8.
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/8\"}"));
        assertTrue(mHost.runUntil("error", 5000));
        assertEquals("error -6001", mHost.lines("error").get(0));
    }

    /** A video set while the channel is still looked up plays, and the channel does not. */
    @Test
    public void videoSetDuringTheChannelLookupStays() throws Exception {
        // The video is set immediately after the channel, with no run time in between, so the
        // channel lookup is still pending when it is replaced.
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/7\"}"));
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"pb\",\"qq_cid\":\"c7\"}"));
        assertTrue(mHost.runUntil("prepared", 5000));
        // Two more seconds give a late channel answer time to arrive. It must neither set a guide
        // nor cause a second prepare.
        HostRecorder.runFor(2000);
        assertEquals(null, mHost.player.getEpg());
        assertEquals(1, mHost.count("prepared"));
    }

    /** A carousel URL of six parts opens its sid live. */
    @Test
    public void sixPartCarouselUrlOpensTheSidLive() throws Exception {
        // Split on '/', this URL has six parts: "tv:", an empty part, "carousel", "7", "2" and
        // "live1". live1 is the zero-duration entry from videoList.
        mHost.player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/7/2/live1\"}"));
        assertTrue(mHost.runUntil("prepared", 5000));
        assertTrue(mHost.heard("event 2"));
        assertEquals(null, mHost.player.getEpg());
        // Two more seconds without an error show that a zero duration neither ends nor fails the
        // stream.
        HostRecorder.runFor(2000);
        assertEquals(0, mHost.count("error"));
    }
}
