/*
 * Connects the plugin center's QQSdkAdapter interface to the Tencent TV SDK, through UniSDKShell,
 * TvTencentSdk and its VipchargeInterface object. Call initQQSdk first. It starts the shell with
 * the fixed platform constants, and only after the libraries finish loading does it set mSdkInit,
 * start the player SDK and notify the caller. Most other methods look up the TvTencentSdk
 * singleton on each call, and account and payment methods also look up its vipcharge object. When
 * either is null they do nothing or return a fallback value. Callbacks are wrapped so each SDK
 * event reaches the adapter listener after a null check, and account, order and VIP records are
 * copied field by field between the two sides' data classes.
 */
package com.alvilin.plugincenter.media.adapter.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.alvilin.media.tencent.QQSdkAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * @brief:腾讯视频sdk适配器
 */

public class TencentSdkAdapterImpl implements QQSdkAdapter {
    /**
     * Log tag for this adapter; getReportObj also locks on this static string, so the lock is
     * shared by every instance of the class.
     */
    private static final String TAG = "QQSdkAdapterImpl";
    /**
     * Report wrapper cached by getReportObj; it stays null until the first call made after
     * initialization and is then reused.
     */
    private QQSdkAdapter.ReportInterface mMtaReport;
    /**
     * Set to true only inside the library-load callback of initQQSdk; while it is false,
     * getReportObj returns null.
     */
    private boolean mSdkInit = false;

    /**
     * Passed as the third argument to the report object's init call inside initMTAReport.
     */
    private static final String MTA_APP_KEY = "YOUR_MTA_APP_KEY";

    // 腾讯视频云控 聚合SDK
    private static final String PT = "ALVILIN";   // 平台名称
    /**
     * Also sent to getQua and getEncodeQua, and returned by getPR when the SDK singleton is
     * missing.
     */
    private static final String PR = "VIDEO";   // 产品简称
    /**
     * Passed to the shell's init and returned by getLicense as the fallback when the SDK singleton
     * is null.
     */
    private static final String LICENCE = "SNM"; // 授权码
    /**
     * Passed to init and returned by getChannel as the fallback when the SDK singleton is null.
     */
    private static final String CHANNEL_ID = "12024"; // 当前渠道id

    /**
     * Passed to init and returned by getAppKey as the fallback when the SDK singleton is null.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Public and passed to init; getAppId returns it as the fallback when the SDK singleton is
     * null.
     */
    public static final String APP_ID = "YOUR_APP_ID";

    @Override
    public void initQQSdk(Context context, final QQSdkAdapter.DynamicLibsLoadCallBack callBack) {
        // A null context throws NullPointerException here, before the shell is touched.
        Context appContext = context.getApplicationContext(); // 建议传Application的Context
        UniSDKShell.getmInstance().setDebugEnable(true);
        // The arguments go in the order PT, LICENCE, CHANNEL_ID, PR, APP_KEY, APP_ID, which is not
        // the order the fields are declared in, so any edit must follow the init signature. This
        // method returns at once, and everything that needs loaded libraries runs later in the
        // callback.
        UniSDKShell.getmInstance().init(appContext, PT, LICENCE, CHANNEL_ID, PR, APP_KEY, APP_ID, new UniSDKShell.DynamicLibsLoadCallBack() {
            @Override
            public void libsLoadFinished() {
                Log.d(TAG, "Tencent uni-sdk init OK!");
                // The flag is set before the player SDK starts and before the caller is told, so
                // getReportObj already returns a wrapper by the time onLibsLoadFinished runs.
                mSdkInit = true;
                // The player SDK can only start once the shell reports that its dynamic libraries
                // are loaded.
                TvTencentSdk.getmInstance().initPlayerSdk();
                // The caller's callback is optional; with null, initialization still completes but
                // nobody is told.
                if (callBack != null) {
                    callBack.onLibsLoadFinished();
                }
            }
        });
    }

