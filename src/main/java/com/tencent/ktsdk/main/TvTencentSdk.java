/*
 * Process-wide entry object that holds the host's context and configuration strings and hands out
 * the SDK's feature objects. init stores the context and six strings, then sets up the reporting
 * layer and the VIP-charge module, using the appid and the platform id from CommonShellAPI. Most
 * other methods forward to the CommonShellAPI singleton, KtcpMtaSdk or GuidDataMng, passing the
 * stored context where one is needed, so those calls depend on init having run first. Feature
 * objects are created on first request and cached in fields, and the singleton itself is built
 * with double-checked locking on a volatile field.
 */
package com.tencent.ktsdk.main;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.tencent.ktsdk.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.sdk_interface.ProjectionInterface;
import com.tencent.ktsdk.main.sdk_interface.ReportInterface;
import com.tencent.ktsdk.main.sdk_interface.RotateInterface;
import com.tencent.ktsdk.main.sdk_interface.SDKWebSocketFactory;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_SDKMgr;
import com.tencent.ktsdk.mediaplayer.KTTV_SDKMgrInstance;
import com.tencent.ktsdk.projection.activity.ProjectionInstance;
import com.tencent.ktsdk.report.GuidDataMng;
import com.tencent.ktsdk.report.KtcpMtaSdk;
import com.tencent.ktsdk.report.MtaReportMng;
import com.tencent.ktsdk.rotate.player.RotateInstance;
import com.tencent.ktsdk.vipcharge.VipchargeInstance;
import com.tencent.ktsdk.vipcharge.WebSocketFactory;

import java.util.Map;
import java.util.Properties;

/**
 * 提供 vip充值，投屏，互动(旋转窗口活动) 的相关功能
 */
public class TvTencentSdk {

    /**
     * Chosen by the host and passed unchanged to CommonShellAPI.setServerEnv; this class does not
     * read the value itself.
     */
    public enum SERVER_ENV {
        SERVER_ENV_TEST,
        SERVER_ENV_PRERELEASE,
        SERVER_ENV_RELEASE;
    }

    /**
     * Result callback for triggerUploadLog; the listener is handed to
     * CommonShellAPI.uploadUniSdkLog unchanged, so its invocation comes from there.
     */
    public static interface OnLogUploadListener
    {
        public void onLogUpload(boolean success);
    }

    /**
     * Callback for getSKeyAsync and getVirtualTVSKey; both hand it to CommonShellAPI unchanged.
     */
    public static interface OnTVSKeyListener {
        public void OnTVSKeySuccess(String tvs);
        public void OnTVSKeyFaile(int errorCode, String msg);
    }

    private static final String TAG = "TvTencentSdk";

    /**
     * volatile is required by the double-checked locking in getmInstance, because without it
     * another thread could see a non-null reference before construction has finished.
     */
    private static volatile TvTencentSdk mInstance=null;

    public static TvTencentSdk getmInstance()
    {
        // The first null check skips locking once the instance exists; the second, taken under the
        // class lock, stops two threads that both saw null from each creating an instance.
        if (null == mInstance) {
            synchronized (TvTencentSdk.class) {
                if (null == mInstance) {
                    mInstance = new TvTencentSdk();
                }
            }
        }
        return mInstance;
    }

    /*记录初始化时候的上下文*/
    private Context mCtx;

    /**
     * Each is filled by the matching get...Obj method and never reset, so it holds the first
     * instance built for the life of the singleton.
     */
    private ProjectionInterface mProjectionInterface = null;
    private ReportInterface mReportInterface = null;
    private RotateInterface mRoateInterface = null;
    private VipchargeInterface mVipchargeInterface = null;
    private KTTV_SDKMgr mKTTV_SDKMgr = null;

