/*
 * Implements the module-update callbacks by first mapping the caller's module or file name to a
 * plugin name, then delegating to LibraryLoad. The possible plugin names are unisdk_p2p,
 * unisdk_core and unisdk_ckey. Path lookups search either the plugin's current directory or the
 * app's packaged lib directory, and report 103 when a file is found and 104 when it is not.
 * checkModuleUpdate only logs.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.moduleupdate.IModuleUpdateListener;

import java.io.File;

/**
 * 热更过程中各种回调接口处理
 */
public class ModuleUpdateListenerImpl implements IModuleUpdateListener {
    private static final String TAG = "ModuleUpdateListenerImpl";

    /**
     * 加载系统库
     */
    @Override
    public boolean LoadSystemLibrary(String moduleName, String fileName) {
        Log.i(TAG, "LoadSystemLibrary moduleName: " + moduleName + ", fileName: " + fileName);
        String pluginName = getPluginName(moduleName, fileName);
        // An empty file name is only logged; loadSystemLibrary is still called and rejects the
        // name itself.
        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "LoadSystemLibrary  fileName is empty");
        }
        return LibraryLoad.getInstance().loadSystemLibrary(pluginName, fileName);
    }

    /**
     * 加载升级源目录
     * @param moduleName 模块名
     * @param fileName  加载so文件名带so,  如: libTxCodec.so
     */
    @Override
    public boolean LoadUpdateLibrary(String moduleName, String fileName) {
        Log.i(TAG, "LoadUpdateLibrary moduleName: " + moduleName + ", fileName: " + fileName);
        boolean hasLoad = false;
        String pluginName = getPluginName(moduleName, fileName);
        // With no plugin name, the packaged library is loaded with a null module name, so no
        // PluginInfo is found for its reports; an empty file name returns false right away.
        if (TextUtils.isEmpty(pluginName)) {
            Log.e(TAG, "LoadUpdateLibrary don't upgrade plugin, moduleName: " + moduleName + ", fileName: " + fileName);
            if (TextUtils.isEmpty(fileName)) {
                return hasLoad;
            }
            return LibraryLoad.getInstance().loadSystemLibrary(pluginName, fileName);// 拿不到升级模块名字，则由备包加载
        }
        return LibraryLoad.getInstance().loadUpdateLibrary(pluginName, fileName);
    }

    /**
     * 在系统目录下找match的文件， 返回绝对路径
     */
    @Override
    public String GetSystemFilePath(String moduleName, String fileName) {
        Log.i(TAG, "GetSystemFilePath moduleName: " + moduleName + ", fileName: " + fileName);
        Context context = TvTencentSdk.getmInstance().getContext();
        PluginInfo pluginInfo = PluginUpdate.getInstance().getPluginInfo(getPluginName(moduleName, fileName));
        File libPath = context.getFilesDir();
        // Drops the last segment of the files directory and appends "lib", e.g. "<data>/files"
        // becomes "<data>/lib/", followed by the file name.
        String libFilePath = libPath.getPath().substring(0, libPath.getPath().lastIndexOf(File.separator)) + File.separator + "lib" + File.separator;
        libFilePath += fileName;
        File file = new File(libFilePath);
        // Returns the path only for an existing regular file, otherwise null.
        if (file.exists() && file.isFile()) {
            Log.i(TAG, "GetSystemFilePath libFilePath: " + libFilePath);
            PluginUtils.report(103, pluginInfo, fileName + " find");
        } else {
            PluginUtils.report(104, pluginInfo, fileName + " no find");
            Log.e(TAG, "GetSystemFilePath libFilePath: " + libFilePath + " not found");
            libFilePath = null;
        }
        return libFilePath;
    }

    /**
     * 在升级目录下找match的文件， 返回绝对路径
     */
    @Override
    public String GetUpdateFilePath(String moduleName, String fileName) {
        Log.i(TAG, "GetUpdateFilePath moduleName: " + moduleName + ", fileName: " + fileName);
        String filePath = null;
        String pluginName = getPluginName(moduleName, fileName);
        PluginInfo pluginInfo = PluginUpdate.getInstance().getPluginInfo(pluginName);
        if (TextUtils.isEmpty(pluginName)) { // 没有拿到相关的升级模块的名字
            PluginUtils.report(104, pluginInfo, fileName + " no find");
            Log.e(TAG, "GetUpdateFilePath need so file name exception, moduleName: " + moduleName + ", fileName: " + fileName);
        } else {
            // Code 103 is reported as soon as a plugin name resolves, before the file is checked,
            // so the returned path can still be null.
            PluginUtils.report(103, pluginInfo, fileName + " find");
            filePath = LibraryLoad.getInstance().getUpdateFilePath(pluginName, fileName);
        }
        return filePath;
    }

    /**
     * A non-empty moduleName takes priority, and fileName is examined only when moduleName is
     * empty. Checks run in order and the first match wins: "libp2pproxy.so" gives unisdk_p2p,
     * "libTxCodec.so" gives unisdk_core, and module "player_core" gives unisdk_core. Anything
     * unmatched returns null.
     */
    private String getPluginName(String moduleName, String fileName) {
        String pluginName = null;

        if (TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(fileName)) {
           if (fileName.endsWith("p2pproxy.so")) {
               pluginName = "unisdk_p2p";
           } else if (fileName.startsWith("libPlayerCore") || fileName.startsWith("libTxCodec")) {
               pluginName = "unisdk_core";
           } else if (fileName.contains("ckeygenerator")){
               pluginName = "unisdk_ckey";
           }
        } else if (!TextUtils.isEmpty(moduleName)) {
            if (moduleName.endsWith("p2p")) {
                pluginName = "unisdk_p2p";
            } else if (moduleName.startsWith("player_core")) {
                pluginName = "unisdk_core";
            } else if (moduleName.contains("ckey")) {
                pluginName = "unisdk_ckey";
            }
        } else {
            Log.e(TAG, "getPluginName fail, moduleName: " + moduleName + ", fileName:" + fileName);
        }
        Log.i(TAG, "getPluginName pluginName: " + pluginName);
        return pluginName;
    }

    @Override
    public void checkModuleUpdate(String moduleName, String fileName) {
        Log.i(TAG, "checkModuleUpdate paramString1: " + moduleName + ", paramString2: " + fileName);

    }
}
