/*
 * Stand-in for the SDK plug-in's WebSocket bridge of a WebView (the SDK plug-in cannot be had
 * here): no socket is opened, so closeSocket has nothing to close.
 */
package com.tencent.ktsdk.vipcharge;

import android.webkit.WebView;

import com.tencent.ktsdk.main.sdk_interface.SDKWebSocketFactory;

public class WebSocketFactory implements SDKWebSocketFactory {

    public WebSocketFactory(WebView webView) {
    }

    @Override
    public void closeSocket() {
    }
}
