/*
 * Stand-in for the SDK plug-in's CKeyFacade (the SDK plug-in and its native libraries cannot be had
 * here): it reports the stand-in's version.
 */
package com.tencent.httpproxy;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

public class CKeyFacade {
    public static String getVersion() {
        return TVK_SDKMgr.getSdkVersion();
    }
}
