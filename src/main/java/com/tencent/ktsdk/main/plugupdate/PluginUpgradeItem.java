/*
 * Holds the result of one plugin's update check: local and server version data, download details,
 * the update outcome and return code, which PluginUpdate reads to pick the version it checks.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.text.TextUtils;

public class PluginUpgradeItem {

    /**  当前版本号 */
    public int mLocalVersionCode;
    /**  服务器最新版本号 */
    public int mNewVersionCode;
    /**  服务器最新版本Build */
    public String mNewVersionBuild;
    /** 下载到新版本的url */
    public String mNewVersionUrl;
    /** 下载包的文件名 */
    public String mFileName;
    /** 下载包的大小 */
    public int mNewVersionSize;
    /** 新版本描述 */
    public String mNewVersionDesc;
    /** 是否强制更新 */
    public int mNewVersionForce;
    /** 新版本MD5值 */
    public String mNewVersionMD5;
    /** update结果 */
    public boolean mUpdateResult;
    /** 错误码 */
    public int mRetCode;
    /** 错误信息 */
    public String mRetMsg;
    
    /** 插件 描述 */
    public PluginDescValue mPluginDescValue;

    /**
     * True only when a download URL and an MD5 are both present and mRetCode is 0; false for null.
     */
    public static boolean isHasNewVersion(PluginUpgradeItem data) {
        if (data != null) {
            if (!TextUtils.isEmpty(data.mNewVersionUrl) && !TextUtils.isEmpty(data.mNewVersionMD5) && data.mRetCode == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
