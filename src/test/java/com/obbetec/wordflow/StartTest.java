/*
 * Launches the app from the launcher intent after a fresh reset and checks what the player first
 * meets. Once the splash is gone, the main menu's buttons and ad show and the word list is loaded,
 * and New Game starts the level selector at the level most recently recorded.
 */
package com.obbetec.wordflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.ui.GameSelectorActivity;
import com.obbetec.wordflow.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppStart.reset();
    }

    @Test
    public void startShowsMainMenuAfterSplash() {
        MainActivity main = AppStart.launch();

        for (int id : new int[] {R.id.newGameButton, R.id.newArcadeGameButton, R.id.settingsButton,
                R.id.achievementsButton, R.id.helpButton, R.id.adView}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.rootView).getVisibility());
        // The lists are keyed by word length, so APPLE must be among the five-letter words once
        // loading is done.
        assertTrue(GameStateManager.getInstance().getWordsByLength(main).get(5).contains("APPLE"));
    }

    @Test
    public void newGameOpensSelectorAtLastLevelPlayed() {
        // Recorded before launch, so the selector intent built on the click below carries 7 in its
        // level extra.
        GameStateManager.getInstance().recordResult(7, 0, 0);
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.newGameButton).performClick();
        Intent selector = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(GameSelectorActivity.class.getName(), selector.getComponent().getClassName());
        assertEquals(7, selector.getIntExtra("level", -1));
    }
}
