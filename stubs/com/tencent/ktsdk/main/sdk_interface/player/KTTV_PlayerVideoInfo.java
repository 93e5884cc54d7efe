/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import java.util.HashMap;
import java.util.Map;

public class KTTV_PlayerVideoInfo {
    private final Map<String, String> mConfigMap = new HashMap<String, String>();
    private String mVid;
    private String mCid;
    private int mPlayType;
    private boolean mNeedCharge;

    public void setConfigMap(String key, String value) {
        mConfigMap.put(key, value);
    }

    public void setVid(String vid) {
        mVid = vid;
    }

    public String getVid() {
        return mVid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getCid() {
        return mCid;
    }

    public void setPlayType(int playType) {
        mPlayType = playType;
    }

    public int getPlayType() {
        return mPlayType;
    }

    public void setNeedCharge(boolean needCharge) {
        mNeedCharge = needCharge;
    }

    public boolean isNeedCharge() {
        return mNeedCharge;
    }
}
