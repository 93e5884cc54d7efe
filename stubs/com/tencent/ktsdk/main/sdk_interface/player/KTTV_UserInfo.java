/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 * The simulated player plays without an account, so nothing here is kept.
 */
package com.tencent.ktsdk.main.sdk_interface.player;

public class KTTV_UserInfo {

    public void setOpenApi(String openId, String accessToken, String appId, String loginType) {
    }
}
