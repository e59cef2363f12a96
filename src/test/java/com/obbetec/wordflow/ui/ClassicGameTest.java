/*
 * Robolectric tests that play one classic game at level 7 on a 7 x 7 board. They cover taking
 * words out, undo, recreation, hidden words, paid actions, spacers, the finish screen, abandoning
 * a game and sound settings. setUp resets the app and launches the main screen, then asks
 * GameStateManager to start a game with arguments 0 and 7. It then starts GameActivity and readies
 * its word grid view, so each test begins on a fresh board. The private helpers pass
 * GameActivity's field names as strings, so those names must match the activity's fields. A word
 * is taken out by dragging from its segment's start to its end.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.PlayGames;
import com.obbetec.wordflow.R;
import com.obbetec.wordflow.data.GameStat;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.Grid;
import com.obbetec.wordflow.solver.Position;
import com.obbetec.wordflow.solver.SavedGame;
import com.obbetec.wordflow.solver.Segment;
import com.obbetec.wordflow.solver.WordState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ClassicGameTest {
    private MainActivity main;
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private WordGridView board;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        main = AppStart.launch();
        GameStateManager.getInstance().startGameWithAd(0, 7, main);
        controller = AppStart.start(main, GameActivity.class);
        game = controller.get();
        board = game.findViewById(R.id.wordGridView);
        AppStart.ready(board);
    }

    private Grid grid() {
        return AppStart.field(game, "letterGrid");
    }

    /**
     * Counts the letters on the live grid. Taking out a word lowers the count by the word's
     * length, and a spacer raises it by one, as the tests below assert.
     */
    private int letters() {
        return AppStart.letters(AppStart.field(game, "letterGrid"));
    }

    private ArrayList<SavedGame> recipe() {
        return AppStart.field(game, "originalRecipe");
    }

    private HashMap<String, WordState> words() {
        return AppStart.field(game, "wordUsages");
    }

    /**
     * Drags across the word's stored segment, from start cell to end cell, which is the same
     * gesture a player uses to take out a word.
     */
    private void takeOut(SavedGame word) {
        AppStart.drag(board, word.segment.start, word.segment.end);
    }

    private void menu(int id) {
        AppStart.menu(game, id);
    }

    private String usage(int id) {
        return AppStart.usage(game, id);
    }

    @Test
    public void classicGameGeneratesBoardTakesOutWordsUndoesAndKeepsStateAcrossRecreation() {
        int size = 7;
        assertEquals(size, grid().size());
        assertEquals(size * size, letters());
        assertTrue(board.isShown() && game.findViewById(R.id.wordListView).isShown());
        for (String word : words().keySet()) {
            assertTrue(GameStateManager.getInstance().getAllWords(game).contains(word));
        }

        // The last recipe entry is taken out first, and the finish test also removes words in
        // reverse recipe order.
        SavedGame last = recipe().get(recipe().size() - 1);
        takeOut(last);
        // A 4-letter word, for example, leaves 49 - 4 = 45 letters.
        assertEquals(size * size - last.word.length(), letters());
        // Once a word is taken out, it either has no wordUsages entry or its entry has no pinned
        // uses.
        assertEquals(0, words().containsKey(last.word) ? words().get(last.word).pinnedCount() : 0);

        // Undo must put back every letter and the same word along the same segment.
        menu(R.id.menuUndo);
        assertEquals(size * size, letters());
        assertEquals(last.word, grid().getWord(last.segment));

        takeOut(last);
        // The word is taken out again and the grid is copied, so the recreated activity can be
        // compared with it cell by cell.
        Grid before = new Grid(grid());
        controller.recreate();
        // recreate builds a new activity instance, so game is fetched again before its grid is
        // read.
        game = controller.get();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                assertEquals(before.charAt(new Position(row, col)), grid().charAt(new Position(row, col)));
            }
        }
        // After recreation the game comes back paused with the button panel showing. Resume hides
        // the panel, and the heading then shows a mm:ss clock.
        assertTrue(game.findViewById(R.id.buttonPanel).isShown());
        game.findViewById(R.id.resumeButton).performClick();
        assertFalse(game.findViewById(R.id.buttonPanel).isShown());
        assertTrue(((TextView) game.findViewById(R.id.headingText)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    /**
     * Credits spent in this game, read from the activity. Hints, checks and spacers each add to
     * this total.
     */
    private int usedCredits() {
        return AppStart.field(game, "usedCredits");
    }

    /** A run of two or more letters that spells a dictionary word the puzzle does not hold. */
    private Segment hiddenWord() {
        int n = grid().size();
        // Down, right and the two diagonals, in the grid's own terms (see Segment.isValid).
        int[][] steps = {{0, -1}, {1, 0}, {1, 1}, {1, -1}};
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                for (int[] step : steps) {
                    // Tries every start cell, direction and length from 2 up to the grid size. For
                    // example, start (2, 3) with step {1, 1} and length 3 ends at (4, 5).
                    for (int length = 2; length <= n; length++) {
                        Segment run = new Segment(row, col, row + step[0] * (length - 1), col + step[1] * (length - 1));
                        String word = grid().getWord(run);
                        WordState state = words().get(word);
                        // A run qualifies only if every cell holds a letter and the dictionary has
                        // the word. The puzzle must also either lack the word or have no remaining
                        // uses of it.
                        if (grid().isFilled(run) && GameStateManager.getInstance().getAllWords(game).contains(word)
                                && (state == null || state.remaining() == 0)) {
                            return run;
                        }
                    }
                }
            }
        }
        // Fails the calling test when the board holds no such run.
        throw new AssertionError("no hidden word");
    }

    @Test
    public void dictionaryWordNotInPuzzleCountsOnceAsHiddenWord() {
        Segment hidden = hiddenWord();
        int before = letters();
        // A hidden word is reported but its letters stay on the board. A second drag of the same
        // run is reported as already found and is not counted again.
        AppStart.drag(board, hidden.start, hidden.end);
        assertEquals("Hidden word found!", ShadowToast.getTextOfLatestToast());
        AppStart.drag(board, hidden.start, hidden.end);
        assertEquals("Already found", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((java.util.Set<?>) AppStart.field(game, "foundWords")).size());
        assertEquals(before, letters());

        // A two-letter diagonal drag reads both letters.
        AppStart.press(board, new Position(0, 1), new Position(1, 0));
        assertEquals(new Position(1, 0), ((Segment) AppStart.field(board, "selection")).end);
    }

    @Test
    public void actionsCostLettersAndAskToBuyWhenShort() {
        // The player holds 610 letters, whatever an earlier test in this class saved to the cloud.
        GameStateManager.getInstance().spendCoins(GameStateManager.getInstance().getCoins() - 610);

        // Spending the balance minus 610 leaves exactly 610 letters. Each hint lowers the label on
        // the hint action by one, and the first hint also adds one flash to the board.
        menu(R.id.menuHint);
        AppStart.waitUntil(() -> usage(R.id.menuHint).equals("9"));
        assertEquals(1, ((ArrayList<?>) AppStart.field(board, "flashes")).size());
        menu(R.id.menuHint);
        AppStart.waitUntil(() -> usage(R.id.menuHint).equals("8"));
        menu(R.id.menuCheck);
        AppStart.waitUntil(() -> "Solvable".equals(ShadowToast.getTextOfLatestToast()));
        // Two hints at 200 each plus a check at 10 make 410, leaving 610 - 410 = 200.
        assertEquals(410, usedCredits());

        // The 200 letters left pay for one more hint, exactly.
        menu(R.id.menuHint);
        AppStart.waitUntil(() -> usage(R.id.menuHint).equals("7"));
        menu(R.id.menuHint);
        // With no letters left, a fourth hint asks the player to buy more. Accepting opens the
        // fragment tagged googleConnect, and the hint label stays at 7, so no hint was used.
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy more credit?", Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("googleConnect"));
        assertEquals("7", usage(R.id.menuHint));
    }

    @Test
    public void spacerGoesIntoTheTappedColumnOnlyWhenItHasRoom() {
        SavedGame last = recipe().get(recipe().size() - 1);
        takeOut(last);
        int open = last.segment.start.row;
        // Words on a 7 x 7 board are at most 4 letters across rows, so some row stays full.
        int full = 0;
        // Counts up from row 0 to find a row other than open whose first empty cell is at the grid
        // size. The loop has no bound of its own and relies on the comment's claim that such a row
        // exists.
        while (full == open || grid().firstEmptyInRow(full) < grid().size()) {
            full++;
        }
        int letters = letters();

        menu(R.id.menuSpacer);
        assertEquals("Tap a column to insert a spacer", ShadowToast.getTextOfLatestToast());
        // A drag whose start and end are the same cell acts as a tap. Here the tap is refused: no
        // letter is added and no credit is spent.
        AppStart.drag(board, new Position(full, open), new Position(full, open));
        assertEquals("Select a column with an empty cell", ShadowToast.getTextOfLatestToast());
        assertEquals(letters, letters());
        assertEquals(0, usedCredits());

        menu(R.id.menuSpacer);
        AppStart.drag(board, new Position(open, 0), new Position(open, 0));
        // The spacer is stored as '*', counts as a letter and costs 50 credits.
        assertEquals('*', grid().charAt(new Position(open, 0)));
        assertEquals(letters + 1, letters());
        assertEquals(50, usedCredits());
    }

    @Test
    public void lastWordOpensFinishScreenWithStarsBonusesStatisticsAndAchievements() {
        // Coins and the hidden-word count are read first, so the assertions check increments and
        // not absolute values.
        int coins = GameStateManager.getInstance().getCoins();
        int hiddenWords = GameStateManager.getInstance().getBonusCount();
        Segment hidden = hiddenWord();
        // One hidden word is found before the puzzle words are cleared, so the finish screen pays
        // its bonus.
        AppStart.drag(board, hidden.start, hidden.end);
        for (int i = recipe().size() - 1; i >= 0; i--) {
            takeOut(recipe().get(i));
        }
        ActivityController<FinishGameActivity> finishing = AppStart.start(game, FinishGameActivity.class);
        FinishGameActivity finish = finishing.get();
        // Advances the main looper's clock by 10 seconds, running every task that falls due, so
        // the finish screen finishes its delayed steps.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);

        // Level 7: par 165 s, time bonus 10 + 66, 38 a star, 10 for the hidden word.
        assertEquals("New Best Time!", text(finish, R.id.headingText));
        assertEquals(View.VISIBLE, finish.findViewById(R.id.rightFullStar).getVisibility());
        assertEquals("76", text(finish, R.id.levelBonusValueText));
        // Three stars at 38 each give 114. Adding the 76 time bonus and 10 for the hidden word
        // gives 76 + 114 + 10 = 200, the sum the coin assertions expect.
        assertEquals("114", text(finish, R.id.starBonusValueText));
        assertEquals("10", text(finish, R.id.hiddenWordBonusValueText));
        assertEquals(Integer.toString(coins + 200), text(finish, R.id.letterCountValue));
        assertEquals(coins + 200, GameStateManager.getInstance().getCoins());
        assertEquals(hiddenWords + 1, GameStateManager.getInstance().getBonusCount());
        assertTrue(finish.findViewById(R.id.nextGameButton).isEnabled());
        assertEquals("1", text(finish, R.id.completedText));
        assertNotEquals(0, GameStateManager.getInstance().getGameStat(7).getMinTime());
        AppStart.waitUntil(() -> PlayGames.unlocked(finish).contains(finish.getString(R.string.achievement_played_classic)));

        // A recreated finish screen keeps one statistics panel.
        finishing.recreate();
        assertEquals(1, finishing.get().getSupportFragmentManager().getFragments().size());
        finishing.get().findViewById(R.id.finishButton).performClick();
        AppStart.next(finishing.get(), MainActivity.class);
    }

    @Test
    public void abandoningRecordsPlayedGameWithoutCompletion() {
        // stat is fetched once and read again after abandoning, so the counts must change on that
        // same object.
        GameStat stat = GameStateManager.getInstance().getGameStat(7);
        int played = stat.getPlayedCount();
        int completed = stat.getCompletedCount();
        // The first back press pauses the game and shows the button panel. The second asks whether
        // to quit, and its positive button confirms.
        game.onBackPressed();
        assertTrue(game.findViewById(R.id.buttonPanel).isShown());
        game.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(played + 1, stat.getPlayedCount());
        assertEquals(completed, stat.getCompletedCount());
        AppStart.next(game, MainActivity.class);
    }

    @Test
    public void musicAndSoundsFollowTheSettings() {
        ShadowMediaPlayer music = AppStart.player(R.raw.puzzlemusic);
        // Background music is already started with the game, at half volume.
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertEquals(0.5f, music.getLeftVolume(), 0.001f);

        // With sound off, taking out a word leaves its player prepared but never started.
        GameStateManager.getInstance().setIntPref("soundOn:1", 0);
        takeOut(recipe().get(recipe().size() - 1));
        assertEquals(ShadowMediaPlayer.State.PREPARED, AppStart.player(R.raw.removeword).getState());

        GameStateManager.getInstance().setIntPref("soundOn:1", 1);
        // A sound volume of 40 plays the undo sound at 0.4.
        GameStateManager.getInstance().setIntPref("soundVolume:75", 40);
        menu(R.id.menuUndo);
        assertEquals(ShadowMediaPlayer.State.STARTED, AppStart.player(R.raw.undo).getState());
        assertEquals(0.4f, AppStart.player(R.raw.undo).getLeftVolume(), 0.001f);

        // Leaving with back pauses the music rather than stopping it.
        game.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
