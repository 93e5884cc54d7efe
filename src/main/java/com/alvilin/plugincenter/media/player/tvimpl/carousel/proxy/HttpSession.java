/*
 * Handles one request on a local HTTP proxy that serves a player an HLS playlist and its segments.
 * execute reads the request head into an 8 KB buffer and pushes any bytes past the blank line back
 * into the stream. It then parses the request line and headers into mParams and mHeaders and calls
 * serve. serve routes on the last path segment: names ending in .m2ts are resolved to a Ts through
 * CarouselService, then served from the TsCache file if present or streamed from the segment's
 * origin URL; any other name gets the playlist text from getTsTable. Socket errors are thrown to
 * the caller, and other errors become error responses.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy;

import android.util.Log;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.CarouselService;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.download.TsCache;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Ts;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class HttpSession {
    private static final String TAG = "HttpSession";
    
	/**
     * Size of the buffer used to read the request header.
     */
    public static final int BUFSIZE = 8192;
    
    /**
     * Supplies Ts lookups and playlist text. When it is null, playlist requests get an empty body,
     * and segment requests throw inside serve and are answered with an error.
     */
    private CarouselService mCarouselService;
    /**
     * Headers for the current Request
     */
    private Map<String, String> mHeaders;

    /**
     * Input stream of the handled request
     */
    private PushbackInputStream mInputStream;
    
    /**
     * Parameters specified in the request
     */
    private Map<String, String> mParams;
    /**
     * The only output for this session; it is closed after an error response is sent.
     */
    private final OutputStream mOutputStream;

    /**
     * The pushback capacity equals BUFSIZE, so execute can return up to a full buffer of over-read
     * bytes.
     */
    public HttpSession(InputStream inputStream, OutputStream outputStream, InetAddress inetAddress, CarouselService carouselService) {
        mCarouselService = carouselService;
    	mInputStream = new PushbackInputStream(inputStream, BUFSIZE);
        mOutputStream = outputStream;
        String remoteIp = getRemoteIp(inetAddress);
        mHeaders = new HashMap<String, String>();

        mHeaders.put("remote-addr", remoteIp);
        mHeaders.put("http-client-ip", remoteIp);
    }
    
    /**
     * Null, loopback and wildcard addresses are all reported as 127.0.0.1.
     */
    private String getRemoteIp(InetAddress inetAddress) {
        return inetAddress != null && !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() ? inetAddress.getHostAddress() : "127.0.0.1";
    }
    
    /**
     * SocketException and SocketTimeoutException are IOExceptions, so they are caught ahead of the
     * general IOException and rethrown, letting the caller close the socket. Other IOExceptions
     * and ResponseExceptions are answered with a text/plain error, and the output stream is
     * closed.
     */
    public void execute() throws IOException {
        Response r = null;
        try {
            // Read the first 8192 bytes.
            // The full header should fit in here.
            // Do NOT assume that a single read will get the entire header
            // at once!
            byte[] buf = new byte[BUFSIZE];
            int splitbyte = 0;
            int rlen = 0;
            {
                int read = 0;
                // If the first read throws or hits end of stream, both streams are closed and a
                // SocketException signals shutdown.
                try {
                    read = mInputStream.read(buf, 0, BUFSIZE);
                } catch (Exception e) {
                	HttpUtil.safeClose(mInputStream);
                	HttpUtil.safeClose(mOutputStream);
                    throw new SocketException("NanoHttpd Shutdown");
                }
                if (read == -1) {
                	// socket was been closed
                	HttpUtil.safeClose(mInputStream);
                	HttpUtil.safeClose(mOutputStream);
                    throw new SocketException("NanoHttpd Shutdown");
                }
                // Reads until findHeaderEnd sees CRLFCRLF. Once rlen reaches BUFSIZE, the next
                // read asks for zero bytes and returns 0, which ends the loop with splitbyte still
                // 0; end of stream (-1) also ends it.
                while (read > 0) {
                    rlen += read;
                    splitbyte = findHeaderEnd(buf, rlen);
                    if (splitbyte > 0) {
                        break;
                    }
                    read = mInputStream.read(buf, rlen, BUFSIZE - rlen);
                }

                // Bytes past the header end go back into mInputStream. For "GET /a
                // HTTP/1.1\r\n\r\n" the end is 19, which equals rlen, so nothing is unread; when
                // no end was found, splitbyte is 0 and the whole buffer is pushed back.
                if (splitbyte < rlen) {
                    mInputStream.unread(buf, splitbyte, rlen - splitbyte);
                }
            }

            mParams = new HashMap<String, String>();
            mHeaders = new HashMap<String, String>();

            // Parses buf directly, so it sees the bytes that were pushed back too; decodeHeader
            // stops at the first blank line.
            BufferedReader hin = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, 0, rlen)));

            // Decode the header into params and header java properties
            decodeHeader(hin, mParams, mHeaders);

            // An unknown method gives 400. So does an empty request, which leaves the method param
            // unset.
            Method method = Method.lookup(mParams.get("method"));
            if (method == null) {
                throw new Response.ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: Syntax error.");
            }
            // Ok, now do the serve()
            r = serve();
            if (r == null) {
                throw new Response.ResponseException(Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.");
            } else {
                r.setRequestMethod(method);
                r.send(mOutputStream);
            }
        } catch (SocketException e) {
            // throw it out to close socket object (finalAccept)
            throw e;
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (IOException ioe) {
            Response errorResponse = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            errorResponse.send(mOutputStream);
            HttpUtil.safeClose(mOutputStream);
        } catch (Response.ResponseException re) {
            Response errorResponse = new Response(re.getStatus(), "text/plain", re.getMessage());
            errorResponse.send(mOutputStream);
            HttpUtil.safeClose(mOutputStream);
        }
    }

    /**
     * Decodes the sent headers and loads the data into Key/value pairs
     */
    private void decodeHeader(BufferedReader in, Map<String, String> parms, Map<String, String> headers) throws Response.ResponseException {
        try {
            // Read the request line
            String inLine = in.readLine();
            // An empty stream returns with no method set, which execute answers with 400.
            if (inLine == null) {
                return;
            }
            
            Log.d(TAG, "inLine:" + inLine);

            StringTokenizer st = new StringTokenizer(inLine);
            if (!st.hasMoreTokens()) {
            	throw new Response.ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
            }

            parms.put("method", st.nextToken());

            if (!st.hasMoreTokens()) {
            	throw new Response.ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
            }

            String uri = st.nextToken();
            
            // Only the text after the last slash is kept, query included: "/live/seg_7.m2ts" gives
            // "seg_7.m2ts", while "/live/seg_7.m2ts?t=1" no longer ends with .m2ts. A URI without
            // a slash leaves uri unset.
            int slashIndex = uri.lastIndexOf('/');
            
            if (slashIndex >= 0) {
                // Keep only the last path segment as the uri.
            	String uri_str = uri.substring(slashIndex + 1, uri.length());
            	Log.d(TAG, "get current uri >> " + uri);
                parms.put("uri", uri_str);
            }
            
            // Headers are read only when the request line has a third token such as HTTP/1.1.
            // Names are lower-cased and values trimmed, lines without a colon are skipped, and a
            // repeated name keeps its last value.
            if (st.hasMoreTokens()) {
                // Read header if any
                String line = in.readLine();
                while (line != null && line.trim().length() > 0) {
                    int p = line.indexOf(':');
                    if (p >= 0) {
                        headers.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
                    }
                    line = in.readLine();
                }
            }

        } catch (IOException ioe) {
        	throw new Response.ResponseException(Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), ioe);
        } 
    }
    
    /**
     * Find byte index separating header from body. It must be the last byte of
     * the first two sequential new lines.
     */
    private int findHeaderEnd(final byte[] buf, int rlen) {
        // Returns the index just past the first CRLFCRLF in the first rlen bytes, or 0 if there is
        // none; a bare LF LF is not recognised.
        int splitbyte = 0;
        while (splitbyte + 3 < rlen) {
            if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r' && buf[splitbyte + 3] == '\n') {
                return splitbyte + 4;
            }
            splitbyte++;
        }
        return 0;
    }
    
    private Response serve() {

        Response response;
        try {
            // ts segments end with .m2ts, anything else gets the m3u8 playlist
            String uri = mParams.get("uri");
            
            // A null uri throws here and is answered by the catch below with a 500 "error!".
            if (uri.endsWith(".m2ts")) {
            	final Ts ts = mCarouselService.getTs(uri);
                if (ts != null) {
                    response = processTs(ts);
                } else {
                    // A segment name that CarouselService does not know gets a 500, not a 404.
                    response = new Response(Response.Status.INTERNAL_ERROR, "text/html", "error!");
                }
            } else {
            	response = new Response(Response.Status.OK, "application/vnd.apple.mpegurl", processM3u8());    
            }
        } catch(Throwable t) {
            t.printStackTrace();
            response = new Response(Response.Status.INTERNAL_ERROR, "text/html", "error!");
        }

        return response;
    }

    private InputStream processM3u8() {
        String m3u8 = "";
        if (mCarouselService != null) {
        	m3u8 = mCarouselService.getTsTable();
        }
        
        Log.d(TAG, "m3u8 :::::: " + m3u8);
        // getBytes uses the platform default charset.
        return new ByteArrayInputStream(m3u8.getBytes());
    }
    
	private Response processTs(Ts ts) {
		Response response;
		File cachedFile = TsCache.getCachedTsFile(ts);
		Log.d("TsCache", "processTs  cache file >>> " + cachedFile);
		
		// A cached file is streamed with its length as content-length; if opening it throws, the
		// segment is fetched from its origin below.
		if (cachedFile != null && cachedFile.exists()) {
			try {
				response = new Response(Response.Status.OK, "application/octet-stream", new FileInputStream(cachedFile));
		        response.addHeader("content-length", String.valueOf(cachedFile.length()));
				
		        
		        Log.d("TsCache", "use local cache ts :::::::::::::::::::::::::: " + cachedFile);
		        return response;
			} catch(Throwable t) {
				t.printStackTrace();
			}
		} 

		response = processBinary(ts.mOriginPath);
		
        return response;
    }
    
    private Response processBinary(final String url) {
        Response response;
        try {
            long now =  System.currentTimeMillis();
            HttpGet httpGet = new HttpDnsGet(url);
            HttpDnsClient httpClient = HttpUtil.createHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // An origin error is not relayed as segment data.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/html", "error!");
            }
            InputStream inputStream = null;
            long contentLength = -1L;
            // The length comes from the first Content-Length header, and a non-numeric value
            // throws and becomes the 500 below. The body is passed on as a stream, so the logged
            // time does not include copying it to the player.
            Header[] contentLengthHeaders = httpResponse.getHeaders("Content-Length");
            if (contentLengthHeaders != null && contentLengthHeaders.length > 0) {
                contentLength = Long.valueOf(contentLengthHeaders[0].getValue());
            }
            inputStream = HttpUtil.getInputStream(httpResponse);

            
            response = new Response(Response.Status.OK, "application/octet-stream", inputStream);
            if (contentLength >= 0) {
                response.addHeader("content-length", String.valueOf(contentLength));
            }
            Log.d(TAG, "process : " + url + "  cast:  "+ (System.currentTimeMillis() - now));
            
        } catch (Exception e){
            e.printStackTrace();
            response = new Response(Response.Status.INTERNAL_ERROR, "text/html", "error!");
        }
        return response;
    }
}
