package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a Play Games saved game: its contents and metadata.
 */
public class Snapshot {
    private final Contents contents;
    private final Metadata metadata;

    Snapshot(String name, byte[] data, long lastModified) {
        contents = new Contents(data);
        metadata = new Metadata(name, lastModified);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Contents getSnapshotContents() {
        return contents;
    }

    public static class Contents {
        private byte[] data;

        Contents(byte[] data) {
            this.data = data;
        }

        /**
         * Always returns true, where the real write can report failure with false.
         */
        public boolean writeBytes(byte[] bytes) {
            data = bytes.clone();
            return true;
        }

        public byte[] readFully() {
            return data.clone();
        }
    }

    public static class Metadata {
        final String name;
        final long lastModified;

        Metadata(String name, long lastModified) {
            this.name = name;
            this.lastModified = lastModified;
        }

        /** In ms. */
        public long getLastModifiedTimestamp() {
            return lastModified;
        }
    }
}
