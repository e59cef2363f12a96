package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for a buffer of Play Games achievements.
 */
public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    /**
     * Iteration only; the Play Games buffer also offers getCount() and get(index).
     */
    @Override
    public Iterator<Achievement> iterator() {
        return new ArrayList<>(achievements).iterator();
    }

    public void release() {
        achievements.clear();
    }
}
