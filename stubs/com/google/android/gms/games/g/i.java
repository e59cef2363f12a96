package com.google.android.gms.games.g;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games saved games: the player's snapshots by name, in memory. One device
 * writes them, so opening never meets a conflict.
 */
public class i {
    private final Map<String, a> saved = new HashMap<>();

    /** Opens a snapshot by name, creating an empty one if asked to. */
    public synchronized PendingResult<c> a(GoogleApiClient client, String name, boolean create, int conflictPolicy) {
        a stored = saved.get(name);
        if (stored == null && !create) {
            return new PendingResult<>(new c(new Status(4000), null));
        }
        byte[] data = stored != null ? stored.c().d() : new byte[0];
        long modified = stored != null ? stored.b().j() : 0;
        return new PendingResult<>(new c(new Status(0), new a(name, data, modified)));
    }

    /** Resolves a conflict with the chosen snapshot. */
    public synchronized PendingResult<c> a(GoogleApiClient client, String conflictId, a snapshot) {
        commit(snapshot);
        return a(client, snapshot.b().name, false, 0);
    }

    /** Commits the snapshot's contents and closes it. */
    public synchronized PendingResult<Status> a(GoogleApiClient client, a snapshot, f change) {
        commit(snapshot);
        return new PendingResult<>(new Status(0));
    }

    private void commit(a snapshot) {
        String name = snapshot.b().name;
        saved.put(name, new a(name, snapshot.c().d(), System.currentTimeMillis()));
    }

    /** The result of opening a snapshot. */
    public static class c {
        private final Status status;
        private final a snapshot;

        c(Status status, a snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status b() {
            return status;
        }

        public a c() {
            return snapshot;
        }

        /** Conflict id: there are no conflicts here. */
        public String d() {
            return null;
        }

        /** Conflicting snapshot. */
        public a e() {
            return null;
        }
    }
}
