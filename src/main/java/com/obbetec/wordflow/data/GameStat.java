/*
 * Per-level timing statistics, serialized inside GameSave's stream and merged when two saves meet.
 */
package com.obbetec.wordflow.data;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class GameStat implements Serializable {
    public static final long serialVersionUID = 42L;

    private long mAvgTime = 0, mMinTime = Integer.MAX_VALUE, mMaxTime = 0;
    private int mCompletedCount = 0;
    private int mPlayedCount = 0;

    void addElapsed(long seed, long elapsed) {
        ++mPlayedCount;
        if (elapsed > 0) {
            if (elapsed > mMaxTime) mMaxTime = elapsed;
            if (elapsed < mMinTime) mMinTime = elapsed;
            // Running mean in integer arithmetic. Example: average 10 over 2 completions plus 16
            // gives (20 + 16) / 3 = 12, with fractions truncated.
            mAvgTime = (mAvgTime * mCompletedCount + elapsed) / (mCompletedCount + 1);
            ++mCompletedCount;
        }
    }

    /**
     * Keeps extremes and larger counts; the average follows whichever side has more completions.
     */
    void addElapsed(GameStat dt) {
        if (dt.mMinTime < mMinTime) mMinTime = dt.mMinTime;
        if (dt.mMaxTime > mMaxTime) mMaxTime = dt.mMaxTime;
        if (dt.mPlayedCount > mPlayedCount) mPlayedCount = dt.mPlayedCount;
        if (dt.mCompletedCount > mCompletedCount) {
            mCompletedCount = dt.mCompletedCount;
            mAvgTime = dt.mAvgTime;
        }
    }

    public long getAvgTime() {
        return mAvgTime;
    }

    public int getCompletedCount() {
        return mCompletedCount;
    }

    public long getMaxTime() {
        return mMaxTime;
    }

    public long getMinTime() {
        // Reports 0 while no positive time has been recorded, hiding the sentinel.
        return mMinTime != Integer.MAX_VALUE ? mMinTime : 0;
    }

    public int getPlayedCount() {
        return mPlayedCount;
    }
}
