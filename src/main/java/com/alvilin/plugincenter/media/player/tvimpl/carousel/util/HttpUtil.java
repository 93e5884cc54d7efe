/*
 * Shared I/O and Apache HttpClient helpers: close overloads that accept null and print and swallow
 * errors, conversion of a stream or response body to text, unwrapping of gzip response bodies, and
 * construction of a client that handles plain http only and uses one value for both its connect
 * and read timeouts. getStringFromHttpRequest chains these pieces, building a fresh client for
 * each call and returning the body only for a 200 response.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.util;

import android.util.Log;

import com.alvilin.util.dnscache.HttpDnsClient;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * Null is ignored and a failure during close is printed rather than thrown, so callers can use
     * this in finally blocks without extra try blocks.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null check and swallowed exception as the Closeable overload, taking a Socket.
     */
    public static void safeClose(Socket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same behavior again, for a ServerSocket.
     */
    public static void safeClose(ServerSocket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getStringFromInputStream(InputStream in){
        StringBuilder out = null;
        BufferedReader reader = null;
        try{
            if(in != null){
                // available() only sizes the builder's starting capacity; the loop below still
                // reads to end of stream.
                out = new StringBuilder(in.available());
                reader = new BufferedReader(new InputStreamReader((in)));
                // readLine drops line terminators and nothing is added back, so a body of "a\nb"
                // comes out as "ab".
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    out.append(line);
                return out.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Both the caller's stream and the reader are closed here, so the stream cannot be
            // reused after this call.
            HttpUtil.safeClose(in);
            HttpUtil.safeClose(reader);
        }
        // Reached when the input is null or reading threw, so callers get "" rather than null in
        // both cases.
        return "";
    }

    /**
     * Returns null if the response or its entity is null, or if getContent throws.
     */
    public static InputStream getInputStream(HttpResponse httpResponse){
        InputStream inputStream = null;
        if(httpResponse != null){
            try{
                HttpEntity httpEntity = httpResponse.getEntity();
                if(httpEntity != null){
                    inputStream = httpEntity.getContent();
                    Header[] encoding = httpResponse.getHeaders("Content-Encoding");
                    // Only the first Content-Encoding header is checked, and it must equal "gzip"
                    // exactly, case included; any other value returns the raw stream.
                    if (encoding!=null && encoding.length>0 && "gzip".equals(encoding[0].getValue())) {
                        Log.d(TAG, "============gzip=====================");
                        inputStream = new GZIPInputStream(inputStream);
                    }
                }
            }catch (Exception e){
                // If the GZIPInputStream constructor throws after getContent succeeded, the raw
                // content stream is still returned.
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /**
     * 创建http参数对象
     *
     * @param timeOut
     * @return
     */
    private static HttpParams createHttpParams(final int timeOut) {
        final HttpParams params = new BasicHttpParams();
        // Stale-connection checks are turned off, so a pooled connection is reused without being
        // tested first.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, timeOut);
        // The same value in milliseconds bounds both connecting and each socket read.
        HttpConnectionParams.setSoTimeout(params, timeOut);

        HttpConnectionParams.setSocketBufferSize(params, 8192);

        return params;
    }

    public static HttpDnsClient createHttpClient() {
        // 10 * 1000 gives a default of 10000 ms for both timeouts.
        final int timeOut = 10 * 1000;
        return createHttpClient(timeOut);
    }

    /**
     * 创建http请求执行者对象
     *
     * @param timeOut
     * @return
     */

    public static HttpDnsClient createHttpClient(final int timeOut) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        // Only the "http" scheme is registered, with a default port of 80, so this client can
        // route plain http requests only.
        supportedSchemes.register(new Scheme("http", sf, 80));

        final HttpParams httpParams = createHttpParams(timeOut);
        // A thread-safe pool lets one returned client be used from several threads at once.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
        return new HttpDnsClient(new DefaultHttpClient(ccm, httpParams));
    }

    public static String getStringFromHttpRequest(HttpUriRequest httpRequest, int timeOut){
        String result = null;
        try{
            HttpDnsClient httpDnsClient = createHttpClient(timeOut);
            HttpResponse response = httpDnsClient.execute(httpRequest);
            // Any status other than 200, a null response, or an exception leaves result null.
            if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                // EntityUtils decodes with the entity's declared charset, falling back to
                // ISO-8859-1 when none is given.
                result = EntityUtils.toString(response.getEntity());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
