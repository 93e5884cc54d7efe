/*
 * Stand-in for the SDK plug-in's WebSocket bridge of a WebView (the SDK plug-in cannot be had
 * here): it opens a pipe for its WebView and closeSocket closes it.
 */
package com.tencent.ktsdk.vipcharge;

import android.webkit.WebView;

import com.tencent.ktsdk.main.sdk_interface.SDKWebSocketFactory;

import java.io.IOException;
import java.nio.channels.Pipe;

public class WebSocketFactory implements SDKWebSocketFactory {

    private Pipe mPipe;

    public WebSocketFactory(WebView webView) {
        try {
            mPipe = Pipe.open();
        } catch (IOException e) {
            mPipe = null;
        }
    }

    @Override
    public synchronized void closeSocket() {
        if (mPipe != null) {
            try {
                mPipe.sink().close();
                mPipe.source().close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
