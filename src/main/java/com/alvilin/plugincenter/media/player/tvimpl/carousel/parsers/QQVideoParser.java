/*
 * Turns a carousel Program, or a live channel id, into a playable stream URL by calling remote
 * video-info services over HTTP, resolving hosts through HttpDnsClient. For on-demand programs,
 * getVideoPlayUrl first resolves the vid (from the program, its source URL or the fetched page)
 * and maps the definition constant to a quality name. It then POSTs a form body built from
 * ENTITY_STRING and assembles the URL from the JSON reply. The live path instead sends a GET built
 * from LIVE_PROGRAM_URL. Both public URL methods log errors and return an empty string instead of
 * throwing.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.parsers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.media.parser.BasicMediaParser;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Program;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;
import com.alvilin.util.dnscache.HttpDnsPost;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class QQVideoParser extends BasicMediaParser implements IVideoParser {

	private static final String TAG = "QQVideoParser";
	
	/**
	 * Filled by getPostEntityString in this order: quality name, app version name, a random
	 * number, guid, cKey and vid.
	 */
	private static final String ENTITY_STRING = "sphls=1&platform=920603&appVer=V3.9.245.1500&defn=%s&thirdAppVer=%s&clip=0&randnum=%s&play_start_time=0&device=26&sdtfrom=8057&encryptVer=4.1&otype=json&guid=%s&cKey=%s&newplatform=920603&charge=1&play_end_time=0&dtype=3&vid=%s&logo=1";
	/**
	 * Filled by getLiveProgramUrl in this order: quality name, channel id, guid as devid, a random
	 * number, guid, cKey and the request time in seconds as fntick.
	 */
	private static final String LIVE_PROGRAM_URL = "http://tv.aiseet.atianqi.com/openqq/info.zb/?audio_format=1&platform=920603&appVer=V3.6.245.1156&defn=%s&cnlid=%s&wxopenid=&devid=%s&randnum=%s&play_start_time=0&logintype=1&sdtfrom=8057&encryptVer=4.1&otype=json&stream=2&guid=%s&cKey=%s&fntick=%s&play_end_time=0&qq=&cmd=2";
	private static QQVideoParser sInstance;
	/**
	 * Definition constants read by both getQQDefinition overloads; a value outside those cases
	 * maps to "auto".
	 */
	public static final int DEFINITION_QQLIVE_SD = 1;
	public static final int DEFINITION_QQLIVE_HD = 2;
	public static final int DEFINITION_QQLIVE_SHD = 3;
	public static final int DEFINITION_QQLIVE_FHD = 4;
	private Context mContext;
	/**
	 * Cached app version name; it stays null until a package lookup returns a non-empty name.
	 */
	private String mVersionName;
	
	/**
	 * Synchronized so that concurrent first calls share one instance. The context from the first
	 * call is kept and later contexts are ignored, though the public constructor can still make
	 * separate instances.
	 */
	public static synchronized QQVideoParser getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new QQVideoParser(c);
		}
		return sInstance;
	}
	public QQVideoParser(Context context) {
		super(context);
		mContext = context;
		initQQSdk(mContext);
	}
	
	public void parseMediaAsync(JSONObject jsonObject) {}
	public JSONObject parseMediaSync(JSONObject jsonObject) {
		return null;
	}

	@Override
	public void release() {
		
	}

	@Override
	public void stopAsyncTasks() {
		
	}

	/**
	 * Returns an empty string when the info request yields no JSON; otherwise it returns the
	 * reply's playurl with guid and newplatform appended. A reply without playurl still gives a
	 * non-empty string that starts with "&guid=".
	 */
	public String getLiveProgramPlayUrl(String sid, int definition) {
		String url = "";
		
		try {
			long curTime = BasicMediaPlayer.getCurrentTimeMillis() / 1000;
			String guid = "";
			JSONObject json = getLiveProgramObject(curTime, sid, getQQDefinition(definition), guid);
			if (json == null) {
				return url;
			}
			
			url = json.optString("playurl");
			url += "&guid=" + guid + "&newplatform=10303";
			Log.d(TAG, "live program play url return: " + url);
			
		} catch(Throwable t) {
			t.printStackTrace();
			url = "";
		}
		
		return url;
	}
	/**
	 * Live mapping: 1 gives sd, 2 gives hd, 4 gives fhd; 3 and every other value stay "auto".
	 */
	private String getQQDefinition(int definition) {
		String def = "auto";
		
		switch (definition) {
		case DEFINITION_QQLIVE_SD: def = "sd";break;
		case DEFINITION_QQLIVE_HD: def = "hd";break;
		case DEFINITION_QQLIVE_FHD: def = "fhd";break;
		}
		
		return def;
	}
	/**
	 * Returns null on a status other than 200 or on any exception, including a body that is not
	 * JSON.
	 */
	private JSONObject getLiveProgramObject(long curTime, String vid, String definition, String guid) {
		JSONObject response = null;
		try {
			String url = getLiveProgramUrl(definition, vid, curTime, guid);
			Log.d(TAG, "video info res2 >>>>>>>> " + url);
			HttpGet get = new HttpDnsGet(url);
			get.addHeader("User-Agent", "qqlive");
			get.addHeader("Accept-Encoding", "gzip");
			get.addHeader("Content-Type", "application/x-www-form-urlencoded");
			
			HttpDnsClient httpClient = HttpUtil.createHttpClient();
			HttpResponse httpResponse = httpClient.execute(get);
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream is = HttpUtil.getInputStream(httpResponse);
				String res = HttpUtil.getStringFromInputStream(is);
				response = new JSONObject(res);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	private String getLiveProgramUrl(String definition, String sid, long curTime,String guid) throws UnsupportedEncodingException {
		String ckey  = "";
		Log.d(TAG, "getLiveProgramUrl guid: " + guid);
		// Math.random()+"" gives text such as "0.4172..." for randnum; the same guid fills both
		// devid and guid.
		return String.format(LIVE_PROGRAM_URL, definition, sid, guid, Math.random()+"", guid, ckey, curTime);
	}

	
	private void initQQSdk(Context context) {
	}
	
	@Override
	public String getVideoPlayUrl(Program program, int definition) {
		String videoUrl = "";
		try {
			long curTime = BasicMediaPlayer.getCurrentTimeMillis() / 1000;
			String vid = getVidFromProgram(program);
			JSONObject jsonObject = getVideoInfoObject(curTime, vid, getQQDefinition(program, definition));
			if (jsonObject == null) {
				return videoUrl;
			}
			
			JSONObject vinfoObject = jsonObject.optJSONObject("vl").optJSONArray("vi").optJSONObject(0);
			videoUrl = vinfoObject.optJSONObject("ul").optJSONArray("ui").optJSONObject(0)
					.optString("url");
			String hlsPath = vinfoObject.optJSONObject("ul").optJSONArray("ui").optJSONObject(0)
						.optJSONObject("hls").optString("pt");
			
			// Writes the logo placement from ll.li[0] onto the caller's Program; a reply without
			// ll throws here and discards the URL already read.
			program.mLogoPosition = vinfoObject.optJSONObject("ll").optJSONArray("li").optJSONObject(0);
			
			videoUrl += hlsPath + getExtraParams();
		} catch(Throwable t) {
			t.printStackTrace();
			videoUrl = "";
		}
		
		return videoUrl;
	}
	
	/**
	 * An 11-character mVid is returned unchanged. Otherwise a vid= parameter in mSource is used
	 * whatever its length, then an 11-character name before ".html" (".../x/abcdefghijk.html"
	 * gives "abcdefghijk"), then a vid:"..." value in the downloaded page. The result is stored in
	 * mVid even when none was found, and an exception leaves mVid as it was.
	 */
	private String getVidFromProgram(Program program) {
		try {
			if (TextUtils.isEmpty(program.mVid) || program.mVid.length() != 11) {
				// try to parse the vid from the "vid=" parameter, the html file name or the page content
				String vid = reOptFind("vid=(\\w+)", program.mSource)[1];
				
				if (TextUtils.isEmpty(vid)) {
					String htmlVid = reOptFind("/(\\w{11})\\.html", program.mSource)[1]; 
					if (htmlVid != null && htmlVid.length() == 11) {
						vid = htmlVid;
					} else {
						String res = url2String(program.mSource);
						String pageVid = reOptFind("vid:\"(.*?)\"", res)[1]; 
						if (pageVid != null && pageVid.length() == 11) {
							vid = pageVid;
						}
					}
				}
				
				program.mVid = vid;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return program.mVid;
	}
	
	/**
	 * Unlike the live overload, 3 gives shd, but only for cloud programs; other programs get auto.
	 */
	private String getQQDefinition(Program program, int definition) {
		String def = "auto";
		
		switch (definition) {
		case DEFINITION_QQLIVE_HD: def = "hd";break;
		case DEFINITION_QQLIVE_SD: def = "sd";break;
		case DEFINITION_QQLIVE_SHD: def = program.isCloudProgram() ? "shd" : "auto";break;
		case DEFINITION_QQLIVE_FHD: def = "fhd";break;
		}
		
		return def;
	}
	/**
	 * Math.random() supplies randnum, so two bodies for the same vid differ.
	 */
	private String getPostEntityString(String definition, String vid, long curTime) throws UnsupportedEncodingException {
		String guid = "";
		String ckey = "";
		
		Log.d(TAG, "ckey >>>>>> " + ckey + "   guid :  " + guid);
		return String.format(ENTITY_STRING, definition, getAppVersionName(), Math.random()+"",guid, ckey, vid);
	}
	
	/**
	 * Returns an empty string for any status other than 200; network errors propagate as
	 * IOException to getVideoInfoObject.
	 */
	private String getVideoInfoString(long curTime, String vid, String definition) throws IOException {
		String res = "";
		
		String entityString = getPostEntityString(definition, vid, curTime);
		
		Log.d(TAG, "video request entity : " + entityString);
		
		HttpPost httpPost = new HttpDnsPost("http://vv.play.aiseet.atianqi.com/getvinfo");
		httpPost.addHeader("User-Agent", "qqlive");
		httpPost.addHeader("Accept-Encoding", "gzip");
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
        StringEntity entity = new StringEntity(entityString);
        httpPost.setEntity(entity);
        
        HttpDnsClient httpClient = HttpUtil.createHttpClient();
        HttpResponse httpResponse = httpClient.execute(httpPost);
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
        	InputStream is = HttpUtil.getInputStream(httpResponse);
			res = HttpUtil.getStringFromInputStream(is);
        }
        
        return res;
	}
	
	/**
	 * Parses from the first '{' up to, but not including, the last character, so "x={"a":1};"
	 * yields {"a":1}. An empty body has no '{', so substring(-1, -1) throws, and the catch returns
	 * null.
	 */
	private JSONObject getVideoInfoObject(long curTime, String vid, String definition) {
		JSONObject response = null;
		try {
			String res = getVideoInfoString(curTime, vid, definition);
			Log.d(TAG, "video info res >>>>>>>> " + res);
			// strip the wrapper around the json body
			response = new JSONObject(res.substring(res.indexOf("{"), res.length() - 1));
			// When the reply has a curTime other than the one asked with, the request is sent again
			// with that value and the nested result replaces this one.
			if (response.has("curTime") && response.optLong("curTime") != curTime) {
				curTime = response.optLong("curTime");
				response = getVideoInfoObject(curTime, vid, definition);
			}
		} catch(Exception e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}
	
	
	/**
	 * Returns the cached name if it is set, otherwise looks up this package's versionName and
	 * caches it. When the lookup throws or the name is empty, "4.0.0" is returned without caching,
	 * so the next call tries the lookup again.
	 */
	private String getAppVersionName() {
		try {
			if (!TextUtils.isEmpty(mVersionName)) {
				return mVersionName;
			}
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (packageInfo != null && !TextUtils.isEmpty(packageInfo.versionName)) {
				mVersionName = packageInfo.versionName;
				return mVersionName;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "4.0.0";
	}
	
	/**
	 * Suffix added to every on-demand URL after the HLS path.
	 */
	private String getExtraParams() {
		String guid = "";
		
		return String.format("&hlskey=&sdtfrom=8057&guid=%s", guid);
	}
	
}
