/*
 * Stand-in for the SDK plug-in's PlayerNative (the SDK plug-in and its native libraries cannot be had
 * here): it reports the stand-in's version.
 */
package com.tencent.qqlive.mediaplayer.playernative;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

public class PlayerNative {
    public static String getPlayerVersion() {
        return TVK_SDKMgr.getSdkVersion();
    }
}
