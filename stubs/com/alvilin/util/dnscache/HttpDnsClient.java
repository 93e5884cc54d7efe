/*
 * Stand-in for the host app's HTTP client with its own DNS cache (the host app is not part of this
 * project). Host names are looked up in the host table of the system property "dnscache.hosts"
 * ("name=address:port,name2=address:port"); a name in it is sent to that address, with its own
 * name in the Host header. Other names resolve as usual.
 */
package com.alvilin.util.dnscache;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDnsClient {

    public static final String HOSTS_PROPERTY = "dnscache.hosts";

    private final DefaultHttpClient mClient;

    public HttpDnsClient(DefaultHttpClient client) {
        mClient = client;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        URI uri = request.getURI();
        String address = lookup(uri.getHost());
        if (address != null && request instanceof HttpRequestBase) {
            try {
                URI resolved = new URI("http://" + address + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                ((HttpRequestBase) request).setURI(resolved);
                request.setHeader("Host", uri.getHost());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return mClient.execute(request);
    }

    static String lookup(String host) {
        String table = System.getProperty(HOSTS_PROPERTY, "");
        for (String entry : table.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(host)) {
                return entry.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
