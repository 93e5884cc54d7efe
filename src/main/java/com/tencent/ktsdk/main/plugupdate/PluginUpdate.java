/*
 * Drives install and update of four fixed plugins: a singleton registers each plugin's base and
 * install paths, then update() walks a queue of plugin names one at a time on its own
 * HandlerThread, posting each fetch-and-download to the helper. The internal update listener
 * removes the finished plugin from the queue and starts the next. When members were added through
 * addToGroupUpdate, those are updated first, their versions are checked against min and max
 * bounds, and on success they are copied from the cache dir to the install dir. When the queue
 * empties, reset() stops the thread, clears the shared static lists and calls the caller's
 * callback. Report entries are kept in memory, can be saved as JSON to preferences and are sent
 * later by reportException.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.main.UniSDKShell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginUpdate {
    
    /**
     * Receives the install result; installPlugin passes errCode 109 with an empty name and type 0
     * when the app has no plugin model.
     */
    public interface InstallListener {
        public void onInstallFinished(String pluginNm, int installType, int errCode);
    }

    /**
     * Progress and completion events for one plugin; the internal updateListener uses
     * onUpdateFinished to move on to the next queued plugin.
     */
    public interface UpdateListener {
        public void onUpdateProgress(float percent, String pluginNm);
        public void onUpdateFinished(int errorcode, String pluginNm, PluginUpgradeItem upgradeItem);
    }

    /**
     * Called from reset() once the whole queue, including any dependency group, has finished.
     */
    public interface DynamicLibsUpgradeCallBack {
        public void libsUpgradeFinished();
    }

    private static final String TAG = "PluginUpdate";
    private static PluginUpdate instance = null;
    private DynamicLibsUpgradeCallBack upgradeCallback;

    private Context mContext = null;
    /**
     * Set only by the first getInstance call; when helper initialisation fails it stays false, and
     * installPlugin, startUpdate and getPluginInfo return early with no retry.
     */
    private static boolean isInit = false;
    private PluginUpdateHelper sdkUpdateHelper = null;
    /**
     * Last whole percent seen by onUpdateProgress, used to skip repeats; startUpdate sets it back
     * to -1 for each plugin, so a new plugin's 100 is logged even if the previous one also ended
     * at 100.
     */
    private int lastProgessValue = -1;

    /**
     * Per-plugin values from shared preferences, replaced as a whole by initLocalValues; init
     * reads each plugin's entry as a String.
     */
    public static  Map<String,Object>  mLocalValues  = new HashMap<String ,Object>();
    public static Map<String ,PluginInfo> mPlugins = new HashMap<String, PluginInfo>();
    /**
     * Plugin names still to update; only the head is started, and it is removed when its
     * onUpdateFinished arrives.
     */
    private static List<String> mToUpdatePlugins = new ArrayList<String>();
    /**
     * Upgrade result per finished plugin name, read by checkGroupValid to choose the version it
     * checks.
     */
    private static Map<String,PluginUpgradeItem> mAlreadyUpdatedPlugins = new HashMap<String, PluginUpgradeItem>();
    /**
     * Dependency members still to update as a group; each leaves this list in onUpdateFinished.
     */
    public static List<PluginDepend> mUpdateDependGroup = new ArrayList<PluginDepend>();
    /**
     * Group members whose update has finished, checked together and then either copied or dropped.
     */
    public static List<PluginDepend> mAlreadyUpdateDepend = new ArrayList<PluginDepend>();
    private List<String> checkPluginList;
    /**
     * Runs all update work off the caller's thread; null before update() and after reset, so
     * startUpdate needs update() to have run first.
     */
    public Handler mUpdateHandler;
    public HandlerThread mUpdateHandlerThread;
    public List<PluginReportInfo> mReportInfos = null;

    private PluginUpdate(){
    }

    public static synchronized PluginUpdate getInstance() {
        if (instance == null) {
            instance = new PluginUpdate();
            // Runs only on the first call; later calls return the same instance without retrying a
            // failed init.
            isInit = instance.SDKUpdateInit(UniSDKShell.getmInstance().getContext());
        }
        return instance;
    }

    private boolean SDKUpdateInit(Context context) {
        mContext = context;
        sdkUpdateHelper = new PluginUpdateHelper(mContext);
        if(sdkUpdateHelper.helperInit()) {
            return init();
        }
        return false;
    }

    // 在此处初始化各个插件的信息
    private boolean init() {
        initLocalValues();

        // Each plugin gets an install path and a base path, both built from the helper's directory
        // plus the plugin name.
        String unisdkPath = sdkUpdateHelper.getPluginInstallDir() + File.separator + "unisdk";
        String unisdkPathBase = sdkUpdateHelper.getPluginBaseDir() + File.separator + "unisdk";
        String playvalue = (String) mLocalValues.get("unisdk");
        // Only "unisdk" has a jar name and the dex type; the other plugins use the so type.
        PluginInfo unisdkInfo = new PluginInfo("unisdk", "unisdk.jar", null, unisdkPathBase,unisdkPath, PluginInfo.type_dex, playvalue);

        String unisdk_corePath = sdkUpdateHelper.getPluginInstallDir() + File.separator + "unisdk_core";
        String unisdk_corePathBase = sdkUpdateHelper.getPluginBaseDir()+ File.separator + "unisdk_core";
        String corevalue = (String) mLocalValues.get("unisdk_core");
        PluginInfo unisdk_coreInfo = new PluginInfo("unisdk_core", null, null, unisdk_corePathBase,unisdk_corePath, PluginInfo.type_so, corevalue);

        String unisdk_p2pPath = sdkUpdateHelper.getPluginInstallDir() + File.separator + "unisdk_p2p";
        String unisdk_p2pPathBase = sdkUpdateHelper.getPluginBaseDir() + File.separator + "unisdk_p2p";
        String p2pvalue = (String) mLocalValues.get("unisdk_p2p");
        PluginInfo unisdk_p2pInfo = new PluginInfo("unisdk_p2p", null, null, unisdk_p2pPathBase,unisdk_p2pPath, PluginInfo.type_so, p2pvalue);

        String unisdk_ckeyPath = sdkUpdateHelper.getPluginInstallDir() + File.separator + "unisdk_ckey";
        String unisdk_ckeyPathBase = sdkUpdateHelper.getPluginBaseDir() + File.separator + "unisdk_ckey";
        String ckeyvalue = (String) mLocalValues.get("unisdk_ckey");
        PluginInfo unisdk_ckeyInfo = new PluginInfo("unisdk_ckey", null, null, unisdk_ckeyPathBase,unisdk_ckeyPath, PluginInfo.type_so, ckeyvalue);

        mPlugins.put(unisdkInfo.getPluginName(), unisdkInfo);
        mPlugins.put(unisdk_coreInfo.getPluginName(), unisdk_coreInfo);
        mPlugins.put(unisdk_p2pInfo.getPluginName(), unisdk_p2pInfo);
        mPlugins.put(unisdk_ckeyInfo.getPluginName(), unisdk_ckeyInfo);

        // The order here is the update order, since update() uses this same list as its queue.
        checkPluginList = new ArrayList<String>();
        checkPluginList.add(unisdkInfo.getPluginName());
        checkPluginList.add(unisdk_coreInfo.getPluginName());
        checkPluginList.add(unisdk_p2pInfo.getPluginName());
        checkPluginList.add(unisdk_ckeyInfo.getPluginName());

        return true;
    }

    private static void initLocalValues() {
        mLocalValues = PluginUtils.getSharepreferenceMap(UniSDKShell.getmInstance().getContext());
    }

    // 加载插件，安装base包
    public void installPlugin(InstallListener lis) {
        if (!isInit) {
            Log.e(TAG, "isInit = false ");
            return;
        }
        setOnSDKInstallListener(lis);
        // Without a plugin model nothing is loaded and the listener gets error 109.
        if (!PluginUtils.isPluginModel()) {
            Log.e(TAG, "installPlugin load plugin stop: not has assets/plugin_base.");
            if (lis != null) {
                lis.onInstallFinished("", 0, 109);
            }
        } else { 
            // The base package is prepared before unisdk is loaded from its PluginInfo.
            sdkUpdateHelper.checkNeedDepressBase(false);
            sdkUpdateHelper.loadPlugins(mPlugins.get("unisdk"));
        }
    }

    // 插件更新---在此处设置需要插件列表
    public void update(DynamicLibsUpgradeCallBack callback) {
        upgradeCallback = callback;
        if (mPlugins == null || mPlugins.size() < 1 || checkPluginList == null || checkPluginList.size() < 1) {
            Log.e(TAG, "need upgrade plugin list is empty.");
            return;
        }
        // Without the plugin model the dex plugin unisdk is left out, so only the three so plugins
        // are checked.
        if (!PluginUtils.isPluginModel()) {
            Log.i(TAG, "no support plugin model, check so library only.");
            if (mPlugins != null && mPlugins.containsKey("unisdk")) {
                mPlugins.remove("unisdk");
            }
            if (checkPluginList != null && checkPluginList.contains("unisdk")) {
                checkPluginList.remove("unisdk");
            }
        } 
        // A fresh thread is made for each update run; recycleUpdateThread quits it at the end.
        mUpdateHandlerThread = new HandlerThread("PluginUpdateHandlerThread");
        mUpdateHandlerThread.start();
        mUpdateHandler = new Handler(mUpdateHandlerThread.getLooper());
        setOnSDKUpdateListener(updateListener);
        Set<String> set = mPlugins.keySet();
        // The queue is the same list object as checkPluginList, not a copy, so removals from the
        // queue show in both.
        mToUpdatePlugins = checkPluginList;
        Iterator<String> iter = set.iterator();
        while(iter.hasNext()){
            String key = iter.next();
            Log.d(TAG, "key: " + key);
        }
        // Starts only the head; every later plugin is started from onUpdateFinished.
        startSingleUpdate();
    }

    /**
     * Returns false when the queue is empty, which callers take as the signal to reset. The name
     * stays in the queue until onUpdateFinished removes it.
     */
    private boolean startSingleUpdate() {
        if (mToUpdatePlugins != null && mToUpdatePlugins.size() > 0) {
            String moduleName = mToUpdatePlugins.get(0);
            Log.i(TAG, "startSingleUpdate modulename: " + moduleName);
            startUpdate(moduleName);
            return true;
        }
        return false;
    }
    
    /**
     * Checks each finished group member against its bounds and returns false at the first
     * out-of-range version; an empty group or no stored results passes. The new code is used only
     * when the update succeeded and a new URL was given, else the local code. Example: bounds 100
     * to 120, local 95, new 110: a successful update gives 110 and passes, a failed one gives 95
     * and fails. A negative bound skips that member.
     */
    private boolean checkGroupValid() {
        boolean success = true;
        PluginDepend depend = null;
        if (mAlreadyUpdateDepend != null && mAlreadyUpdateDepend.size() > 0
                && mAlreadyUpdatedPlugins != null && !mAlreadyUpdatedPlugins.isEmpty()) {
            for (int i=0; i < mAlreadyUpdateDepend.size(); i++) {
                depend = mAlreadyUpdateDepend.get(i);
                if (depend == null) {
                    Log.e(TAG, "checkGroupValid can't get depend");
                } else {
                    int minVer = depend.getMiniVersion();
                    int maxVer = depend.getMaxVersion();
                    PluginUpgradeItem item = mAlreadyUpdatedPlugins.get(depend.getPluginName());
                    if (item != null) {
                        int versionCode;
                        if (item.mUpdateResult) { //判断是否更新了
                            if (TextUtils.isEmpty(item.mNewVersionUrl)) {
                               versionCode = item.mLocalVersionCode; 
                            } else {
                                versionCode = item.mNewVersionCode;
                            }
                        } else {
                            versionCode = item.mLocalVersionCode;
                        }
                        if (minVer < 0 || maxVer < 0) {
                            //不检查
                            Log.i(TAG, "pluginNm: " + depend.getPluginName() + " isn't check");
                        } else {
                            Log.i(TAG, "newVerCode: " + item.mNewVersionCode + ", updateResult: " + item.mUpdateResult + ", localVerCode: " + item.mLocalVersionCode);
                            Log.i(TAG, "checkGroupValid, minVer: " + minVer + ", maxVer: " + maxVer + ", versionCode: " + versionCode);
                            if (versionCode < minVer || versionCode > maxVer) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
            }
        } 
        Log.i(TAG, "checkGroupValid success = " + success);
        // After the break, depend is the member that failed, so the code 9 report names it and its
        // version.
        if (!success && depend != null) {
            PluginInfo info = new PluginInfo();
            info.setPluginName(depend.getPluginName());
            info.setPluginVersion(depend.getVersion());
            PluginUtils.report(9, info, "checkGroupValid fail ");
        }
        return success;
    }

    /**
     * Starts the first pending member; it leaves the group list in onUpdateFinished.
     */
    private void startGroupUpdate() {
        if (mUpdateDependGroup != null && mUpdateDependGroup.size() >0) {
            String moduleName = mUpdateDependGroup.get(0).getPluginName(); 
            startUpdate(moduleName);
            Log.i(TAG, "startGroupUpdate moduleName = " + moduleName);
        } 
    }

    /**
     * Runs on the update thread, and only when at least one member has finished.
     */
    private void startCopyGroupToDest() {
        if (mAlreadyUpdateDepend != null && mAlreadyUpdateDepend.size() > 0) {
            mUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File destDir;
                        PluginInfo info;
                        for (int i=0; i < mAlreadyUpdateDepend.size(); i++) {
                            info = mPlugins.get(mAlreadyUpdateDepend.get(i).getPluginName());
                            // The old install dir is deleted before the cached copy goes in its
                            // place; then plugin_last_right_type is set to 0 and
                            // plugin_need_update to 1.
                            destDir = new File(sdkUpdateHelper.getPluginInstallDir() + File.separator + info.getPluginName());
                            PluginUtils.recursionDeleteFile(destDir);
                            sdkUpdateHelper.copyFile(sdkUpdateHelper.getPluginCacheDir()+ File.separator + info.getPluginName(), sdkUpdateHelper.getPluginInstallDir());
                            PluginUtils.saveIntForModule(mContext, info.getPluginName(), "plugin_last_right_type", 0);
                            PluginUtils.saveIntForModule(mContext, info.getPluginName(), "plugin_need_update", 1);
                        }
                        Log.i(TAG, "startCopyGroupToDest success");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "startCopyGroupToDest fail , exception msg = " + e.getMessage());
                        //拷贝失败 ，下次启动全部采用base
                        try {
                            // Both flags go to 0 for every member, not only the one whose copy
                            // failed.
                            for (int i=0; i < mAlreadyUpdateDepend.size(); i ++) {
                                PluginUtils.saveIntForModule(mContext, mAlreadyUpdateDepend.get(i).getPluginName(), "plugin_need_update", 0);
                                PluginUtils.saveIntForModule(mContext, mAlreadyUpdateDepend.get(i).getPluginName(), "plugin_last_right_type", 0);
                                Log.i(TAG, "startCopyGroupToDest fail ,saveIntForModule PLUGIN_LAST_RIGHT_TYPE_BASE ");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } finally {
                        // The single-plugin queue always continues, whether the copy succeeded or
                        // failed; an empty queue ends the update.
                        if (!startSingleUpdate()) {
                            reset();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Appends in order; the first entry is the one startGroupUpdate starts.
     */
    public void addToGroupUpdate(List<PluginDepend> depends) {
        if (mUpdateDependGroup != null) {
            mUpdateDependGroup.addAll(depends);
        }
    }

    public void addToGroupAlreadyUpdated(PluginDepend depend) {
        if (mAlreadyUpdateDepend != null) {
            mAlreadyUpdateDepend.add(depend);
        }
    }

    /**
     * Index of the first member with this name, or -1; dependName must not be null.
     */
    private int isGroupContain(String dependName) {
        if (mUpdateDependGroup != null && mUpdateDependGroup.size() > 0) {
            for (int i=0; i < mUpdateDependGroup.size(); i++) {
                if (mUpdateDependGroup.get(i) != null
                        && dependName.equals(mUpdateDependGroup.get(i).getPluginName())) {
                    return i;
                }
            }
        }
        return - 1;
    }
  
    // 插件更新 -- 获取更新信息并下载
    public synchronized void startUpdate(String moduleName) {
        lastProgessValue = -1;
        if (!isInit) {
            Log.e(TAG, "isInit = false ");
            return;
        }
        if (mPlugins.get(moduleName) == null) {
            Log.e(TAG, "mPlugins.get(moduleName) == null ");
            return; 
        }
        // The helper holds one current plugin, so one update runs at a time; the queue keeps this
        // by starting the next only after a finish.
        sdkUpdateHelper.setCurrentPluginUpdate(mPlugins.get(moduleName));
        // The download runs only when fetching update info returns true; onFinished runs in every
        // case, even after an exception.
        mUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                try { 
                    if (sdkUpdateHelper.getUpdateInfo()) {
                        sdkUpdateHelper.download();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "startUpdate catch exception msg = " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    sdkUpdateHelper.onFinished();
                }
            }
        });
    }

    // 获取插件信息
    public PluginInfo getPluginInfo(String pluginName) {
        if (!isInit) {
            return null;
        }
        return mPlugins.get(pluginName);
    }
    
    /**
     * Returns the last member with this name, since the loop doesn't stop at a match; null when
     * none matches.
     */
    public PluginDepend getPluginDepend(String moduleName) {
        PluginDepend depend = null;
        if (mUpdateDependGroup != null && mUpdateDependGroup.size() > 0) {
            for (int i=0; i < mUpdateDependGroup.size(); i++) {
                if (mUpdateDependGroup.get(i) != null
                        && moduleName.equals(mUpdateDependGroup.get(i).getPluginName())) {
                   depend = mUpdateDependGroup.get(i); 
                }
            }
        }
        return depend;
    }

    public Map<String,Object> getLocalValues(){
        return mLocalValues;
    }

    public void setOnSDKUpdateListener(UpdateListener lis) {
        sdkUpdateHelper.setOnSDKUpdateListener(lis);
    }

    public void setOnSDKInstallListener(InstallListener lis) {
        sdkUpdateHelper.setSDKInstallListener(lis);
    }
    
    //丢弃掉，依赖中可能会存在的插件升级
    private void dropUpdatePlugins() {
        Log.i(TAG, "dropDependUpdatePlugins");
        if (mToUpdatePlugins != null && mAlreadyUpdateDepend != null) {
            for (int i=0; i < mAlreadyUpdateDepend.size(); i++) {
                mToUpdatePlugins.remove(mAlreadyUpdateDepend.get(i).getPluginName());
            }
            mAlreadyUpdateDepend.clear();
        }
    }

    /**
     * The list is made on first use and set back to null after reportLoadList sends it.
     */
    public void addToReportList(int code, PluginInfo info, String msg) {
        if (mReportInfos == null) {
            mReportInfos = new ArrayList<PluginReportInfo>();
        }
        PluginReportInfo reportInfo = new PluginReportInfo(code, info, msg);
        mReportInfos.add(reportInfo);
    }
   
    /**
     *  上报 上次缓存下来的数据 && 当前的错误 
     */
    public void reportException() { 
        // Runs on a new thread: sends entries stored under last_report_msg, as saveReportList
        // writes them, clears that string, then sends the in-memory list. Malformed JSON lands in
        // the catch before the clear, so the stored string is kept.
        new Thread(){
            public void run() {
                try {
                    String report = PluginUtils.getString(UniSDKShell.getmInstance().getContext(), "last_report_msg", null);
                    if (!TextUtils.isEmpty(report)) {
                        JSONArray arr;
                        arr = new JSONArray(report);
                        if (arr != null && arr.length() > 0) {
                            PluginInfo info;
                            for (int i=0; i < arr.length(); i++) {
                                JSONObject json = arr.optJSONObject(i);
                                // Fields missing from an entry fall back to 0 or an empty string
                                // through optInt and optString.
                                int code = json.optInt("code");
                                String msg = json.optString("msg");
                                String name = json.optString("plugin_name");
                                int version = json.optInt("version");
                                info = new PluginInfo();
                                info.setPluginName(name);
                                info.setPluginVersion(version);
                                PluginUtils.report(code, info, msg);
                            }
                        }
                        Log.i(TAG,"report local error = " + report);
                        PluginUtils.saveString(UniSDKShell.getmInstance().getContext(), "last_report_msg", null);
                    }
                    reportLoadList();
                } catch (Exception e) {
                    Log.e(TAG,"report local parse error!");
                }
            }
        }.start();
    }
   
    /**
     * Sends each entry and then drops the list; the next addToReportList starts a new one.
     */
    public void reportLoadList() {
        if (mReportInfos != null && !mReportInfos.isEmpty()) {
            for (int i=0; i < mReportInfos.size(); i++) {
                PluginReportInfo report = mReportInfos.get(i);
                PluginUtils.report(report.getCode(), report.getPluginInfo(), report.getMessage());
                Log.i(TAG, "reportLoadList report code = " + report.getCode() + " pluginname= " +
                        report.getPluginInfo().getPluginName() + " version = " + report.getPluginInfo().getPluginVersion() +
                        " msg = " + report.getMessage());
            }
            mReportInfos.clear();
            mReportInfos = null;
        }
    }

    public List<PluginReportInfo> getReportList() {
        return mReportInfos;
    }

    /**
     * Writes the whole array built so far after each entry, so the last write holds all entries;
     * the in-memory list is not cleared and errors are ignored.
     */
    public void saveReportList() {
        if (mReportInfos != null && !mReportInfos.isEmpty()) {
            try {
                JSONArray arr = new JSONArray();
                JSONObject json;
                for (int i=0; i < mReportInfos.size(); i++) {
                    json = new JSONObject();
                    json.put("code", mReportInfos.get(i).getCode());
                    json.put("msg", mReportInfos.get(i).getMessage());
                    if (mReportInfos.get(i).getPluginInfo() != null) {
                        PluginInfo info = mReportInfos.get(i).getPluginInfo();
                        json.put("plugin_name", info.getPluginName());
                        json.put("version", info.getPluginVersion());
                    }
                    arr.put(json);
                    PluginUtils.saveString(UniSDKShell.getmInstance().getContext(), "last_report_msg", arr.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ends the run: the thread is quit, all four shared lists are emptied, and the callback fires.
     */
    private void reset() {
        Log.i(TAG, "reset");
        recycleUpdateThread();
        mAlreadyUpdateDepend.clear();
        mAlreadyUpdatedPlugins.clear();
        mToUpdatePlugins.clear();
        mUpdateDependGroup.clear();
        if (upgradeCallback != null) {
            upgradeCallback.libsUpgradeFinished();
        }
    }
 
    private void recycleUpdateThread() {
        Log.i(TAG, "recycleUpdateThread");
        if (mUpdateHandler != null) {
            mUpdateHandler = null;
        }
        if (mUpdateHandlerThread != null) {
            // quit drops any messages still waiting on the looper.
            mUpdateHandlerThread.quit();
            mUpdateHandlerThread = null;
        }
    }
   
    private UpdateListener updateListener = new UpdateListener() {
        @Override
        public void onUpdateProgress(float percent,String pluginNm) {
            // percent is a fraction, so 0.5 becomes 50.
            int nProgress = (int)(percent*100);
            if (nProgress >= 0 && nProgress <= 100) {
                if (nProgress != lastProgessValue) {
                    // Only 50 and 100 are logged, each once per plugin because repeats are
                    // skipped. Example: 0.504 then 0.507 both give 50; the second equals
                    // lastProgessValue and is ignored. Values outside 0 to 100 are ignored
                    // entirely.
                    if ((nProgress%5 == 0) || (nProgress >= 99)) {
                        if ((nProgress == 50) || (nProgress == 100)) {
                            Log.i(TAG,"onUpdateProgress pluginNm: " + pluginNm + ", percent: " + nProgress);
                        }
                    }
                    lastProgessValue = nProgress;
                }
            }
        }
        @Override
        public void onUpdateFinished(int errorcode, String pluginNm, PluginUpgradeItem upgradeItem) {
            Log.i(TAG, "onUpdateFinished modulename: " + pluginNm + " errorcode: " + errorcode);
            // The finished plugin leaves the queue and its result is kept for the group check; the
            // helper is reset before the next update starts.
            mToUpdatePlugins.remove(pluginNm);
            mAlreadyUpdatedPlugins.put(pluginNm, upgradeItem);
            sdkUpdateHelper.reset();
            if (mUpdateDependGroup != null) {
                Log.i(TAG, "mUpdateDependGroup size: " + mUpdateDependGroup.size());
            }
            // A finished member moves from pending to finished; once none are pending the group is
            // checked and copied or dropped, otherwise the next member starts.
            if (mUpdateDependGroup != null && mUpdateDependGroup.size() > 0) { //依赖包组升级
                int index = isGroupContain(pluginNm);
                if (index > -1) {
                    PluginDepend dep = mUpdateDependGroup.get(index);
                    mAlreadyUpdateDepend.add(dep);
                    mUpdateDependGroup.remove(index);
                }
                if (mUpdateDependGroup.size() == 0) {//所有依赖更新完毕
                    // On success the copy task resumes the queue itself when done; on failure the
                    // queue resumes right here.
                    if (checkGroupValid()) {
                        startCopyGroupToDest();
                    } else {  //升级依赖的全部丢弃
                       dropUpdatePlugins();
                       if (!startSingleUpdate()) {
                           reset();
                       }
                    }
                } else {
                    startGroupUpdate(); 
                }
            } else {
                if (!startSingleUpdate()) {
                    reset();
                }
            }
        }
    };
}
