package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a Play Games saved game's metadata change: its description.
 */
public class SnapshotMetadataChange {
    final String description;

    SnapshotMetadataChange(String description) {
        this.description = description;
    }

    /**
     * Description only; the Play Games builder also takes a cover image and played time.
     */
    public static class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
