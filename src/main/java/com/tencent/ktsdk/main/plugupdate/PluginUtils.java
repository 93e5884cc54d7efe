/*
 * Static helpers for plug-in install and update. One private SharedPreferences file holds plain
 * values and per-module JSON strings. File helpers copy assets, folders and streams, unpack zips
 * and delete trees, and checkMD5 hashes a file. getDescXML turns a plug-in descriptor into a
 * PluginDescValue, read either straight from a stream or from inside a zip by
 * readConfigFileFromZip, and report hands results to the SDK instance's reportPluginUpgrade. All
 * byte copying funnels through copy, in 8 KB reads.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Preferences, files and reports of the plug-in shell. A module's values are kept as one JSON
 * string under the module's name, the form PluginInfo reads back.
 */
public class PluginUtils {

    private static final String TAG = "PluginUtils";
    /**
     * Every helper reads and writes this one preferences file, so module names and plain keys
     * share one key space.
     */
    private static final String PREFS_NAME = "ktsdk_plugin";
    private static final String BASE_ASSET_DIR = "plugin_install_base";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized because it reads the module's JSON, adds the key and writes it back, and two
     * calls at once could otherwise lose an update. Example: module "m" holding {"a":1} holds
     * {"a":1,"b":2} after saveIntForModule(c, "m", "b", 2). A stored value that is not a JSON
     * object is logged and left unchanged.
     */
    public static synchronized void saveIntForModule(Context context, String module, String key, int value) {
        try {
            String stored = getPrefs(context).getString(module, null);
            JSONObject values = stored == null ? new JSONObject() : new JSONObject(stored);
            values.put(key, value);
            // commit writes before it returns, so a read straight afterwards sees the new value.
            getPrefs(context).edit().putString(module, values.toString()).commit();
        } catch (Exception e) {
            Log.e(TAG, "saveIntForModule " + module + " " + key + ": " + e);
        }
    }

    public static void saveString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void saveInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    /**
     * Every preference; the shell version last unpacked reads as 0 and "" before the first unpack.
     */
    public static Map<String, Object> getSharepreferenceMap(Context context) {
        // The prefs' map is copied, so putting in the defaults changes only the returned map and
        // never the stored values.
        Map<String, Object> values = new HashMap<String, Object>(getPrefs(context).getAll());
        if (!values.containsKey("plugin_last_depress_shell_vncode")) {
            values.put("plugin_last_depress_shell_vncode", 0);
        }
        if (!values.containsKey("plugin_last_depress_shell_vnname")) {
            values.put("plugin_last_depress_shell_vnname", "");
        }
        return values;
    }

    /**
     * True when the app ships its plug-in base in assets/plugin_install_base.
     */
    public static boolean isPluginModel() {
        try {
            // An exception, a missing folder and an empty listing all count as having no plug-in
            // base.
            String[] files = UniSDKShell.getmInstance().getContext().getAssets().list(BASE_ASSET_DIR);
            return files != null && files.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void report(int code, PluginInfo info, String msg) {
        Properties result = new Properties();
        result.setProperty("code", String.valueOf(code));
        // String.valueOf turns a null msg into "null"; a null info leaves plugin_name and version
        // out.
        result.setProperty("msg", String.valueOf(msg));
        if (info != null) {
            result.setProperty("plugin_name", String.valueOf(info.getPluginName()));
            result.setProperty("version", String.valueOf(info.getPluginVersion()));
        }
        Log.i(TAG, "report " + result);
        TvTencentSdk.getmInstance().reportPluginUpgrade(result);
    }

    public static void recursionDeleteFile(File file) {
        // Children are deleted first because a folder can only be deleted once it is empty; a null
        // listFiles is skipped and a failed delete is ignored.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    recursionDeleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Copies assets/assetDir with all it holds to destDir/assetDir.
     */
    public static void copyAssetDirToFiles(Context context, String assetDir, String destDir) throws IOException {
        AssetManager assets = context.getAssets();
        String[] children = assets.list(assetDir);
        File dest = new File(destDir, new File(assetDir).getName());
        // AssetManager.list gives an empty array for a plain file, so an empty listing means the
        // path is copied as a file. Example: asset folder "plugin_install_base" holding a.jar,
        // copied to destDir d, gives d/plugin_install_base/a.jar.
        if (children == null || children.length == 0) {
            copyStream(assets.open(assetDir), dest);
            return;
        }
        dest.mkdirs();
        for (String child : children) {
            copyAssetDirToFiles(context, assetDir + "/" + child, dest.getAbsolutePath());
        }
    }

    public static int getShellVersCode() {
        return ShellVersionMng.Shell_Version_Code;
    }

    public static String getShellVersName() {
        return ShellVersionMng.Shell_Version_name;
    }

    public static String checkMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) > 0) {
                    digest.update(buf, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 32 characters in all; any failure
            // is logged and gives "", which matches no such digest.
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "checkMD5 " + file + ": " + e);
            return "";
        }
    }

