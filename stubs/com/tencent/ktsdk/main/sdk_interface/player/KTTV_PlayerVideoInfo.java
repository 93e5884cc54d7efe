/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 * Only the vid and the play type are read; the other settings change nothing here.
 */
package com.tencent.ktsdk.main.sdk_interface.player;

public class KTTV_PlayerVideoInfo {
    private String mVid;
    private int mPlayType;

    public void setConfigMap(String key, String value) {
    }

    public void setVid(String vid) {
        mVid = vid;
    }

    public String getVid() {
        return mVid;
    }

    public void setCid(String cid) {
    }

    public void setPlayType(int playType) {
        mPlayType = playType;
    }

    public int getPlayType() {
        return mPlayType;
    }

    public void setNeedCharge(boolean needCharge) {
    }
}
