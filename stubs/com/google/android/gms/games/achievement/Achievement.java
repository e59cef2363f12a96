package com.google.android.gms.games.achievement;

/**
 * Stand-in for one Play Games achievement: its id and state, 0 when unlocked.
 */
public class Achievement {
    private final String id;
    private final int state;

    Achievement(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public String getAchievementId() {
        return id;
    }

    public int getState() {
        return state;
    }
}
