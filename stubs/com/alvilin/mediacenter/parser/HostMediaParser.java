/*
 * Stand-in for the host app's media parser (the host app is not part of this project), which the
 * host hands to the plug-in with RootMediaAdapterImpl.setBasicMediaParser. Of the host's tasks it
 * runs the cloud one: "get_cloud_play_url" answers the cloud source as the play URL when it is an
 * http URL. No task is kept, so "stop_cloud_task" has nothing to end.
 */
package com.alvilin.mediacenter.parser;

import android.content.Context;

import com.alvilin.plugincenter.media.parser.BasicMediaParser;

import org.json.JSONObject;

public class HostMediaParser extends BasicMediaParser {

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
    public void release() {
    }

    @Override
    public void stopAsyncTasks() {
    }

    @Override
    public JSONObject executeTaskSync(String target, JSONObject args) {
        String cloudSource = args == null ? "" : args.optString("cloud_source");
        try {
            if ("get_cloud_play_url".equals(target) && cloudSource.startsWith("http://")) {
                return new JSONObject().put("cloud_play_url", cloudSource);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
