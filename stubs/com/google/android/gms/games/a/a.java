package com.google.android.gms.games.a;

/**
 * Stand-in for one Play Games achievement: its id (b) and state (k), 0 when unlocked.
 */
public class a {
    private final String id;
    private final int state;

    a(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public String b() {
        return id;
    }

    public int k() {
        return state;
    }
}
