/*
 * Runs the SDK shell's install path against a host whose assets hold a plug-in base with an
 * unloadable jar. A ContextWrapper returns itself as its application context and serves the built
 * assets. The adapter from the root adapter starts init with a callback that releases a latch, and
 * the main looper is idled until it does. The test then checks the unpacked jar, the license, the
 * upgrade report and the stored plug-in record. Finally, once the serial executor has drained, it
 * checks the last report message.
 */
package com.tencent.ktsdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.alvilin.media.tencent.QQSdkAdapter;
import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;
import com.tencent.ktsdk.main.plugupdate.PluginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UniSDKShellTest {

    /** An app package whose assets hold a plug-in base with a jar that is no dex. */
    private static AssetManager pluginBaseAssets() throws Exception {
        // Writes a zip whose jar entry holds plain text, then builds an AssetManager through
        // reflection, because its constructor and addAssetPath are hidden from the public SDK.
        // Adding the zip as an asset path exposes plugin_install_base/unisdk/unisdk.jar.
        File apk = File.createTempFile("host", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        // The directory entries are written parent before child, ahead of the jar.
        for (String dir : new String[] {"assets/", "assets/plugin_install_base/", "assets/plugin_install_base/unisdk/"}) {
            zip.putNextEntry(new ZipEntry(dir));
        }
        zip.putNextEntry(new ZipEntry("assets/plugin_install_base/unisdk/unisdk.jar"));
        zip.write("not a dex".getBytes(StandardCharsets.UTF_8));
        zip.close();
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return assets;
    }

    /**
     * Install path: the base is unpacked, its jar fails to load, and the shell's check task
     * still initialises the SDK and calls back; a check that passes saves no failure record.
     */
    @Test
    public void failedPluginLoadStillInitialisesAndCallsBack() throws Exception {
        final AssetManager assets = pluginBaseAssets();
        // getApplicationContext returns the wrapper, so code that asks for the application context
        // still gets the custom assets.
        Context host = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        final CountDownLatch loaded = new CountDownLatch(1);
        QQSdkAdapter adapter = new RootMediaAdapterImpl(host).getQQSdkAdapter();
        adapter.initQQSdk(host, new QQSdkAdapter.DynamicLibsLoadCallBack() {
            @Override
            public void onLibsLoadFinished() {
                loaded.countDown();
            }
        });
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s in all. The
        // sleep gives background work time to post its callback.
        for (int i = 0; i < 100 && loaded.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, loaded.getCount());

        // The jar was unpacked into files/plugin_install_base/unisdk even though it then failed to
        // load.
        assertTrue(new File(host.getFilesDir(), "plugin_install_base/unisdk/unisdk.jar").isFile());
        assertEquals("SNM", adapter.getLicense());
        String reports = new String(Files.readAllBytes(new File(host.getFilesDir(), "plugin_upgrade_report.log").toPath()), StandardCharsets.UTF_8);
        // The upgrade report log in the files directory must contain the entry code=5.
        assertTrue(reports, reports.contains("code=5"));
        // The unisdk value in the shared-preferences map is a JSON string whose
        // plugin_last_right_type must be 0.
        JSONObject unisdk = new JSONObject((String) PluginUtils.getSharepreferenceMap(host).get("unisdk"));
        assertEquals(0, unisdk.getInt("plugin_last_right_type"));
        // The serial executor runs this after the shell's check task has ended.
        final CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        // The empty default means a missing last_report_msg also passes this check.
        assertFalse(PluginUtils.getString(host, "last_report_msg", "").contains("checkVersin fail"));
    }
}
