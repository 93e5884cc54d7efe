/*
 * Runs the plug-in update end to end against a local HTTPS server, and holds the helpers the other
 * update tests share. offer writes what the server hands out for one plug-in: upgrade/<name>.json
 * with version, package file and optional md5, plus upgrade/<name>.zip holding a descriptor and
 * the library. update starts StandInServer on that folder, aims the release domain property at it,
 * starts PluginUpdate.update and waits for its finish callback. The tests then inspect the install
 * folder, the saved preferences and the report log.
 */
package com.tencent.ktsdk.main.plugupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        new RootMediaAdapterImpl(mContext).getQQSdkAdapter().initQQSdk(mContext, null);
    }

    /**
     * Each digest byte becomes two lowercase hex digits, 0x0a giving "0a" and -1 giving "ff", so
     * the 16-byte MD5 turns into 32 characters.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Builds one plugin element with fixed id 1 and type 3, the given version and name, and one
     * file entry carrying the content's MD5, followed by the depend elements pasted in as given.
     * For example, version 9 and name unisdk_p2p give version="9" name="unisdk_p2p". Nothing is
     * escaped, so names and depends must already be valid XML text.
     */
    static String descriptor(String name, int version, String library, byte[] content, String depends) throws Exception {
        return "<plugin id=\"1\" type=\"3\" version=\"" + version + "\" name=\"" + name + "\">"
                + "<file name=\"" + library + "\" md5=\"" + md5(content) + "\"/>" + depends + "</plugin>";
    }

    /** Writes upgrade/<name>.json and its package into the stand-in server's data folder. */
    static void offer(File data, String name, int version, String library, String depends, String md5) throws Exception {
        File upgrade = new File(data, "upgrade");
        upgrade.mkdirs();
        // The library bytes derive from the plug-in name, so the md5 in the descriptor matches
        // exactly the library entry stored after it.
        byte[] content = (name + " library").getBytes(StandardCharsets.UTF_8);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(upgrade, name + ".zip")));
        zip.putNextEntry(new ZipEntry(name + ".xml"));
        zip.write(descriptor(name, version, library, content, depends).getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry(library));
        zip.write(content);
        // Closing writes the zip's central directory; without it the package could not be read as
        // a zip.
        zip.close();
        JSONObject info = new JSONObject().put("version", version).put("file", name + ".zip");
        // With null the json has no md5 key at all.
        if (md5 != null) {
            info.put("md5", md5);
        }
        Files.write(new File(upgrade, name + ".json").toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Files.readAllBytes throws NoSuchFileException while nothing has been reported, so callers
     * read the log only after an init or update has run.
     */
    static String reports(Context context) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "plugin_upgrade_report.log").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs one update against the stand-in server over TLS; true when the update called back. */
    static boolean update(File data) throws Exception {
        StandInServer server = new StandInServer(data);
        System.setProperty("ktsdk.domain.release", "127.0.0.1:" + server.startHttps(0));
        final CountDownLatch finished = new CountDownLatch(1);
        try {
            // The callback only counts the latch down, which lets the test thread wait for it
            // whichever thread it comes from.
            PluginUpdate.getInstance().update(new PluginUpdate.DynamicLibsUpgradeCallBack() {
                @Override
                public void libsUpgradeFinished() {
                    finished.countDown();
                }
            });
            // await gives false after 30 seconds without a callback. The finally stops the server
            // whether the update finished, timed out or threw.
            return finished.await(30, TimeUnit.SECONDS);
        } finally {
            server.stop();
        }
    }

    /**
     * The core package asks for a p2p version range the newer p2p package is outside of, and
     * for a ckey package that fails its MD5, so that group is dropped though p2p itself is
     * installed, and the update ends with no plug-in left to check.
     */
    @Test
    public void updateInstallsCheckedPackagesAndDropsABadGroup() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        String shell = "<depend name=\"shell\" min=\"100\" max=\"200\"/>";
        // Core depends on p2p within 5 to 6 while p2p is offered at 9. It also depends on ckey,
        // whose offer carries a package md5 that the test expects to fail the check.
        offer(data, "unisdk_core", 3, "libPlayerCore.so", shell + "<depend name=\"unisdk_p2p\" version=\"9\" min=\"5\" max=\"6\"/>"
                + "<depend name=\"unisdk_ckey\"/>", null);
        // p2p's only depend is the shell range, so it passes on its own.
        offer(data, "unisdk_p2p", 9, "libp2pproxy.so", shell, null);
        offer(data, "unisdk_ckey", 4, "libckeygenerator.so", shell, "00000000000000000000000000000000");
        assertTrue(update(data));

        File install = new File(mContext.getFilesDir(), "plugin_install");
        assertTrue(new File(install, "unisdk_p2p/libp2pproxy.so").isFile());
        // p2p must be installed and flagged plugin_need_update 1 even though the group that asked
        // for it is dropped.
        assertEquals(1, new JSONObject((String) PluginUtils.getSharepreferenceMap(mContext).get("unisdk_p2p")).getInt("plugin_need_update"));
        // Neither core nor ckey may leave an install folder.
        assertFalse(new File(install, "unisdk_core").exists());
        assertFalse(new File(install, "unisdk_ckey").exists());
        String reports = reports(mContext);
        assertTrue(reports, reports.contains("msg=checkGroupValid fail"));
        assertTrue(reports, reports.contains("msg=checkmd5 fail"));
    }
}
