/*
 * Stand-in for the SDK plug-in's log (the SDK plug-in cannot be had here): it keeps the SDK's log
 * lines in memory, unless logging is closed, for CommonShellAPI.uploadUniSdkLog.
 */
package com.tencent.ktsdk.common.log;

import android.util.Log;

public class TVCommonLog {

    private static final StringBuilder LOG = new StringBuilder();
    private static volatile boolean sClosed = false;

    public static void setLogClose(boolean isClose) {
        sClosed = isClose;
    }

    public static void i(String tag, String msg) {
        if (!sClosed) {
            Log.i(tag, msg);
            synchronized (LOG) {
                LOG.append(System.currentTimeMillis()).append(' ').append(tag).append(": ").append(msg).append('\n');
            }
        }
    }

    public static String getKeptLog() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }
}
