/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import android.content.Context;

public interface KTTV_IProxyFactory {
    KTTV_IVideoViewBase createVideoView(Context context);

    KTTV_IMediaPlayer createMediaPlayer(Context context, KTTV_IVideoViewBase videoView);
}
