/*
 * Drives the update and loading of one plugin at a time: it picks storage directories, asks an
 * upgrade server whether a newer package exists, downloads and verifies that package, unpacks it
 * into a cache and install area, and injects the plugin's jar into the class loader. The expected
 * order is helperInit, then setCurrentPluginUpdate, then getUpdateInfo, then download when an
 * update is reported, then onFinished, with reset before moving on to the next plugin. The steps
 * share state through fields: the current PluginInfo, the parsed server reply, the descriptor read
 * from the package, and mErrorCode, which any step may overwrite and which onFinished passes to
 * the update listener. Load and install results go to listeners on the main thread and to
 * PluginUpdate's report list.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.main.TvTencentSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PluginUpdateHelper {

    private static final String TAG = "PluginUpdateHelper";
    /**
     * Last failure code, with 0 meaning success. Whichever step failed most recently sets it, for
     * example 102 for a bad server reply or 104 for a storage problem, and onFinished passes it
     * out.
     */
    private int mErrorCode = 0;
    private Context mContext;
    /**
     * Descriptor read from the current plugin's installed xml. getlocalconfig caches it here until
     * reset clears it.
     */
    private PluginDescValue mLocalPluginConfig;

    /**
     * The downloaded package in the cache directory, named after the plugin with a .patch suffix.
     */
    private File mLocalPLuginZIP = null;
    /**
     * The install, base and cache directories stay null until helperInit succeeds, and the getters
     * below then return null.
     */
    private File mPluginInstallDir = null;
    private File mPluginBaseDir = null;
    private File mPluginCacheDir = null;
    private File mPluginConfigFile = null;
    /**
     * Attempt count for both the upgrade query and the download. The loops count down, so the last
     * attempt sees a remaining count of 0.
     */
    private static final int DOWNLOAD_TRY_TIME = 3;
    private PluginInfo mCurrentPluginInfo = null;
    /**
     * Descriptor xml read from inside the downloaded package, set during verification.
     */
    private PluginDescValue mUpdatePluginConfig;
    /**
     * Server reply for the current plugin, created by parseJsonData. download and onFinished read
     * it, so getUpdateInfo must run before them.
     */
    private PluginUpgradeItem mUpdatePluginItem;
    /**
     * Timeouts in milliseconds. fetchResultWithURL reads only the first entry of each array.
     */
    private static final int[] connectTimeOut = { 5000, 5000, 10000 };
    private static final int[] readTimeOut = { 15000, 15000, 20000 };
    private PluginUpdate.UpdateListener sdkUpdateListener = null;
    private PluginUpdate.InstallListener sdkInstallListener = null;

    public PluginUpdateHelper(Context context) {
        mContext = context;
    }

    /**
     * Prefers the app's internal files directory and falls back to the external downloads folder
     * when the internal one is missing, unreadable or unwritable. Returns true once all three
     * directories are set. The do/while(false) only gives the branches a common exit through
     * break.
     */
    public boolean helperInit() {
        boolean hr = false;
        try {
            do {
                if ((mContext.getFilesDir().exists()) && (mContext.getFilesDir().canRead())
                        && mContext.getFilesDir().canWrite()) {
                    mPluginInstallDir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator
                            + "plugin_install");
                    mPluginBaseDir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator
                            + "plugin_install_base");
                    mPluginCacheDir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator
                            + "plugin_cache");
                    hr = true;
                    Log.i(TAG, "helperInit succeed");
                    break;
                }
                // This fallback runs only when internal storage is unusable. Unmounted external
                // storage sets error 104.
                String sdcardState = Environment.getExternalStorageState();
                if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                    mErrorCode = 104;
                    Log.e(TAG, "helperInit failed, dir error");
                    break;
                }
                File sdcardDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // A null external directory returns false without changing mErrorCode.
                if (sdcardDir == null) {
                    break;
                }
                mPluginInstallDir = new File(sdcardDir.getAbsolutePath() + File.separator + "plugin_install");
                mPluginBaseDir = new File(sdcardDir.getAbsolutePath() + File.separator + "plugin_install_base");
                mPluginCacheDir = new File(sdcardDir.getAbsolutePath() + File.separator + "plugin_cache");
                hr = true;
                Log.i(TAG, "helperInit succeed on sdcard");
                break;
            }
            while (false);
        } catch (Exception e) {
            // Any exception from the storage calls counts as a failure with code 104.
            hr = false;
            mErrorCode = 104;
            Log.e(TAG, "helperInit failed, " + e.toString());
        }
        return hr;
    }

    /**
     * Re-extracts the bundled base plugins from assets when forced, or when the shell version code
     * or name differs from the values saved after the last extraction. For example, a saved code
     * of 20 with a current code of 21 triggers it. Returns false only when the extraction throws;
     * when nothing changed it returns true without touching any files.
     */
    public boolean checkNeedDepressBase(boolean isDeleteInstall) {
        boolean ret = true;
        int vnCode = PluginUtils.getShellVersCode();
        String vnName = PluginUtils.getShellVersName();
        int lastVnCode = ((Integer) (PluginUpdate.getInstance().getLocalValues()
                .get("plugin_last_depress_shell_vncode"))).intValue();
        String lastVnName = (String) PluginUpdate.getInstance().getLocalValues()
                .get("plugin_last_depress_shell_vnname");
        Log.i(TAG, "vnCode: " + lastVnCode + ", shellVersCode: " + vnCode + ", lastBuild: " + lastVnName + ", shellVerName: " + vnName);
        if (isDeleteInstall || (vnCode != lastVnCode)
                || (!(lastVnName.equals(vnName)))) {
            // Both the base and install directories are wiped so that no plugin from the previous
            // shell version survives. The assets folder is then copied into the internal files
            // directory.
            try {
                if (mPluginBaseDir != null) {
                    PluginUtils.recursionDeleteFile(mPluginBaseDir);
                }

                if (mPluginInstallDir != null) {
                    PluginUtils.recursionDeleteFile(mPluginInstallDir);
                }
                PluginUtils.copyAssetDirToFiles(mContext, "plugin_install_base",
                        mContext.getFilesDir().getAbsolutePath());
                // The version is saved only after a successful copy, so a failed copy is tried
                // again on the next call.
                PluginUtils.saveString(mContext, "plugin_last_depress_shell_vnname", vnName);
                PluginUtils.saveInt(mContext, "plugin_last_depress_shell_vncode", vnCode);
                Log.i(TAG, "plugin first depress success");
            } catch (Exception e) {
                Log.e(TAG, "plugin first depress exception msg = " + e.getMessage());
                PluginUpdate.getInstance().addToReportList(6, null,
                        "depress assets_base exception" + e.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    //加载插件
    public synchronized boolean loadPlugins(PluginInfo pluginInfo) {
        // Clears the pending-update flag in memory and in the saved per-module settings before
        // trying, so a failed load does not leave the flag set.
        if (pluginInfo.isNeedUpdate()) {
            pluginInfo.setNeedUpdate(false);
            PluginUtils.saveIntForModule(mContext, pluginInfo.getPluginName(),
                    "plugin_need_update", 0);
        }
        Log.i(TAG, "loadPlugins path: "+pluginInfo.getPluginCurrentDir() + File.separator + pluginInfo.getPluginJarName());
        File dexFile = new File(pluginInfo.getPluginCurrentDir(),pluginInfo.getPluginJarName());
        if (dexFile.exists()) {
            String mediaPath = null;
            try {
                mediaPath = dexFile.getAbsolutePath();
                Log.i(TAG, "loadPlugins mediaPath: "+ mediaPath);
                // An exception here is only logged; control then falls through to the
                // base-directory attempt.
                DexClassHelper.injectDexLoader(mediaPath, null, mContext);
                onInstallFinish(pluginInfo.getPluginName(), pluginInfo.getPluginCurrentDirType(), 0);
                Log.i(TAG, "plugin load successs type = " + pluginInfo.getPluginCurrentDirType());
                PluginUpdate.getInstance().addToReportList(102, pluginInfo,
                        "load success type=" + pluginInfo.getPluginCurrentDirType());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "plugin update dir exception msg = " + e.getMessage());
            }
        }

        File basedexFile = new File(mPluginBaseDir + File.separator + pluginInfo.getPluginName(),
                pluginInfo.getPluginJarName());
        Log.i(TAG, "loadPlugins base path: "+ mPluginBaseDir + File.separator + pluginInfo.getPluginName() +
                File.separator + pluginInfo.getPluginJarName());
        // Base assets are re-extracted when the base jar is missing or when the plugin already
        // points at the base directory (type 0). The forced extraction also wipes the install
        // directory.
        if (!(basedexFile.exists()) || (pluginInfo.getPluginCurrentDirType() == 0)) {
            try {
                checkNeedDepressBase(true);
            } catch (Exception e) {
                Log.e(TAG, "plugin update dir first depress exception msg = " + e.getMessage());
            }
        }
        // exists is checked again because the extraction above may have just created the jar.
        if (basedexFile.exists()) {
            String mediaPath = null;
            try {
                mediaPath = basedexFile.getAbsolutePath();
                DexClassHelper.injectDexLoader(mediaPath, null, mContext);
                onInstallFinish(pluginInfo.getPluginName(), 0, 0);
                Log.i(TAG, "plugin load successs type = 0");
                // Type 1 with a successful base load means the current copy failed. The plugin is
                // switched to type 0, and this fallback is reported apart from a plain base load.
                if (pluginInfo.getPluginCurrentDirType() == 1) {
                    pluginInfo.setPluginCurrentDirType(0);
                    pluginInfo.setPluginBaseDir(pluginInfo.getPluginBaseDir());
                    PluginUpdate.getInstance().addToReportList(4, pluginInfo,
                            "load update fail and base success!");
                } else {
                    PluginUpdate.getInstance().addToReportList(102, pluginInfo,
                            "load base success!");
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "plugin base dir exception msg = " + e.getMessage());
                PluginUpdate.getInstance().addToReportList(5, pluginInfo,
                        "load base fail msg:" + e.getMessage());
                // The install listener gets 104 for an I/O failure and 105 for any other failure.
                if ((e instanceof IOException)) {
                    onInstallFinish(pluginInfo.getPluginName(), 0, 104);
                } else {
                    onInstallFinish(pluginInfo.getPluginName(), 0, 105);
                }
            }
        } else {
            Log.i(TAG, "base file isn't exist");
            PluginUpdate.getInstance().addToReportList(5, pluginInfo,
                    "file not exist filename = " + basedexFile.getAbsolutePath());
        }
        return false;
    }

    /**
     * Queries the upgrade server for the current plugin and returns true only when the parsed
     * reply reports a newer version. Requires setCurrentPluginUpdate first, since it reads
     * mCurrentPluginInfo and its version.
     */
    public boolean getUpdateInfo() {
        boolean hr = false;

        // 读取配置文件
        mPluginConfigFile = new File(mCurrentPluginInfo.getPluginCurrentDir(),
                mCurrentPluginInfo.getPluginName() + ".xml");

        // 构建请求参数
        String requestUrl = makeRequestUrl(mCurrentPluginInfo.getPluginName(), mCurrentPluginInfo.getPluginVersion());

        String result = fetchResultWithURL(requestUrl);
        if (!TextUtils.isEmpty(result) && null != mCurrentPluginInfo) {
            Log.i(TAG, "getUpdateInfo, " + mCurrentPluginInfo.getPluginName() + ",  getUpdateInfo result: " + result);
            hr = parseJsonData(result);
            // Records the locally installed version on the reply, so whoever receives the item can
            // compare it with mNewVersionCode.
            mUpdatePluginItem.mLocalVersionCode = mCurrentPluginInfo.getPluginVersion();
            Log.i(TAG, "getUpdateInfo, mLocalVersionCode: " + mUpdatePluginItem.mLocalVersionCode);
        } else {
            // An empty or failed reply leaves mUpdatePluginItem as it was and sets 102.
            mErrorCode = 102;
            Log.e(TAG, "getUpdateInfo result is empty");
        }
        return hr;
    }

    /**
     * 开始下载，下载失败时记录错误码
     */
    public void download() {
        // Uses the link from the last server reply. The package goes to the cache directory, and
        // its unpacked files go to the install directory when the package lists no other plugin
        // dependencies.
        int downloadResult = downloadWithUrlAndPath(mUpdatePluginItem.mNewVersionUrl, mPluginCacheDir.getAbsolutePath(),
                mPluginInstallDir.getAbsolutePath());
        Log.i(TAG, "Downloaded with ret: " + downloadResult);
        // Only a failure overwrites mErrorCode here. On success the field keeps the 0 that
        // verification wrote.
        if (downloadResult != 0) mErrorCode = downloadResult;
    }

    /**
     * Tries up to three times to fetch the package, verify it and unpack it, returning 0 on
     * success or an error code. Non-200 responses, missing streams, exceptions and other
     * verification codes are retried, while verification codes 103, 106 and 107 on an earlier
     * attempt end the method at once. With three attempts the body sees retryTime 2, 1 and 0, so
     * each check for 0 picks out the final attempt.
     */
    private int downloadWithUrlAndPath(String url, String pluginCacheDir, String pluginInstallDir) {
        int retryTime = DOWNLOAD_TRY_TIME;
        int result = 0;
        while (retryTime-- > 0) {
            InputStream in = null;
            FileOutputStream fos = null;
            Log.i(TAG, mCurrentPluginInfo.getPluginName() + " downloadWithUrlAndPath, retry time : " + (DOWNLOAD_TRY_TIME - retryTime));
            try {
                // 下载
                mLocalPLuginZIP = new File(pluginCacheDir, mCurrentPluginInfo.getPluginName() + ".patch");
                // Any earlier package with the same name is deleted and an empty file is created,
                // so every attempt starts from zero bytes.
                PluginUtils.recursionDeleteFile(new File(mLocalPLuginZIP.getAbsolutePath()));
                mLocalPLuginZIP.getParentFile().mkdirs();
                mLocalPLuginZIP.createNewFile();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (null != connection) {
                    // The output file is opened before the status check. When an attempt is
                    // skipped, the finally block still closes it.
                    fos = new FileOutputStream(mLocalPLuginZIP);
                    int code = connection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK != code) {
                        if (retryTime == 0) {
                            Log.e(TAG, "downloadWithUrlAndPath, connection response code error: " + code);
                            PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_SERVER_RESPONSE 102");
                            return 102;
                        } else {
                            Log.i(TAG, "downloadWithUrlAndPath, response code : " + code);
                            continue;
                        }
                    } else {
                        // Without a Content-Length header, contentTotal is -1 and no progress is
                        // reported.
                        long contentTotal = connection.getHeaderFieldLong("Content-Length", -1);
                        long downloadAll = 0;
                        in = connection.getInputStream();
                        if (null != in) {
                            int count = 1024;
                            byte[] buf = new byte[count];
                            int tmp = 0;
                            while ((tmp = in.read(buf, 0, count)) > -1) {
                                fos.write(buf, 0, tmp);
                                downloadAll += tmp;
                                if (0 < contentTotal) {
                                    // Progress is a fraction from 0 to 1; for example, 512 bytes
                                    // of 2048 gives 0.25.
                                    float percent = (float) ((double) downloadAll / contentTotal);
                                    onProgress(percent);
                                }
                            }
                            fos.flush();
                            connection.disconnect();

                            // Verification writes mErrorCode directly, so the field shows the
                            // result of the latest attempt even when a retry follows.
                            mErrorCode = checkAndUnzipWithDownloadedFile(pluginCacheDir, pluginInstallDir);
                            Log.i(TAG, "downloadWithUrlAndPath, checkAndUnzipWithDownloadedFile : " + mErrorCode);
                            if (mErrorCode != 0) {
                                // On the final attempt every verification failure, including 103,
                                // 106 and 107, is returned and reported as 101.
                                if (retryTime == 0) {
                                    Log.e(TAG, mCurrentPluginInfo.getPluginName() + " downloadWithUrlAndPath, download error");
                                    result = 101;
                                    PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_NETWORK 101");
                                    return result;
                                } else {
                                    if (103 == mErrorCode) {
                                        PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_INVALID_FILE 103");
                                        Log.e(TAG, mCurrentPluginInfo.getPluginName() + " checkAndUnzipWithDownloadedFile failed");
                                        result = 103;
                                        return result;
                                    } else if (106 == mErrorCode) {
                                        Log.e(TAG, mCurrentPluginInfo.getPluginName() + " checkAndUnzipWithDownloadedFile shellversion check failed");
                                        PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_INVALID_APPVERSION 106");
                                        result = 106;
                                        return result;
                                    } else if (107 == mErrorCode) {
                                        Log.e(TAG, mCurrentPluginInfo.getPluginName() + " checkAndUnzipWithDownloadedFile innerfile checkmd5 failed");
                                        PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_INVALID_INNER_FILE 107");
                                        result = 107;
                                        return result;
                                    } else {
                                        // Other verification codes, such as 104 or 108, lead to
                                        // another attempt.
                                        continue;
                                    }
                                }
                            }
                            // Success leaves the loop with result 0, and the code after the loop
                            // reports the download.
                            break;
                        } else {
                            if (retryTime == 0) {
                                Log.e(TAG, "downloadWithUrlAndPath, input stream null");
                                result = 103;
                                PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_INVALID_FILE 103");
                                return result;
                            } else {
                                continue;
                            }
                        }
                    }
                } else {
                    if (retryTime == 0) {
                        Log.e(TAG, "downloadWithUrlAndPath, connection null");
                        result = 101;
                        PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_NETWORK 101");
                        return result;
                    } else {
                        continue;
                    }
                }
            } catch (Exception e) {
                // Exceptions such as timeouts or stream errors set 101 and are retried until the
                // final attempt.
                mErrorCode = 101;
                if (retryTime == 0) {
                    Log.e(TAG, mCurrentPluginInfo.getPluginName() + " downloadWithUrlAndPath, download error" + e.getMessage());
                    result = 101;
                    PluginUtils.report(1, mCurrentPluginInfo, "download ERROR_NETWORK 101msg:" + e.getMessage());
                    return result;
                } else {
                    Log.e(TAG, mCurrentPluginInfo.getPluginName() + " downloadWithUrlAndPath, download error, retry" + e.getMessage());
                    continue;
                }
            } finally {
                // The finally block also runs on continue and return, so both streams are closed
                // for every attempt.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, mCurrentPluginInfo.getPluginName() + " downloadWithUrlAndPath, InputStream close error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, mCurrentPluginInfo.getPluginName() + " update model success");
        PluginUtils.report(100, mCurrentPluginInfo, "download succ");
        return result;
    }

    /**
     * Verifies the downloaded package and unpacks it. Steps run in this order: whole-file MD5,
     * descriptor xml read from inside the zip, shell version range, unzip to the cache, per-file
     * MD5, then install. Returns 0 on success; 103 for a missing or mismatched package or an
     * unreadable descriptor; 106 for an incompatible shell; 107 for bad inner files; 104 for unzip
     * or copy failures; 108 when the descriptor has no version.
     */
    private int checkAndUnzipWithDownloadedFile(String pluginCacheDir, String pluginInstallDir) {
        int result = 103;
        if (mLocalPLuginZIP.exists()) {
            String confiMD5 = mUpdatePluginItem.mNewVersionMD5;
            // 检查 file
            if (!checkFileMD5(mLocalPLuginZIP, confiMD5)) {
                Log.e(TAG, "checkAndUnzipWithDownloadedFile, file md5 error, confiMD5: " + confiMD5);
                PluginUtils.report(8, mCurrentPluginInfo, "checkmd5 fail");
                result = 103;
            } else {
                // The descriptor named after the plugin is read straight from the zip, before
                // anything is unpacked.
                mUpdatePluginConfig = getUpdateDesc(mLocalPLuginZIP.getAbsolutePath(), mCurrentPluginInfo.getPluginName() + ".xml");
                if (mUpdatePluginConfig == null) {
                    PluginUtils.report(11, mCurrentPluginInfo,
                            "get update xml file fail");
                    return 103;
                }
                // 检查当前shell的版本是否跟update包对应
                if (!checkSDKShellVersionValid(mUpdatePluginConfig)) {
                    Log.e(TAG, "checkAndUnzipWithDownloadedFile, shell version not valid");
                    PluginUtils.report(3, mCurrentPluginInfo,
                            "check shellversion fail");
                    result = 106;
                } else {
                    // checkSDKShellVersionValid has removed the shell entry from this list, so
                    // whatever remains are dependencies on other plugins.
                    List<PluginDepend> depends = mUpdatePluginConfig.mDepends;
                    if (depends != null && depends.size() > 0) {
                        // With dependencies, the plugin joins a group update and is marked as
                        // already updated. Its files stay unpacked in the cache; they are not
                        // copied to the install directory and the need-update flag is not set.
                        PluginUpdate.getInstance().addToGroupUpdate(depends);
                        PluginDepend depend = new PluginDepend();
                        depend.setPluginName(mCurrentPluginInfo.getPluginName());
                        PluginUpdate.getInstance().addToGroupAlreadyUpdated(depend);
                        if (unzipFile(mLocalPLuginZIP.getAbsolutePath(), pluginCacheDir
                                + File.separator + mCurrentPluginInfo.getPluginName())) {
                            if (checkInnerFilesMD5(mCurrentPluginInfo, pluginCacheDir
                                    + File.separator + mCurrentPluginInfo.getPluginName(), mUpdatePluginConfig.mFilesMD5)) {
                                if (-1 == mUpdatePluginConfig.getVersionCode()) {
                                    Log.e(TAG, "checkAndUnzipWithDownloadedFile, can't get update  patch version");
                                    PluginUtils.report(12, mCurrentPluginInfo,
                                            "check plugin version fail");
                                    return 108;
                                }
                                mUpdatePluginItem.mNewVersionCode = mUpdatePluginConfig.getVersionCode();
                                mLocalPLuginZIP.delete();
                                result = 0;
                            } else {
                                Log.e(TAG, "checkAndUnzipWithDownloadedFile, innerfile checkmd5 fail");
                                return 107;
                            }
                        } else {
                            Log.e(TAG, "checkAndUnzipWithDownloadedFile, file unzip to cachedir error");
                            result = 104;
                        }
                    } else {
                        if (unzipFile(mLocalPLuginZIP.getAbsolutePath(), pluginCacheDir
                                + File.separator + mCurrentPluginInfo.getPluginName())) {
                            if (checkInnerFilesMD5(mCurrentPluginInfo, pluginCacheDir +
                                    File.separator + mCurrentPluginInfo.getPluginName(), mUpdatePluginConfig.mFilesMD5)) {
                                // Without dependencies, the old installed copy is removed before
                                // the cache copy replaces it.
                                File file = new File(pluginInstallDir + File.separator + mCurrentPluginInfo.getPluginName());
                                PluginUtils.recursionDeleteFile(file);
                                if (!copyFile(pluginCacheDir + File.separator + mCurrentPluginInfo.getPluginName(), pluginInstallDir)) {
                                    Log.e(TAG, "checkAndUnzipWithDownloadedFile ,copyFile fail,IO error!");
                                    // A failed copy saves last-right type 0 and yields 104.
                                    PluginUtils.saveIntForModule(mContext, mCurrentPluginInfo.getPluginName(), "plugin_last_right_type", 0);
                                    result = 104;
                                } else {
                                    if (-1 == mUpdatePluginConfig.getVersionCode()) {
                                        Log.e(TAG, "checkAndUnzipWithDownloadedFile, can't get update  patch version");
                                        PluginUtils.report(12,
                                                mCurrentPluginInfo, "check plugin version fail");
                                        return 108;
                                    }
                                    mUpdatePluginItem.mNewVersionCode = mUpdatePluginConfig.getVersionCode();
                                    mLocalPLuginZIP.delete();
                                    // The need-update flag tells the next load that a new install
                                    // is waiting; loadPlugins clears it.
                                    PluginUtils.saveIntForModule(mContext, mCurrentPluginInfo.getPluginName(), "plugin_need_update", 1);
                                    PluginUtils.saveIntForModule(mContext, mCurrentPluginInfo.getPluginName(), "plugin_last_right_type", 0);
                                    result = 0;
                                }
                            } else {
                                Log.e(TAG, "checkAndUnzipWithDownloadedFile, innerfile check fail");
                                return 107;
                            }
                        } else {
                            Log.e(TAG, "checkAndUnzipWithDownloadedFile, file unzip to cachedir error");
                            result = 104;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the upgrade query from SDK identity values. A null or empty openid or access token
     * becomes an empty string, so the text null is never appended. The base URL already ends with
     * an ampersand, so the parameters attach directly.
     */
    private String makeRequestUrl(String pluginName, int pluginVersion) {

        String qua = TvTencentSdk.getmInstance().getPluginUpgradeQua();
        String openId = TvTencentSdk.getmInstance().getOpenId();
        String accessToken = TvTencentSdk.getmInstance().getAccessToken();
        if (TextUtils.isEmpty(openId)) {
            openId = "";
        }
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = "";
        }
        StringBuilder sb = new StringBuilder(getPluginUpgradeUrl());
        sb.append("version=1");
        sb.append("&guid=").append(TvTencentSdk.getmInstance().getGuid());
        sb.append("&openid=").append(openId);
        sb.append("&access_token=").append(accessToken);
        sb.append("&appid=").append(TvTencentSdk.getmInstance().getAppid());
        sb.append("&Q-UA=").append(qua);
        sb.append("&upgrade_type=1");
        sb.append("&plug_name=" + pluginName);
        sb.append("&plug_version=" + pluginVersion);
        // 日志中隐藏 access_token
        Log.i(TAG, "get upgrade.url=" + (TextUtils.isEmpty(accessToken) ? sb.toString()
                : sb.toString().replace(accessToken, "***")));
        return sb.toString();
    }

    private String getPluginUpgradeUrl() {
        StringBuilder url = new StringBuilder();
        url.append("https://").append(TvTencentSdk.getmInstance().getLicenseDomain());
        url.append("/i-tvbin/upgrade_apk/get_app_upgrade_info?tv_cgi_ver=2.0&");
        return url.toString();
    }

    /**
     * Sends a GET up to three times and returns the body, or null. Only an empty or blank body is
     * retried. A non-200 status or an exception stops at once with 102. Each attempt uses a new
     * client, whose connection manager is shut down in finally.
     */
    private String fetchResultWithURL(String url) {
        String result = null;
        int retryTime = DOWNLOAD_TRY_TIME;
        // These system properties are process-wide, so they also apply to later HttpURLConnection
        // use such as the package download.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("http.maxConnections", "100");
        while (retryTime-- > 0) {
            HttpClient client = null;
            try {
                HttpGet getMethod = new HttpGet(url);
                client = new DefaultHttpClient();
                HttpParams params = client.getParams();
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeOut[0]); //连接超时
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeOut[0]);           //读取超时

                HttpResponse response = client.execute(getMethod);
                int code = response.getStatusLine().getStatusCode();
                Log.i(TAG, "fetchResultWithURL, response code : " + code);
                if (code != HttpStatus.SC_OK) {
                    Log.e(TAG, "fetchResultWithURL, response code : " + code);
                    PluginUtils.report(7, null, "from net error " + code);
                    mErrorCode = 102;
                    result = null;
                    break;
                }
                result = EntityUtils.toString(response.getEntity(), "utf-8");
                if (TextUtils.isEmpty(result) || result.trim().isEmpty()) {
                    continue;
                } else {
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "fetchResultWithURL,Exception : " + e.getMessage());
                PluginUtils.report(7, mCurrentPluginInfo, "from net error " + e.getMessage());
                result = null;
                mErrorCode = 102;
                break;
            } finally {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }
        // 重试次数用完仍无有效结果
        if (retryTime < 0) {
            mErrorCode = 102;
            result = null;
        }
        return result;
    }

    /**
     * Strips an optional QZOutputJson= wrapper so that the rest parses as JSON, then asks
     * PluginUpgradeItem whether the reply names a newer version. Any exception returns false with
     * 102.
     */
    private boolean parseJsonData(String res) {
        boolean needToUpdate = false;
        try {
            String jsonStr = res;

            if (jsonStr.startsWith("QZOutputJson=")) {
                jsonStr = jsonStr.replace("QZOutputJson=", "");
            }
            mUpdatePluginItem = parse(jsonStr);
            needToUpdate = PluginUpgradeItem.isHasNewVersion(mUpdatePluginItem);
            Log.i(TAG, "parseJsonData needUpdate: " + needToUpdate);
        } catch (Exception e) {
            needToUpdate = false;
            mErrorCode = 102;
            Log.i(TAG, "parse, parseJsonData error " + e.getMessage());
            PluginUtils.report(7, mCurrentPluginInfo, "from net error " + e.getMessage());
        }
        return needToUpdate;
    }

    /**
     * Always returns an item and never null. Empty or malformed input leaves the fields at their
     * defaults, and a missing ret becomes -1.
     */
    private PluginUpgradeItem parse(String jsonStr) {
        PluginUpgradeItem upgradeItem = new PluginUpgradeItem();
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonRoot = new JSONObject(jsonStr);
                if (jsonRoot.has("result")) {
                    JSONObject resultObj = jsonRoot.optJSONObject("result");
                    upgradeItem.mRetCode = resultObj.optInt("ret", -1);
                    upgradeItem.mRetMsg = resultObj.optString("msg");
                }

                if (jsonRoot.has("data")) {
                    JSONObject data = jsonRoot.optJSONObject("data");
                    upgradeItem.mNewVersionBuild = data.optString("app_version_build");
                    upgradeItem.mNewVersionCode = data.optInt("app_version_code");
                    upgradeItem.mNewVersionDesc = data.optString("desc");
                    upgradeItem.mNewVersionUrl = data.optString("download_link").trim();
                    upgradeItem.mNewVersionForce = data.optInt("force");
                    upgradeItem.mNewVersionMD5 = data.optString("md5");
                    upgradeItem.mNewVersionSize = data.optInt("size");
                    if (!TextUtils.isEmpty(upgradeItem.mNewVersionUrl)) {
                        // The file name is the text after the last slash; for example, a link
                        // ending in /pkg/demo.zip gives demo.zip. A link without a slash leaves
                        // mFileName unset.
                        int index = upgradeItem.mNewVersionUrl.lastIndexOf("/");
                        if (index != -1) {
                            upgradeItem.mFileName = upgradeItem.mNewVersionUrl.substring(index + 1);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "parse, responseString error " + e.getMessage());
                PluginUtils.report(7, mCurrentPluginInfo, "from net error " + e.getMessage());
            }
        }
        return upgradeItem;
    }

    //检查文件的md5是否正确
    public boolean checkFileMD5(File file, String confiMD5) {
        // The comparison ignores case, so upper- and lowercase hex digests match. confiMD5 must be
        // non-null, because it is the receiver of the call.
        String fmd5 = PluginUtils.checkMD5(file);
        return confiMD5.equalsIgnoreCase(fmd5);
    }

    //检查解压后文件的md5是否正确
    public boolean checkInnerFilesMD5(PluginInfo mPlugin, String filePath, Map<String, String> values) {
        // Every name in the map must exist under filePath with a matching digest. An empty map
        // counts as failure rather than a vacuous pass.
        if (TextUtils.isEmpty(filePath) || values == null || values.isEmpty()) {
            Log.i(TAG, "checkInnerFilesMD5 return false: dir or filesMD5 is Empty");
            return false;
        }
        Set<String> sets = values.keySet();
        Iterator<String> iterator = sets.iterator();
        String key = null;
        String fileMD5 = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            fileMD5 = values.get(key);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(fileMD5)) {
                Log.i(TAG, "checkInnerFilesMD5 return false: fileName =" + key + " or filemd5 is Empty");
                return false;
            } else {
                File file = new File(filePath + File.separator + key);
                if (!file.exists()) {
                    Log.i(TAG, "fileName " + key + " not exist!");
                    return false;
                } else {
                    Log.i(TAG, "fileName " + file.getAbsolutePath() + ", md5: " + fileMD5);
                    if (!checkFileMD5(file, fileMD5)) {
                        Log.i(TAG, "fileName " + key + " checkFileMD5 fail !");
                        return false;
                    }
                }
            }
        }
        // The plugin jar must also exist when its name is known, even if the digest map leaves it
        // out.
        if (mPlugin != null && !TextUtils.isEmpty(mPlugin.getPluginJarName())) {
            File dexFile = new File(filePath + File.separator + mPlugin.getPluginJarName());
            if (!dexFile.exists()) {
                Log.i(TAG, "checkInner dex file not exist !");
                return false;
            }
        }
        return true;
    }

    //检查客户端版本与插件包的兼容性
    public boolean checkSDKShellVersionValid(PluginDescValue config) {
        try {
            if (config == null || config.mDepends == null
                    || config.mDepends.size() == 0) {
                return false;
            }
            PluginDepend shellDep = null;
            for (int i = 0; i < config.mDepends.size(); i++) {
                if ("shell".equals(config.mDepends.get(i)
                        .getPluginName())) {
                    shellDep = config.mDepends.get(i);
                    config.mDepends.remove(i);
                }
            }
            if (shellDep == null) {
                return false;
            }
            int shellVerCode = PluginUtils.getShellVersCode();
            Log.i(TAG, "shellVerCode: " + shellVerCode + ", returnMiniCode: " + shellDep.getMiniVersion() + ", returnMaxCode: " + shellDep.getMaxVersion());
            if (shellVerCode < shellDep.getMiniVersion() || shellVerCode > shellDep.getMaxVersion()) {
                PluginUtils.report(9, mCurrentPluginInfo, "checkSDKShellVersionValid fail ");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "checkSDKShellVersionValid error " + e.getMessage());
            PluginUtils.report(9, mCurrentPluginInfo, "checkSDKShellVersionValid error " + e.getMessage());
            return false;
        }
    }

    /**
     * desFolder is the zip path. Any read error is reported and returns null, which the caller
     * turns into 103.
     */
    private PluginDescValue getUpdateDesc(String desFolder, String configFile) {
        PluginDescValue updateConfig = null;
        try {
            updateConfig = PluginUtils.readConfigFileFromZip(desFolder, configFile);
            return updateConfig;
        } catch (Exception e) {
            Log.e(TAG, "getUpdateDesc error " + e.getMessage());
            PluginUtils.report(11, mCurrentPluginInfo, "getUpdateDesc error " + e.getMessage());
        }
        return updateConfig;
    }

    //解压文件
    public boolean unzipFile(String filePath, String folderPath) {
        boolean hr = false;
        try {
            PluginUtils.UnZipFolder(filePath, folderPath);
            hr = true;
        } catch (Exception e) {
            Log.e(TAG, "unzipFile error " + e.getMessage());
            PluginUtils.report(10, mCurrentPluginInfo, "unzipFile error " + e.getMessage());
            hr = false;
        }
        return hr;
    }

    //拷贝文件
    public boolean copyFile(String srcDir, String desDir) {
        // Wraps PluginUtils.copyDir. Any exception gives false without a report, and the caller
        // maps it to 104.
        boolean hr = false;
        try {
            PluginUtils.copyDir(srcDir, desDir);
            hr = true;
        } catch (Exception e) {
        }
        return hr;
    }

    public void setOnSDKUpdateListener(PluginUpdate.UpdateListener lis) {
        sdkUpdateListener = lis;
    }

    //安装任务完成
    public void onInstallFinish(final String modelName, final int installType, final int errorCode) {
        if (sdkInstallListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sdkInstallListener.onInstallFinished(modelName, installType, errorCode);
                }
            });
        }
    }

    public void setSDKInstallListener(PluginUpdate.InstallListener lis) {
        sdkInstallListener = lis;
    }

    //插件更新任务执行完成
    public void onFinished() {
        // Needs a current plugin. mUpdateResult becomes true exactly when mErrorCode is 0, and the
        // item passed on may be null when no reply was parsed.
        if (sdkUpdateListener != null && mCurrentPluginInfo != null) {
            if (mUpdatePluginItem != null) {
                mUpdatePluginItem.mUpdateResult = (mErrorCode == 0);
            }
            sdkUpdateListener.onUpdateFinished(mErrorCode, mCurrentPluginInfo.getPluginName(), mUpdatePluginItem);
        }
    }

    //下载进度
    public void onProgress(float progress) {
        // Reported only during the download loop, and only when the server sent a Content-Length.
        if (sdkUpdateListener != null && mCurrentPluginInfo != null) {
            sdkUpdateListener.onUpdateProgress(progress, mCurrentPluginInfo.getPluginName());
        }
    }

    /**
     * Returns the cached descriptor when one exists, ignoring path; otherwise it parses the file
     * at path. A missing file returns null without caching, and a parse error is logged and leaves
     * the cache null.
     */
    public PluginDescValue getlocalconfig(String path) {
        if (mLocalPluginConfig == null) {
            try {
                File configFile = new File(path);
                if (!configFile.exists())
                    return null;
                InputStream in = new FileInputStream(configFile);
                try {
                    mLocalPluginConfig = PluginUtils.getDescXML(in);
                } finally {
                    // The stream is closed in finally, so a parse error does not leak it.
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "getlocalconfig, e: " + e.toString());
            }
        }
        return mLocalPluginConfig;
    }

    //设置要安装的插件信息
    public void setCurrentPluginUpdate(PluginInfo install) {
        // 设置当前插件更新
        mCurrentPluginInfo = install;
        // The plugin's version comes from its installed xml, or is 0 when none is found, and
        // getUpdateInfo sends that value. Call reset before switching plugins, because otherwise
        // getlocalconfig returns the previous plugin's cached descriptor.
        mPluginConfigFile = new File(mCurrentPluginInfo.getPluginCurrentDir(),
                mCurrentPluginInfo.getPluginName() + ".xml");
        mLocalPluginConfig = getlocalconfig(mPluginConfigFile.getAbsolutePath());
        if (mLocalPluginConfig != null) {
            mCurrentPluginInfo.setPluginVersion(mLocalPluginConfig.getVersionCode());
        } else {
            mCurrentPluginInfo.setPluginVersion(0);
        }
    }

    public String getPluginInstallDir() {
        return mPluginInstallDir == null ? null : mPluginInstallDir.getAbsolutePath();
    }

    public String getPluginBaseDir() {
        return mPluginBaseDir == null ? null : mPluginBaseDir.getAbsolutePath();
    }

    public String getPluginCacheDir() {
        return mPluginCacheDir == null ? null : mPluginCacheDir.getAbsolutePath();
    }

    /**
     * Clears the per-plugin state. mErrorCode and mUpdatePluginItem are not cleared here.
     */
    public void reset() {
        mPluginConfigFile = null;
        mLocalPluginConfig = null;
        mCurrentPluginInfo = null;
        mUpdatePluginConfig = null;
    }
}