    public static PluginDescValue readConfigFileFromZip(String zipPath, String entryName) throws Exception {
        // getDescXML reads and closes the entry's stream before the finally block closes the zip,
        // since a ZipFile's streams cannot be read once it is closed. A missing entry gives
        // IOException.
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IOException(entryName + " not in " + zipPath);
            }
            return getDescXML(zip.getInputStream(entry));
        } finally {
            zip.close();
        }
    }

    public static void UnZipFolder(String zipPath, String outDir) throws IOException {
        File root = new File(outDir);
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made for every file because a zip need not list its
                    // folders as entries of their own.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies the folder srcDir into destDir, as destDir/name-of-srcDir.
     */
    public static void copyDir(String srcDir, String destDir) throws IOException {
        // Example: copyDir("/a/b", "/c") makes /c/b and copies b's files and subfolders into it; a
        // srcDir that is not a folder throws IOException before anything is made.
        File src = new File(srcDir);
        File dest = new File(destDir, src.getName());
        if (!src.isDirectory()) {
            throw new IOException(srcDir + " is no folder");
        }
        dest.mkdirs();
        for (File child : src.listFiles()) {
            if (child.isDirectory()) {
                copyDir(child.getAbsolutePath(), dest.getAbsolutePath());
            } else {
                copyStream(new FileInputStream(child), new File(dest, child.getName()));
            }
        }
    }

    /**
     * Reads what the update uses of a plug-in descriptor: the version of {@code <plugin version>}
     * and the {@code <file name md5/>} and {@code <depend name version min max/>} elements in it.
     */
    public static PluginDescValue getDescXML(InputStream in) throws Exception {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            PluginDescValue desc = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("plugin".equals(tag)) {
                    desc = new PluginDescValue();
                    desc.mVersion = parser.getAttributeValue(null, "version");
                    desc.mFilesMD5 = new HashMap<String, String>();
                    desc.mDepends = new ArrayList<PluginDepend>();
                } else if ("file".equals(tag) && desc != null) {
                    desc.mFilesMD5.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "md5"));
                } else if ("depend".equals(tag) && desc != null) {
                    PluginDepend depend = new PluginDepend();
                    depend.setPluginName(parser.getAttributeValue(null, "name"));
                    depend.setVersion(intAttribute(parser, "version"));
                    depend.setMiniVersion(intAttribute(parser, "min"));
                    depend.setMaxVersion(intAttribute(parser, "max"));
                    desc.mDepends.add(depend);
                }
            }
            if (desc == null) {
                throw new IOException("no <plugin> element");
            }
            return desc;
        } finally {
            in.close();
        }
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute gives -1, and trim accepts " 5 ", but a value that is not a number
        // throws NumberFormatException out of getDescXML.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /**
     * Takes over in: both streams are closed when the copy ends or fails.
     */
    private static void copyStream(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Stops when read gives 0 or -1 and closes neither stream; the callers do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
    }
}
