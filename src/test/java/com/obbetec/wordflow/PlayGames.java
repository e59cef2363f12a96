package com.obbetec.wordflow;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import java.util.HashSet;
import java.util.Set;

/** What the Play Games stand-in holds for the player, read through its own calls. */
public final class PlayGames {
    private PlayGames() {
    }

    public static GoogleApiClient client(Context context) {
        GoogleApiClient client = new GoogleApiClient.Builder(context).build();
        client.blockingConnect();
        return client;
    }

    public static Set<String> unlocked(Context context) {
        Set<String> ids = new HashSet<>();
        // The false asks for no forced reload.
        for (Achievement achievement : Games.Achievements.load(client(context), false).await().getAchievements()) {
            ids.add(achievement.getAchievementId());
        }
        return ids;
    }
}
