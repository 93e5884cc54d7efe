/*
 * Stand-in for the host app's media parser (the host app is not part of this project), which the
 * host hands to the plug-in with RootMediaAdapterImpl.setBasicMediaParser. Of the host's tasks it
 * runs the cloud ones: "get_cloud_play_url" answers the cloud source as the play URL when it is an
 * http URL, and "stop_cloud_task" ends that cloud task.
 */
package com.alvilin.mediacenter.parser;

import android.content.Context;

import com.alvilin.plugincenter.media.parser.BasicMediaParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class HostMediaParser extends BasicMediaParser {

    private final Set<String> mCloudTasks = new HashSet<String>();

    public HostMediaParser(Context context) {
        super(context);
    }

    @Override
    public void parseMediaAsync(JSONObject media) {
    }

    @Override
    public JSONObject parseMediaSync(JSONObject media) {
        return null;
    }

    @Override
    public synchronized void release() {
        mCloudTasks.clear();
    }

    @Override
    public synchronized void stopAsyncTasks() {
        mCloudTasks.clear();
    }

    @Override
    public synchronized JSONObject executeTaskSync(String target, JSONObject args) {
        String cloudSource = args == null ? "" : args.optString("cloud_source");
        try {
            if ("get_cloud_play_url".equals(target) && cloudSource.startsWith("http://")) {
                mCloudTasks.add(cloudSource);
                return new JSONObject().put("cloud_play_url", cloudSource);
            }
            if ("stop_cloud_task".equals(target)) {
                return new JSONObject().put("stopped", mCloudTasks.remove(cloudSource));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
