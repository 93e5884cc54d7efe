/*
 * Runs one full update over TLS against StandInServer with three offers that share the shell range
 * 100 to 200. Core asks for p2p 5 to 6, but p2p is offered at 9, while ckey asks for p2p 5 to 9,
 * which 9 meets. The test expects ckey installed and flagged, no core folder at all, and a group
 * failure in the report log. It builds its offers and reads its log through the static helpers of
 * PluginUpdateTest.
 */
package com.tencent.ktsdk.main.plugupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One update a JVM: a finished update leaves the plug-in list empty for the process. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateGroupTest {

    /**
     * Two groups: the core group is dropped for its p2p range, then the ckey group, whose
     * range p2p meets, is checked on its own and copied in as the last update of the queue.
     */
    @Test
    public void aLaterGroupIsCheckedOnItsOwnAndCopiedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new RootMediaAdapterImpl(context).getQQSdkAdapter().initQQSdk(context, null);
        // A fresh temporary folder holds only the three offers written here.
        File data = Files.createTempDirectory("standin").toFile();
        String shell = "<depend name=\"shell\" min=\"100\" max=\"200\"/>";
        PluginUpdateTest.offer(data, "unisdk_core", 3, "libPlayerCore.so", shell + "<depend name=\"unisdk_p2p\" min=\"5\" max=\"6\"/>", null);
        PluginUpdateTest.offer(data, "unisdk_p2p", 9, "libp2pproxy.so", shell, null);
        PluginUpdateTest.offer(data, "unisdk_ckey", 4, "libckeygenerator.so", shell + "<depend name=\"unisdk_p2p\" min=\"5\" max=\"9\"/>", null);
        // True only when the update called back within 30 seconds.
        assertTrue(PluginUpdateTest.update(data));

        File install = new File(context.getFilesDir(), "plugin_install");
        assertTrue(new File(install, "unisdk_ckey/libckeygenerator.so").isFile());
        assertEquals(1, new JSONObject((String) PluginUtils.getSharepreferenceMap(context).get("unisdk_ckey")).getInt("plugin_need_update"));
        // The core folder must be absent, not merely empty.
        assertFalse(new File(install, "unisdk_core").exists());
        assertTrue(PluginUpdateTest.reports(context).contains("msg=checkGroupValid fail"));
    }
}
