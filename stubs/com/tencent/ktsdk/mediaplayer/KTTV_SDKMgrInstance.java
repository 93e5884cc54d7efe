/*
 * Stand-in for the SDK plug-in's player manager (the SDK's player, a renderer, is not rebuilt
 * here): its video view is a plain FrameLayout and its player the simulation SimulatedPlayer.
 */
package com.tencent.ktsdk.mediaplayer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_SDKMgr;

public class KTTV_SDKMgrInstance implements KTTV_SDKMgr {

    private final KTTV_IProxyFactory mFactory = new KTTV_IProxyFactory() {
        @Override
        public KTTV_IVideoViewBase createVideoView(Context context) {
            final FrameLayout view = new FrameLayout(context);
            return new KTTV_IVideoViewBase() {
                @Override
                public View translateView() {
                    return view;
                }
            };
        }

        @Override
        public KTTV_IMediaPlayer createMediaPlayer(Context context, KTTV_IVideoViewBase videoView) {
            return new SimulatedPlayer();
        }
    };

    @Override
    public KTTV_IProxyFactory getProxyFactory() {
        return mFactory;
    }
}
