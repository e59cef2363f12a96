package com.obbetec.wordflow.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.PlayGames;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        // Waits for the manager that reset created to finish its background start-up before any
        // test touches it.
        AppStart.waitUntil(() -> GameStateManager.getInstance().isSoundReady());
    }

    @Test
    public void lettersStatisticsAchievementsHighScoreAndHiddenWordsAreSavedAndLoadedAtStart() throws Exception {
        GameStateManager manager = GameStateManager.getInstance();
        manager.setIntPref("autoSignIn:0", -1);
        MainActivity main = AppStart.launch();
        manager.addCoins(250);
        manager.spendCoins(50);
        manager.recordResult(3, 0, 50000);
        manager.unlockAchievement("achievement_played_classic");
        manager.setHighScore(77);
        manager.addBonusCount(3);
        manager.saveGameData(main, null);
        // The file may not exist yet when saveGameData returns, so the test polls for it before
        // starting again.
        AppStart.waitUntil(() -> new File(context.getFilesDir(), "savegame.dat").exists());

        AppStart.reset();
        AppStart.waitUntil(() -> GameStateManager.getInstance().isSoundReady());
        manager = GameStateManager.getInstance();
        // 1200 after adding 250 and spending 50 means the balance started at 1000.
        assertEquals(1200, manager.getCoins());
        assertEquals(1, manager.getGameStat(3).getCompletedCount());
        assertEquals(50000, manager.getGameStat(3).getMinTime());
        assertEquals(77, manager.getHighScore());
        assertEquals(3, manager.getBonusCount());
        GameSave saved = new GameSave();
        saved.load(context);
        // false means the id was already unlocked, which shows the achievement came back from the
        // saved file.
        assertFalse(saved.unlockAchievement("achievement_played_classic"));
    }

    @Test
    public void remoteCopyMergesKeepingHigherCountsBestTimesAndAllAchievements() {
        GoogleApiClient client = PlayGames.client(context);
        GameSave remote = new GameSave();
        remote.addCoins(500);
        remote.spendCoins(10);
        remote.recordElapsed(2, 0, 40000);
        remote.recordElapsed(2, 0, 0);
        remote.setHighScore(9);
        remote.unlockAchievement("remote");
        remote.addBonusCount(1);
        remote.save(context, client);
        context.deleteFile("savegame.dat");

        GameSave local = new GameSave();
        local.spendCoins(30);
        local.recordElapsed(2, 0, 60000);
        local.unlockAchievement("local");
        local.addBonusCount(6);
        assertTrue(local.loadFromGoogle(context, client));

        // 1470 equals 1000 + 500 − 10 − 30: the remote's 500 added and both sides' spending all
        // count.
        assertEquals(1470, local.getCoins());
        assertEquals(9, local.getHighScore());
        // The high score 9 comes from the remote and the bonus count 6 from the local side; each
        // keeps the larger.
        assertEquals(6, local.getBonusCount());
        GameStat stat = local.getGameStat(2);
        // Played is 2, the remote's two games against the local one, and completed stays 1. The
        // min 40000 is the remote's and the max 60000 the local's.
        assertEquals(2, stat.getPlayedCount());
        assertEquals(1, stat.getCompletedCount());
        assertEquals(40000, stat.getMinTime());
        assertEquals(60000, stat.getMaxTime());
        assertFalse(local.unlockAchievement("remote"));
        assertTrue(PlayGames.unlocked(context).contains("local"));
    }
}
