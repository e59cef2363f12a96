/*
 * Robolectric tests for Google Play Games sign-in and cloud saves, each starting from
 * AppStart.reset(). The first test follows the autoSignIn:0 preference. A launch that signs in
 * sets it to 1, signing out in settings sets it to -1 and keeps a new main screen signed out, and
 * signing in again sets it back to 1. The second test writes a remote save before launch. It then
 * checks that launch merges the save into local state and posts best times and the high score to
 * leaderboards, and that the achievement and statistics buttons open the Play Games screens.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.games.Games;
import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.PlayGames;
import com.obbetec.wordflow.R;
import com.obbetec.wordflow.data.GameSave;
import com.obbetec.wordflow.solver.GameStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    @Before
    public void setUp() throws Exception {
        AppStart.reset();
    }

    @Test
    public void signInIsAutomaticOnceItHasWorkedAndSignOutTurnsItOff() {
        MainActivity main = AppStart.launch();
        assertTrue(main.isSignedIn());
        assertEquals(1, GameStateManager.getInstance().getIntPref("autoSignIn:0"));

        main.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = AppStart.next(main, SettingsActivity.class);
        settings.findViewById(R.id.sign_out_button).performClick();
        assertEquals(-1, GameStateManager.getInstance().getIntPref("autoSignIn:0"));
        assertFalse(settings.isSignedIn());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sign_in_button).getVisibility());

        // A freshly built main screen must not sign in by itself while the preference is -1.
        MainActivity again = AppStart.shown(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(again.isSignedIn());

        settings.findViewById(R.id.sign_in_button).performClick();
        // Polls until signing in has finished and the sign-out button is showing.
        AppStart.waitUntil(() -> settings.findViewById(R.id.sign_out_button).isShown());
        assertEquals(1, GameStateManager.getInstance().getIntPref("autoSignIn:0"));
    }

    @Test
    public void cloudSaveMergesAndSendsAchievementsAndBestTimesAndScreensOpen() {
        Context context = RuntimeEnvironment.getApplication();
        AppStart.waitUntil(() -> GameStateManager.getInstance().isSoundReady());
        // The remote save holds 500 coins, a best time of 42000 on level 0 and a high score of 15,
        // and it is written through the Play Games client.
        GameSave remote = new GameSave();
        remote.addCoins(500);
        remote.recordElapsed(0, 0, 42000);
        remote.recordElapsed(-1, 0, 1099);
        remote.setHighScore(15);
        remote.save(context, PlayGames.client(context));
        // Removing the local save file means the next launch has no local save to read.
        context.deleteFile("savegame.dat");
        // The achievement is unlocked before launch, and the test expects launch to send it to
        // Play Games.
        GameStateManager.getInstance().unlockAchievement("achievement_hidden_25");

        MainActivity main = AppStart.launch();
        // The balance is asserted at 1500 once the remote 500 coins are merged in.
        assertEquals(1500, GameStateManager.getInstance().getCoins());
        assertEquals(42000, GameStateManager.getInstance().getGameStat(0).getMinTime());
        assertTrue(PlayGames.unlocked(main).contains("achievement_hidden_25"));
        // Each leaderboard intent carries the score posted to that board: 42000 for level 0 and 15
        // for arcade.
        assertEquals(42000L, Games.Leaderboards.getLeaderboardIntent(PlayGames.client(main), "leaderboard_0").getSerializableExtra("score"));
        assertEquals(15L, Games.Leaderboards.getLeaderboardIntent(PlayGames.client(main), "leaderboard_arcade").getSerializableExtra("score"));

        main.findViewById(R.id.achievementsButton).performClick();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS",
                Shadows.shadowOf(main).getNextStartedActivity().getAction());

        main.findViewById(R.id.newGameButton).performClick();
        GameSelectorActivity selector = AppStart.next(main, GameSelectorActivity.class);
        // Climbs three parents from the completed-count text to reach the clickable statistics
        // panel, so this line depends on the panel's layout nesting.
        View statistics = (View) selector.findViewById(R.id.completedText).getParent().getParent().getParent();
        statistics.performClick();
        Intent board = Shadows.shadowOf(selector).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", board.getAction());
        assertEquals("leaderboard_0", board.getStringExtra("leaderboardId"));
    }
}
