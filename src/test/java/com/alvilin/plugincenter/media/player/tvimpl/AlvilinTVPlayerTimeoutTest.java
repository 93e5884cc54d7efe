/*
 * Points a carousel-type source at a loopback socket that listens but is never read or written, so
 * the playlist request gets no answer. The test then moves the main looper clock past the prepare
 * timeout. It expects the first error to be -2003 and no prepare at all.
 */
package com.alvilin.plugincenter.media.player.tvimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvilin.plugincenter.media.HostRecorder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlvilinTVPlayerTimeoutTest {

    /** A channel that never answers is reported as a prepare timeout, -2003. */
    @Test
    public void channelThatNeverAnswersTimesOut() throws Exception {
        HostRecorder host = new HostRecorder(RuntimeEnvironment.getApplication());
        // With a backlog of 10, connections queue without accept ever being called. The finally
        // block closes the socket even when an assertion fails.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        try {
            host.player.setDataSource(new JSONObject().put("media_type", "carousel").put("source", "http://127.0.0.1:" + silent.getLocalPort() + "/live/ch9.m3u8"));
            // Half a second of run time comes first, before the looper clock is moved.
            HostRecorder.runFor(500);
            // past the prepare timeout, 15 s by default, on the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // The timeout fires on the looper clock, and then the test waits up to 3000 ms for the
            // error line.
            assertTrue(host.runUntil("error", 3000));
            assertEquals("error -2003", host.lines("error").get(0));
            assertEquals(0, host.count("prepared"));
        } finally {
            silent.close();
        }
    }
}
