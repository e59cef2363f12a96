package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Play Games achievements: the ids the player has unlocked, in memory.
 */
public class e {
    private final Set<String> unlocked = new LinkedHashSet<>();

    /** Loads the player's achievements. */
    public synchronized PendingResult<e.a> a(GoogleApiClient client, boolean forceReload) {
        List<com.google.android.gms.games.a.a> list = new ArrayList<>();
        for (String id : unlocked) {
            list.add(new com.google.android.gms.games.a.a(id, 0));
        }
        return new PendingResult<>(new e.a(new b(list)));
    }

    /** Unlocks an achievement. */
    public synchronized void a(GoogleApiClient client, String id) {
        unlocked.add(id);
    }

    /** The achievements screen. */
    public Intent a(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /** The result of loading achievements. */
    public static class a {
        private final b buffer;

        a(b buffer) {
            this.buffer = buffer;
        }

        public Status b() {
            return new Status(0);
        }

        public b c() {
            return buffer;
        }

        /** Releases the result. */
        public void a() {
        }
    }
}
