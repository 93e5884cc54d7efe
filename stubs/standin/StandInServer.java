/*
 * Stand-in for the servers the code calls (plug-in upgrade, channel play bills, video and live
 * info, media files), which cannot be reached here: one small local HTTP server on a loopback
 * port, answering from a data folder.
 *   GET /i-tvbin/upgrade_apk/get_app_upgrade_info  upgrade/<plug_name>.json ({"version", "file"}):
 *       a newer version than plug_version is offered with its package's link, MD5 and size;
 *       GET /upgrade/<file> sends the package chunked
 *   GET /v1/channels/<id>                          channels/<id>.json, a play bill; a program's
 *                                                  "start_offset" (seconds from the server's start)
 *                                                  becomes its "timestamp"; Last-Modified is sent,
 *                                                  and 304 to a matching If-Modified-Since
 *   POST /getvinfo                                 video info for the form's vid: the URL of
 *                                                  media/<vid>/playlist.m3u8 and the logo box of
 *                                                  media/<vid>/logo.json, wrapped as QZOutputJson
 *   GET /openqq/info.zb/                           live info: "playurl" of live/<cnlid>.m3u8
 *   anything else                                  the file of that path in the data folder (a
 *                                                  folder answers the names it holds)
 * startHttps serves the same over TLS with the self-signed key of stubs/data/standin.p12 (for
 * 127.0.0.1 and localhost, password "standin"); clients trust it as their javax.net.ssl.trustStore.
 * Start: java -cp target/classes standin.StandInServer <port> <data folder> [<TLS port>]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

    private final File mDataDir;
    private final Map<String, Integer> mRequests = new HashMap<String, Integer>();
    private final long mStartMillis = System.currentTimeMillis() / 1000 * 1000;
    private HttpServer mServer;

    public StandInServer(File dataDir) {
        mDataDir = dataDir;
    }

    /**
     * Starts on the loopback port given, 0 for any free one; returns the port.
     */
    public int start(int port) throws IOException {
        return listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /**
     * Starts over TLS on the loopback port given, 0 for any free one; returns the port.
     */
    public int startHttps(int port) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File("stubs/data/standin.p12").toPath())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return listen(server);
    }

    private int listen(HttpServer server) {
        mServer = server;
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new StandInServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("stand-in server on 127.0.0.1:" + port);
        if (args.length > 2) {
            port = new StandInServer(new File(args[1])).startHttps(Integer.parseInt(args[2]));
            System.out.println("stand-in TLS server on 127.0.0.1:" + port);
        }
    }

    /**
     * How often path was asked for.
     */
    public synchronized int requests(String path) {
        Integer count = mRequests.get(path);
        return count == null ? 0 : count;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                mRequests.put(path, requests(path) + 1);
            }
            if (path.equals("/i-tvbin/upgrade_apk/get_app_upgrade_info")) {
                upgradeInfo(exchange);
            } else if (path.equals("/getvinfo")) {
                videoInfo(exchange);
            } else if (path.startsWith("/openqq/info.zb")) {
                liveInfo(exchange);
            } else if (path.startsWith("/upgrade/")) {
                // A package goes out as a download does: in chunks, with no Content-Length.
                byte[] data = Files.readAllBytes(new File(mDataDir, path).toPath());
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(data);
            } else if (path.startsWith("/v1/channels/")) {
                playBill(exchange, new File(mDataDir, "channels/" + path.substring("/v1/channels/".length()) + ".json"));
            } else {
                file(exchange, new File(mDataDir, path));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private void upgradeInfo(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        File info = new File(mDataDir, "upgrade/" + query.get("plug_name") + ".json");
        JSONObject answer = new JSONObject().put("result", new JSONObject().put("ret", 0).put("msg", "ok"));
        if (info.isFile()) {
            JSONObject offer = new JSONObject(read(info));
            int version = offer.getInt("version");
            String current = query.get("plug_version");
            if (current == null || version > Integer.parseInt(current)) {
                File pkg = new File(info.getParentFile(), offer.getString("file"));
                byte[] data = Files.readAllBytes(pkg.toPath());
                answer.put("data", new JSONObject().put("app_version_code", version)
                        .put("download_link", (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + "/upgrade/" + pkg.getName())
                        .put("md5", offer.optString("md5", md5(data))).put("size", data.length).put("force", 0));
            }
        }
        send(exchange, 200, "application/json", ("QZOutputJson=" + answer).getBytes(StandardCharsets.UTF_8));
    }

    private void playBill(HttpExchange exchange, File file) throws Exception {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no such channel".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long modified = Math.max(file.lastModified() / 1000 * 1000, mStartMillis);
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
            send(exchange, 304, "application/json", new byte[0]);
            return;
        }
        JSONObject bill = new JSONObject(read(file));
        JSONArray programs = bill.getJSONArray("data");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            if (program.has("start_offset")) {
                program.put("timestamp", mStartMillis / 1000 + program.getLong("start_offset"));
                program.remove("start_offset");
            }
        }
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        send(exchange, 200, "application/json", bill.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void videoInfo(HttpExchange exchange) throws Exception {
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String vid = query(form).get("vid");
        File media = new File(mDataDir, "media/" + vid);
        JSONObject info;
        if (vid == null || !new File(media, "playlist.m3u8").isFile()) {
            info = new JSONObject().put("em", 62).put("msg", "no such vid");
        } else {
            File logo = new File(media, "logo.json");
            JSONArray logos = new JSONArray();
            if (logo.isFile()) {
                logos.put(new JSONObject(read(logo)));
            }
            JSONObject url = new JSONObject().put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + vid + "/")
                    .put("hls", new JSONObject().put("pt", "playlist.m3u8?ver=4"));
            info = new JSONObject().put("vl", new JSONObject().put("vi", new JSONArray().put(new JSONObject()
                    .put("vid", vid).put("ul", new JSONObject().put("ui", new JSONArray().put(url)))
                    .put("ll", new JSONObject().put("li", logos)))));
        }
        send(exchange, 200, "text/plain", ("QZOutputJson=" + info + ";").getBytes(StandardCharsets.UTF_8));
    }

    private void liveInfo(HttpExchange exchange) throws Exception {
        String sid = query(exchange.getRequestURI().getRawQuery()).get("cnlid");
        JSONObject info;
        if (sid != null && new File(mDataDir, "live/" + sid + ".m3u8").isFile()) {
            info = new JSONObject().put("playurl", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/live/" + sid + ".m3u8?sid=" + sid);
        } else {
            info = new JSONObject().put("em", 62).put("msg", "no such channel");
        }
        send(exchange, 200, "application/json", info.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (file.isDirectory()) {
            send(exchange, 200, "text/plain", String.join("\n", file.list()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
