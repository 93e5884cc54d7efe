/*
 * Stand-in for the SDK plug-in's TVK_SDKMgr (the SDK plug-in and its native libraries cannot be had
 * here): it reports the stand-in's version.
 */
package com.tencent.qqlive.mediaplayer.api;

public class TVK_SDKMgr {
    public static String getSdkVersion() {
        return "standin-1.0";
    }
}
