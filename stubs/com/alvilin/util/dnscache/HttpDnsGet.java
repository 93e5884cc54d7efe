/*
 * Stand-in for the host app's DNS-cache GET request (the host app is not part of this project).
 */
package com.alvilin.util.dnscache;

import org.apache.http.client.methods.HttpGet;

public class HttpDnsGet extends HttpGet {
    public HttpDnsGet(String url) {
        super(url);
    }
}
