/*
 * Stand-in for the host app's DNS-cache POST request (the host app is not part of this project).
 */
package com.alvilin.util.dnscache;

import org.apache.http.client.methods.HttpPost;

public class HttpDnsPost extends HttpPost {
    public HttpDnsPost(String url) {
        super(url);
    }
}
