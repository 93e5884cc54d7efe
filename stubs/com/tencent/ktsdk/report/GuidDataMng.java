/*
 * Stand-in for the SDK plug-in's guid store (the SDK plug-in cannot be had here): the guid and its
 * secret are made once and kept in preferences; QUA strings are built from the values given to
 * KtcpMtaSdk.init and the device.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.tencent.ktsdk.main.plugupdate.ShellVersionMng;

import java.net.URLEncoder;
import java.util.UUID;

public class GuidDataMng {

    private static final String PREFS_NAME = "ktsdk_guid";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static synchronized String getGuid(Context context) {
        String guid = prefs(context).getString("box_guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("box_guid", guid)
                    .putString("box_guid_secret", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return guid;
    }

    public static String getStringForKey(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static String genSelfMtaQUA(Context context, boolean encode, String pr) {
        String qua = "QV=1&PR=" + pr + "&PT=" + KtcpMtaSdk.sPt + "&CHID=" + KtcpMtaSdk.sChannel
                + "&RL=" + KtcpMtaSdk.sLicense + "&MO=" + Build.MODEL + "&SM=" + KtcpMtaSdk.sSubModel
                + "&VN=" + ShellVersionMng.Shell_Version_name + "&VC=" + ShellVersionMng.Shell_Version_Code
                + "&OS=" + Build.VERSION.RELEASE + "&API=" + Build.VERSION.SDK_INT;
        if (encode) {
            try {
                return URLEncoder.encode(qua, "UTF-8");
            } catch (Exception e) {
                return qua;
            }
        }
        return qua;
    }

    public static String getPluginQUA(Context context) {
        return genSelfMtaQUA(context, true, KtcpMtaSdk.sPr);
    }
}
