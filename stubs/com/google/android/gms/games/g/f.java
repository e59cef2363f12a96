package com.google.android.gms.games.g;

/**
 * Stand-in for a Play Games saved game's metadata change: its description.
 */
public class f {
    final String description;

    f(String description) {
        this.description = description;
    }

    public static class a {
        private String description;

        /** Sets the description. */
        public a a(String description) {
            this.description = description;
            return this;
        }

        /** Builds. */
        public f a() {
            return new f(description);
        }
    }
}
