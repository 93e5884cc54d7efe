package com.alvilin.plugincenter.media.player.tvimpl.carousel.entity;

import android.content.Context;
import android.util.Log;

import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.factory.PlayBillFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Schedule of one channel. mPrograms must be sorted by ascending start time (PlayBillFactory sorts
 * it). mProgramIndex is the cursor into it and stays INVALID_INDEX until it is resolved from the
 * clock.
 */
public class PlayBill {

    private final static String TAG = "PlayBill";
    /**
     * Time shift applied to program bounds when matching the current time.
     */
    private static final long DURATION_OFFSET = 30000;

    private static final int INVALID_INDEX = -1;

    public String mChannelId;
    public LinkedList<Program> mPrograms = new LinkedList<Program>();

    private int mProgramIndex = INVALID_INDEX;

    public boolean isValid() {
        return !mPrograms.isEmpty();
    }

    /**
     * Advances the cursor, but returns null until getCurrentProgram has resolved one. Past the
     * last program the bill is fetched again and re-resolved by time.
     */
    public Program getNextProgram(Context context) {
        Program program = null;
        if (mProgramIndex == INVALID_INDEX) {
            // NOTE: if invoke this method directly, program will be null.
            // mProgramIndex & mPlayedTime will be calculated while invoking
            // getCurrentProgram().
            program = null;
        } else {
            mProgramIndex++;
            if (mProgramIndex < mPrograms.size()) {
                program = mPrograms.get(mProgramIndex);
            } else {
                // get program from remote(or cache) when program is already end
                program = getRefreshedProgram(context);
            }
        }
        return program;
    }

    /**
     * Requires a non-empty list, so check isValid first: the time lookup calls getFirst and
     * get(0), which throw on an empty list.
     */
    public Program getCurrentProgram() {
        if (mProgramIndex != INVALID_INDEX) {
            return mPrograms.get(mProgramIndex);
        }
        return getCurrentProgramAndCalculatePlayedTime();
    }

    /**
     * Lookup order is exact time match, then the time folded into the carousel length, then the
     * first program. The cursor always ends on a valid index.
     */
    public Program getCurrentProgramAndCalculatePlayedTime() {
        long currentTime = BasicMediaPlayer.getCurrentTimeMillis();
        mProgramIndex = getProgramIndexAndCalculatePlayedTime(currentTime);
        Log.d(TAG, "getProgramIndex >>>>>>> " + mProgramIndex);
        if (mProgramIndex == INVALID_INDEX) {
            mProgramIndex = getRelativelyProgramIndexByTime(currentTime);
            Log.d(TAG, "getRelativelyProgramIndex >>>>> " + mProgramIndex);
        }

        Program program = null;
        if (mProgramIndex != INVALID_INDEX) {
            program = mPrograms.get(mProgramIndex);
        } else {
            // cannot find program by specific time(via system time),
            // so play the first program
            mProgramIndex = 0;
            program = mPrograms.get(mProgramIndex);
        }
        return program;
    }

    /**
     * Get an updated program from server or cache again to fetch discontinuity
     * program
     */
    private Program getRefreshedProgram(Context context) {
        // Reset before reloading so getCurrentProgram resolves by clock rather than reusing an
        // index into the replaced list.
        mProgramIndex = INVALID_INDEX;
        // 1.get PlayBill detail string while program is all used and return the
        // current program
        // 2.analyse string to get playBill by factory
        PlayBill playBill = PlayBillFactory.getPlayBillByChannelId(context, mChannelId);
        Log.d(TAG, "getRefreshedProgram >>> " + playBill);
        // On a failed fetch the old list is kept and still searched by time.
        if (playBill != null) {
            mPrograms = playBill.mPrograms;
        }

        // 3.get program hard by system-time
        return getCurrentProgram();
    }

    /**
     * get a program which is valid for current time inconsideration of playtime set
     */
    private int getProgramIndexAndCalculatePlayedTime(final long currentTime) {
        int index = INVALID_INDEX;
        int size = mPrograms.size();
        Program program = null;
        for (int i = 0; i < size; i++) {
            program = mPrograms.get(i);
            // DURATION_OFFSET: hard code to hangle the case that invoke
            // getCurrentProgram many times ,return many duplicate programs.
            if ((program.mStartTime - DURATION_OFFSET - 1000) <= currentTime
                    && (program.mStartTime + program.mDuration - DURATION_OFFSET) > currentTime) {
                index = i;
                // Played time is clamped to 0 when the match falls on the early side of the
                // window.
                if (currentTime > program.mStartTime) {
                    program.mPlayedTime = currentTime - program.mStartTime;
                } else {
                    program.mPlayedTime = 0;
                }
                return index;
            }
        }
        return index;
    }

    /**
     * Get a program which can be played by the specific time. That means a
     * program smartly -> (when time earlier than carousel) You can alse get one
     * when specific time later than carousel.
     */
    private int getRelativelyProgramIndexByTime(final long currentTime) {
        int index = INVALID_INDEX;
        // 1.get the total length of the carousel, from first program start to last program end.
        Program header = mPrograms.getFirst();
        Program tail = mPrograms.getLast();
        // Example: first start 0, last start 50000 lasting 10000 gives 60000. A length of 0 makes
        // the % below throw ArithmeticException.
        long carousel = tail.mStartTime - header.mStartTime + tail.mDuration;
        long offsetTime;

        // 2.get time offset and trim down the current time before request epg
        // again(within a carousel range)
        if (currentTime < header.mStartTime) {
            // case1: time earlier than carousel
            offsetTime = (currentTime - header.mStartTime) % carousel + carousel;
        } else {
            // case2: time later than carousel
            offsetTime = currentTime - tail.mStartTime - tail.mDuration;
        }

        Log.d(TAG, "getRelativelyProgramIndexByTime" + " time offset >>>> " + offsetTime);
        // 3.get time offset plus new time by the last program end time
        if (offsetTime > 0) {
            offsetTime %= carousel;
            index = getProgramIndexAndCalculatePlayedTime(header.mStartTime + offsetTime);
        } else {
            offsetTime = offsetTime % carousel + carousel;
            index = getProgramIndexAndCalculatePlayedTime(header.mStartTime + offsetTime);
        }
        // May still be INVALID_INDEX when the folded time lands in a gap between programs.
        return index;
    }

    /**
     * get a epg string in json format for caller program
     */
    public JSONObject getProgramEpg(Program program, boolean adjust) {
        // Starts from placeholder text, so a null program, or an exception midway, returns
        // whatever was filled so far.
        JSONObject epg = PlayBillFactory.getNoProgramEpg();
        try {
            if (program != null) {
                // Program does not override equals, so only the same instance is found. A program
                // from a replaced list gives -1 and no next_program.
                int position = mPrograms.indexOf(program);
                int size = mPrograms.size();
                String formatCurrentProgram = getCalendarTime(program.mStartTime) + " "
                        + program.getProgramInfo();
                epg.put("current_program", formatCurrentProgram);
                epg.put("progress",
                        adjust ? program.getAdjustProgress() : program.getProgress());
                if (position >= 0 && position < size) {
                    if (position + 1 < size) {
                        Program nextProgram = mPrograms.get(position + 1);
                        // The next entry is labelled with the current program's end time, not its
                        // own start time.
                        String formatNextProgram = getCalendarTime(program.mStartTime
                                + program.mDuration)
                                + " " + nextProgram.getProgramInfo();
                        epg.put("next_program", formatNextProgram);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }

    public static String getCalendarTime(long timeMillis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(timeMillis));
    }
}
