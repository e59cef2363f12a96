package com.google.android.gms.games.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for a buffer of Play Games achievements.
 */
public class b implements Iterable<a> {
    private final List<a> achievements;

    b(List<a> achievements) {
        this.achievements = achievements;
    }

    @Override
    public Iterator<a> iterator() {
        return new ArrayList<>(achievements).iterator();
    }

    /** Releases the buffer. */
    public void a() {
        achievements.clear();
    }
}
