package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games saved games: the player's snapshots by name, in memory. One device
 * writes them, so opening never meets a conflict.
 */
public class Snapshots {
    private final Map<String, Snapshot> saved = new HashMap<>();

    /** Opens a snapshot by name, creating an empty one if asked to. */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound, int conflictPolicy) {
        Snapshot stored = saved.get(name);
        if (stored == null && !createIfNotFound) {
            return new PendingResult<>(new OpenSnapshotResult(new Status(4000), null));
        }
        byte[] data = stored != null ? stored.getSnapshotContents().readFully() : new byte[0];
        long modified = stored != null ? stored.getMetadata().getLastModifiedTimestamp() : 0;
        return new PendingResult<>(new OpenSnapshotResult(new Status(0), new Snapshot(name, data, modified)));
    }

    /** Resolves a conflict with the chosen snapshot. */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        commit(snapshot);
        return open(client, snapshot.getMetadata().name, false, 0);
    }

    /** Commits the snapshot's contents and closes it. */
    public synchronized PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        commit(snapshot);
        return new PendingResult<>(new Status(0));
    }

    private void commit(Snapshot snapshot) {
        String name = snapshot.getMetadata().name;
        saved.put(name, new Snapshot(name, snapshot.getSnapshotContents().readFully(), System.currentTimeMillis()));
    }

    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** There are no conflicts here. */
        public String getConflictId() {
            return null;
        }

        public Snapshot getConflictingSnapshot() {
            return null;
        }
    }
}
