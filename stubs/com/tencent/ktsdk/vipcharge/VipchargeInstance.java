/*
 * Stand-in for the SDK plug-in's sign-in and billing services (the SDK plug-in and its servers
 * cannot be had here). Sign-in holds at most one account in memory, the one the host sets with
 * setAccountInfo. Billing always answers unpaid: every charge ends in failure and no VIP is listed.
 */
package com.tencent.ktsdk.vipcharge;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class VipchargeInstance implements VipchargeInterface {

    /** No account is held. */
    public static final int ERROR_NOT_LOGIN = 1001;
    /** The token or refresh token does not belong to the held account. */
    public static final int ERROR_BAD_TOKEN = 1002;
    /** Billing is not available: nothing can be paid. */
    public static final int ERROR_UNPAID = 2001;
    /** No OTT id is known for the cid. */
    public static final int ERROR_UNKNOWN_CID = 2002;

    private AccountBaseInfo mAccount;
    private OnLoginExpireListener mExpireListener;

    public static void initVipcharge(String appId, String platformId, String unused) {
    }

    private static AccountBaseInfo copy(AccountBaseInfo from) {
        AccountBaseInfo to = new AccountBaseInfo();
        to.accessToken = from.accessToken;
        to.face = from.face;
        to.isExpired = from.isExpired;
        to.nick = from.nick;
        to.openId = from.openId;
        to.thirdAccountId = from.thirdAccountId;
        to.thirdAccountName = from.thirdAccountName;
        to.timestamp = from.timestamp;
        return to;
    }

    @Override
    public boolean setAccountInfo(AccountBaseInfo info) {
        OnLoginExpireListener expired = null;
        synchronized (this) {
            if (info == null || TextUtils.isEmpty(info.openId) || TextUtils.isEmpty(info.accessToken)) {
                return false;
            }
            mAccount = copy(info);
            if (info.isExpired) {
                expired = mExpireListener;
            }
        }
        if (expired != null) {
            expired.OnLoginExpire(ERROR_BAD_TOKEN, "account " + info.openId + " expired");
        }
        return true;
    }

    @Override
    public synchronized AccountBaseInfo getLoginUserBaseInfo() {
        return mAccount == null ? null : copy(mAccount);
    }

    @Override
    public void startLogin(Context context, boolean isForce, OnLoginStatusListener listener) {
        AccountBaseInfo account = getLoginUserBaseInfo();
        if (account != null) {
            listener.OnLoginSuccess(account);
        } else {
            listener.OnLoginFail(ERROR_NOT_LOGIN);
        }
    }

    @Override
    public synchronized void Logout() {
        mAccount = null;
    }

    @Override
    public synchronized void setLoginExpireListener(OnLoginExpireListener listener) {
        mExpireListener = listener;
    }

    @Override
    public void isTokenExpired(String token, OnTokenExpiredListener listener) {
        AccountBaseInfo account = getLoginUserBaseInfo();
        if (account == null) {
            listener.OnTokenExpiredFail(ERROR_NOT_LOGIN);
        } else if (!account.accessToken.equals(token)) {
            listener.OnTokenExpiredFail(ERROR_BAD_TOKEN);
        } else {
            listener.OnTokenExpiredSuc(account.isExpired);
        }
    }

    /**
     * A new access token for the held account when openId is its own and a refresh token is given.
     */
    @Override
    public void authRefreshToken(String openId, String refreshToken, OnAuthRefreshTokenListener listener) {
        String result;
        synchronized (this) {
            if (mAccount == null) {
                result = null;
            } else if (!mAccount.openId.equals(openId) || TextUtils.isEmpty(refreshToken)) {
                result = "";
            } else {
                mAccount.accessToken = UUID.nameUUIDFromBytes((openId + ":" + refreshToken + ":" + System.nanoTime()).getBytes()).toString().replace("-", "");
                mAccount.isExpired = false;
                mAccount.timestamp = System.currentTimeMillis();
                try {
                    result = new JSONObject().put("openid", openId).put("access_token", mAccount.accessToken)
                            .put("timestamp", mAccount.timestamp).toString();
                } catch (Exception e) {
                    result = "";
                }
            }
        }
        if (result == null) {
            listener.OnAuthRefreshTokenFail(ERROR_NOT_LOGIN);
        } else if (result.isEmpty()) {
            listener.OnAuthRefreshTokenFail(ERROR_BAD_TOKEN);
        } else {
            listener.OnAuthRefreshTokenSuc(result);
        }
    }

    @Override
    public void startCharge(Context context, CHARGE_MONTH month, CHARGE_SCENES scenes, int payType, String payExtra, OnChargeStatusListener listener) {
        listener.OnChargeFail(ERROR_UNPAID);
    }

    @Override
    public void startPlayerVipCharge(Context context, int vipType, String ticket, String extra, OnChargeStatusListener listener) {
        listener.OnChargeFail(ERROR_UNPAID);
    }

    @Override
    public void getOttVipInfo(OnOttVipInfoListener listener) {
        listener.OnOttVipInfoGetSuccess(new ArrayList<OttVipInfo>());
    }

    @Override
    public void getOttIdByCid(String cid, OnVideoOttIdListener listener) {
        listener.OnVideoOttIdGetFail(ERROR_UNKNOWN_CID);
    }

    /**
     * A plain view; its QR code cannot be fetched here, which the listener hears.
     */
    @Override
    public View createLoginQrcodeView(OnLoginViewEventListener listener) {
        View qrcodeView = new View(TvTencentSdk.getmInstance().getContext());
        listener.OnLoginViewGetQrcodeFail();
        return qrcodeView;
    }

    @Override
    public void destroyLoginQrcodeView() {
    }
}
