/*
 * Builds one HTTP/1.1 reply from a status, an ordered header map and a body stream, and writes it
 * in a single send call. The text constructor fixes content-length from the UTF-8 bytes, while the
 * stream constructor leaves it out, which makes send use chunked encoding. setRequestMethod must
 * be called before send for a HEAD request, because only then are the body and the closing chunk
 * left out. Every reply keeps the connection open.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP reply of the local proxy. A body of known length is sent as is, any other as chunks,
 * so a client on the kept-alive connection can read each reply to its end.
 */
public class Response {

    /**
     * Each constant's code and reason phrase form the status line, for example "HTTP/1.1 400 Bad
     * Request".
     */
    public enum Status {
        OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), INTERNAL_ERROR(500, "Internal Server Error");

        private final int mCode;
        private final String mDescription;

        Status(int code, String description) {
            mCode = code;
            mDescription = description;
        }
    }

    /**
     * Pairs an error message, and optionally its cause, with a Status that getStatus hands back.
     */
    public static class ResponseException extends Exception {
        private final Status mStatus;

        public ResponseException(Status status, String message) {
            super(message);
            mStatus = status;
        }

        public ResponseException(Status status, String message, Exception e) {
            super(message, e);
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    private final Status mStatus;
    private final InputStream mData;
    /**
     * Insertion order is kept, so headers go out in the order added; names are lowercased, so
     * adding a name again in any letter case replaces the earlier value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private Method mRequestMethod;

    /**
     * content-length counts UTF-8 bytes, not chars: "é" is one char but 2 bytes. A null txt gives
     * an empty body and a length of 0.
     */
    public Response(Status status, String mimeType, String txt) {
        this(status, mimeType, new ByteArrayInputStream(txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8)));
        addHeader("content-length", String.valueOf(txt == null ? 0 : txt.getBytes(StandardCharsets.UTF_8).length));
    }

    public Response(Status status, String mimeType, InputStream data) {
        mStatus = status;
        mData = data;
        addHeader("content-type", mimeType);
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name.toLowerCase(Locale.US), value);
    }

    public void setRequestMethod(Method method) {
        mRequestMethod = method;
    }

    public void send(OutputStream out) throws IOException {
        // A content-length header, set by the text constructor or added by the caller, picks a
        // plain body; without one the body goes out as chunks.
        boolean chunked = !mHeaders.containsKey("content-length");
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(mStatus.mCode).append(' ').append(mStatus.mDescription).append("\r\n");
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (chunked) {
            head.append("transfer-encoding: chunked\r\n");
        }
        head.append("connection: keep-alive\r\n\r\n");
        // The header block is written as ISO-8859-1, one byte per char.
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        try {
            if (mRequestMethod != Method.HEAD && mData != null) {
                byte[] buf = new byte[16 * 1024];
                int read;
                // The body is copied in reads of up to 16 KB, and copying stops when read gives 0
                // or -1.
                while ((read = mData.read(buf)) > 0) {
                    if (chunked) {
                        // Each chunk is headed by its size in hex: a full 16384-byte read is
                        // headed "4000\r\n".
                        out.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                    out.write(buf, 0, read);
                    if (chunked) {
                        out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
            if (chunked && mRequestMethod != Method.HEAD) {
                // The zero-length chunk marks the end of the body, so a client on the kept-alive
                // connection knows where this reply ends.
                out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } finally {
            // The body stream is closed even when writing fails, so a Response can be sent only
            // once.
            if (mData != null) {
                mData.close();
            }
        }
    }
}
