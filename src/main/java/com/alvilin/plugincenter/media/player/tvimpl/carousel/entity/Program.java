/*
 * Holds one scheduled program of a channel's carousel, built from a JSON item whose timestamp and
 * duration come in seconds and are stored in milliseconds. Programs order by start time, and their
 * CDN and cloud source lists are kept sorted from highest to lowest definition, so the lookup
 * methods can walk a list and stop at the first source the requested definition covers. State and
 * progress are measured against BasicMediaPlayer's clock.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.entity;

import android.text.TextUtils;

import com.alvilin.plugincenter.media.player.BasicMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Program implements Comparable<Program> {

    /**
     * Progress is reported on a 0 to 100 scale, not 0 to 1.
     */
    private static final float PERCENTAGE_100 = 100f;

    public final static int STATE_UNKNOWN = 0;
    public final static int STATE_PLAYING = 1;
    public final static int STATE_FINISHED = 2;
    public final static int STATE_IDLE = 3;

    public String mTitle;
    public String mCid;
    public String mVid;
    public String mSite;
    public long mStartTime;
    public long mDuration;
    /**
     * Milliseconds already elapsed in the program when it was picked; it is set from outside this
     * class and read by getProgress.
     */
    public long mPlayedTime;
    public String mSource;
    public String mEpisodeTitle;

    public ArrayList<Source> mVipSources;
    public ArrayList<Source> mCloudSources;

    public int mDefinition;

	public JSONObject mLogoPosition;

    /**
     * Returns null for a null item or one that fails isValid, so callers must skip nulls. Missing
     * keys read as empty strings or 0 through the opt getters, so an item without a timestamp gets
     * start 0 and is rejected.
     */
    public static Program createProgramFromJSONObject(JSONObject programJson) {
        if (programJson != null) {
            Program program = new Program();
            program.mCid = programJson.optString("qq_cid");
            program.mVid = programJson.optString("qq_vid");
            program.mSite = programJson.optString("site");
            program.mStartTime = programJson.optLong("timestamp") * 1000;
            program.mSource = programJson.optString("source");
            program.mDuration = programJson.optLong("duration") * 1000;
            program.mEpisodeTitle = programJson.optString("episode_title");
            program.mTitle = programJson.optString("title");
            program.mVipSources = createSourcesFromJsonArray(programJson
                    .optJSONArray("cdn_source"));
            program.mCloudSources = createSourcesFromJsonArray(programJson
                    .optJSONArray("yunbo_source"));
            if (program.isValid()) {
                return program;
            }
        }
        return null;
    }

    /**
     * A null or empty array yields an empty list, not null. Sources with no URL at all, or with a
     * definition of 0 or less, are dropped, and the rest are sorted by Source.compareTo, highest
     * definition first.
     */
    private static ArrayList<Source> createSourcesFromJsonArray(JSONArray sourcesJson) {
        ArrayList<Source> sources = new ArrayList<Source>();
        if (sourcesJson != null && sourcesJson.length() > 0) {
            for (int i = 0; i < sourcesJson.length(); i++) {
                JSONObject sourceJSON = sourcesJson.optJSONObject(i);
                if (sourceJSON != null) {
                    Source source = new Source(sourceJSON.optString("source"),
                            sourceJSON.optString("yunbo_source"),
                            sourceJSON.optInt("definition"));
                    // only add source to source list when source is valid
                    if (source.isValid()) {
                        sources.add(source);
                    }
                }

            }
        }
        Collections.sort(sources);
        return sources;
    }

    /**
     * Needs a site, a start time above zero, and either both cid and vid or a source; && binds
     * tighter than ||, so cid with vid is one alternative and source is the other.
     */
    private boolean isValid() {
        return !TextUtils.isEmpty(mSite)
                && (!TextUtils.isEmpty(mCid) && !TextUtils.isEmpty(mVid) || !TextUtils
                        .isEmpty(mSource)) && (mStartTime > 0);
    }

    public String getProgramInfo() {
        if (!TextUtils.isEmpty(mEpisodeTitle)) {
            return mTitle + " " + mEpisodeTitle;
        } else {
            return mTitle;
        }
    }

    public boolean isCloudProgram() {
        return mCloudSources != null && !mCloudSources.isEmpty();
    }

    public boolean isVipProgram() {
        return mVipSources != null && !mVipSources.isEmpty();
    }

    /**
     * Compares the player clock with the range from start to start plus duration: both ends count
     * as playing, before the start is idle, after the end is finished, and a negative clock gives
     * unknown.
     */
    public int getCurrentState() {
        long currentTime = BasicMediaPlayer.getCurrentTimeMillis();
        int state;
        if (currentTime < 0) {
            return STATE_UNKNOWN;
        }
        if (mStartTime > currentTime) {
            state = STATE_IDLE;
        } else if (currentTime > (mStartTime + mDuration)) {
            state = STATE_FINISHED;
        } else {
            state = STATE_PLAYING;
        }
        return  state;
    }

    /**
     * Walks the list from the highest definition down and returns the first source whose
     * definition is at or below the requested one; if none is, the loop ends on the last and
     * lowest source. With definitions 4, 3, 1, asking for 2 returns the 1 source, asking for 0
     * also returns it, and asking for 5 returns the 4.
     */
    public Source getCloudSource(int definition) {
        if (isCloudProgram()) {
            Source cloudSource = null;
            Iterator<Source> iterator = mCloudSources.iterator();
            while (iterator.hasNext()) {
                Source currentCloudSource = iterator.next();
                cloudSource = currentCloudSource;
                if (definition >= currentCloudSource.definition) {
                    break;
                }
            }
            return cloudSource;
        }
        return null;
    }

    /**
     * Same selection rule as getCloudSource, applied to the CDN list.
     */
    public Source getVipSource(int definition) {
        if (isVipProgram()) {
            Source cdnSource = null;
            Iterator<Source> iterator = mVipSources.iterator();
            while (iterator.hasNext()) {
                Source currentCdnSource = iterator.next();
                cdnSource = currentCdnSource;
                if (definition >= currentCdnSource.definition) {
                    break;
                }
            }
            return cdnSource;
        }
        return null;
    }

    /**
     * get carousel progress with initial
     * By: mPlayedTime/mDuration while entering carousel
     * @return progress value
     */
    public float getProgress() {
        // Example: 30000 ms played of a 120000 ms program gives 25; a played time beyond the
        // duration is clamped to 100.
        return mPlayedTime <= mDuration ? (mPlayedTime * PERCENTAGE_100 / mDuration)
                : PERCENTAGE_100;
    }

    /**
     * get carousel progress with absolute current time
     * By: (currentTime - mStartTime)/mDuration * 100
     * @return progress value
     */
    public float getAdjustProgress() {
        float progress = 0f;
        long currenTime = BasicMediaPlayer.getCurrentTimeMillis();
        // A clock of zero or below is treated as unavailable, so the value falls back to the
        // played time captured when the program was chosen.
        if (currenTime <= 0) {
            progress = getProgress();
        } else {
            // Uses time elapsed on the live clock, clamped to 0 before the start and 100 after the
            // end; 60000 ms past the start of a 240000 ms program gives 25.
            long playedTime = currenTime - mStartTime;
            if (playedTime < 0) {
                progress = 0;
            } else {
                if (playedTime <= mDuration) {
                    progress = (playedTime * PERCENTAGE_100 / mDuration);
                } else {
                    progress = PERCENTAGE_100;
                }
            }
        }
        return progress;
    }

    @Override
    public int compareTo(Program another) {
        // Orders by start time ascending, equal starts compare as 0, and a null argument makes
        // this program sort after it. Collections.sort in PlayBillFactory relies on this order to
        // arrange a play bill.
        if (another != null && another.mStartTime == this.mStartTime) {
            return 0;
        }
        if (another != null && (another.mStartTime - this.mStartTime) >= 0) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        return "[" + "vid : " + this.mVid + "  cid: " + " " + this.mCid + "]";
    }

    public static class Source implements Comparable<Source> {
        public String source;
        public String cdnCloudSource;
        public int definition;

        Source(String source, String cdnCloudSource, int definition) {
            this.source = source;
            this.cdnCloudSource = cdnCloudSource;
            this.definition = definition;
        }

        boolean isValid() {
            return (!TextUtils.isEmpty(source) || !TextUtils.isEmpty(cdnCloudSource))
                    && definition > 0;
        }

        @Override
        public int compareTo(Source another) {
            // Subtracting this definition from the other's makes the natural order descending, so
            // a sorted list starts with the highest definition.
            return another != null ? another.definition - definition : 0;
        }
    }
}