    /**
     * These stay empty strings until init runs, and the getters below return them exactly as
     * stored.
     */
    private String mPT = "";
    private String mLicense = "";
    private String mPR = "";
    private String mChannel = "";
    private String mAppkey = "";
    private String mAppid = "";
    /**初始化项目SDK
     * @param ctx 上下文
     * @param pt  应用平台名
     * @param channel 渠道号
     */
    public boolean init(final Context ctx, final String pt, final String license, final String channel, final String pr, final String appkey, final String appid) {
        // A later init call, such as those UniSDKShell makes from its install listener and its
        // check task, overwrites every one of these fields.
        mCtx = ctx;
        mPT = pt;
        mPR = pr;
        mChannel = channel;
        mLicense = license;
        mAppkey = appkey;
        mAppid = appid;
        Log.i(TAG, "init call!");
        KtcpMtaSdk.init(ctx, pr, pt, channel, license);       // KtcpMtaSdk 用于 mta等相关特性的初始化
        VipchargeInstance.initVipcharge(mAppid, CommonShellAPI.getmInstance().getPlatformId(), "1");
        // Returns true whenever the calls above complete; an exception thrown by them propagates
        // instead of producing false.
        return true;
    }

    public String getGuid() {
        // Uses the context saved by init, so before init a null context is what gets passed on.
        return KtcpMtaSdk.getBoxGuid(mCtx);
    }

    /**
     * 功能：外壳通过此接口主动上传一次 sdk 日志
     * <p> uploadlistener: 上传结果的回调
     */
    public void triggerUploadLog(OnLogUploadListener uploadlistener)
    {
        CommonShellAPI.getmInstance().uploadUniSdkLog(uploadlistener);
    }

    public String getGuidToken() {
        // Reads the value stored under key box_guid_secret, with an empty string given as the
        // default argument.
        return GuidDataMng.getStringForKey(mCtx, "box_guid_secret", "");
    }

    public String getQua(String pr) {
        return KtcpMtaSdk.getBoxQua(mCtx, pr);
    }

    public String getEncodeQua(String pr) {
        return GuidDataMng.genSelfMtaQUA(mCtx, true, pr);
    }

    public String getPluginUpgradeQua() {
        return GuidDataMng.getPluginQUA(mCtx);
    }

    public Context getContext() {
        return mCtx;
    }

    public String getLicense() {
        return mLicense;
    }

    public String getPT() {
        return mPT;
    }

