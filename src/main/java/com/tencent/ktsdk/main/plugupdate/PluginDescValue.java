/*
 * Holds the descriptive fields of a plugin module as public fields that are set directly;
 * getVersionCode turns the version text into an int.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class PluginDescValue {

    public String mId;// 模块号
    public String mType;// 模块类型
    public String mVersion;// 模块版本
    public String mJarMd5;
    public String mVersionName;
    public Map<String, String> mFilesMD5;//文件名，MD5
    public String mHostId; // 宿主模块号
    public String mBuildHostId;
    public String mBuildHostVersion;
    public List<PluginDepend> mDepends;
    public String mPluginName;

    /**
     * Returns -1 when mVersion is empty or not a base-10 integer, e.g. "12" gives 12 while "1.2"
     * gives -1.
     */
    public int getVersionCode() {
        int versonCode = -1;
        if (!TextUtils.isEmpty(mVersion)) {
            try {
                versonCode = Integer.parseInt(mVersion);
            } catch (NumberFormatException e) {

            }
        }
        return versonCode;
    }
}
