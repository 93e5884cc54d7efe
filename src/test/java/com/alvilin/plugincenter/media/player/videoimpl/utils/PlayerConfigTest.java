/*
 * Writes the host's parameter file with five settings, has PlayerConfig read it, and checks each
 * derived value. It then deletes the file and reads again, checking that every setting falls back.
 * Each check follows a call to readConfigsFromLocalFile, and the second read replaces everything
 * the first one set.
 */
package com.alvilin.plugincenter.media.player.videoimpl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.HostRecorder;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {

    /** The host's parameter file sets definitions, ads, seek restarts, the player and webox devices. */
    @Test
    public void parameterFileChangesThePlayerSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's device model is "robolectric"
        HostRecorder.parameters(context,
                "qq_definitions_map", "{\"3\":\"hd\",\"1\":\"bogus\"}",
                "ad_play_config", "{\"open_ad\":1,\"keep_ad_programs\":[\"c1\"]}",
                "seek_disable_devices", "tv9,robo",
                "alvilin_player_config", "{\"use_alvilin_player\":0,\"force_use_alvilin_player_devices\":[\"lectric\"]}",
                "webox_device_name", "box,robolectric");
        PlayerConfig.readConfigsFromLocalFile(context);

        // A source with a vid uses the definition map. A source whose origin_content has
        // yunbo_sources is checked against it.
        JSONObject video = new JSONObject("{\"qq_vid\":\"v\"}");
        JSONObject cloud = new JSONObject("{\"origin_content\":{\"yunbo_sources\":[{\"definition\":3}]}}");
        assertEquals("hd", PlayerConfig.definition2String(video, 3));
        // The file maps 3 to hd. It maps 1 to bogus, yet sd comes back. The cloud source gives shd
        // for 3.
        assertEquals("sd", PlayerConfig.definition2String(video, 1));
        assertEquals("shd", PlayerConfig.definition2String(cloud, 3));
        assertEquals(1, PlayerConfig.getAdConfig().optInt("open_ad"));
        // The partial name "robo" in seek_disable_devices matches the model "robolectric", so a
        // restart is needed for 1 but not for 0.
        assertTrue(PlayerConfig.seekNeedRestart(1));
        assertFalse(PlayerConfig.seekNeedRestart(0));
        // This is true although use_alvilin_player is 0, because the force list holds "lectric",
        // part of the model name.
        assertTrue(PlayerConfig.useAlvilinPlayer());
        assertTrue(PlayerConfig.isWeboxDevice());

        // without the file every setting falls back
        new File(context.getCacheDir(), "paramters.xml").delete();
        // With paramters.xml gone from the cache directory, the map no longer applies, so 3 gives
        // shd even for a vid source.
        PlayerConfig.readConfigsFromLocalFile(context);
        assertEquals("shd", PlayerConfig.definition2String(video, 3));
        assertNull(PlayerConfig.getAdConfig());
        assertFalse(PlayerConfig.seekNeedRestart(1));
        assertFalse(PlayerConfig.useAlvilinPlayer());
        assertFalse(PlayerConfig.isWeboxDevice());
    }
}
