/*
 * A plain holder for one dependency read from a depend element of a plug-in descriptor, with
 * getters and setters and no checks of its own.
 */
package com.tencent.ktsdk.main.plugupdate;

/**
 * One dependency of a plug-in package: the plug-in (or "shell") it needs and the version range
 * it runs with; a bound that the descriptor leaves out is -1. PluginUpdate.checkGroupValid skips
 * the range when either bound is below 0; PluginUpdateHelper.checkSDKShellVersionValid compares
 * the shell's version with the bounds as they are.
 */
public class PluginDepend {

    /**
     * Stays null until set; getDescXML copies the name attribute as it stands, which may itself be
     * null.
     */
    private String mPluginName;
    /**
     * Every bound starts at -1, which is also what getDescXML stores for an attribute it cannot
     * find.
     */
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
