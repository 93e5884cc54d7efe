/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface.player;

public class KTTV_UserInfo {
    private String mOpenId;
    private String mAccessToken;
    private String mAppId;
    private String mLoginType;

    public void setOpenApi(String openId, String accessToken, String appId, String loginType) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mAppId = appId;
        mLoginType = loginType;
    }
}
