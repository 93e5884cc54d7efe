/*
 * Describes one plugin module: its name, jar, native libraries, packaging type, and base, update
 * and current directories. The current directory is the one library loads actually use. The full
 * constructor chooses it from a locally stored JSON record, and LibraryLoad reads it to locate
 * files, resetting it to base when the update copy fails. The directory type must be set before
 * setPluginVersion, because the version is kept only for the update directory.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

public class PluginInfo {

    /**
     * Values for pluginType.
     */
    public static final int type_dex = 1;// dex
    public static final int type_apk = 2;// 主包
    public static final int type_so = 3;// so 库
    public static final int type_so_res = 4;// so 库和 res
    public static final int type_apk_so_res = 5;// 主包和so库和res

    private String pluginName;// 模块名字
    private String pluginBaseDir;// 本地原目录
    private String pluginUpdateDir;// 本地升级目录
    private String pluginCurrentDir; // 当前实际使用的目录
    private int pluginType; // 此模块打包时的类型
    private String pluginJarName;// jar包名字
    private List<String> libs;// so 库名字

    private String md5Value;
    //运行模块的主机信息
    private int miniHostVersion;
    private int maxHostVersion;

    private boolean isNeedUpdate;
    private int pluginVersion;
    //模块运行库的实际路径: 0: base 1: update
    private int pluginCurrentDirType;

    /**
     * Leaves every directory null and the directory type 0; getUpdateFilePath treats a null
     * current directory as having no update file.
     */
    public PluginInfo() {

    }

    public PluginInfo(String pluginName, String pluginJarName, List<String> libs, String pluginBaseDir,
                      String pluginUpdatePath, int pluginType, String localJsonData) {
        this.pluginName = pluginName;
        this.pluginJarName = pluginJarName;
        this.libs = libs;
        this.pluginBaseDir = pluginBaseDir;
        this.pluginType = pluginType;
        this.pluginUpdateDir = pluginUpdatePath;
        // Runs after the directory fields are assigned, but receives the directories as arguments
        // instead of reading the fields.
        initLocalValues(localJsonData, pluginBaseDir, pluginUpdatePath); //加载本地记录信息
    }
    /**
     * Chooses the update directory (type 1) when plugin_need_update is 1 or plugin_last_right_type
     * is 1, and the base directory (type 0) otherwise. For example, need 0 with last 1 still picks
     * update. Missing keys read as 0, and empty or unparseable JSON falls back to base with
     * needUpdate false.
     */
    private void initLocalValues(String jsonData, String pluginBaseDir, String pluginUpdateDir) {
        try {
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject jsonObject = new JSONObject(jsonData);
                boolean isPluginNeedUpdate = jsonObject.optInt("plugin_need_update", 0) == 1 ? true : false; // 是否需要升级
                int lastRightType = jsonObject.optInt("plugin_last_right_type", 0); // 本地记录的最新确定可用的目录类型
                setNeedUpdate(isPluginNeedUpdate);
                if (!isNeedUpdate() && lastRightType != 1) { // 不需要升级且上次可用的不是升级目录, 使用原来目录下的模块
                    setPluginCurrentDirType(0);
                    setPluginCurrentDir(pluginBaseDir);
                } else { // 使用升级目录下的相关的模块
                    setPluginCurrentDirType(1);
                    setPluginCurrentDir(pluginUpdateDir);
                }
            } else {
                setNeedUpdate(false);
                setPluginCurrentDirType(0);
                setPluginCurrentDir(pluginBaseDir);
            }
        } catch (Exception e) {
            setNeedUpdate(false);
            setPluginCurrentDirType(0);
            setPluginCurrentDir(pluginBaseDir);
        }
    }

    public String getPluginBaseDir() {
        return pluginBaseDir;
    }

    public void setPluginBaseDir(String pluginBaseDir) {
        this.pluginBaseDir = pluginBaseDir;
    }

    public String getPluginUpdateDir() {
        return pluginUpdateDir;
    }

    public void setPluginUpdateDir(String pluginUpdateDir) {
        this.pluginUpdateDir = pluginUpdateDir;
    }

    public String getPluginCurrentDir() {
        return pluginCurrentDir;
    }

    public void setPluginCurrentDir(String pluginCurrentDir) {
        this.pluginCurrentDir = pluginCurrentDir;
    }

    public void setPluginCurrentDirType(int pluginCurrentDirType) {
        this.pluginCurrentDirType = pluginCurrentDirType;
    }

    public int getPluginCurrentDirType() {
        return pluginCurrentDirType;
    }

    public void setPluginType(int pluginType) {
        this.pluginType = pluginType;
    }

    public int getPluginType() {
        return pluginType;
    }

    public String getPluginJarName() {
        return pluginJarName;
    }

    public void setPluginJarName(String pluginJarName) {
        this.pluginJarName = pluginJarName;
    }

    public List<String> getLibs() {
        return libs;
    }

    public void setLibs(List<String> libs) {
        this.libs = libs;
    }

    public String getMd5Value() {
        return md5Value;
    }

    public void setMd5Value(String md5Value) {
        this.md5Value = md5Value;
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        isNeedUpdate = needUpdate;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    /**
     * Depends on the current directory type: with type 0, a call like setPluginVersion(5) stores
     * 0, so set the type first.
     */
    public void setPluginVersion(int pluginVersion) {
        if (pluginCurrentDirType == 1) {
            this.pluginVersion = pluginVersion;
        } else {
            this.pluginVersion = 0;// 使用原目录时版本号记为0
        }
    }

    public int getMiniHostVersion() {
        return miniHostVersion;
    }

    public void setMiniHostVersion(int miniHostVersion) {
        this.miniHostVersion = miniHostVersion;
    }

    public int getMaxHostVersion() {
        return maxHostVersion;
    }

    public void setMaxHostVersion(int maxHostVersion) {
        this.maxHostVersion = maxHostVersion;
    }
}
