/*
 * Startup shell that records the host's configuration, starts plugin installation, and, once the
 * plugin code is usable, initializes TvTencentSdk with the same values and tells the host through
 * DynamicLibsLoadCallBack. init hands the install listener to PluginUpdate, and the listener
 * branches on the result code it receives for a module. Result 109 initializes at once, result 1
 * only saves the pending report list, and any other code starts CheckPluginTask in the background.
 * That task calls into the player library, initializes TvTencentSdk, records the install type that
 * worked, notifies the host, and saves a single failure report if both attempts threw.
 */
package com.tencent.ktsdk.main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tencent.ktsdk.main.plugupdate.PluginInfo;
import com.tencent.ktsdk.main.plugupdate.PluginReportInfo;
import com.tencent.ktsdk.main.plugupdate.PluginUpdate;
import com.tencent.ktsdk.main.plugupdate.PluginUtils;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.util.List;

public class UniSDKShell {
    private static final String TAG = "UniSDKShell";

    public interface DynamicLibsLoadCallBack {
        public void libsLoadFinished();
    }

    private static volatile UniSDKShell mInstance=null;

    public static UniSDKShell getmInstance()
    {
        if (null == mInstance) {
            synchronized (UniSDKShell.class) {
                if (null == mInstance) {
                    mInstance = new UniSDKShell();
                }
            }
        }
        return mInstance;
    }


    /*记录初始化时候的上下文*/
    private Context mCtx;

    private String mPT = ""; // 应用平台名
    private String mLicense = "";
    private String mPR = "";
    private String mChannel = "";
    private String mAppkey = "";
    private String mAppid = "";

    /**
     * Set by init and read by the install listener and the check task, the latter on a background
     * thread; while it is null the host is not notified.
     */
    private DynamicLibsLoadCallBack callback = null;
    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    private boolean isDebug = false;
    /**初始化外壳 SDK
     * @param ctx 上下文
     * @param pt  应用平台名
     * @param channel 渠道号
     * @param cb 插件加载完毕以后，通过此回调接口回调 给外壳，外壳 方可正常去 使用 其他SDK
     */
    public boolean init(final Context ctx, String pt, String license, String channel, String pr, String appkey, String appid, DynamicLibsLoadCallBack cb) {
        // Every field must be set before installPlugin is called, because the listener passes
        // these values to TvTencentSdk.init.
        mCtx = ctx;
        mPT = pt;
        mPR = pr;
        mChannel = channel;
        mLicense = license;
        mAppkey = appkey;
        mAppid = appid;
        callback = cb;
        Log.i(TAG, "init, start check plugin");
        /*start check plugin*/
        PluginUpdate.getInstance().installPlugin(pluginUpdateInstallListener);
        // Logged once installPlugin returns; for result codes other than 109 and 1,
        // TvTencentSdk.init runs later on the task's thread, so reaching this line does not mean
        // setup is done.
        Log.i(TAG, "init, finish check plugin");
        // Returns true whenever installPlugin returns; the install outcome arrives only through
        // the listener.
        return true;
    }

    public void setDebugEnable(boolean isOpen)
    {
        isDebug = isOpen;
    }

    public boolean isDebug()
    {
        return isDebug;
    }

    public Context getContext()
    {
        return mCtx;
    }

    /******************************** 热部署相关 *******************************/
    PluginUpdate.InstallListener pluginUpdateInstallListener = new PluginUpdate.InstallListener() {
        @Override
        public void onInstallFinished(String moduleName, int installType, int resultCode) {
            Log.i(TAG, "onInstallFinished, moduleName: " + moduleName + ", installType: " + installType + ", success: " + resultCode);
            // Code 109 initializes TvTencentSdk here with the values from init and notifies the
            // host directly, without running the check task.
            if (resultCode == 109) {
                TvTencentSdk.getmInstance().init(mCtx, mPT, mLicense, mChannel, mPR, mAppkey, mAppid);
                if (callback != null) {
                    callback.libsLoadFinished();
                }
            } else if (resultCode == 1) {
                PluginUpdate.getInstance().saveReportList();
            } else {
                // For any other code, the arguments go in as the module name and then the install
                // type, which is the order and the types that doInBackground casts them to.
                new CheckPluginTask().execute(moduleName, installType);
            }
        }
    };

    /**
     * Its work runs in doInBackground, off the main thread, so the host callback is invoked on
     * that background thread.
     */
    private class CheckPluginTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objects) {
            // The casts assume a String and an Integer in that order; other types throw
            // ClassCastException, and a null install type throws when it is unboxed.
            String modulename = (String)objects[0];
            int installType = (Integer)objects[1];
            boolean checked = false;
            try {
                // The version is only logged, but calling it first means a failing player library
                // call throws before init and the saves run.
                String version = TVK_SDKMgr.getSdkVersion();
                Log.i(TAG, "CheckPluginTask, 1 playerSDKVr: " + version);
                TvTencentSdk.getmInstance().init(mCtx, mPT, mLicense, mChannel, mPR, mAppkey, mAppid);
                // This value is saved only after init returns, so plugin_last_right_type holds the
                // last install type for which the whole sequence completed; last_report_msg is
                // cleared on the same path.
                PluginUtils.saveIntForModule(mCtx, modulename, "plugin_last_right_type", installType);/* 保存最后一次正常的type*/
                PluginUtils.saveString(mCtx, "last_report_msg", null);
                checked = true;
            } catch (Exception ex) {
                Log.i(TAG, "CheckPluginTask, first ex: " + ex.toString());
                // The same sequence is tried once more, and checked stays false only if this
                // attempt also throws.
                try {
                    String version = TVK_SDKMgr.getSdkVersion();
                    Log.i(TAG, "CheckPluginTask, 2 playerSDKVr: " + version);
                    TvTencentSdk.getmInstance().init(mCtx, mPT, mLicense, mChannel, mPR, mAppkey, mAppid);
                    PluginUtils.saveIntForModule(mCtx, modulename, "plugin_last_right_type", installType);/* 保存最后一次正常的type*/
                    PluginUtils.saveString(mCtx, "last_report_msg", null);
                    checked = true;
                } catch (Exception exx) {
                    Log.i(TAG, "CheckPluginTask, second ex: " + exx.toString());
                }
            }

            /* 无论检查结果如何都回调外壳.
             * 如果检查播放器库有异常, 外壳可以通过调用 initPlayerSdk 接口来重新初始化播放器库*/
            if (callback != null) {
                // This runs before the failure report is built, so the host is notified regardless
                // of what happens while saving that report.
                callback.libsLoadFinished();
            }

            PluginInfo plugin = PluginUpdate.getInstance().getPluginInfo(modulename);
            List<PluginReportInfo> reports = PluginUpdate.getInstance().getReportList();
            Log.i(TAG, "CheckPluginTask, modelname: " + modulename + ", installType: " + installType);
            // A failed check adds the code 12 report, saves, then removes it, so the record is saved
            // once. The in-memory list ends as it was, so later saves do not repeat it.
            if (!checked && reports != null && plugin != null) {
                /*检查fail*/
                PluginReportInfo report = new PluginReportInfo();
                // Code 12 is attached to a report built from this module's plugin info; it is
                // added only when both the plugin info and the report list are non-null.
                report.setCode(12);
                report.setMessage("plugin " + modulename + " checkVersin fail");
                report.setPluginInfo(plugin);
                reports.add(report);
                PluginUpdate.getInstance().saveReportList();
                reports.remove(report); /* 只保存一次 fail 记录*/
            }
            return null;
        }
    }
}
