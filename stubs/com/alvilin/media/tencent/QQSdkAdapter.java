/*
 * Stand-in for the host app's QQSdkAdapter API (the host app is not part of this project): the
 * interface through which the host drives the plug-in's SDK adapter, TencentSdkAdapterImpl.
 */
package com.alvilin.media.tencent;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

public interface QQSdkAdapter {

    enum CHARGE_MONTH { CHARGE_MONTH_ONE, CHARGE_MONTH_THREE, CHARGE_MONTH_TWELVE }

    enum CHARGE_SCENES { CHARGE_FROM_BTN, CHARGE_FROM_CH }

    class AccountBaseInfo {
        public String accessToken;
        public String face;
        public boolean isExpired;
        public String nick;
        public String openId;
        public String thirdAccountId;
        public String thirdAccountName;
        public long timestamp;
    }

    class ChargeOrder {
        public int orderMoney;
        public int orderMonth;
        public String orderNumber;
    }

    class OttVipInfo {
        public long endTime;
        public boolean isLost;
        public boolean isVip;
        public long startTime;
        public int vipBid;
    }

    interface DynamicLibsLoadCallBack {
        void onLibsLoadFinished();
    }

    interface OnLoginStatusListener {
        void onLoginSuccess(AccountBaseInfo info);

        void onLoginFail(int code);

        void onRegister();
    }

    interface OnChargeStatusListener {
        void onChargeSuccess(ChargeOrder order);

        void onChargeFail(int code);

        void onLogin();

        void onTry();

        void onPlay();
    }

    interface OnLoginExpireListener {
        void onLoginExpire(int code, String reason);
    }

    interface OnOttVipInfoListener {
        void onOttVipInfoGetSuccess(ArrayList<OttVipInfo> infos);

        void onOttVipInfoGetFail(int code);
    }

    interface OnVideoOttIdListener {
        void onVideoOttIdGetSuccess(int[] ids);

        void onVideoOttIdGetFail(int code);
    }

    interface OnTokenExpiredListener {
        void onTokenExpiredSuccess(boolean expired);

        void onTokenExpiredFail(int code);
    }

    interface OnAuthRefreshTokenListener {
        void onAuthRefreshTokenSuccess(String result);

        void onAuthRefreshTokenFail(int code);
    }

    interface OnLoginViewEventListener {
        void onLoginViewLoginSuccess();

        void onLoginViewLoginFail();

        void onLoginViewGetQrCodeSuccess();

        void onLoginViewGetQrCodeFail();
    }

    interface OnLogUploadListener {
        void onLogUpload(boolean success);
    }

    interface SDKWebSocketFactory {
        void closeSocket();
    }

    interface ReportInterface {
        void mtaReport(String param);
    }

    interface OnTVSKeyListener {
        void onTVSKeySuccess(String key);

        void onTVSKeyFailed(int code, String msg);
    }

    void initQQSdk(Context context, DynamicLibsLoadCallBack callBack);

    void startLogin(Context context, boolean isForce, OnLoginStatusListener lsn);

    void logout();

    void startCharge(Context context, CHARGE_MONTH month, CHARGE_SCENES scenes, int payType, String payExtra, OnChargeStatusListener lsn);

    void startPlayerVipCharge(Context context, int vipType, String ticket, String extra, OnChargeStatusListener lsn);

    AccountBaseInfo getLoginUserBaseInfo();

    void setLoginExpireListener(OnLoginExpireListener listener);

    void getOttVipInfo(OnOttVipInfoListener listener);

    void getOttIdByCid(String cid, OnVideoOttIdListener lsn);

    void isTokenExpired(String token, OnTokenExpiredListener lsn);

    void authRefreshToken(String openId, String refreshToken, OnAuthRefreshTokenListener lsn);

    boolean setAccountInfo(AccountBaseInfo accountInfo);

    View createLoginQrCodeView(OnLoginViewEventListener listener);

    void destroyLoginQrCodeView();

    void startH5CheckSpeed(Context context);

    void triggerUploadLog(OnLogUploadListener uploadListener);

    String getGuid();

    String getGuidToken();

    String getQua();

    String getEncodeQua();

    String getLicense();

    String getPT();

    String getPR();

    String getChannel();

    String getAppKey();

    String getAppId();

    String getPlatformId();

    String getOpenId();

    String getAccessToken();

    SDKWebSocketFactory getWebSocketFactory(WebView webview);

    ReportInterface getReportObj();

    void getSKeyAsync(Context context, OnTVSKeyListener lsn);

    void getVirtualTVSKey(Context context, long vuid, String vtokenKey, String accessToken, OnTVSKeyListener lsn);

    Map<String, String> getSDKInfo();

    void setValue2Sdk(String key, String value);

    String getValueFromSdk(String key);

    void setSubModel(String model);
}