    public String getPR() {
        return mPR;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getAppkey() {
        return mAppkey;
    }

    public String getAppid() {
        return mAppid;
    }

    /**
     * 上报插件升级结果
     *
     * @param result 上报的升级结果
     */
    public void reportPluginUpgrade(Properties result) {
        // Uses the stored pt and channel, so the report carries the values from the most recent
        // init.
        CommonShellAPI.getmInstance().reportPluginUpgrade(mCtx,
                mPT, mChannel, result);
    }

    /**
     * 获取 ktcp sdk 的平台号
     */
    public String getPlatformId() {
        return CommonShellAPI.getmInstance().getPlatformId();
    }

    /**
     * 获取 openid
     */
    public synchronized String getOpenId() {
        // These two methods and getWebSocketFactory are synchronized on the singleton, so they
        // never overlap one another; all other methods take no lock.
        return CommonShellAPI.getmInstance().getOpenId();
    }

    public synchronized String getAccessToken() {
        return CommonShellAPI.getmInstance().getAccessToken();
    }

    /**
     * 拿到绑定到指定 webview 的 webSocketFactory
     */
    public synchronized SDKWebSocketFactory getWebSocketFactory(WebView webview) {
        // A new factory is built on every call and not cached, unlike the feature objects below,
        // so each WebView gets its own instance.
        return new WebSocketFactory(webview);
    }

    /**
     * 功能：设置后台的 服务 环境（有 测试环境、预发布环境、正式环境 3个值可选）
     *
     * @param serverEnv： SERVER_ENV_TEST 表示的是 测试环境； SERVER_ENV_PRERELEASE 表示的是 预发布环境； SERVER_ENV_RELEASE 表示的是 正式环境
     */
    public void setServerEnv(SERVER_ENV serverEnv) {
        CommonShellAPI.getmInstance().setServerEnv(serverEnv);
    }

    /**
     * 功能：获取当前设定的 后台环境 的域名
     *
     * @return 当前设定的 后台环境 的域名
     */
    public String getLicenseDomain() {
        return CommonShellAPI.getmInstance().getLicenseDomain();
    }

    /**
     * 此接口 用于获取 投屏相关的 接口
     */
    public ProjectionInterface getProjectionObj() {
        if (mProjectionInterface == null) {
            mProjectionInterface = new ProjectionInstance();
        }
        return mProjectionInterface;
    }

    /**
     * 此接口 用于获取 数据上报相关 的 接口
     */
    public ReportInterface getReportObj() {
        if (mReportInterface == null) {
            // The context is captured on the first call; if that happens before init, the cached
            // object keeps the context of that moment, because later init calls never rebuild it.
            mReportInterface = new MtaReportMng(mCtx);
        }
        return mReportInterface;
    }

    /**
     * 此接口 用于获取 vip充值相关的 接口
     */
    public VipchargeInterface getVipchargeObj() {
        if (mVipchargeInterface == null) {
            mVipchargeInterface = new VipchargeInstance();
        }
        return mVipchargeInterface;
    }

    /**
     * 此接口 用于获取 旋转功能相关的 接口
     */
    public RotateInterface getRotateObj() {
        if (mRoateInterface == null) {
            mRoateInterface = new RotateInstance();
        }
        return mRoateInterface;
    }

    /**
     * 此接口 用于获取 player相关的 接口
     */
    public KTTV_SDKMgr getPlayerObj() {
        if (mKTTV_SDKMgr == null) {
            mKTTV_SDKMgr = new KTTV_SDKMgrInstance();
        }
        return mKTTV_SDKMgr;
    }

    /**
     * 功能: 异步获取 TVS Key
     *
     * @param lsn : 拿到 TVS Key 时的 回调
     */
    public void getSKeyAsync(final Context context, final OnTVSKeyListener lsn) {
        // Takes its own context argument instead of the one saved by init, so it does not depend
        // on init having run.
        CommonShellAPI.getmInstance().getSKeyAsync(context, lsn);
    }

    /**
     * 功能: 获取 虚拟 TVS Key
     */
    public void getVirtualTVSKey(final Context context, final long vuid, final String vtokenKey, final String accessToken, final OnTVSKeyListener tvsKeyListener) {
        CommonShellAPI.getmInstance().getVirtualTVSKey(context, vuid, vtokenKey, accessToken, tvsKeyListener);
    }

    /**
     * 功能：用于主动关闭或打开 SDK的日志打印
     *
     * @param isClose: 相关日志，关闭还是打开
     */
    public void setLogClose(boolean isClose) {
        // Changes the switch in TVCommonLog, which is static, so the setting applies SDK-wide and
        // not only to this object.
        TVCommonLog.setLogClose(isClose);
    }

    /**
     * 功能：获取 sdk 相关的 各个版本信息
     */
    public Map<String, String> getSDKInfo()
    {
        return KtcpMtaSdk.getSDKInfo();
    }

    /**
     * 功能：向 sdk 设置一些状态
     * @param key
     * @param value
     */
    public void setValue2Sdk(String key, String value) {
        KtcpMtaSdk.setValue2Sdk(key, value);
    }

    /**
     * 功能：获取设置的一些状态
     * @param key
     */
    public String getValueFromSdk(String key) {
        return KtcpMtaSdk.getValueFromSdk(key);
    }

    /**
     * 功能：设置 KtcpMtaSDK 子模块
     * @param subModel
     */
    public void setSubModel(String subModel) {
        KtcpMtaSdk.setSubModel(subModel);
    }

    /**
     * 功能说明：设置 广告 是否使用log，传false，不使用，传true：使用
     * @param isOpen 设置 广告 log开关
     */
    public void enableAdLog(boolean isOpen) {
        CommonShellAPI.getmInstance().enableAdLog(isOpen);
    }

    /**
     * 功能：初始化 播放器 sdk库
     * 返回值：初始化是否成功
     */
    public boolean initPlayerSdk() {
        // Lets the host retry player library setup, for example after UniSDKShell's check task
        // could not complete its checks and still notified the host.
        return CommonShellAPI.getmInstance().initPlayerSdk();
    }


    /**
     * 功能：启用ktcp sdk 提供的网速测速功能
     */
    public void startH5CheckSpeed(Context context) {
        CommonShellAPI.getmInstance().startCheckSpeed(context);
    }
}