    /**
     * Sends the login request to the vipcharge object with isForce unchanged. If the SDK or its
     * vipcharge object is null, the method returns without ever calling lsn, so the caller gets no
     * success or failure.
     */
    public void startLogin(Context context, boolean isForce, final QQSdkAdapter.OnLoginStatusListener lsn) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.startLogin(context, isForce, new VipchargeInterface.OnLoginStatusListener() {
                    @Override
                    public void OnLoginSuccess(VipchargeInterface.AccountBaseInfo accountBaseInfo) {

                        // A success event with null account info is dropped, so lsn gets no
                        // callback for it. Otherwise all eight account fields are copied into the
                        // adapter's own record.
                        if (accountBaseInfo != null && lsn != null) {
                            QQSdkAdapter.AccountBaseInfo baseInfo = new QQSdkAdapter.AccountBaseInfo();
                            baseInfo.accessToken = accountBaseInfo.accessToken;
                            baseInfo.face = accountBaseInfo.face;
                            baseInfo.isExpired = accountBaseInfo.isExpired;
                            baseInfo.nick = accountBaseInfo.nick;
                            baseInfo.openId = accountBaseInfo.openId;
                            baseInfo.thirdAccountId = accountBaseInfo.thirdAccountId;
                            baseInfo.thirdAccountName = accountBaseInfo.thirdAccountName;
                            baseInfo.timestamp = accountBaseInfo.timestamp;
                            lsn.onLoginSuccess(baseInfo);
                        }
                    }

                    @Override
                    public void OnLoginFail(int errorCode) {
                        if (lsn != null) {
                            lsn.onLoginFail(errorCode);
                        }
                    }

                    @Override
                    public void OnRegist() {
                        if (lsn != null) {
                            lsn.onRegister();
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing when the SDK singleton or its vipcharge object is unavailable.
     */
    public void logout() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.Logout();
            }
        }
    }

    /**
     * Maps the adapter's month and scene enums onto the SDK's enums by constant name, then starts
     * the charge. payType and payExtra pass through unchanged, and listener events are forwarded
     * one to one.
     */
    public void startCharge(Context context, QQSdkAdapter.CHARGE_MONTH month,
                            QQSdkAdapter.CHARGE_SCENES scenes, int payType, String payExtra, final QQSdkAdapter.OnChargeStatusListener lsn) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();

        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                // Defaults to one month, which is used when month matches none of the three cases.
                // A null month throws NullPointerException at the switch.
                VipchargeInterface.CHARGE_MONTH mon = VipchargeInterface.CHARGE_MONTH.CHARGE_MONTH_ONE;
                switch (month) {
                    case CHARGE_MONTH_ONE:
                        mon = VipchargeInterface.CHARGE_MONTH.CHARGE_MONTH_ONE;
                        break;
                    case CHARGE_MONTH_THREE:
                        mon = VipchargeInterface.CHARGE_MONTH.CHARGE_MONTH_THREE;
                        break;
                    case CHARGE_MONTH_TWELVE:
                        mon = VipchargeInterface.CHARGE_MONTH.CHARGE_MONTH_TWELVE;
                        break;
                }
                // Defaults to the CH scene; a null scenes value also throws NullPointerException
                // at its switch.
                VipchargeInterface.CHARGE_SCENES sc = VipchargeInterface.CHARGE_SCENES.CHARGE_FROM_CH;
                switch (scenes) {
                    case CHARGE_FROM_BTN:
                        sc = VipchargeInterface.CHARGE_SCENES.CHARGE_FROM_BTN;
                        break;
                    case CHARGE_FROM_CH:
                        sc = VipchargeInterface.CHARGE_SCENES.CHARGE_FROM_CH;
                        break;
                }
                vipCharge.startCharge(context, mon, sc, payType, payExtra, new VipchargeInterface.OnChargeStatusListener() {

                    @Override
                    public void OnChargeSuccess(VipchargeInterface.ChargeOrder chargeOrder) {
                        // Only money, month and order number are copied from the SDK order. A null
                        // order means the success is not reported.
                        if (chargeOrder != null && lsn != null) {
                            QQSdkAdapter.ChargeOrder cOrder = new QQSdkAdapter.ChargeOrder();
                            cOrder.orderMoney = chargeOrder.orderMoney;
                            cOrder.orderMonth = chargeOrder.orderMonth;
                            cOrder.orderNumber = chargeOrder.orderNumber;
                            lsn.onChargeSuccess(cOrder);
                        }
                    }

                    @Override
                    public void OnChargeFail(int errorCode) {
                        if (lsn != null) {
                            lsn.onChargeFail(errorCode);
                        }
                    }

                    // onLogin, onTry and onPlay are forwarded with no data, for the listener to
                    // act on.
                    @Override
                    public void OnLogin() {
                        if (lsn != null) {
                            lsn.onLogin();
                        }
                    }

                    @Override
                    public void OnTry() {
                        if (lsn != null) {
                            lsn.onTry();
                        }
                    }

                    @Override
                    public void OnPlay() {
                        if (lsn != null) {
                            lsn.onPlay();
                        }
                    }
                });
            }

        }
    }

    /**
     * Same listener bridging as startCharge, but vipType, ticket and extra go straight to the SDK
     * with no enum mapping.
     */
    @Override
    public void startPlayerVipCharge(Context context, int vipType, String ticket, String extra, final OnChargeStatusListener listener) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();

        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.startPlayerVipCharge(context,
                        vipType, ticket, extra,
                        new VipchargeInterface.OnChargeStatusListener() {

                            @Override
                            public void OnChargeSuccess(VipchargeInterface.ChargeOrder chargeOrder) {
                                // As in startCharge, a null order or null listener silences the
                                // success event.
                                if (chargeOrder != null && listener != null) {
                                    QQSdkAdapter.ChargeOrder cOrder = new QQSdkAdapter.ChargeOrder();
                                    cOrder.orderMoney = chargeOrder.orderMoney;
                                    cOrder.orderMonth = chargeOrder.orderMonth;
                                    cOrder.orderNumber = chargeOrder.orderNumber;
                                    listener.onChargeSuccess(cOrder);
                                }
                            }

                            @Override
                            public void OnChargeFail(int errorCode) {
                                if (listener != null) {
                                    listener.onChargeFail(errorCode);
                                }
                            }

                            @Override
                            public void OnLogin() {
                                if (listener != null) {
                                    listener.onLogin();
                                }
                            }

                            @Override
                            public void OnTry() {
                                if (listener != null) {
                                    listener.onTry();
                                }
                            }

                            @Override
                            public void OnPlay() {
                                if (listener != null) {
                                    listener.onPlay();
                                }
                            }
                        });
            }

        }

    }

    /**
     * Synchronous. Returns a fresh adapter copy of the SDK's current account, or null when the
     * SDK, the vipcharge object or the account info is missing.
     */
    public QQSdkAdapter.AccountBaseInfo getLoginUserBaseInfo() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                VipchargeInterface.AccountBaseInfo accountBaseInfo = vipCharge.getLoginUserBaseInfo();
                if (accountBaseInfo != null) {
                    QQSdkAdapter.AccountBaseInfo baseInfo = new QQSdkAdapter.AccountBaseInfo();
                    baseInfo.accessToken = accountBaseInfo.accessToken;
                    baseInfo.face = accountBaseInfo.face;
                    baseInfo.isExpired = accountBaseInfo.isExpired;
                    baseInfo.nick = accountBaseInfo.nick;
                    baseInfo.openId = accountBaseInfo.openId;
                    baseInfo.thirdAccountId = accountBaseInfo.thirdAccountId;
                    baseInfo.thirdAccountName = accountBaseInfo.thirdAccountName;
                    baseInfo.timestamp = accountBaseInfo.timestamp;

                    return baseInfo;
                }
            }
        }
        return null;
    }

    /**
     * A wrapper is registered even when listener is null; it then ignores expiry events instead of
     * passing them on.
     */
    public void setLoginExpireListener(final QQSdkAdapter.OnLoginExpireListener listener) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.setLoginExpireListener(new VipchargeInterface.OnLoginExpireListener() {
                    public void OnLoginExpire(int errorCode, String reason) {
                        if (listener != null) {
                            listener.onLoginExpire(errorCode, reason);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches VIP records asynchronously and converts each one into the adapter's OttVipInfo type.
     */
    public void getOttVipInfo(final QQSdkAdapter.OnOttVipInfoListener listener) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.getOttVipInfo(new VipchargeInterface.OnOttVipInfoListener() {
                    public void OnOttVipInfoGetSuccess(ArrayList<VipchargeInterface.OttVipInfo> ottVipInfos) {
                        // A null list from the SDK produces no callback at all. An empty list
                        // produces onOttVipInfoGetSuccess with an empty list.
                        if (ottVipInfos != null && listener != null) {
                            ArrayList<QQSdkAdapter.OttVipInfo> vipInfos = new ArrayList<>();
                            for (VipchargeInterface.OttVipInfo ottVipInfo : ottVipInfos) {
                                // Null entries are skipped, so the result can be shorter than the
                                // SDK list. For example, [a, null, b] becomes a two-item list.
                                if (ottVipInfo != null) {
                                    QQSdkAdapter.OttVipInfo vipInfo = new QQSdkAdapter.OttVipInfo();
                                    vipInfo.endTime = ottVipInfo.endTime;
                                    vipInfo.isLost = ottVipInfo.isLost;
                                    vipInfo.isVip = ottVipInfo.isVip;
                                    vipInfo.startTime = ottVipInfo.startTime;
                                    vipInfo.vipBid = ottVipInfo.vipBid;

                                    vipInfos.add(vipInfo);
                                }
                            }
                            listener.onOttVipInfoGetSuccess(vipInfos);
                        }
                    }

                    public void OnOttVipInfoGetFail(int errorCode) {
                        if (listener != null) {
                            listener.onOttVipInfoGetFail(errorCode);
                        }
                    }
                });
            }
        }
    }

    /**
     * The int array from the SDK goes to lsn as the same reference, without a copy or a null
     * check.
     */
    public void getOttIdByCid(String cid, final QQSdkAdapter.OnVideoOttIdListener lsn) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.getOttIdByCid(cid, new VipchargeInterface.OnVideoOttIdListener() {

                    public void OnVideoOttIdGetSuccess(int[] ottIds) {
                        if (lsn != null) {
                            lsn.onVideoOttIdGetSuccess(ottIds);
                        }
                    }

                    public void OnVideoOttIdGetFail(int errorCode) {
                        if (lsn != null) {
                            lsn.onVideoOttIdGetFail(errorCode);
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks the SDK whether the token is expired and passes the boolean result, or an error code,
     * to lsn.
     */
    public void isTokenExpired(String token, final QQSdkAdapter.OnTokenExpiredListener lsn) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.isTokenExpired(token, new VipchargeInterface.OnTokenExpiredListener() {
                    public void OnTokenExpiredSuc(boolean isExpired) {
                        if (lsn != null) {
                            lsn.onTokenExpiredSuccess(isExpired);
                        }
                    }

                    public void OnTokenExpiredFail(int errorCode) {
                        if (lsn != null) {
                            lsn.onTokenExpiredFail(errorCode);
                        }
                    }
                });
            }
        }
    }

    /**
     * The refresh result string from the SDK is passed on unchanged; openId and refreshToken are
     * not checked here.
     */
    public void authRefreshToken(String openId, String refreshToken, final QQSdkAdapter.OnAuthRefreshTokenListener lsn) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.authRefreshToken(openId, refreshToken, new VipchargeInterface.OnAuthRefreshTokenListener() {

                    public void OnAuthRefreshTokenSuc(String result) {
                        if (lsn != null) {
                            lsn.onAuthRefreshTokenSuccess(result);
                        }
                    }

                    public void OnAuthRefreshTokenFail(int errorCode) {
                        if (lsn != null) {
                            lsn.onAuthRefreshTokenFail(errorCode);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the SDK's own result, or false when the SDK or its vipcharge object is missing.
     */
    @Override
    public boolean setAccountInfo(AccountBaseInfo accountInfo) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                // The SDK record is always sent. With a null accountInfo it keeps its default
                // field values, so a null argument still calls setAccountInfo.
                VipchargeInterface.AccountBaseInfo baseInfo = new VipchargeInterface.AccountBaseInfo();
                if (accountInfo != null) {
                    baseInfo.accessToken = accountInfo.accessToken;
                    baseInfo.face = accountInfo.face;
                    baseInfo.isExpired = accountInfo.isExpired;
                    baseInfo.nick = accountInfo.nick;
                    baseInfo.openId = accountInfo.openId;
                    baseInfo.thirdAccountId = accountInfo.thirdAccountId;
                    baseInfo.thirdAccountName = accountInfo.thirdAccountName;
                    baseInfo.timestamp = accountInfo.timestamp;
                }
                return vipCharge.setAccountInfo(baseInfo);
            }
        }
        return false;
    }

    /**
     * Returns the SDK's QR-code login view with its four events bridged, or null when the SDK or
     * its vipcharge object is unavailable. Callers must handle a null view.
     */
    @Override
    public View createLoginQrCodeView(final QQSdkAdapter.OnLoginViewEventListener listener) {

        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                return vipCharge.createLoginQrcodeView(new VipchargeInterface.OnLoginViewEventListener() {

                    @Override
                    public void OnLoginViewLoginSuccess() {
                        if (listener != null) {
                            listener.onLoginViewLoginSuccess();
                        }
                    }

                    @Override
                    public void OnLoginViewLoginFail() {
                        if (listener != null) {
                            listener.onLoginViewLoginFail();
                        }
                    }

                    @Override
                    public void OnLoginViewGetQrcodeSuccess() {
                        if (listener != null) {
                            listener.onLoginViewGetQrCodeSuccess();
                        }
                    }

                    @Override
                    public void OnLoginViewGetQrcodeFail() {
                        if (listener != null) {
                            listener.onLoginViewGetQrCodeFail();
                        }
                    }
                });
            }
        }
        return null;
    }

    /**
     * Counterpart of createLoginQrCodeView; it forwards to the SDK and does nothing if the SDK
     * objects are missing.
     */
    @Override
    public void destroyLoginQrCodeView() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            VipchargeInterface vipCharge = tvSdk.getVipchargeObj();
            if (vipCharge != null) {
                vipCharge.destroyLoginQrcodeView();
            }
        }
    }

    /**
     * Forwarded to the SDK singleton only; the vipcharge object is not involved.
     */
    @Override
    public void startH5CheckSpeed(Context context) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            tvSdk.startH5CheckSpeed(context);
        }
    }

    /**
     * If the SDK singleton is null, no upload starts and uploadListener is never called.
     */
    @Override
    public void triggerUploadLog(final OnLogUploadListener uploadListener) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            tvSdk.triggerUploadLog(new TvTencentSdk.OnLogUploadListener() {
                @Override
                public void onLogUpload(boolean success) {
                    if (uploadListener != null) {
                        uploadListener.onLogUpload(success);
                    }
                }
            });
        }
    }

    /**
     * The string getters here return the empty string rather than null when the SDK singleton is
     * missing.
     */
    @Override
    public String getGuid() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getGuid();
        }
        return "";
    }

    @Override
    public String getGuidToken() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getGuidToken();
        }
        return "";
    }

    /**
     * The QUA is requested for the product named by the PR constant.
     */
    @Override
    public String getQua() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getQua(PR);
        }
        return "";
    }

    /**
     * Same as getQua, but asks the SDK for its encoded form.
     */
    @Override
    public String getEncodeQua() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getEncodeQua(PR);
        }
        return "";
    }

    /**
     * Falls back to the configured constant, so with no SDK the caller gets the same value that
     * was passed to init.
     */
    @Override
    public String getLicense() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getLicense();
        }
        return TencentSdkAdapterImpl.LICENCE;
    }

    /**
     * Falls back to PT when the SDK singleton is missing.
     */
    @Override
    public String getPT() {

        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getPT();
        }
        return TencentSdkAdapterImpl.PT;
    }

    @Override
    public String getPR() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getPR();
        }
        return TencentSdkAdapterImpl.PR;
    }

    @Override
    public String getChannel() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getChannel();
        }
        return TencentSdkAdapterImpl.CHANNEL_ID;
    }

    @Override
    public String getAppKey() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getAppkey();
        }
        return TencentSdkAdapterImpl.APP_KEY;
    }

    @Override
    public String getAppId() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getAppid();
        }
        return TencentSdkAdapterImpl.APP_ID;
    }

    /**
     * No constant exists for this value, so the fallback is the empty string.
     */
    @Override
    public String getPlatformId() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getPlatformId();
        }
        return "";
    }

    @Override
    public String getOpenId() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getOpenId();
        }
        return "";
    }

    @Override
    public String getAccessToken() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getAccessToken();
        }
        return "";
    }

    /**
     * Wraps the SDK's socket factory for this WebView so callers only see the adapter's type.
     * Returns null when the SDK singleton is missing.
     */
    @Override
    public SDKWebSocketFactory getWebSocketFactory(WebView webview) {
        final TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return new SDKWebSocketFactory() {
                // Field initializer, so the SDK factory is fetched once when the wrapper is
                // created, and closeSocket always goes to that same instance.
                com.tencent.ktsdk.main.sdk_interface.SDKWebSocketFactory webFac = tvSdk.getWebSocketFactory(webview);

                @Override
                public void closeSocket() {
                    webFac.closeSocket();
                }
            };
        }
        return null;
    }

    /**
     * Returns null until initialization has finished. After that, every call returns the one
     * cached wrapper, created under the lock on its first use.
     */
    @Override
    public ReportInterface getReportObj() {
        if (!mSdkInit) {
            return null;
        }
        synchronized (TAG) {
            if (mMtaReport == null) {
                mMtaReport = new ReportInterface() {

                    // Belongs to each wrapper, so the SDK report object is initialized at most
                    // once for the life of the cached wrapper.
                    boolean mtaInit = false;

                    @Override
                    public void mtaReport(String param) {
                        try {
                            // The SDK report object is fetched again on each report and never
                            // cached. When the SDK returns null, the report is quietly dropped.
                            com.tencent.ktsdk.main.sdk_interface.ReportInterface mtaObj =
                                    TvTencentSdk.getmInstance().getReportObj();
                            if (mtaObj != null) {
                                // Initialization must happen before the first report; later calls
                                // skip it because of mtaInit.
                                initMTAReport(mtaObj);
                                mtaObj.mtaReport(param);
                                Log.d(TAG, "mta report:" + param);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    private void initMTAReport(com.tencent.ktsdk.main.sdk_interface.ReportInterface report) {
                        if (!mtaInit) {
                            if (report != null) {
                                // Board and model are sent URL-encoded, together with the report
                                // app key.
                                report.init(getFormatBoard(), getFormatModel(), MTA_APP_KEY);
                            }
                            // Set after the first attempt, so init is never tried a second time on
                            // this wrapper.
                            mtaInit = true;
                        }
                    }
                };
            }
            return mMtaReport;
        }

    }

    /**
     * Forwards the SDK's key or error to lsn, mapping OnTVSKeyFaile to onTVSKeyFailed.
     */
    @Override
    public void getSKeyAsync(Context context, final OnTVSKeyListener lsn) {

        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            tvSdk.getSKeyAsync(context, new TvTencentSdk.OnTVSKeyListener() {
                @Override
                public void OnTVSKeySuccess(String tvs) {
                    if (lsn != null) {
                        lsn.onTVSKeySuccess(tvs);
                    }
                }

                @Override
                public void OnTVSKeyFaile(int errorCode, String msg) {
                    if (lsn != null) {
                        lsn.onTVSKeyFailed(errorCode, msg);
                    }
                }
            });
        }
    }

    /**
     * vuid, vtokenKey and accessToken go to the SDK unchanged, and the result uses the same
     * listener mapping as getSKeyAsync.
     */
    @Override
    public void getVirtualTVSKey(Context context, long vuid, String vtokenKey, String accessToken, final OnTVSKeyListener lsn) {

        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            tvSdk.getVirtualTVSKey(context, vuid, vtokenKey, accessToken, new TvTencentSdk.OnTVSKeyListener() {
                @Override
                public void OnTVSKeySuccess(String tvs) {
                    if (lsn != null) {
                        lsn.onTVSKeySuccess(tvs);
                    }
                }
                @Override
                public void OnTVSKeyFaile(int errorCode, String msg) {
                    if (lsn != null) {
                        lsn.onTVSKeyFailed(errorCode, msg);
                    }
                }
            });
        }
    }

    /**
     * Unlike the string getters, this returns null, not an empty value, when the SDK singleton is
     * missing.
     */
    @Override
    public Map<String, String> getSDKInfo() {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getSDKInfo();
        }
        return null;
    }

    /**
     * Key and value are passed on unchecked; with no SDK singleton the call is dropped.
     */
    @Override
    public void setValue2Sdk(String key, String value) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            tvSdk.setValue2Sdk(key, value);
        }
    }

    /**
     * Returns the empty string when the SDK singleton is missing, so that case looks the same as
     * an empty stored value.
     */
    @Override
    public String getValueFromSdk(String key) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            return tvSdk.getValueFromSdk(key);
        }
        return "";
    }

    /**
     * Passes the model string to the SDK; it does nothing if the SDK singleton is missing.
     */
    @Override
    public void setSubModel(String model) {
        TvTencentSdk tvSdk = TvTencentSdk.getmInstance();
        if (tvSdk != null) {
            tvSdk.setSubModel(model);
        }
    }

    /**
     * URL-encodes Build.BOARD as UTF-8 for the report init, so a board named "my board" becomes
     * "my+board". Returns the empty string if encoding throws.
     */
    private String getFormatBoard() {
        String board = "";
        try {
            board = URLEncoder.encode(Build.BOARD, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return board;
    }

    /**
     * URL-encodes Build.MODEL the same way, so "Box 2" becomes "Box+2". Returns the empty string
     * if encoding throws.
     */
    private String getFormatModel() {
        String model = "";
        try {
            model = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
