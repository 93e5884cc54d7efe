/*
 * The host builds a concrete subclass first: its constructor loads the plug-in's parameter
 * settings into PlayerConfig, and the subclass then supplies the root player and the SDK adapter
 * and takes in the host's parser.
 */
package com.alvilin.plugincenter.media.adapter;

import android.content.Context;

import com.alvilin.media.tencent.QQSdkAdapter;
import com.alvilin.plugincenter.media.parser.BasicMediaParser;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.videoimpl.utils.PlayerConfig;

/**
 * What the host app calls on the plug-in it loads: the root player, the SDK adapter and the
 * parser the host hands in. Loading the adapter reads the host's parameter file.
 */
public abstract class BasicMediaAdapter {

    /**
     * This runs before any subclass field is set, so every player made afterwards already reads
     * the loaded parameters.
     */
    public BasicMediaAdapter(Context context) {
        PlayerConfig.readConfigsFromLocalFile(context);
    }

    public abstract void setBasicMediaParser(BasicMediaParser baseParser);

    public abstract BasicMediaPlayer getBasicMediaPlayer(Context context);

    public abstract QQSdkAdapter getQQSdkAdapter();
}
