/*
 * Returns a video parser for a program's site, memoised per site string in a static map so each
 * site is resolved once. Both branches of createVideoParser return QQVideoParser's instance, so
 * every site gets that parser.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.factory;

import android.content.Context;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.parsers.IVideoParser;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.parsers.QQVideoParser;

import java.util.HashMap;

public class VideoParserFactory {
    
    private final static String SITE_QQ = "open.qq.com";
    
    private static HashMap<String, IVideoParser> sTsParsers = new HashMap<String, IVideoParser>();
    
    public static IVideoParser getVideoParser(Context c, String site){
        IVideoParser parser = null;
        if (sTsParsers.containsKey(site)) {
            parser = sTsParsers.get(site);
        } else {
            parser = createVideoParser(c, site);
            // A null parser is not stored, so the next call for that site tries to create one
            // again.
            if (null != parser) {
                sTsParsers.put(site, parser);
            }
        }
        return parser;
    }

    private static IVideoParser createVideoParser(Context c, String site) {
        IVideoParser parser = null;
        if (SITE_QQ.equalsIgnoreCase(site)) {
            parser = QQVideoParser.getInstance(c);
        } else {
            parser = QQVideoParser.getInstance(c);
        }
        return parser;
    }
}
