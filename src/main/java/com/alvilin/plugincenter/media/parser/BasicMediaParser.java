/*
 * Declares the parsing calls that every parser implements and gives all parsers two static
 * helpers: a first-match regex lookup and a page fetch through HttpDnsGet with a ten-second
 * timeout.
 */
package com.alvilin.plugincenter.media.parser;

import android.content.Context;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Base of the media parsers. The host hands its own parser in through
 * RootMediaAdapterImpl.setBasicMediaParser; that one runs the tasks asked through executeTaskSync.
 */
public abstract class BasicMediaParser {

    /**
     * In milliseconds, 10 × 1000 = 10000, and passed to HttpUtil on every fetch.
     */
    private static final int URL_TIMEOUT = 10 * 1000;

    public BasicMediaParser(Context context) {
    }

    public abstract void parseMediaAsync(JSONObject media);

    public abstract JSONObject parseMediaSync(JSONObject media);

    public abstract void release();

    public abstract void stopAsyncTasks();

    /**
     * Runs the named task with its arguments and returns its result; this base runs no task and
     * gives null.
     */
    public JSONObject executeTaskSync(String target, JSONObject args) {
        return null;
    }

    /**
     * The first match of regex in input: index 0 is the whole match, index n group n. Every entry
     * is null when nothing matches.
     */
    public static String[] reOptFind(String regex, String input) {
        // A null input is matched as "", so it gives an all-null array; reOptFind("v=(\\d+)", "a
        // v=12 v=34") gives ["v=12", "12"], only the first match; a bad regex throws
        // PatternSyntaxException.
        Matcher matcher = Pattern.compile(regex).matcher(input == null ? "" : input);
        // The size comes from the pattern, so the array has groupCount + 1 entries even when
        // nothing matches, and a group that takes no part in the match stays null.
        String[] groups = new String[matcher.groupCount() + 1];
        if (matcher.find()) {
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i);
            }
        }
        return groups;
    }

    /**
     * The body of the page at url, or null when it cannot be fetched.
     */
    public static String url2String(String url) {
        return HttpUtil.getStringFromHttpRequest(new HttpDnsGet(url), URL_TIMEOUT);
    }
}
