/*
 * Checks, under Robolectric, how the SDK init resolves its native modules across two runs. After a
 * first init gives the core plug-in a current folder, a real shared library is copied there as
 * libPlayerCore.so, ModuleUpdateListenerImpl is asked for module paths, and a second init is run.
 * The outcome is read back from two places: the shared-preference map, whose per-plug-in value is
 * a JSON string, and plugin_upgrade_report.log in the app's files folder.
 */
package com.tencent.ktsdk.main.plugupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoadTest {

    /**
     * The SDK init loads its native modules through the shell: one placed in the plug-in's
     * folder loads from there, a missing one falls back to the system copy and is reported.
     */
    @Test
    public void playerSdkInitLoadsModulesThroughTheShell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RootMediaAdapterImpl adapter = new RootMediaAdapterImpl(context);
        adapter.getQQSdkAdapter().initQQSdk(context, null);
        // The first init must run before this lookup, because the core plug-in's folder is taken
        // from the state that init leaves.
        File coreDir = new File(PluginUpdate.getInstance().getPluginInfo("unisdk_core").getPluginCurrentDir());
        coreDir.mkdirs();
        File core = new File(coreDir, "libPlayerCore.so");
        // Files.copy throws NoSuchFileException when java.home has no lib/libzip.so, and
        // FileAlreadyExistsException when the target already exists. The test therefore needs a
        // JDK laid out with lib/libzip.so and a files folder without that copy.
        Files.copy(new File(System.getProperty("java.home"), "lib/libzip.so").toPath(), core.toPath());

        ModuleUpdateListenerImpl modules = new ModuleUpdateListenerImpl();
        // The same path is expected by module name and with a null module, where only the file
        // name can match; a module whose file was never placed gives null.
        assertEquals(core.getPath(), modules.GetUpdateFilePath("player_core", "libPlayerCore.so"));
        assertEquals(core.getPath(), modules.GetUpdateFilePath(null, "libPlayerCore.so"));
        assertNull(modules.GetUpdateFilePath("p2p", "libp2pproxy.so"));

        // This second init meets the copied core library and the still missing p2p one.
        adapter.getQQSdkAdapter().initQQSdk(context, null);

        // Each plug-in's values are stored as one JSON string keyed by plug-in name, hence the
        // cast and the reparse.
        JSONObject coreValues = new JSONObject((String) PluginUtils.getSharepreferenceMap(context).get("unisdk_core"));
        assertEquals(1, coreValues.getInt("plugin_last_right_type"));
        String reports = new String(Files.readAllBytes(new File(context.getFilesDir(), "plugin_upgrade_report.log").toPath()), StandardCharsets.UTF_8);
        // Passing the log as the message prints it whenever the check fails.
        assertTrue(reports, reports.contains("msg=succ libPlayerCore.so") && reports.contains("code=102"));
        // (?s) lets the dot cross line breaks, so code=5 may sit on an earlier line than
        // libp2pproxy.so, but it must come before it.
        assertTrue(reports, reports.matches("(?s).*code=5.*libp2pproxy.so.*"));
    }
}
