/*
 * Stand-in for the SDK plug-in's statistics reporter (the SDK plug-in cannot be had here): the
 * reports are kept in order in the plain log file mta_report.log in the app's files folder.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.util.Log;

import com.tencent.ktsdk.main.sdk_interface.ReportInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MtaReportMng implements ReportInterface {

    private static final String TAG = "MtaReportMng";

    private final Context mContext;
    private String mHeader;

    public MtaReportMng(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void init(String board, String model, String appKey) {
        mHeader = "board=" + board + "&model=" + model + "&appkey=" + appKey;
        write("init " + mHeader);
    }

    @Override
    public synchronized void mtaReport(String param) {
        if (mHeader == null) {
            Log.w(TAG, "report before init dropped: " + param);
            return;
        }
        write("report " + param);
    }

    private void write(String line) {
        try {
            FileWriter out = new FileWriter(new File(mContext.getFilesDir(), "mta_report.log"), true);
            out.write(line + "\n");
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "report log: " + e);
        }
    }
}
