package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.a.e;
import com.google.android.gms.games.g.i;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services, a host program and server this machine lacks. It keeps one
 * player's saved games (p), unlocked achievements (f) and submitted scores (h) in memory for the
 * life of the process; the achievements and leaderboard screens are Intents whose action names
 * them. Signing out (b) holds until the next interactive sign-in.
 */
public class Games {
    public static final String API = "games";
    /** The games scope. */
    public static final String b = "games.scope";

    /** Saved games. */
    public static final i p = new i();
    /** Achievements. */
    public static final e f = new e();
    /** Leaderboards. */
    public static final Leaderboards h = new Leaderboards();

    /** Set by b(): the player stays signed out until the next interactive sign-in. */
    public static volatile boolean signedOut;

    /** Signs the player out until the next interactive sign-in (GoogleApiClient.b()). */
    public static void b(GoogleApiClient client) {
        signedOut = true;
        client.d();
    }

    public static class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            /** Asks to show the connecting popups. */
            public Builder a(boolean showConnectingPopup) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    public static class Leaderboards {
        private final Map<String, Long> scores = new HashMap<>();

        /** Submits a score. */
        public synchronized PendingResult<Status> a(GoogleApiClient client, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
            return new PendingResult<>(new Status(0));
        }

        /** The leaderboard screen. */
        public Intent a(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId)
                    .putExtra("score", scores.get(leaderboardId));
        }
    }
}
