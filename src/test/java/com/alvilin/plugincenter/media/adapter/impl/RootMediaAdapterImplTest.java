/*
 * Checks what RootMediaAdapterImpl hands out: one root player per adapter, one SDK adapter, and a
 * proxy built from the root player that sends its cloud lookup to the parser the host registered.
 * The lookup carries the cloud source from the root player's media JSON and the proxy's own URL.
 */
package com.alvilin.plugincenter.media.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.media.parser.BasicMediaParser;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.ProxyMediaPlayer;
import com.alvilin.plugincenter.media.player.RootMediaPlayer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootMediaAdapterImplTest {

    /** One root player, one SDK adapter, and the host's parser is the one the proxy asks. */
    @Test
    public void handsOutOnePlayerOneSdkAdapterAndTheRegisteredParser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RootMediaAdapterImpl adapter = new RootMediaAdapterImpl(context);

        BasicMediaPlayer player = adapter.getBasicMediaPlayer(context);
        assertTrue(player instanceof RootMediaPlayer);
        // A second call returns the same player, not a new one.
        assertSame(player, adapter.getBasicMediaPlayer(context));
        assertTrue(adapter.getQQSdkAdapter() instanceof TencentSdkAdapterImpl);
        assertSame(adapter.getQQSdkAdapter(), adapter.getQQSdkAdapter());

        // Capacity 4 is ample, since the test reads only the first lookup.
        final BlockingQueue<JSONObject> asked = new ArrayBlockingQueue<JSONObject>(4);
        adapter.setBasicMediaParser(new BasicMediaParser(context) {
            public void parseMediaAsync(JSONObject media) {
            }

            public JSONObject parseMediaSync(JSONObject media) {
                return null;
            }

            public void release() {
            }

            public void stopAsyncTasks() {
            }

            // Only the arguments are recorded; null comes back, and the test checks nothing but
            // the arguments.
            @Override
            public JSONObject executeTaskSync(String target, JSONObject args) {
                asked.add(args);
                return null;
            }
        });
        player.setDataSource(new JSONObject("{\"media_type\":\"video\",\"qq_vid\":\"v1\","
                + "\"yunbo_sources\":[{\"definition\":3,\"source\":\"http://cloud.example/v1\"}]}"));
        // The root player wraps the host player from AbsMediaPlayer.getMediaPlayer(1, false) in a
        // ProxyMediaPlayer tied to the media set just above.
        ProxyMediaPlayer proxy = (ProxyMediaPlayer) ((RootMediaPlayer) player).getMediaPlayer(AbsMediaPlayer.getMediaPlayer(1, false));
        proxy.setDataSource("http://origin.example/v1.mp4");

        // poll waits up to five seconds and gives null when nothing came, which makes getString
        // below fail the test.
        JSONObject args = asked.poll(5, TimeUnit.SECONDS);
        // The cloud source is the yunbo source given to the root player; play_url is the URL set
        // on the proxy.
        assertEquals("http://cloud.example/v1", args.getString("cloud_source"));
        assertEquals("http://origin.example/v1.mp4", args.getString("play_url"));
        proxy.release();
    }
}
