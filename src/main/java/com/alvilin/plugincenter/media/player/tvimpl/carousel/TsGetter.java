/*
 * Turns a Program into a list of Ts segments by fetching an m3u8 playlist and parsing its #EXTINF
 * entries. Asynchronous requests run on a dedicated HandlerThread. getTsListAsync marks the
 * program as current and posts one message. The handler tries a cloud source on the first attempt
 * for non-VIP cloud programs and walks the definition fallback otherwise, retrying every three
 * seconds before reporting through OnGetTsListCallback on that thread. getTsListSync cancels any
 * pending message and resolves on the caller's thread, while mCurrentProgram and mIsParsing are
 * shared by both threads.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;
import com.alvilin.plugincenter.media.parser.BasicMediaParser;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Program;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Ts;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.factory.VideoParserFactory;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.parsers.IVideoParser;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class TsGetter {
    private static final String TAG = "TsGetter";
    private static final String TARGET_EXTINF = "#EXTINF";
    private OnGetTsListCallback mTsCallback;
    private Handler mTaskHandler;
    /**
     * Maps each program to the cloud sources for which the host returned a play URL. Because it is
     * keyed by Program, lookups follow Program's equals and hashCode.
     */
    private HashMap<Program, ArrayList<String>> mCloudSources;
    private Program mCurrentProgram;
    /**
     * True from an accepted async request until its result is reported or its message is removed.
     * While true, a repeat request for the same program is ignored.
     */
    private boolean mIsParsing = false;
    private Context mContext;
    private static final int MSG_GET_TS_ASYNC = 256;
    /**
     * Attempts are counted from 1. With these values, attempt 1 may use the cloud path, attempts 2
     * to 5 use the definition fallback, and a fifth failure is reported.
     */
    private static final int MAX_TRY_PARSE_TIMES = 5;
    private static final int MAX_TRY_CLOUD_TIMES = 2;
    /**
     * Delay between retries, in milliseconds.
     */
    private static final int PARSE_DELAY = 3 * 1000;
    private static final int DEFINITION_QQLIVE_AUTO = 0;
    
    public TsGetter(Context context) {
    	mContext = context;
    	mCloudSources = new HashMap<Program,ArrayList<String>>();
    	createHandler();
    }
    
    private void createHandler() {
        if (mTaskHandler == null) {
            // Each TsGetter gets its own thread. release quits its looper and clears mTaskHandler,
            // after which sendMessageDelay posts nothing.
            HandlerThread mediaThread = new HandlerThread("ts_thread");
            mediaThread.start();
            mTaskHandler = new InnerHandler(mediaThread.getLooper());
        }
    }
    
    public void setOnGetTsListCallback(OnGetTsListCallback callback) {
        mTsCallback = callback;
    }
    
    public interface OnGetTsListCallback {
        public void onGetTsListSuccess(Program p, LinkedList<Ts> list);
        public void onGetTsListFailed(Program p);
    }
    
    public void release() {
        try {
            if (mTaskHandler != null) {
                // Queued attempts are removed before the looper quits, so none of them runs after
                // release.
                mTaskHandler.removeCallbacksAndMessages(null);
                mTaskHandler.getLooper().quit();
                mTaskHandler = null;
            }
            mIsParsing = false;
            stopAllCloudTasks();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    private void stopAllCloudTasks() {
    	if (!mCloudSources.isEmpty()) {
    		Collection<ArrayList<String>> collections = mCloudSources.values();
    		for (ArrayList<String> sources : collections) {
    			for (String url : sources) {
    				
    			}
    		}
    	}
    	mCloudSources.clear();
    }
    
    public void stopCloudTask(Program program) {
    	try {
			if (program != null && mCloudSources.containsKey(program)) {
				// Forgets the cloud sources recorded for this program.
				ArrayList<String> list = mCloudSources.remove(program);
				for (String url:list) {
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void getTsListAsync(Program program) {
        if (mTsCallback == null || program == null) {
            return ;
        }
        // A repeat request for the program already being parsed is ignored. A different program
        // becomes current, and sendMessageDelay removes any attempt still queued for the old one.
        if (program.equals(mCurrentProgram) && mIsParsing) {
            return ;
        }
        mIsParsing = true;
        mCurrentProgram = program;
        sendMessageDelay(MSG_GET_TS_ASYNC, program, 0, 0);
    }
    
    public LinkedList<Ts> getTsListSync(Program program) {
        if (program == null) {
            return null;
        }
        // Queued async attempts are cancelled before the list is resolved on the caller's thread.
        removeParseMessages();
        return getTsList(program);
    }
    
    private void removeParseMessages() {
        if (mTaskHandler != null && mTaskHandler.hasMessages(MSG_GET_TS_ASYNC)) {
            mTaskHandler.removeMessages(MSG_GET_TS_ASYNC);
            // The removed attempt will not call back, so a later request for it may start again.
            mIsParsing = false;
        }
    }
    
    private void getTsListAsync(Message msg) {
        if (!mIsParsing) {
        	Log.i(TAG, "parse task stoped do nothing !!!!!!!!!!");
        }
        // arg1 holds the number of attempts already made, so the first message, with arg1 0, is
        // attempt 1.
        int tryTimes = msg.arg1;
        tryTimes ++;
        Program program = null;
        if (msg.obj instanceof Program) {
            program = (Program)msg.obj;
        }
        // A message for a program that is no longer current is dropped without any callback.
        if (program == null || !program.equals(mCurrentProgram)) {
            return;
        }
        Log.d(TAG,"get ts async times : " + tryTimes + "   definition:  " + program.mDefinition);
        LinkedList<Ts> tsList = null;
        // Only attempt 1 of a cloud, non-VIP program uses the cloud source at the program's own
        // definition. Every later attempt walks the definitions through getTsList.
        if (tryTimes < MAX_TRY_CLOUD_TIMES && program.isCloudProgram()
				&& !program.isVipProgram()) {
    		tsList = getCloudTsList(program);
        } else {
            tsList = getTsList(program);
        } 
        // An empty list counts as a failure, just like null.
        if (tsList == null || tsList.isEmpty()) {
            onTsListGetFailed(program, tryTimes);
        } else {
            notifyGetTsListSuccess(program, tsList);
        }
    }
    
    private void onTsListGetFailed(Program program, int tryTimes) {
        // For example, a failed attempt 3 posts attempt 4 with a 3000 ms delay, and a failed
        // attempt 5 reports failure.
        if (tryTimes < MAX_TRY_PARSE_TIMES) {
            sendMessageDelay(MSG_GET_TS_ASYNC, program, tryTimes, PARSE_DELAY);
        } else {
            notifyGetTsListFailed(program);
        }
    }
    
    private void notifyGetTsListSuccess(Program program, LinkedList<Ts> tsList) {
        mIsParsing = false;
        if (mTsCallback != null) {
            mTsCallback.onGetTsListSuccess(program, tsList);
        }
    }
    
    private void notifyGetTsListFailed(Program program) {
        mIsParsing = false;
        if (mTsCallback != null) {
            mTsCallback.onGetTsListFailed(program);
        }
    }
    
    private LinkedList<Ts> getTsList(Program program) {
        try {
        	LinkedList<Ts> tsList = null;
            IVideoParser parser = VideoParserFactory.getVideoParser(mContext, program.mSite);
            int definition = program.mDefinition;
            String videoUrl = "";
            // Walks from the program's definition down to 0 and returns the first non-empty list,
            // e.g. mDefinition 2 tries 2, then 1, then 0. Any throwable ends the walk with null.
            for(int i = definition; i >= DEFINITION_QQLIVE_AUTO; i--) {
            	Log.d(TAG, "is vip program : " + program.isVipProgram() + "      " + 
            			program.mTitle + "   " + program.mEpisodeTitle);
            	// For a VIP program, the first definition that has a VIP source decides the
            	// result. Its CDN cloud source is tried first, then its plain source, and that
            	// list is returned without trying lower definitions, even if it is null or empty.
            	if (program.isVipProgram()) {
        			Program.Source vipSource = program.getVipSource(i);
        			if (vipSource == null) {
        				continue;
        			}
        			Log.d(TAG, "cdn cloud source : " + vipSource.cdnCloudSource);
					if (!TextUtils.isEmpty(vipSource.cdnCloudSource)) {
						tsList = getCloudTsList(program, vipSource.cdnCloudSource, "");
						Log.d(TAG, "use cloud cdn source : " + tsList);
						if (tsList != null && !tsList.isEmpty()) {
        					return tsList;
        				}
					}
					tsList = getTsList(program, vipSource.source);
	            	return tsList;
            	} else {
            		// Each definition asks for its own URL.
            		videoUrl = "";
            		Program.Source source = program.getCloudSource(i);
                	// The cloud source is asked for a URL at its own definition. If that URL is
                	// non-empty but its cloud list is empty, the same URL is fetched directly
                	// below instead of asking the parser again for i.
                	if (source != null) {
            			videoUrl = parser.getVideoPlayUrl(program, source.definition);
            			if (!TextUtils.isEmpty(videoUrl)) {
            				tsList = getCloudTsList(program, source.source, videoUrl);
            			}
        				if (tsList != null && !tsList.isEmpty()) {
        					return tsList;
        				}
                	}
                	if (TextUtils.isEmpty(videoUrl)) {
                		videoUrl = parser.getVideoPlayUrl(program, i);
                	}
                	tsList = getTsList(program, videoUrl);
                	if (tsList != null && !tsList.isEmpty()) {
                		return tsList;
                    }
            	}
            	
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Tries the cloud source at the program's current definition.
     * @param program
     * @return
     */
    private LinkedList<Ts> getCloudTsList(Program program) {
    	try {
            // Only the cloud source at mDefinition is tried. A missing source, an empty URL or an
            // empty list all give null, which the caller counts as a failed attempt.
            Program.Source cloudSource = program.getCloudSource(program.mDefinition);
            if (cloudSource == null) {
            	return null;
            }
            IVideoParser parser = VideoParserFactory.getVideoParser(mContext, program.mSite);
			String videoUrl = parser.getVideoPlayUrl(program, cloudSource.definition);
			if (!TextUtils.isEmpty(videoUrl)) {
				LinkedList<Ts> list = getCloudTsList(program, cloudSource.source, videoUrl);
				if (list != null && !list.isEmpty()) {
					return list;
				}
			}
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private LinkedList<Ts> getCloudTsList(Program program, String source, String playUrl) {
    	// The host's cloud service turns the cloud source into the URL to play, as for the proxy
    	// player; an answer without one leaves no URL.
    	try {
    		BasicMediaParser parser = RootMediaAdapterImpl.getBaseParser();
    		JSONObject cloud = parser == null ? null : parser.executeTaskSync("get_cloud_play_url",
    				new JSONObject().put("cloud_source", source).put("play_url", playUrl));
    		// A null parser or a null answer gives an empty URL, which makes the getTsList call
    		// below return null.
    		playUrl = cloud == null ? "" : cloud.optString("cloud_play_url");
    	} catch (JSONException e) {
    		playUrl = "";
    	}
    	Log.d(TAG,"cloud url >>>>>>> " + playUrl);
    	if (!TextUtils.isEmpty(playUrl)) {
    		// A source is recorded at most once per program, and only when the host returned a
    		// URL.
    		if (mCloudSources.containsKey(program)) {
    			if (!mCloudSources.get(program).contains(source)) {
    				mCloudSources.get(program).add(source);
    			}
    		} else {
    			ArrayList<String> list = new ArrayList<String>();
    			list.add(source);
    			mCloudSources.put(program, list);
    		}
    	}
		return getTsList(program, playUrl);
    }
    
    private LinkedList<Ts> getTsList(Program program, String playUrl) {
    	Log.d(TAG,"playUrl >>>>>>>> " + playUrl);
    	LinkedList<Ts> tsList = null;
		if (!TextUtils.isEmpty(playUrl) && playUrl.startsWith("http://")) {
			HttpDnsGet httpDnsGet = new HttpDnsGet(playUrl);
			String m3u8 = HttpUtil.getStringFromHttpRequest(httpDnsGet, 10000);
			if (!TextUtils.isEmpty(m3u8) && !m3u8.contains(TARGET_EXTINF)
					&& m3u8.split("\n").length > 4 && playUrl.contains("&ivl=")) {
				String header = playUrl.split("playlist")[0];
				String m3u8Url = m3u8.split("\n")[4];
				String tail = playUrl.split("&ivl=")[1];
				String m3u8s = header + m3u8Url + tail;
				tsList = getTsList(program, m3u8s);
			} else {
				String tsPath = playUrl.substring(0, playUrl.lastIndexOf("/"));
				tsList = getTsList(program, tsPath, m3u8);
			}
		}
    	return tsList;
    }
    
    private LinkedList<Ts> getTsList(Program program, String tsPath, String m3u8) {
    	LinkedList<Ts> tsList = null;
        Log.d(TAG,"m3u8 >>>> " + m3u8);
        if (!TextUtils.isEmpty(m3u8)) {
            // An empty body gives null, while a body with no segments gives an empty list.
            String[] lines = m3u8.split("\n");
            tsList = new LinkedList<Ts>();
            long duration = 0;
            int currentIndex = -1;
            for(int i = 0; i < lines.length; i++) {
                if (TextUtils.isEmpty(lines[i])) {
                    continue;
                }
                int tsIndex = i + 1;
                // A segment is an #EXTINF line followed by a line that does not start with #. Its
                // duration, in seconds, is the text between the first colon and the first comma.
                if (lines[i].startsWith(TARGET_EXTINF) 
                        && tsIndex < lines.length 
                        && lines[tsIndex] != null 
                        && !lines[tsIndex].startsWith("#")) {
                    try {
                        String[] strs = lines[i].split(",\\s*");
                        float fillMillis = Float.valueOf(
                                strs[0].split(":")[1]);
                        // Durations accumulate in milliseconds. For example, take two #EXTINF:10.0
                        // entries with mPlayedTime 15000: the first ends at 10000 and is skipped,
                        // and the second ends at 20000 and is kept.
                        fillMillis *= 1000;
                        duration += fillMillis;
                        if (duration >= program.mPlayedTime) {
                            currentIndex ++;
                            // Each Ts stores its cumulative end time and its index among the kept
                            // segments, starting at 0.
                            Ts ts = new Ts((int)duration, lines[i], tsPath + "/" + lines[tsIndex], 
                                    program, currentIndex);
                            tsList.addLast(ts);
                        }
                        // Skips the URI line just consumed. If parsing throws, i is not advanced
                        // and that entry is left out.
                        i = tsIndex;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // mDuration gets the total of all segments, including those skipped before
            // mPlayedTime.
            program.mDuration = duration;
        }
        return tsList;
    }
    
    private void sendMessageDelay(int what, Object obj, int arg, int delay) {
        if (mTaskHandler != null) {
            // Only one MSG_GET_TS_ASYNC is pending at a time, since each send replaces any queued
            // one.
            mTaskHandler.removeMessages(what);
            Message msg = mTaskHandler.obtainMessage(what);
            msg.obj = obj;
            msg.arg1 = arg;
            mTaskHandler.sendMessageDelayed(msg, delay);
            Log.d(TAG,"send message : " + getMessage(what) + "  delay:  " + delay);
        }
    }
    
    private String getMessage(int what) {
        String msg = "";
        switch(what) {
        case MSG_GET_TS_ASYNC:
            msg = "MSG_GET_TS_ASYNC";
            break;
        default:
            break;
        }
        return msg;
    }
    
    /**
     * Runs on the ts_thread looper, so each async attempt, with its network fetches and callbacks,
     * runs off the caller's thread.
     */
    class InnerHandler extends Handler {
        InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_GET_TS_ASYNC:
                getTsListAsync(msg);
                break;
            default:
                break;
            }
        }
    }
}
