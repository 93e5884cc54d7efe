/*
 * Builds the root adapter's basic player on the Robolectric application context and records each
 * error code the player passes to the error listener. It then feeds the player three sources in a
 * row: no source, an audio source with nothing to play, and a carousel URL. The listener is set
 * before any source so that every report is captured.
 */
package com.alvilin.plugincenter.media.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaPlayer;

import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootMediaPlayerTest {

    /** Sources the root player cannot place reach the host as errors. */
    @Test
    public void reportsBadSourcesToTheHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BasicMediaPlayer player = new RootMediaAdapterImpl(context).getBasicMediaPlayer(context);
        final List<Integer> errors = new ArrayList<Integer>();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errors.add(what);
                // Returning true marks the error as handled. Under MediaPlayer's listener
                // contract, this keeps a completion callback from following it.
                return true;
            }
        });

        player.setDataSource(null);
        player.setDataSource(new JSONObject("{\"media_type\":\"audio\"}"));
        // Split on '/', this URL has five parts: "tv:", an empty part, "carousel", "100" and "hd".
        player.setDataSource(new JSONObject("{\"media_type\":\"carousel\",\"source\":\"tv://carousel/100/hd\"}"));

        // One code per call, in call order: the null source, then the audio object, then the
        // carousel URL.
        assertEquals(Arrays.asList(-2002, -2006, -2001), errors);
    }
}
