/*
 * Describes one media segment of a program: it keeps the segment's original path for the local
 * proxy to fetch, and exposes a loopback proxy URL named after the program's vid and a counter,
 * which ts2String pairs with the extra info line.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.entity;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy.ProxyServer;

public class Ts {

    public int mPosition;
    public String mOriginPath;
    public String mTsPath;
    public String mExtInfo;
    public String mTitle;
    public Program mProgram;

    public Ts(int position, String extInfo, String oriPath, Program program, int count) {
        mPosition = position;
		// store original path. proxy will use it while request ts content
        mOriginPath = oriPath;
        mTitle = program.mVid + "-" + count + ".m2ts";
        mTsPath = String.format("http://127.0.0.1:%s/m3u8/" + mTitle, ProxyServer
                .getInstance().getPort());
        mExtInfo = extInfo;
        mProgram = program;
    }

    public String ts2String() {
        return mExtInfo + "\n" + mTsPath;
    }

    @Override
    public String toString() {
        return super.toString() + "   " + mTitle;
    }

    public boolean isCloudTs() {
        // A segment counts as cloud when its original path points at the loopback address.
        return mOriginPath.contains("127.0.0.1");
    }
}
