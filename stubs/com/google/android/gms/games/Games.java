package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services, a host program and server this machine lacks. It keeps one
 * player's saved games (Snapshots), unlocked achievements (Achievements) and submitted scores
 * (Leaderboards) in memory for the life of the process; the achievements and leaderboard screens
 * are Intents whose action names them. Signing out (signOut) holds until the next interactive
 * sign-in.
 */
public class Games {
    public static final String API = "games";
    public static final String SCOPE_GAMES = "games.scope";

    public static final Snapshots Snapshots = new Snapshots();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    /** Set by signOut(): the player stays signed out until the next interactive sign-in. */
    public static volatile boolean signedOut;

    /** Signs the player out until the next interactive sign-in (GoogleApiClient.connect()). */
    public static void signOut(GoogleApiClient client) {
        signedOut = true;
        client.disconnect();
    }

    public static class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setShowConnectingPopup(boolean showConnectingPopup) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    public static class Leaderboards {
        private final Map<String, Long> scores = new HashMap<>();

        public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
        }

        /** The leaderboard screen. */
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId)
                    .putExtra("score", scores.get(leaderboardId));
        }
    }
}
