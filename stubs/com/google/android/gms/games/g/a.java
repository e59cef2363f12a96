package com.google.android.gms.games.g;

/**
 * Stand-in for a Play Games saved game: its contents (c) and metadata (b).
 */
public class a {
    private final Contents contents;
    private final Metadata metadata;

    a(String name, byte[] data, long lastModified) {
        contents = new Contents(data);
        metadata = new Metadata(name, lastModified);
    }

    /** Metadata. */
    public Metadata b() {
        return metadata;
    }

    /** Contents. */
    public Contents c() {
        return contents;
    }

    public static class Contents {
        private byte[] data;

        Contents(byte[] data) {
            this.data = data;
        }

        /** Writes the bytes. */
        public boolean a(byte[] bytes) {
            data = bytes.clone();
            return true;
        }

        /** Reads the bytes. */
        public byte[] d() {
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

        /** Last modified time, in ms. */
        public long j() {
            return lastModified;
        }
    }
}
