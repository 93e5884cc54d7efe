/*
 * Stand-in for the SDK plug-in's DownloadFacade (the SDK plug-in and its native libraries cannot be had
 * here): it reports the stand-in's version.
 */
package com.tencent.p2pproxy;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

public class DownloadFacade {
    private static final DownloadFacade INSTANCE = new DownloadFacade();

    public static DownloadFacade instance() {
        return INSTANCE;
    }

    public String getVersion() {
        return TVK_SDKMgr.getSdkVersion();
    }
}
