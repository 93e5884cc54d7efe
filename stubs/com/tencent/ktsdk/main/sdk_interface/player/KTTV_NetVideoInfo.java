/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import java.util.ArrayList;

public class KTTV_NetVideoInfo {

    public static class DefnInfo {
        private final String mDefn;

        public DefnInfo(String defn) {
            mDefn = defn;
        }

        public String getmDefn() {
            return mDefn;
        }
    }

    private final int mState;
    private final long mPrePlayTime;
    private final ArrayList<DefnInfo> mDefinitionList;
    private final DefnInfo mCurDefinition;

    public KTTV_NetVideoInfo(int state, long prePlayTime, ArrayList<DefnInfo> definitionList, DefnInfo curDefinition) {
        mState = state;
        mPrePlayTime = prePlayTime;
        mDefinitionList = definitionList;
        mCurDefinition = curDefinition;
    }

    public int getState() {
        return mState;
    }

    public long getPrePlayTime() {
        return mPrePlayTime;
    }

    public ArrayList<DefnInfo> getDefinitionList() {
        return mDefinitionList;
    }

    public DefnInfo getCurDefinition() {
        return mCurDefinition;
    }
}
