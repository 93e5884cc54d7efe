/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public interface VipchargeInterface {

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

    interface OnLoginStatusListener {
        void OnLoginSuccess(AccountBaseInfo info);

        void OnLoginFail(int code);

        void OnRegist();
    }

    interface OnChargeStatusListener {
        void OnChargeSuccess(ChargeOrder order);

        void OnChargeFail(int code);

        void OnLogin();

        void OnTry();

        void OnPlay();
    }

    interface OnLoginExpireListener {
        void OnLoginExpire(int code, String reason);
    }

    interface OnOttVipInfoListener {
        void OnOttVipInfoGetSuccess(ArrayList<OttVipInfo> infos);

        void OnOttVipInfoGetFail(int code);
    }

    interface OnVideoOttIdListener {
        void OnVideoOttIdGetSuccess(int[] ids);

        void OnVideoOttIdGetFail(int code);
    }

    interface OnTokenExpiredListener {
        void OnTokenExpiredSuc(boolean expired);

        void OnTokenExpiredFail(int code);
    }

    interface OnAuthRefreshTokenListener {
        void OnAuthRefreshTokenSuc(String result);

        void OnAuthRefreshTokenFail(int code);
    }

    interface OnLoginViewEventListener {
        void OnLoginViewLoginSuccess();

        void OnLoginViewLoginFail();

        void OnLoginViewGetQrcodeSuccess();

        void OnLoginViewGetQrcodeFail();
    }

    void startLogin(Context context, boolean isForce, OnLoginStatusListener listener);

    void Logout();

    void startCharge(Context context, CHARGE_MONTH month, CHARGE_SCENES scenes, int payType, String payExtra, OnChargeStatusListener listener);

    void startPlayerVipCharge(Context context, int vipType, String ticket, String extra, OnChargeStatusListener listener);

    AccountBaseInfo getLoginUserBaseInfo();

    void setLoginExpireListener(OnLoginExpireListener listener);

    void getOttVipInfo(OnOttVipInfoListener listener);

    void getOttIdByCid(String cid, OnVideoOttIdListener listener);

    void isTokenExpired(String token, OnTokenExpiredListener listener);

    void authRefreshToken(String openId, String refreshToken, OnAuthRefreshTokenListener listener);

    boolean setAccountInfo(AccountBaseInfo info);

    View createLoginQrcodeView(OnLoginViewEventListener listener);

    void destroyLoginQrcodeView();
}
