/*
 * Loads a module's native library, preferring the copy in the plugin's current directory and
 * falling back to the library packaged with the app. loadUpdateLibrary asks getUpdateFilePath for
 * an existing file and loads it by absolute path. It accepts that copy only if the module's native
 * code then reports a non-empty version; otherwise it calls loadSystemLibrary, which loads by
 * short name. When the fallback succeeds, the PluginInfo is pointed back at its base directory.
 * Outcomes are stored per module and sent through PluginUtils.report codes.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.httpproxy.CKeyFacade;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.p2pproxy.DownloadFacade;
import com.tencent.qqlive.mediaplayer.playernative.PlayerNative;

import java.io.File;

public class LibraryLoad {

    private static final String TAG = "LibraryLoad";
    private static LibraryLoad mInstance = null;

    /**
     * Created lazily under the class lock, so concurrent first callers share one instance.
     */
    public synchronized static LibraryLoad getInstance() {
        if (mInstance == null) {
            mInstance = new LibraryLoad();
        }
        return mInstance;
    }

    /**
     * 加载升级目录下的so库, 失败时从系统lib目录加载
     * @param moduleName 升级模块名, 如: unisdk_core
     * @param fileName 要加载的so文件名
     */
    public boolean loadUpdateLibrary(String moduleName, String fileName) {
        Log.i(TAG, "loadUpdateLibrary, moduleName: " + moduleName + ", fileName: " + fileName);
        boolean hasLoad = false;
        // May be null for a module that is not registered; the directory reset below checks for
        // this, while the report calls pass it on as is.
        PluginInfo pluginInfo = PluginUpdate.getInstance().getPluginInfo(moduleName);
        if (pluginInfo !=null && pluginInfo.isNeedUpdate()) {
            // Stores plugin_need_update as 1 for the module; PluginInfo reads a key of this name
            // to decide whether to start in the update directory.
            PluginUtils.saveIntForModule(TvTencentSdk.getmInstance().getContext(), pluginInfo.getPluginName(), "plugin_need_update", 1);
        }
        // Null unless the file exists as a regular file under the plugin's current directory.
        String filePath = getUpdateFilePath(moduleName, fileName);
        if (!TextUtils.isEmpty(filePath)) {
            Log.i(TAG, "start loading: " + filePath);
            try {
                System.load(filePath); // 试着加载升级目录下的so库
                String version = "";
                // Only three cases have a version probe: unisdk_core, unisdk_p2p with
                // libp2pproxy.so, and unisdk_ckey. Any other module or p2p file leaves version
                // empty, so a library that did load is still treated as failed and the packaged
                // copy is loaded as well.
                if (TextUtils.equals("unisdk_core", moduleName)) {
                    version = PlayerNative.getPlayerVersion();
                } else if (TextUtils.equals("unisdk_p2p", moduleName) && TextUtils.equals(fileName, "libp2pproxy.so")) {
                    version = DownloadFacade.instance().getVersion();
                } else if (TextUtils.equals("unisdk_ckey", moduleName)) {
                    version = CKeyFacade.getVersion();
                }
                // 只有拿到版本号才认为升级目录下的so加载成功
                if (!TextUtils.isEmpty(version)) {
                    hasLoad = true;
                    PluginUtils.report(102, pluginInfo, "succ " + fileName);
                    Log.e(TAG, "load success, filePath: " + filePath + " version: " + version);
                    // Type 1 records the update directory as the last one that worked.
                    PluginUtils.saveIntForModule(TvTencentSdk.getmInstance().getContext(), moduleName, "plugin_last_right_type",
                            1);
                }
            } catch (Throwable e) {
                Log.e(TAG, "loadUpdateLibrary load failed, filePath:" + filePath + " " + e.getMessage());
            } finally {
                // The finally block covers both an exception and an empty version, since hasLoad
                // stays false in each case.
                if (!hasLoad) { // 从升级包加载的库失败，重新从系统资源的库加载
                    Log.i(TAG, "load upgrade dir " + fileName + " failed, try to load system so");
                    hasLoad = loadSystemLibrary(moduleName, fileName);
                    if(hasLoad){//备包加载成功， 则将目录置为原目录
                        if(pluginInfo != null){
                            // Switching the current directory to base, with type 0, makes later
                            // getUpdateFilePath lookups for this module search the base directory.
                            pluginInfo.setPluginCurrentDir(pluginInfo.getPluginBaseDir());
                            pluginInfo.setPluginCurrentDirType(0);
                        }
                        PluginUtils.saveIntForModule(TvTencentSdk.getmInstance().getContext(), moduleName, "plugin_last_right_type",
                                0);
                        PluginUtils.report(4, pluginInfo, "load update fail,but base succ");
                    }
                }
            }
        } else {
            Log.i(TAG, "in upgrade dir: " + filePath +  " not found " + fileName + ", try to load system so");
            hasLoad = loadSystemLibrary(moduleName, fileName);// 如果升级目录下没有找到该文件, 试着加载system库
        }
        return hasLoad;
    }

    /**
     * Loads the library packaged with the app by its short name. The file name must contain "lib"
     * and ".so", and the text between them must be non-empty. A bad name is reported with code 5
     * and returns false without any load attempt.
     */
    public boolean loadSystemLibrary(String moduleName, String fileName) {
        boolean isSuccess = false;
        String errMsg = ""; // 错误信息
        PluginInfo pluginInfo = PluginUpdate.getInstance().getPluginInfo(moduleName);
        // 从包里的lib目录下加载
        if(fileName.indexOf("lib") == -1 || fileName.lastIndexOf(".so") == -1) { // 要加载的so名字格式有问题
            errMsg = "the need libs file name exception, fileName: " + fileName;
            Log.e(TAG, errMsg);
            PluginUtils.report(5, pluginInfo, errMsg);
            return isSuccess;
        }

        // The short name is the text after the first "lib" and before the last ".so", e.g.
        // "libTxCodec.so" gives "TxCodec", while "lib.so" gives an empty name.
        String fileNameString = fileName.substring(fileName.indexOf("lib") + 3, fileName.lastIndexOf(".so")); // 从包里的lib加载时，只能通过名字
        if (fileNameString.isEmpty()) {
            errMsg = "the need load file name is null, fileName: " + fileName;
            Log.e(TAG, errMsg);
            PluginUtils.report(5, pluginInfo, errMsg);
            return isSuccess;
        }

        Log.i(TAG, "from system lib load libfileName: " + fileName + ", fileNameString: " + fileNameString + ", moduleName: " + moduleName);
        try {
            // System.loadLibrary takes the short name and resolves it against the app's packaged
            // native libraries. A failure throws, is caught below and is reported with code 5;
            // success is reported with code 101.
            System.loadLibrary(fileNameString);// 加载系统库
            Log.i(TAG, "[loadSystemLibrary] system dir load lib file success, fileName: " + fileName);
            PluginUtils.report(101, pluginInfo, errMsg);
            isSuccess = true;
        } catch (Throwable e) {
            isSuccess = false;
            errMsg = "[loadSystemLibrary] lib dir load file failed, fileName: " + fileName + ", " + e.toString();
            Log.e(TAG, errMsg);
            PluginUtils.report(5, pluginInfo, errMsg);
        }
        return isSuccess;
    }

    /**
     * Returns currentDir + separator + fileName only when both names are non-empty, the module has
     * a PluginInfo with a non-empty current directory, and that path is an existing regular file.
     * Every other case returns null.
     */
    public String getUpdateFilePath(String moduleName, String fileName) {
        Log.i(TAG, "getUpdateFilePath: moduleName: " + moduleName + ", fileName: " + fileName);
        String filePath = null;
        if (!TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(fileName)) {
            // 升级目录下找
            PluginInfo pluginInfo = PluginUpdate.getInstance().getPluginInfo(moduleName);
            if(pluginInfo != null) {
                String currentUpdateFile = pluginInfo.getPluginCurrentDir();
                if (!TextUtils.isEmpty(currentUpdateFile)) {
                    filePath = pluginInfo.getPluginCurrentDir() + File.separator + fileName;
                    File file = new File(filePath);
                    if (file.exists() && file.isFile()) {
                        Log.i(TAG, "getUpdateFilePath upgrade dir " + fileName + " is exist");
                        return filePath;
                    }
                }
            }
        }
        // 升级目录下没有
        Log.i(TAG, "getUpdateFilePath upgrade dir " + fileName + " isn't exist");
        return null;
    }
}
