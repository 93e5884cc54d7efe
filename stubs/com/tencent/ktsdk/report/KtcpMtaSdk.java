/*
 * Stand-in for the SDK plug-in's identity and report settings (the SDK plug-in cannot be had
 * here): the product values given to init, the box guid, QUA strings, SDK versions and a key/value
 * store.
 */
package com.tencent.ktsdk.report;

import android.content.Context;

import com.tencent.ktsdk.main.plugupdate.ShellVersionMng;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.util.HashMap;
import java.util.Map;

public class KtcpMtaSdk {

    private static final Map<String, String> VALUES = new HashMap<String, String>();
    static String sPr = "";
    static String sPt = "";
    static String sChannel = "";
    static String sLicense = "";
    static String sSubModel = "";

    public static void init(Context context, String pr, String pt, String channel, String license) {
        sPr = pr;
        sPt = pt;
        sChannel = channel;
        sLicense = license;
        GuidDataMng.getGuid(context);
    }

    public static String getBoxGuid(Context context) {
        return GuidDataMng.getGuid(context);
    }

    public static String getBoxQua(Context context, String pr) {
        return GuidDataMng.genSelfMtaQUA(context, false, pr);
    }

    public static Map<String, String> getSDKInfo() {
        Map<String, String> info = new HashMap<String, String>();
        info.put("shell_version", ShellVersionMng.Shell_Version_name);
        info.put("shell_version_code", String.valueOf(ShellVersionMng.Shell_Version_Code));
        info.put("sdk_version", TVK_SDKMgr.getSdkVersion());
        return info;
    }

    public static synchronized void setValue2Sdk(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized String getValueFromSdk(String key) {
        String value = VALUES.get(key);
        return value == null ? "" : value;
    }

    public static void setSubModel(String subModel) {
        sSubModel = subModel;
    }
}
