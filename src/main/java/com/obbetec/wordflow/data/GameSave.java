/*
 * Keeps the player's coins, hints, bonus count, high score, per-level timing stats and unlocked
 * achievements, and persists them to a private file and to a Play Games saved-game snapshot. Every
 * change sets two dirty flags, and save serializes once and writes only to the targets still
 * flagged. Loading from either source merges instead of replacing: numbers keep the larger side
 * and achievements are unioned. After each cloud write or cloud load, achievements and leaderboard
 * scores are reconciled with the service.
 */
package com.obbetec.wordflow.data;

import android.content.Context;
import android.util.Log;

import com.obbetec.wordflow.solver.GameStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameSave {
    /**
     * Coins are two counters that only grow, and the balance is their difference, so the per-field
     * max merge in readFromStream can combine two saves; a fresh save starts with 1000 granted and
     * none spent.
     */
    private long totalCoins = 1000;
    private long spentCoins;

    private HashMap<Integer, GameStat> gameStats = new HashMap<>();
    private HashSet<String> unlockedAchievements;
    private int hints;

    private int highScore;
    /**
     * One name serves as both the local file name and the cloud snapshot name.
     */
    private static String fileName = "savegame.dat";
    /**
     * Every change and every merge sets both flags; saveToFile clears dirtyLocal after a
     * successful write, uploadSnapshot clears dirtyCloud once a commit is issued, and save skips
     * any target whose flag is clear.
     */
    private boolean dirtyLocal = false;
    private boolean dirtyCloud = false;
    /**
     * Written first in every stream; readFromStream reads the version 5 and 6 trailing fields only
     * when the stored version reaches them, so appending a field needs a higher version and a
     * matching read.
     */
    private static int SAVE_VERSION = 6;
    private int bonusCount;

    public GameSave() {
        unlockedAchievements = new HashSet<>();
    }

    public long getCoins() {
        return totalCoins - spentCoins;
    }

    /**
     * Zero or negative amounts are ignored, so spentCoins never decreases here.
     */
    public void spendCoins(int amount) {
        if (amount > 0) {
            synchronized (this) {
                spentCoins += amount;
                dirtyLocal = true;
                dirtyCloud = true;
            }
        }
    }

    /**
     * Creates the level's stat on first use and records one play; the stat counts it as completed
     * only when elapsed is positive.
     */
    public void recordElapsed(int level, long seed, long elapsed) {
        synchronized (this) {
            GameStat gt = gameStats.get(level);
            if (gt == null) {
                gt = new GameStat();
                gameStats.put(level, gt);
            }
            gt.addElapsed(seed, elapsed);
            dirtyLocal = true;
            dirtyCloud = true;
        }
    }

    /**
     * Writes already serialized bytes into the named snapshot and commits them, then reconciles
     * with the service whether or not the write happened; always returns 0.
     */
    private int uploadSnapshot(Context context, GoogleApiClient gameHelper, byte[] savedData) {
        Log.i("GameSave", "saveToGoogle");
        Snapshot snap = openSnapshot(gameHelper);
        if (snap != null && snap.getSnapshotContents() != null) {
            snap.getSnapshotContents().writeBytes(savedData);
            SnapshotMetadataChange changes = new SnapshotMetadataChange.Builder()
                    .setDescription(fileName)
                    .build();
            Games.Snapshots.commitAndClose(gameHelper, snap, changes);
            // Cleared only after a commit, so a failed open leaves the flag set and the next save
            // tries again.
            dirtyCloud = false;
        } else {
            Log.e("GameSave", "Error while saving, null object");
        }
        syncWithGoogle(context, gameHelper);
        return 0;
    }

    /**
     * Opens the snapshot by name, creating it if absent, and blocks on await until the service
     * answers.
     */
    private static Snapshot openSnapshot(GoogleApiClient gameHelper) {
        Log.i("GameSave", "openSnapshot");
        // Open the saved game using its name.
        Snapshots.OpenSnapshotResult snapshotOpenResult =
                Games.Snapshots.open(gameHelper, fileName, true, 3).await();

        return processSnapshotOpenResult(gameHelper, snapshotOpenResult, 0);
    }

    /**
     * Returns the snapshot on success or on the contents-unavailable status, resolves a conflict
     * by keeping the newer copy and re-checking the new result, and returns null otherwise.
     */
    private static Snapshot processSnapshotOpenResult(GoogleApiClient gameHelper, Snapshots.OpenSnapshotResult result, int retryCount) {
        Log.i("GameSave", "processSnapshotOpenResult");
        // Check the result of the open operation
        Snapshot mResolvedSnapshot = null;
        // Counted before any check. Trace: the first call runs with 1 and recurses, the second
        // with 2 recurses, and the third resolves but fails 3 < 3, so a third conflict in a row
        // yields null.
        retryCount++;
        int status = result.getStatus().getStatusCode();
        if (status == 0) {
            return result.getSnapshot();
        } else if (status == 4002) {
            // Contents unavailable
            return result.getSnapshot();
        } else if (status == 4004) {
            // Conflict
            Snapshot snapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();

            // Resolve between conflicts by selecting the newest of the conflicting snapshots.
            Snapshot resultSnapshot = snapshot;

            // On equal timestamps the snapshot from the open result is kept.
            if (snapshot.getMetadata().getLastModifiedTimestamp() <
                    conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                resultSnapshot = conflictSnapshot;
            }

            result = Games.Snapshots.resolveConflict(gameHelper, result.getConflictId(),
                    resultSnapshot).await();

            if (retryCount < 3) {
                // Recursively attempt again
                return processSnapshotOpenResult(gameHelper, result, retryCount);
            } else {

                // Failed, log error
                Log.e("GameSave",
                        "Could not resolve snapshot conflicts");
                Log.e("GameSave", "processSnapshotOpenResult: Failed:" + status);

            }
        }else {
            // Fail, log error
            Log.e("GameSave", "processSnapshotOpenResult: Failed:" + status);
        }
        return mResolvedSnapshot;
    }

    /**
     * Overwrites the private file with the given bytes; exceptions are printed and swallowed.
     */
    private void saveToFile(Context context, byte[] savedData) {
        Log.i("GameSave", "saveToFile");

        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(savedData);
            } finally {
                fos.close();
            }
            // Reached only after write and close succeed, so an IO error leaves dirtyLocal set for
            // the next save.
            dirtyLocal = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a stored save into this object, reading fields in exactly the order writeToStream
     * writes them.
     */
    private void readFromStream(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        Log.i("GameSave", "readFromStream");
        int version = ois.readInt();

        // Nothing past the version is read for versions below 4; both flags are set so the next
        // save writes the current format.
        if (version < 4) {
            dirtyLocal = true;
            dirtyCloud = true;
            return;
        }
        long tmp_totalCoins = ois.readLong();
        // Example: local 1500 granted and 200 spent merged with remote 1200 granted and 400 spent
        // gives 1500 and 400, a balance of 1100.
        if(tmp_totalCoins > totalCoins) totalCoins = tmp_totalCoins;

        long tmp_spentCoins = ois.readLong();
        if(tmp_spentCoins > spentCoins) spentCoins = tmp_spentCoins;

        int tmp_highScore = ois.readInt();
        if(tmp_highScore > highScore) highScore = tmp_highScore;

        // A null collection in the stream is skipped, and a null field here becomes an empty one
        // before merging.
        HashMap<Integer, GameStat> tmp_gameStats = (HashMap<Integer, GameStat>) ois.readObject();
        if(gameStats == null) gameStats = new HashMap<>();
        if(tmp_gameStats != null) {
            for (Map.Entry<Integer, GameStat> entry : tmp_gameStats.entrySet()) {
                GameStat gt = gameStats.get(entry.getKey());
                if(gt == null) {
                    gt = new GameStat();
                    gameStats.put(entry.getKey(), gt);
                }
                // Entries merge one by one, keeping extremes and larger counts.
                gt.addElapsed(entry.getValue());
            }
        }

        HashSet<String> tmp_unlockedAchievements = (HashSet<String>) ois.readObject();
        if(unlockedAchievements == null) unlockedAchievements = new HashSet<>();
        if(tmp_unlockedAchievements != null) {
            for (String achievementId : tmp_unlockedAchievements) {
                if (!unlockedAchievements.contains(achievementId)) {
                    unlockedAchievements.add(achievementId);
                }
            }
        }

        // Older streams lack these fields, so hints and bonusCount keep their in-memory values.
        if(version >= 5) {
            int tmp_hints = ois.readInt();
            if (tmp_hints > hints) hints = tmp_hints;
            if(version >= 6) {
                int tmp_bonusCount = ois.readInt();
                if (tmp_bonusCount > bonusCount) bonusCount = tmp_bonusCount;
            }
        }

        // The merged state may differ from both sources, so both targets are marked; loadFromFile
        // clears dirtyLocal again afterwards.
        dirtyLocal = true;
        dirtyCloud = true;
    }

    /**
     * Field order and types must match readFromStream; the two collections use Java serialization,
     * so GameStat's serialVersionUID decides whether old saves still read.
     */
    private void writeToStream(ObjectOutputStream oos) throws IOException {
        Log.i("GameSave", "saveToStream");
        oos.writeInt(SAVE_VERSION);
        oos.writeLong(totalCoins);
        oos.writeLong(spentCoins);
        oos.writeInt(highScore);
        oos.writeObject(gameStats);
        oos.writeObject(unlockedAchievements);
        oos.writeInt(hints);
        oos.writeInt(bonusCount);
        oos.flush();
    }

    private void loadFromFile(Context context) {
        Log.i("GameSave", "Loading From File");
        // Without a file nothing is read and the defaults stay.
        File f = new File(context.getFilesDir() + "/" + fileName);
        if (f.exists()) {
            try {
                FileInputStream fis = context.openFileInput(fileName);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);

                    readFromStream(ois);

                    ois.close();
                } finally {
                    fis.close();
                }
                // The file already holds what was merged, so only dirtyLocal is cleared;
                // dirtyCloud stays set so the next connected save uploads it.
                dirtyLocal = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls remotely unlocked achievements into the local set, pushes local ones the service
     * lacks, then submits the high score and per-level best times; both callers in this class hold
     * the object's lock.
     */
    private void syncWithGoogle(Context context, GoogleApiClient gameHelper) {
        Set<String> remoteUnlockedAchievs = new HashSet<>();
        Achievements.LoadAchievementsResult achievementsOnGoogle =
                Games.Achievements.load(gameHelper, false).await();
        if (achievementsOnGoogle.getStatus().isSuccess()) {
            AchievementBuffer buffer = achievementsOnGoogle.getAchievements();
            Log.i("GameSave", "Checking Achievements");
            for (Achievement achievementEntry : buffer) {
                // Only unlocked achievements (state 0) are considered
                if (achievementEntry.getState() != 0) {
                    continue;
                }
                String id = achievementEntry.getAchievementId();
                remoteUnlockedAchievs.add(id);
                Log.i("GameSave", "Found Remote Achievement:" + id);
                if(!unlockedAchievements.contains(id)) {
                    Log.i("GameSave", "Found New Remote Achievement:" + id);
                    unlockedAchievements.add(id);
                    dirtyLocal = true;
                    dirtyCloud = true;
                }
            }
            buffer.release();
        }
        achievementsOnGoogle.release();
        // If loading failed, remoteUnlockedAchievs is empty and every local achievement is sent as
        // an unlock again.
        for (String achievId : unlockedAchievements) {
            if (!remoteUnlockedAchievs.contains(achievId)) {
                Log.i("GameSave", "Found New Local Achievement:" + achievId);
                Games.Achievements.unlock(gameHelper, achievId);
            }
        }

        Log.i("GameSave", "Finished Syncing Achievements");

        Log.i("GameSave", "Syncing high scores");
        Games.Leaderboards.submitScore(
                gameHelper,
                GameStateManager.getInstance().getLeaderboardId(context, -1),
                highScore);
        for(Map.Entry<Integer, GameStat> entry : gameStats.entrySet()) {
            long min_time = entry.getValue().getMinTime();
            // A best time of 0 means no completed game, per GameStat.getMinTime, so it is not
            // submitted.
            if(entry.getKey() != -1 && min_time > 0 && min_time < Long.MAX_VALUE) {
                Games.Leaderboards.submitScore(
                        gameHelper,
                        GameStateManager.getInstance().getLeaderboardId(context, entry.getKey()),
                        min_time);
            }
        }
        Log.i("GameSave", "Finished syncing high scores");
    }

    public void load(Context context) {
        loadFromFile(context);
    }

    /**
     * Runs under the object's lock, so mutators wait; any exception is printed and swallowed.
     */
    public void save(Context context, GoogleApiClient gameHelper) {
        Log.i("GameSave", "save");
        try {
            synchronized (this) {

                // Returns early when the file is current and the cloud is current or unreachable.
                // Example: dirtyLocal false, dirtyCloud true and a null client return at once,
                // leaving dirtyCloud set.
                if (!dirtyLocal &&
                        (!dirtyCloud ||
                                gameHelper == null ||
                                !gameHelper.isConnected()) ) return;

                // Use a ByteArrayOutputStream to create bytes of our actual object
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                writeToStream(oos);

                oos.close();
                byte[] savedData = bos.toByteArray();
                if (dirtyLocal) {
                    saveToFile(context, savedData);
                }
                if (dirtyCloud &&
                        gameHelper != null &&
                        gameHelper.isConnected()) {
                    uploadSnapshot(context, gameHelper, savedData);
                }

                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only the first time an id is added, so callers can tell a fresh unlock from a
     * repeat.
     */
    public boolean unlockAchievement(String achievName) {
        synchronized (this) {
            if (!unlockedAchievements.contains(achievName)) {
                unlockedAchievements.add(achievName);
                dirtyLocal = true;
                dirtyCloud = true;
                return true;
            }
        }
        return false;
    }

    public int getHints() {
        return hints;
    }

    public void addCoins(int i) {
        if (i > 0) {
            synchronized (this) {
                totalCoins += i;
                dirtyLocal = true;
                dirtyCloud = true;
            }
        }
    }

    /**
     * Blocks on the snapshot open, merges cloud data when it differs from local bytes, then
     * reconciles with the service; returns false when the snapshot is null or reading or merging
     * throws.
     */
    public boolean loadFromGoogle(Context context, GoogleApiClient gameHelper) {
        Log.i("GameSave", "connectToGoogle");
        synchronized (this) {
            Snapshot cloudSnapshot = openSnapshot(gameHelper);
            if (cloudSnapshot != null) {
                try {
                    byte[] remoteData = cloudSnapshot.getSnapshotContents().readFully();
                    if(remoteData != null && remoteData.length > 0) {
                        // An empty remote snapshot leaves dirtyCloud as it was, so the next save
                        // uploads local data.
                        dirtyCloud = false;
                        // Use a ByteArrayOutputStream to create bytes of our actual object
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        writeToStream(oos);
                        oos.close();
                        byte[] ourData = bos.toByteArray();
                        bos.close();

                        // Equal bytes mean nothing to merge; otherwise readFromStream merges and
                        // sets both flags, undoing the clear above so the merged result is written
                        // back.
                        if(!Arrays.equals(ourData, remoteData)) {
                            Log.i("GameSave", "Remote different from local, reconciling");
                            ByteArrayInputStream bis = new ByteArrayInputStream(remoteData);
                            ObjectInputStream ois = new ObjectInputStream(bis);
                            readFromStream(ois);
                            ois.close();
                            bis.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("GameSave", "Error while reading Snapshot.", e);
                    return false;
                }
                syncWithGoogle(context, gameHelper);
                return true;
            } else {
                Log.e("GameSave", "Error while loading");
            }
            return false;
        }
    }

    public int getHighScore() {
        return highScore;
    }

    public void addHints(int i) {
        if(i > 0) {
            synchronized (this) {
                hints += i;
                dirtyLocal = true;
                dirtyCloud = true;
            }
        }
    }

    public void addBonusCount(int i) {
        if(i > 0) {
            synchronized (this) {
                bonusCount += i;
                dirtyLocal = true;
                dirtyCloud = true;
            }
        }
    }

    public int getBonusCount() {
        return bonusCount;
    }

    /**
     * Only a higher score replaces the stored one, matching the max rule used when merging saves.
     */
    public void setHighScore(int score) {
        if(score > highScore) {
            synchronized (this) {
                highScore = score;
                dirtyLocal = true;
                dirtyCloud = true;
            }
        }
    }

    /**
     * Stores an empty stat for an unknown level without setting the dirty flags.
     */
    public GameStat getGameStat(int levelId) {
        GameStat gt = gameStats.get(levelId);
        if(gt == null) {
            gt = new GameStat();
            gameStats.put(levelId, gt);
        }
        return gt;
    }
}
