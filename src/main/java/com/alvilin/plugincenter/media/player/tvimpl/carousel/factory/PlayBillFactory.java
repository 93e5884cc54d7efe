/*
 * Loads a channel's play bill, preferring the carousel server and falling back to a copy cached in
 * the app's private carousel directory under the channel id. The request is conditional: the cache
 * file's modification time is sent as If-Modified-Since, and after a 200 response the body is
 * parsed, written to the cache, and the file's modification time is set to the server's
 * Last-Modified, so the next request compares against the server's own date. Any other status, a
 * parse failure or an exception leads to the cached copy. It also builds placeholder EPG objects
 * for the no-data, empty and loading states.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.factory;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.PlayBill;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Program;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayBillFactory {

    private static final String TAG = "PlayBillFactory";

    private static final String CARROUSE_DOMAIN = "http://carousel.tvservice.example/v1/channels/";

    /**
     * Tried in order by parseDate; the first entry matches the RFC 1123 form that formatModifyTime
     * writes.
     */
    private static final String[] DATE_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEEE, dd-MMM-yy HH:mm:ss Z",
            "EEE MMM d HH:mm:ss yyyy",
    };

    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    // 创建其一个日期计算所需的GMT时间 Calendar 实例
    private static final Calendar GMT_CALENDAR = Calendar.getInstance(GMT_ZONE);

    /**
     * Get the play bill of a channel from the server, or from the local cache file
     */
    public static PlayBill getPlayBillByChannelId(Context context, String channelId) {
        // An empty channel id returns null before any network or file access.
        if (TextUtils.isEmpty(channelId)) {
            return null;
        }
        PlayBill playBill = getPlayBillFromServer(context, channelId);
        if (playBill == null) {
            playBill = getPlayBillFromLocalFile(context, channelId);
        }
        return playBill;
    }

    /**
     * Default result of PlayBill.getProgramEpg, which overwrites these fields when a program is
     * known; progress stays 0 otherwise.
     */
    public static JSONObject getNoProgramEpg() {
        JSONObject epg = new JSONObject();
        try {
            epg.put("current_program", "暂无节目信息");
            epg.put("progress", 0);
            epg.put("next_program", "暂无节目信息");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }

    public static JSONObject getEmptyProgramEpg() {
        JSONObject epg = new JSONObject();
        try {
            epg.put("current_program", "");
            epg.put("progress", 0);
            epg.put("next_program", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }

    public static JSONObject getLoadingProgramEpg() {
        JSONObject epg = new JSONObject();
        try {
            epg.put("current_program", "获取节目信息中...");
            epg.put("progress", 0);
            epg.put("next_program", "获取节目信息中...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }

    private static PlayBill getPlayBillFromServer(Context context, String channelId) {
        try {
            String inputUrl = getEpgDomain(channelId);
            // Null when no cache file exists, in which case no If-Modified-Since header is sent
            // and the full bill is requested.
            String lastModified = getEpgFileLastModified(context, channelId);
            Log.d(TAG, "******* read string from " + inputUrl + ", last modified is "
                    + lastModified);

            HttpGet get = new HttpDnsGet(inputUrl);
            get.addHeader("Accept-Encoding", "gzip");

            // Init dnsClient and Set Timeout as 6s
            final HttpDnsClient httpClient = HttpUtil.createHttpClient(6 * 1000);

            if (!TextUtils.isEmpty(lastModified)) {
                get.addHeader("If-Modified-Since", lastModified);
            }
            HttpResponse httpResponse = httpClient.execute(get);
            int stausCode = httpResponse.getStatusLine().getStatusCode();
            Log.d(TAG, "getPlayBillFromServer statusCode is " + stausCode);
            switch (stausCode) {
                case 200:
                    // only a full response is parsed and cached; any other
                    // status falls back to the local file
                    Log.d(TAG, "get playBill from service $$$$$$$$$$$$$$$$$$");
                    InputStream inputStream = HttpUtil.getInputStream(httpResponse);
                    String contentString = HttpUtil.getStringFromInputStream(inputStream);
                    // A 200 body that yields no valid program is neither cached nor returned, so
                    // the older cache file stays in place for the fallback.
                    PlayBill playBill = createPlayBillFromString(contentString, channelId);
                    if (playBill != null) {
                        // A missing Last-Modified header gives an empty string, so
                        // setFileLastModified skips it and the file keeps its local write time.
                        saveEpgWithLastModified(context, channelId, contentString,
                                getHeader(httpResponse.getHeaders("Last-Modified")));
                        return playBill;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static PlayBill getPlayBillFromLocalFile(Context context, String channelId) {
        // fall back to the cached epg file
        String content = HttpUtil
                .getStringFromInputStream(getEpgFileInputStream(context, channelId));
        // An empty string yields null from createPlayBillFromString, so no cache gives no play
        // bill.
        return createPlayBillFromString(content, channelId);
    }

    private static PlayBill createPlayBillFromString(String jsonString, String channelId) {
        try {
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }
            JSONObject jObject = new JSONObject(jsonString);
            // Expects an object with a data array of program items; a missing or empty array, or
            // malformed JSON caught below, gives null.
            JSONArray jArray = jObject.optJSONArray("data");
            if (jArray != null && jArray.length() > 0) {
                PlayBill stageBill = new PlayBill();
                for (int i = 0; i < jArray.length(); i++) {
                    // Items that are not objects or fail Program validation are skipped instead of
                    // failing the whole bill.
                    Program program = Program.createProgramFromJSONObject(jArray.optJSONObject(i));
                    if (program != null) {
                        stageBill.mPrograms.add(program);
                    }
                }
                // Valid here means at least one program survived; the list is then sorted by start
                // time so PlayBill can scan it in order.
                if (stageBill.isValid()) {
                    Collections.sort(stageBill.mPrograms);
                    stageBill.mChannelId = channelId;
                    return stageBill;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getEpgDomain(String channelId) {
        return CARROUSE_DOMAIN + channelId;
    }

    // ////////////////////////////////////////////////////////////////////////
    // utility methods to save epg local file and read from the local file
    // ////////////////////////////////////////////////////////////////////////
    /**
     * Get channel epg file
     * 
     * @return InputStream of the epg file, or null if it does not exist
     */
    private static InputStream getEpgFileInputStream(Context context, String epgFileName) {
        try {
            // Cache files live in the app-private carousel directory, one per channel id.
            File file = new File(context.getDir("carousel", Context.MODE_PRIVATE), epgFileName);
            if (file.exists()) {
                return new FileInputStream(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get epg file last modify time
     * 
     * @return formatted last modify time, or null if the file does not exist
     */
    private static String getEpgFileLastModified(Context context, String epgFileName) {
        if (!TextUtils.isEmpty(epgFileName)) {
            File file = new File(context.getDir("carousel", Context.MODE_PRIVATE),
                    epgFileName);
            if (file.exists()) {
                // The formatted modification time becomes the If-Modified-Since value of the next
                // request.
                return formatModifyTime(file.lastModified());
            }
        }
        return null;
    }

    /**
     * Get header value
     * 
     * @return value of the first header, or an empty string
     */
    private static String getHeader(Header[] headers) {
        // Only the first header is used when several are present.
        if ((headers != null) && (headers.length >= 1)) {
            return headers[0].getValue();
        }
        return "";
    }

    /**
     * Save carousel json to local file
     */
    private static void saveEpgWithLastModified(Context context, String epgFileName,
            String epgJsonString, String lastModified) {
        FileOutputStream fileOutputStream = null;
        try {
            if (context != null) {
                // parse key failure
                if (TextUtils.isEmpty(epgFileName) || TextUtils.isEmpty(epgJsonString)) {
                    return;
                }

                File file = new File(context.getDir("carousel", Context.MODE_PRIVATE),
                        epgFileName);

                // if not exists, create one empty file
                if (!file.exists()) {
                    file.createNewFile();
                }
                fileOutputStream = new FileOutputStream(file);
                // String.getBytes without an argument encodes with the platform default charset.
                byte[] bytes = epgJsonString.getBytes();
                fileOutputStream.write(bytes);
                // The write must finish before the modification time is set, because writing
                // updates it; reversing the order would replace the server's Last-Modified with
                // the local write time.
                fileOutputStream.flush();
                // set last modified by server response
                setFileLastModified(file, lastModified);
            }
        } catch (Exception e) {
            // Failures are only logged; the caller still returns the play bill it already parsed.
            Log.d(TAG, "can't write cache file: " + epgFileName);
        } finally {
            HttpUtil.safeClose(fileOutputStream);
        }
    }

    /**
     * Change long modify time to String
     * 
     * @return String formatted format
     */
    private static String formatModifyTime(long timeStamp) {
        // Produces an abbreviated weekday, a comma, a two-digit day, an abbreviated month, a
        // four-digit year, 24-hour time and the literal GMT; Locale.US keeps the names in English
        // as HTTP dates require.
        GMT_CALENDAR.setTimeInMillis(timeStamp);
        return String.format(Locale.US,
                "%ta, %<td %<tb %<tY %<tT GMT", GMT_CALENDAR);
    }

    /**
     * Set file last modify time
     * 
     * @return boolean true if success
     */
    private static boolean setFileLastModified(File file, String lastModify) {
        // Returns false without touching the file when the header was empty or the file is gone.
        if (!TextUtils.isEmpty(lastModify) && file != null && file.exists()) {
            Date date = parseDate(lastModify);
            if (date != null) {
                return file.setLastModified(date.getTime());
            }
        }
        return false;
    }

    /**
     * parse string to date object
     * 
     * @return the parsed date, or the epoch if no pattern matches
     */
    private static Date parseDate(String dateString) {
        Date date = null;
        // The first pattern that parses wins; a failure prints a trace and the next pattern is
        // tried.
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(GMT_ZONE);
                date = format.parse(dateString);
                break;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (date == null) {
            // If every pattern fails the epoch is returned, so the cache file's modification time
            // becomes 0 and later requests send that time as If-Modified-Since.
            date = new Date(0);
        }
        return date;
    }
}
