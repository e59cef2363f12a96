/*
 * Plays arcade mode through the UI from a fresh start: each test launches the main menu, and most
 * start an arcade game, wait for the board and drag words off it by the recipe the game built. The
 * clock runs through the main looper, so letters arrive and games end as looper time passes. The
 * tests cover the interstitial, scoring, levels, Add time, the end after the last level, replays
 * and the finish screen.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.PlayGames;
import com.obbetec.wordflow.R;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.SavedGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArcadeTest {
    private MainActivity main;
    private GameActivity game;
    private WordGridView board;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        main = AppStart.launch();
    }

    /**
     * Starts GameActivity from the intent the click sent, then waits until the board has drawn and
     * takes touches.
     */
    private void startArcade() {
        main.findViewById(R.id.newArcadeGameButton).performClick();
        game = AppStart.next(main, GameActivity.class);
        board = game.findViewById(R.id.wordGridView);
        AppStart.ready(board);
    }

    private int letters() {
        return AppStart.letters(AppStart.field(game, "letterGrid"));
    }

    /**
     * originalRecipe lists the words the board was built from, in order; the tests remove them
     * from last to first.
     */
    private ArrayList<SavedGame> recipe() {
        return AppStart.field(game, "originalRecipe");
    }

    private void takeOut(SavedGame word) {
        // A drag from the segment's start cell to its end cell selects the word and takes it off.
        AppStart.drag(board, word.segment.start, word.segment.end);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Lets the arcade clock run, a second at a time, until no word fits. */
    private FinishGameDialog runUntilGameOver() {
        // Up to 600 seconds of looper time, one second at a time, checking for the finishGame
        // dialog after each.
        for (int second = 0; second < 600; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            FinishGameDialog dialog = (FinishGameDialog) game.getSupportFragmentManager().findFragmentByTag("finishGame");
            if (dialog != null) {
                return dialog;
            }
        }
        throw new AssertionError("no game over");
    }

    @Test
    public void interstitialShowsBeforeEachGameUnlessPremium() {
        int shown = ShadowLog.getLogsForTag("InterstitialAd").size();
        main.findViewById(R.id.newArcadeGameButton).performClick();
        // One click writes one InterstitialAd log entry and still starts the next activity.
        assertEquals(shown + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertNotNull(Shadows.shadowOf(main).getNextStartedActivity());

        // With premium set to 1, the click writes no log entry, but the game still starts.
        GameStateManager.getInstance().setIntPref("premium:0", 1);
        main.findViewById(R.id.newArcadeGameButton).performClick();
        assertEquals(shown + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertNotNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void arcadeAddsWordsScoresByLengthAndMovesOnWhenPinnedWordsAreFound() {
        startArcade();
        // A new arcade board holds at least 12 and fewer than 25 letters.
        assertTrue(letters() >= 12 && letters() < 25);
        assertEquals("Level 1", text(R.id.levelText));

        ArrayList<SavedGame> words = recipe();
        SavedGame last = words.get(words.size() - 1);
        // The last recipe word is taken first, and the score becomes its length.
        takeOut(last);
        int score = last.word.length();
        assertEquals("Score " + score, text(R.id.headingText));
        for (int i = words.size() - 2; i >= 0; i--) {
            takeOut(words.get(i));
            score += words.get(i).word.length();
        }
        assertEquals("Score " + score, text(R.id.headingText));
        // Clearing every recipe word adds up their lengths in the score and moves on to level 2,
        // with at least 12 letters on the board.
        assertEquals("Level 2", text(R.id.levelText));
        assertTrue(letters() >= 12);

        int before = letters();
        // Five seconds of clock bring more letters.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(letters() > before);

        // Add time, 100 letters a use and 5 uses, puts the next word off by 5 seconds.
        GameStateManager.getInstance().spendCoins(GameStateManager.getInstance().getCoins() - 500);
        // The five uses should add 25 to arcadeTickCount and 500 to usedCredits.
        int ticks = AppStart.field(game, "arcadeTickCount");
        for (int i = 0; i < 5; i++) {
            AppStart.menu(game, R.id.menuAddTime);
        }
        assertEquals(ticks + 25, (int) AppStart.field(game, "arcadeTickCount"));
        assertEquals("0", AppStart.usage(game, R.id.menuAddTime));
        // A sixth use, with none left, only shows a toast; usedCredits stays at 500.
        AppStart.menu(game, R.id.menuAddTime);
        assertEquals("No more uses left", ShadowToast.getTextOfLatestToast());
        assertEquals(500, (int) AppStart.field(game, "usedCredits"));
    }

    @Test
    public void clearingTheLastLevelEndsTheGameWithoutANewBoard() throws Exception {
        startArcade();
        // As if the player were on level 110, whose next level has no time left for a word.
        Field level = GameActivity.class.getDeclaredField("level");
        level.setAccessible(true);
        level.setInt(game, 109);
        for (int i = recipe().size() - 1; i >= 0; i--) {
            takeOut(recipe().get(i));
        }
        // Clearing the board at that level shows the finishGame dialog at once.
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("finishGame"));
        int left = letters();
        // Ten more seconds add no letters, so no new board comes.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(left, letters());
    }

    @Test
    public void gameOverOffersReplayThenFinishesOnArcadeFinishScreen() throws Exception {
        // The high score before this game, used to judge the finish screen's heading.
        int previous = GameStateManager.getInstance().getHighScore();
        startArcade();
        SavedGame last = recipe().get(recipe().size() - 1);
        takeOut(last);
        int score = last.word.length();

        FinishGameDialog over = runUntilGameOver();
        // The first game over offers a replay, with none used yet.
        assertEquals("Replays used: 0", ((TextView) over.getView().findViewById(R.id.usageText)).getText().toString());
        over.getView().findViewById(R.id.replayButton).performClick();
        ShadowLooper.idleMainLooper();
        // After the replay, usedCredits is 500 and the board holds fewer than 25 letters.
        assertEquals(500, (int) AppStart.field(game, "usedCredits"));
        assertTrue(letters() < 25);

        over = runUntilGameOver();
        assertEquals("Replays used: 1", ((TextView) over.getView().findViewById(R.id.usageText)).getText().toString());
        // As if the player had reached level 102, past the end of the arcade levels' table.
        Field level = GameActivity.class.getDeclaredField("level");
        level.setAccessible(true);
        level.setInt(game, 101);
        over.getView().findViewById(R.id.finishButton).performClick();
        // Finish opens FinishGameActivity; ten seconds of looper time pass before its texts are
        // read.
        FinishGameActivity finish = AppStart.next(game, FinishGameActivity.class);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        // The high score kept is the larger of the old one and this game's score, and the heading
        // reads New High Score! only when this game beat the old one.
        int high = Math.max(previous, score);
        assertEquals(high, GameStateManager.getInstance().getHighScore());
        assertEquals(score > previous ? "New High Score!" : "Game Over",
                ((TextView) finish.findViewById(R.id.headingText)).getText().toString());
        assertTrue(((TextView) finish.findViewById(R.id.elapsedText)).getText().toString().startsWith("Score " + score + " - "));
        assertEquals(Integer.toString(high), ((TextView) finish.findViewById(R.id.completedText)).getText().toString());
        // The finish screen shows no star row here, and the arcade game is counted under game
        // statistic -1.
        assertEquals(View.GONE, finish.findViewById(R.id.starRow).getVisibility());
        assertTrue(GameStateManager.getInstance().getGameStat(-1).getPlayedCount() >= 1);
        AppStart.waitUntil(() -> PlayGames.unlocked(finish).containsAll(Arrays.asList(
                finish.getString(R.string.achievement_played_arcade), finish.getString(R.string.achievement_arcade_100))));
    }
}
