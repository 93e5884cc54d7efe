package com.tencent.ktsdk.main.plugupdate;

/**
 * One dependency of a plug-in package: the plug-in (or "shell") it needs and the version range
 * it runs with. A bound below 0 means no bound.
 */
public class PluginDepend {

    private String mPluginName;
    private int mVersion = -1;
    private int mMiniVersion = -1;
    private int mMaxVersion = -1;

    public String getPluginName() {
        return mPluginName;
    }

    public void setPluginName(String pluginName) {
        mPluginName = pluginName;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public int getMiniVersion() {
        return mMiniVersion;
    }

    public void setMiniVersion(int miniVersion) {
        mMiniVersion = miniVersion;
    }

    public int getMaxVersion() {
        return mMaxVersion;
    }

    public void setMaxVersion(int maxVersion) {
        mMaxVersion = maxVersion;
    }
}
