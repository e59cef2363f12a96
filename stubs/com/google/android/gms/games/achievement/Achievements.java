package com.google.android.gms.games.achievement;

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
public class Achievements {
    private final Set<String> unlocked = new LinkedHashSet<>();

    /** Loads the player's achievements. */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        // forceReload is ignored; only unlocked ids are listed, each with state 0, while the real
        // service also returns locked achievements.
        List<Achievement> list = new ArrayList<>();
        for (String id : unlocked) {
            list.add(new Achievement(id, 0));
        }
        return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(list)));
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }

    /** The achievements screen. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public static class LoadAchievementsResult {
        private final AchievementBuffer buffer;

        LoadAchievementsResult(AchievementBuffer buffer) {
            this.buffer = buffer;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public AchievementBuffer getAchievements() {
            return buffer;
        }

        public void release() {
        }
    }
}
