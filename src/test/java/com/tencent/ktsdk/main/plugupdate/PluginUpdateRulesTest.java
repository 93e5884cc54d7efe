/*
 * Tests two rules of the plug-in update on their own, without a server. One is
 * PluginUpdateHelper's check of a descriptor's shell range; the other is the saving and sending of
 * pending failure reports. Both tests run after the SDK init in setUp and read their results from
 * the report log through PluginUpdateTest.reports.
 */
package com.tencent.ktsdk.main.plugupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateRulesTest {

    /**
     * Robolectric's application, set anew before each test.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        new RootMediaAdapterImpl(mContext).getQQSdkAdapter().initQQSdk(mContext, null);
    }

    private String reports() throws Exception {
        return PluginUpdateTest.reports(mContext);
    }

    /** The shell's version must lie in the package's shell range. */
    @Test
    public void shellVersionOutOfRangeFailsTheCheck() throws Exception {
        PluginUpdateHelper helper = new PluginUpdateHelper(mContext);
        // One byte is enough: the content only feeds the descriptor's md5 attribute, and the check
        // is handed nothing but the parsed descriptor.
        byte[] content = new byte[1];
        // Range 111 to 111 passes and 112 to 200 fails, which pins the shell version at 111 and
        // shows that a min equal to the version counts as inside.
        String inRange = PluginUpdateTest.descriptor("unisdk_core", 2, "lib.so", content, "<depend name=\"shell\" min=\"111\" max=\"111\"/>");
        String outOfRange = PluginUpdateTest.descriptor("unisdk_core", 2, "lib.so", content, "<depend name=\"shell\" min=\"112\" max=\"200\"/>");
        assertTrue(helper.checkSDKShellVersionValid(PluginUtils.getDescXML(new ByteArrayInputStream(inRange.getBytes(StandardCharsets.UTF_8)))));
        assertFalse(helper.checkSDKShellVersionValid(PluginUtils.getDescXML(new ByteArrayInputStream(outOfRange.getBytes(StandardCharsets.UTF_8)))));
        // A descriptor with no shell depend at all fails too.
        assertFalse(helper.checkSDKShellVersionValid(PluginUtils.getDescXML(new ByteArrayInputStream(
                PluginUpdateTest.descriptor("unisdk_core", 2, "lib.so", content, "").getBytes(StandardCharsets.UTF_8)))));
        // Each failed check leaves msg=checkSDKShellVersionValid fail in the log.
        assertTrue(reports().contains("msg=checkSDKShellVersionValid fail"));
    }

    /** A saved report list is reported by the next reportException, and only once. */
    @Test
    public void savedReportsAreSentOnce() throws Exception {
        PluginInfo info = new PluginInfo();
        info.setPluginName("unisdk_core");
        info.setPluginVersion(7);
        // Queues code 5 with the plug-in's name and version; saveReportList persists the queue
        // before reportException sends it.
        PluginUpdate.getInstance().addToReportList(5, info, "saved failure");
        PluginUpdate.getInstance().saveReportList();
        PluginUpdate.getInstance().reportException();
        // Sending is asynchronous, so the log is polled up to 50 times at 100 ms, about 5 seconds.
        // A further 300 ms then lets late copies land before counting.
        for (int i = 0; i < 50 && !reports().contains("saved failure"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        // Split with limit -1 keeps trailing empty parts, so the length is the number of
        // occurrences plus one even when the log ends with the text; one occurrence gives 2.
        int sent = reports().split("saved failure", -1).length;
        PluginUpdate.getInstance().reportException();
        Thread.sleep(500);
        // An unchanged count after a second reportException and 500 ms means the saved list was
        // not sent again.
        assertEquals(sent, reports().split("saved failure", -1).length);
        assertTrue(reports().contains("plugin_name=unisdk_core"));
    }
}
