/*
 * Runs one word-grid game session: it builds a grid of placed words from a seed, lets the player
 * select segments to remove words, and tracks time, arcade score, credits and limited-use actions.
 * Grid building flows from generateGrid through placeRandomWord and choosePlacement to placeWordAt
 * or placeWordAtRow, then pickWord and recordWord, which keep letterGrid, wordUsages and the
 * recipe lists in step. Player moves arrive through isValidMove and onCellTapped, and toolbar
 * actions go through handleMenuAction, useAction and applyAction; hints and checks run a
 * WordSolver on a background thread that reports back to onSolved. A one-second handler tick
 * refreshes the views and, in play mode 1, keeps adding words until no room is left. All state is
 * written to a Bundle and read back by restoreState, with collections serialized through
 * GameStateManager.
 */
package com.obbetec.wordflow.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ActionMenuView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;
import com.obbetec.wordflow.common.Stopwatch;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.Grid;
import com.obbetec.wordflow.solver.Position;
import com.obbetec.wordflow.solver.SavedGame;
import com.obbetec.wordflow.solver.Segment;
import com.obbetec.wordflow.solver.WordSolver;
import com.obbetec.wordflow.solver.WordState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class GameActivity extends BaseGameActivity implements WordSolver.Callback, WordGridView.GridListener, FinishGameDialog.FinishGameListener {

    /**
     * Credit cost per action, indexed like menuIds: 0 add time, 1 hint, 2 check, 3 replay, 4
     * spacer, 5 undo. A cost of 0 makes updateViews show the affordable count as infinite instead
     * of dividing by zero.
     */
    public static final int[] actionCosts = {100, 200, 10, 500, 50, 0};
    /**
     * Starting uses per action, cloned into actionUses by startNewGame. A value of -1 stays
     * unlimited, because useAction only blocks at exactly 0 and formatCount shows -1 as the
     * infinity sign; only indices 0, 1 and 3 are ever decremented.
     */
    public static final int[] initialUses = {5, 10, -1, 3, -1, -1};
    /**
     * Index 3 (replay) is -1 because it has no toolbar item, so its count and usage views stay
     * null and updateViews skips them.
     */
    private static final int[] menuIds = {R.id.menuAddTime, R.id.menuHint, R.id.menuCheck, -1, R.id.menuSpacer, R.id.menuUndo};
    private static final int[] menuIcons = {R.mipmap.ic_timer_white_24dp, R.mipmap.ic_img_hint24px, R.mipmap.ic_img_validate24px, -1, R.mipmap.ic_img_letterlift24px, R.mipmap.ic_img_undo24px};
    /**
     * Static, so one value is shared by every instance. In play mode 2 pickWord builds each word
     * from repeated copies of this character and then advances it, so successive words use
     * successive characters; generateGrid resets it before each build.
     */
    static char fillerChar = 'A';
    private Boolean paused = false;
    private WordGridView gridView;
    private WordListView wordListView;
    private int playMode;
    private int level;
    private int difficulty;
    private int subDifficulty;
    private int usedCredits;
    private TextView headingText;
    private TextView subHeadingText;
    private TextView levelText;
    private Stopwatch timer;
    /**
     * Remaining uses per action, parallel to actionCosts; replaced wholesale by startNewGame or by
     * the saved array in restoreState.
     */
    private int[] actionUses = new int[menuIds.length];
    private Grid letterGrid;
    private ActionMenuView toolbar;
    /**
     * Undo stack of words the player removed, each with the segment it occupied; only filled
     * outside play mode 1, so undo has nothing to pop there.
     */
    private ArrayList<SavedGame> actions;
    /**
     * Every placement made while the grid was generated, in order; restartGame replays it to
     * rebuild the exact starting board.
     */
    private ArrayList<SavedGame> originalRecipe;
    /**
     * Copy of originalRecipe plus placements added during play (arcade words, spacers); this is
     * the list handed to the solver.
     */
    private ArrayList<SavedGame> workingRecipe;
    /**
     * Placement state per distinct word on the board; a word counts as still to be found while its
     * WordState has pinned placements left.
     */
    private HashMap<String, WordState> wordUsages;
    private Thread solverThread;
    /**
     * Tells onSolved whether the finished solver run was a hint (flash the move) or a check
     * (report solvability).
     */
    private boolean hintRequested;
    private ViewGroup buttonPanel;
    private Button mainMenuButton;
    private Button restartButton;
    private Button resumeButton;
    private Button nextGameButton;
    private Button helpButton;
    private Button settingsButton;
    private TextView[] countViews = new TextView[menuIds.length];
    private TextView[] usageViews = new TextView[menuIds.length];
    private ImageButton pauseButton;
    private HashSet<String> foundWords;
    private int pendingCreditAction = -1; // Store which action that is pending the purchase
    private long seed;
    private View fakeBottomBar;
    /**
     * Arcade score: the letter count of each pinned word the player removes in play mode 1.
     */
    private int arcadeScore;
    /**
     * Seconds left before the next arcade word is owed; reset from getArcadeTickCount whenever it
     * reaches zero.
     */
    private int arcadeTickCount;
    /**
     * Arcade words owed but not yet placed because a selection was in progress or the tick was
     * skipped.
     */
    private int arcadeWordBacklog;
    private Handler tickHandler = new Handler();
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before doing any work keeps the one-second chain alive even if the tick
            // body throws. The chain only ends through tickHandler.removeCallbacks.
            tickHandler.postDelayed(tickRunnable, 1000);
            // Only play mode 1 counts down; other modes just refresh the elapsed-time display
            // below.
            if (playMode == 1) {
                --arcadeTickCount;
                if (arcadeTickCount <= 0) {
                    arcadeTickCount = getArcadeTickCount();
                    Log.i("ARCADE", "New Tick Count:"+Integer.toString(getArcadeTickCount()));
                    // The backlog change and word placement are posted as a separate UI task,
                    // where the paused and completion flags are checked at the time it runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No word is owed while paused or after the board is cleared, even
                            // though the countdown was already reset.
                            if (paused || allWordsFound()) {
                                return;
                            }

                            ++arcadeWordBacklog;
                            // Words are not placed under an active selection; the owed word waits
                            // in the backlog until isValidMove or onCellTapped drains it.
                            if (!gridView.isSelectionActive()) {
                                addArcadeWords();
                            }
                        }
                    });
                }
            }
            // Refreshes the clock, score, countdown and credit counts every tick.
            updateViews();
        }
    };

    /**
     * Rebuilds the live board from originalRecipe: a new grid, a fresh deep copy for
     * workingRecipe, and an empty undo stack. Writing the recipe in its recorded order recreates
     * the generated board, and a word recorded twice ends up as one WordState holding two
     * placements.
     */
    private void rebuildWordUsages() {
        wordUsages = new HashMap<>();
        letterGrid = new Grid(getGridSize());
        workingRecipe = new ArrayList<>();
        actions = new ArrayList<>();
        for (SavedGame savedGame : originalRecipe) {
            workingRecipe.add(new SavedGame(savedGame));
            if (wordUsages.containsKey(savedGame.word))
                wordUsages.get(savedGame.word).addPlacement(savedGame.segment, savedGame.pinned);
            else
                wordUsages.put(savedGame.word, new WordState(savedGame.segment, savedGame.pinned));
            // Mark placement on the grid
            letterGrid.writeWord(savedGame.word, savedGame.segment);
        }
    }

    /**
     * Replays the current grid from its recipe without drawing a new seed, clearing flashes and
     * any owed arcade words, then unpauses through redrawBoard.
     */
    private void restartGame() {
        Log.i("Game", "Restart");
        gridView.clearFlashes();
        arcadeTickCount = getArcadeTickCount();
        this.arcadeWordBacklog = 0;
        rebuildWordUsages();
        redrawBoard(true);
    }

    /**
     * True when no word has a pinned placement left, including when wordUsages is null or empty.
     * Unpinned placements, such as arcade additions and "*" spacers, never hold the game open.
     */
    private boolean allWordsFound() {
        boolean isEmpty = true;
        if (wordUsages != null) {
            for (Map.Entry<String, WordState> entry : wordUsages.entrySet()) {
                if (entry.getValue().pinnedCount() > 0) {
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }

    /**
     * Reads the grid size for the current difficulty from a resource array; difficulty is set by
     * updateLevelDisplay, which must run first.
     */
    private int getGridSize() {
        return this.getResources().getIntArray(R.array.gridSize_array)[difficulty];
    }

    /**
     * Reads the same resource entry as getGridSize, so rows and columns are equal.
     */
    private int getGridLength() {
        return this.getResources().getIntArray(R.array.gridSize_array)[difficulty];
    }

    /**
     * subDifficulty 2 and above lets placeWordAt try diagonal placements.
     */
    private boolean allowsDiagonalWords() {
        return subDifficulty >= 2;
    }

    /**
     * subDifficulty 1 and above randomizes start rows, columns and horizontal offsets during
     * placement.
     */
    private boolean allowsRandomOffset() {
        return subDifficulty >= 1;
    }

    /**
     * Play mode 1 shows the finish dialog in place, passing how many replays have been used
     * (initial minus remaining); other modes hand a summary Bundle to FinishGameActivity and clear
     * the task, so back does not return to this game.
     */
    private void openFinishScreen() {
        if (playMode == 1) {
            getBilling().pauseMusic();
            FinishGameDialog finishGameDialog = FinishGameDialog.newInstance(this, initialUses[3] - actionUses[3]);
            finishGameDialog.show(getSupportFragmentManager(), "finishGame");
        } else {
            Bundle gameState = new Bundle();
            gameState.putInt("playMode", playMode);
            gameState.putInt("level", level);
            gameState.putInt("usedLetters", usedCredits);
            gameState.putInt("foundWordsCount", foundWords.size());
            gameState.putLong("elapsed", timer.getElapsed());
            gameState.putLong("seed", seed);
            Intent myIntent = new Intent(this, FinishGameActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            myIntent.putExtra("gameState", gameState);
            startActivity(myIntent);
        }
    }

    /**
     * Pops the most recently removed word, writes its letters back into the same segment and
     * restores that placement in its WordState, so the word list shows it as unfound again. Play
     * mode 1 returns at once because isValidMove never records actions there.
     */
    private void undoLastWord() {
        if (playMode == 1) {return;}
        if (actions.size() > 0) {
            this.getBilling().playSound(R.raw.undo,1f,1);
            // Remove last action
            SavedGame lastAction = actions.remove(actions.size() - 1);
            letterGrid.writeWord(lastAction.word, lastAction.segment);
            wordUsages.get(lastAction.word).restore(lastAction.segment);
            gridView.animateWord(lastAction.word, lastAction.segment);
            wordListView.setWordData(false, wordUsages);
        } else {
            this.getBilling().playSound(R.raw.invalid,1f,1);
            Toast toast = Toast.makeText(this, R.string.no_more_undo, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Stops both the stopwatch and the one-second tick, then refreshes once so the frozen values
     * show.
     */
    private void stopTimer() {
        Log.i("GameActivity", "Stop Timer");
        timer.stop();
        tickHandler.removeCallbacks(tickRunnable);
        updateViews();
    }

    /**
     * Removing any queued tick before posting means repeated resumes still leave exactly one tick
     * chain running.
     */
    private void resumeTimer() {
        Log.i("GameActivity", "Resume Timer");
        timer.start();
        updateViews();
        tickHandler.removeCallbacks(tickRunnable);
        tickHandler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Clears the elapsed time and the tick without changing whether the stopwatch is running;
     * startNewGame follows it with stopTimer.
     */
    private void resetTimer() {
        Log.i("Game", "Reset Timer");
        tickHandler.removeCallbacks(tickRunnable);
        timer.setElapsed(0);
        updateViews();
    }

    /**
     * Starts a fresh grid: play mode 1 also resets score and level to 0. The clock is zeroed and
     * stopped here, and generateGrid ends in redrawBoard, which starts it again.
     */
    private void startNewGame() {
        if (playMode == 1) {
            arcadeScore = 0;
            level = 0;
        }
        // Cloned so that decrementing uses never changes the shared static defaults.
        actionUses = initialUses.clone();
        foundWords = new HashSet<>();
        updateLevelDisplay();
        updateViews();
        resetTimer();
        stopTimer();
        // Music is chosen by mode: arcade music for play mode 1, puzzle music otherwise.
        getBilling().resetMusic(playMode == 1 ? R.raw.arcademusic : R.raw.puzzlemusic);
        generateGrid();
    }

    private void generateGrid() {
        // All placement randomness below comes from one Random built from this seed, so the same
        // seed with the same word lists yields the same grid.
        seed = this.getBilling().randomSeed(level);
        wordUsages = new HashMap<>();
        letterGrid = new Grid(getGridSize());
        originalRecipe = new ArrayList<>();
        actions = new ArrayList<>();
        gridView.clearFlashes();
        arcadeTickCount = getArcadeTickCount();
        arcadeWordBacklog = 0;
        GameActivity.fillerChar = '!';

        Random placer = new Random(seed);
        // Letter budget equals the cell count, halved in play mode 1 so the arcade board starts
        // half full; for an 8 by 8 grid that is 64 letters, or 32 in play mode 1.
        int totalLetters = getGridSize() * getGridLength();
        if (playMode == 1)
            totalLetters /= 2;
        // Each successful placement subtracts its word length from the budget; a return of 0
        // leaves the budget unchanged and the loop tries again.
        while (totalLetters > 0) {
            int resultOfPlacement = placeRandomWord(placer, true, true, false);
            // -1 means five consecutive placements were rejected against the swear list, so the
            // whole board is discarded and rebuilt; the seeded Random keeps advancing, so the
            // retry differs.
            if (resultOfPlacement == -1) {
                // Swear word found -- abort and try again
                Log.i("Found Swear","Redo grid");
                wordUsages = new HashMap<>();
                letterGrid = new Grid(getGridSize());
                originalRecipe = new ArrayList<>();
                totalLetters = getGridSize() * getGridLength();
                if (playMode == 1)
                    totalLetters /= 2;
            } else
                totalLetters -= resultOfPlacement;
        }
        // Make copy of original without references to original
        workingRecipe = new ArrayList<>();
        // Each entry is copied so changes to workingRecipe during play never alter the recipe that
        // restartGame replays.
        for (SavedGame savedGame : originalRecipe) {
            workingRecipe.add(new SavedGame(savedGame));
        }
        redrawBoard(true);
    }

    /**
     * Minimum length for a long word: normally 4, but with random offsets on grids narrower than 6
     * it is the grid size minus 2, for example 3 on a 5-wide grid.
     */
    private int longWordLength() {
        if (allowsRandomOffset() && getGridSize() - 4 < 2)
            return getGridSize() - 2;
        else
            return 4;
    }

    private FinishGameDialog getFinishDialog() {
        return (FinishGameDialog) getSupportFragmentManager().findFragmentByTag("finishGame");
    }

    /**
     * Returns the length of the placed word, 0 when choosePlacement finds no room, or -1 after
     * five attempts all rolled back. recordOriginal selects which recipe receives the placement,
     * and animate plays the placement on the grid view.
     */
    private int placeRandomWord(Random placer, boolean pinned, boolean recordOriginal, boolean animate) {
        // Maximum of 5 Retries for different word
        for (int attempts = 0; attempts < 5; attempts++) {
            if (attempts > 0)
                Log.i("Found Swear","Attempt:"+Integer.toString(attempts));
            SavedGame savedGame = choosePlacement(placer, pinned, recordOriginal);

            if (savedGame == null) {
                return 0;
            }
            boolean wordIsValid = true;
            // The placement is rolled back as soon as any listed word passes letterGrid.canFit;
            // the rollback removes the last recipe entry, which recordWord has just appended.
            for (String swearWord : getBilling().getSwearWords(this)) {
                if (!letterGrid.canFit(swearWord))
                    continue;
                if (recordOriginal)
                    originalRecipe.remove(originalRecipe.size() - 1);
                else
                    workingRecipe.remove(workingRecipe.size() - 1);
                // Rollback order: clear the letters, consume the placement in its WordState, and
                // drop the word entirely when it has no placements remaining.
                letterGrid.clearSegment(savedGame.segment);
                WordState wordState = wordUsages.get(savedGame.word);
                wordState.place(savedGame.segment, pinned);
                if (wordState.remaining() == 0) {
                    wordUsages.remove(savedGame.word);
                }
                wordIsValid = false;
                break;
            }

            if (wordIsValid) {
                Log.i("GameActivity","Populate word:"+savedGame.word);
                if (animate)
                    gridView.animateWord(savedGame.word, savedGame.segment);
                return savedGame.word.length();
            }
        }
        return -1;
    }

    /**
     * Places a word across a band of consecutive rows starting at row, with length at most
     * maxLength. It tries a diagonal from the first empty cell going down and left, then a
     * diagonal from column 0 going down and right, and falls back to one column down the band; the
     * first segment that canPlace accepts wins.
     */
    private SavedGame placeWordAt(Random placer, int row, int maxLength, boolean pinned, boolean recordOriginal) {
        String pickedWord = pickWord(placer, maxLength, -1);
        // With random offsets, a shorter word slides down inside the band; for a band of 6 and a
        // 4-letter word the start row moves by 0 or 1.
        if (allowsRandomOffset() && pickedWord.length() < maxLength)
            row += placer.nextInt(maxLength - pickedWord.length());
        Segment diagonalSegment = null;
        if (allowsDiagonalWords()) {
            // Each following letter is one row down and one column to the left of the previous
            // one.
            Position testS = new Position(row, letterGrid.firstEmptyInRow(row));
            Position testE = new Position(testS.row + pickedWord.length() - 1, testS.col - pickedWord.length() + 1);
            diagonalSegment = new Segment(testS, testE);
            if (!letterGrid.canPlace(diagonalSegment)) {
                diagonalSegment = null;
            }
        }
        if (diagonalSegment == null && allowsDiagonalWords()) {
            // Second diagonal starts at column 0 and moves one row down and one column right per
            // letter.
            Position testS = new Position(row, 0);
            Position testE = new Position(testS.row + pickedWord.length() - 1, testS.col + pickedWord.length() - 1);
            diagonalSegment = new Segment(testS, testE);
            if (!letterGrid.canPlace(diagonalSegment)) {
                diagonalSegment = null;
            }
        }
        if (diagonalSegment == null) {
            // Fallback column is the smallest firstEmptyInRow value over the spanned rows,
            // starting from the last column index; with random offsets any column from 0 up to it
            // may be picked instead.
            int lowestCol = getGridLength() - 1;
            for (int idx = row; idx < pickedWord.length() + row; idx++) {
                if (letterGrid.firstEmptyInRow(idx) < lowestCol)
                    lowestCol = letterGrid.firstEmptyInRow(idx);
            }
            if (allowsRandomOffset() && lowestCol > 0)
                lowestCol = placer.nextInt(lowestCol + 1);
            Position start = new Position(row, lowestCol);
            Position end = new Position(row + pickedWord.length() - 1, lowestCol);
            diagonalSegment = new Segment(start, end);
        }
        recordWord(pickedWord, diagonalSegment, pinned, recordOriginal);
        return new SavedGame(pickedWord, diagonalSegment, pinned);
    }

    /**
     * Chooses between a horizontal word in one row and a multi-row word. It scans each row's free
     * cells (columns minus firstEmptyInRow), noting rows with room for a long word, rows with at
     * least 2 free cells, and the longest run of consecutive rows that have any room. Returns null
     * when no row has room.
     */
    private SavedGame choosePlacement(Random placer, boolean pinned, boolean recordOriginal) {
        int bestIndex = -1;
        int bestSize = 0;
        int currentIndex = -1;
        int currentSize = 0;
        ArrayList<Integer> fourEmpties = new ArrayList<>();
        ArrayList<Integer> twoEmpties = new ArrayList<>();
        for (int row = 0; row < getGridSize(); row++) {
            int remaining = getGridLength() - letterGrid.firstEmptyInRow(row);
            if (remaining >= longWordLength())
                fourEmpties.add(row);
            if (remaining >= 2)
                twoEmpties.add(row);
            // Example: free cells per row of 0, 3, 3, 0, 5 give runs at rows 1 to 2 (size 2) and
            // row 4 (size 1), so bestIndex is 1 and bestSize is 2.
            if (remaining > 0) {
                if (currentIndex == -1)
                    currentIndex = row;
                currentSize++;
            } else {
                if (currentSize > bestSize) {
                    bestIndex = currentIndex;
                    bestSize = currentSize;
                }
                currentIndex = -1;
                currentSize = 0;
            }
        }
        // Closes a run that reaches the last row, since the loop only closes runs on a full row.
        if (currentSize > bestSize) {
            bestIndex = currentIndex;
            bestSize = currentSize;
        }
        if (bestSize == 0 || bestIndex == -1)
            return null;
        // A horizontal word is forced when the best run is a single row, and otherwise chosen with
        // chance 2 in 10 when offsets are on, 8 in 10 when they are off; with no row having 2 free
        // cells, placeWordAt is used.
        if (twoEmpties.size() > 0 && (bestSize == 1 || placer.nextInt(10) < (allowsRandomOffset() ? 2 : 8))) {
            // The row is the first or last qualifying row by coin flip, preferring rows with room
            // for a long word; bestSize is passed on as pickWord's length hint.
            return placeWordAtRow(placer, fourEmpties.size() > 0
                    ? placer.nextBoolean() ? fourEmpties.get(0) : fourEmpties.get(fourEmpties.size() - 1)
                    : placer.nextBoolean() ? twoEmpties.get(0) : twoEmpties.get(twoEmpties.size() - 1), bestSize, pinned, recordOriginal);
        } else
            return placeWordAt(placer, bestIndex, bestSize, pinned, recordOriginal);
    }

    /**
     * maxLength is the room available and wordLength a length hint (-1 from placeWordAt). Room
     * above long+2 is narrowed to a random length from long to room minus 3; room above long but
     * at most long+2 becomes long or long+2 by coin flip. With long 4, room 9 gives 4 to 6 and
     * room 6 gives 4 or 6; room 5 gives 4.
     */
    private String pickWord(Random placer, int maxLength, int wordLength) {
        // The narrowing is skipped only when the hint is 0 to 2 and the room is at most long+2,
        // and for vertical picks with room below long+2.
        if (wordLength == -1 || wordLength > 2 || maxLength > longWordLength() + 2) {
            if (wordLength == -1 && maxLength < (longWordLength() + 2)) {
                // Do nothing
            } else if (maxLength > longWordLength()) {
                if (maxLength > (longWordLength() + 2))
                    maxLength = placer.nextInt((maxLength - 2) - longWordLength()) + longWordLength();
                else
                    maxLength = (maxLength >= longWordLength() + 2 && !placer.nextBoolean()) ? longWordLength() + 2 : longWordLength();
            }
        }
        // Lists are looked up by exact length, stepping down one letter at a time until some
        // length has a list; an empty string results when none does.
        ArrayList<String> wordsList = getBilling().getWordsByLength(this).get(maxLength);
        // Fall back to shorter lengths until a word list exists
        while (maxLength > 0 && wordsList == null) {
            maxLength--;
            wordsList = getBilling().getWordsByLength(this).get(maxLength);
        }
        String word;
        if (wordsList == null) {
            word = "";
        } else if (playMode == 2) {
            // Generate some string
            word = "";
            for (int idx = 0; idx < maxLength; idx++) {
                word += GameActivity.fillerChar;
            }
            fillerChar++;
        } else {
            word = "";
            // Up to three draws try to avoid a word already on the board; if all three collide,
            // the last draw is kept and becomes an extra placement of that word.
            for (int retries = 0; retries < 3; retries++) {
                word = wordsList.get(placer.nextInt(wordsList.size()));
                if (!wordUsages.containsKey(word))
                    break;
            }
        }
        return word;
    }

    /**
     * Pushes the word list and grid to the views, then unpauses and restarts music and timer; it
     * is the common path for starting, restarting and resuming.
     */
    private void redrawBoard(Boolean shouldRedraw) {
        wordListView.setWordData(false, wordUsages);
        gridView.setGameState(getGridLength(), getGridSize(), letterGrid, shouldRedraw, true);

        paused = false;
        getBilling().resumeMusic();
        updateViews();
        resumeTimer();
    }

    /**
     * Appends to the chosen recipe first, so placeRandomWord can undo the placement by removing
     * that recipe's last entry; then updates the word's usage and writes its letters.
     */
    private void recordWord(String word, Segment segment, boolean pinned, boolean recordOriginal) {
        if (recordOriginal)
            originalRecipe.add(new SavedGame(word, segment, pinned));
        else
            workingRecipe.add(new SavedGame(word, segment, pinned));

        if (wordUsages.containsKey(word))
            wordUsages.get(word).addPlacement(segment, pinned);
        else
            wordUsages.put(word, new WordState(segment, pinned));
        // Update 2D version of grid
        letterGrid.writeWord(word, segment);
    }

    /**
     * True when at least one word with remaining placements can still be found somewhere on the
     * grid; isValidMove uses it to warn that no more words can be made.
     */
    private boolean hasSolvableWords(Grid grid, HashMap<String, WordState> usages) {
        boolean solvable = false;
        for (Map.Entry<String, WordState> entry : usages.entrySet()) {
            if (entry.getValue().remaining() <= 0)
                continue;
            if (grid.findPlacements(entry.getKey(), null).size() > 0) {
                solvable = true;
                break;
            }
        }
        return solvable;
    }

    /**
     * Places a horizontal word in one row. The start column is the row's first empty column, or
     * with offsets a random column from 0 to it; the room passed to pickWord is always columns
     * minus firstEmpty. The segment begins at the higher column and ends at start.
     */
    private SavedGame placeWordAtRow(Random placer, int row, int maxLength, boolean pinned, boolean recordOriginal) {
        int firstEmpty = letterGrid.firstEmptyInRow(row);
        int start = firstEmpty;
        if (allowsRandomOffset())
            start = placer.nextInt(firstEmpty + 1);
        String word = pickWord(placer, getGridLength() - firstEmpty, maxLength);
        Position rowStart = new Position(row, word.length() + start - 1);
        Position rowEnd = new Position(row, start);
        Segment seg1 = new Segment(rowStart, rowEnd);
        recordWord(word, seg1, pinned, recordOriginal);
        return new SavedGame(word, seg1, pinned);
    }

    /**
     * -1 shows as the infinity sign and anything above 99 is capped, so 150 shows as "99+".
     */
    private static String formatCount(int count) {
        if (count == -1)
            return "\u221E";
        return count > 99 ? "99+" : Integer.toString(count);
    }

    /**
     * Reads the scalar fields from any Bundle, but deserializes the collections only when
     * gameVersion is 1, as onSaveInstanceState writes. A ClassCastException stops deserialization
     * at that field and leaves the later fields as they were.
     */
    private void restoreState(Bundle gameState) {
        int gameVersion = gameState.getInt("gameVersion");
        playMode = gameState.getInt("playMode");
        level = gameState.getInt("level");
        // Must follow reading playMode and level, because it sets difficulty and subDifficulty,
        // which every grid-size lookup depends on.
        updateLevelDisplay();
        usedCredits = gameState.getInt("usedLetters", 0);
        arcadeScore = gameState.getInt("arcadeScore", 0);
        timer.setElapsed(gameState.getLong("elapsed", 0));
        pendingCreditAction = gameState.getInt("pendingCreditAction", -1);
        arcadeTickCount = gameState.getInt("arcadeTickCount");
        arcadeWordBacklog = gameState.getInt("arcadeWordBacklog");
        actionUses = gameState.getIntArray("letterUsage");
        seed = gameState.getLong("seed");
        if (gameVersion == 1) {
            try {
                actions = (ArrayList<SavedGame>) GameStateManager.deserialize(gameState.getByteArray("actions"));
                originalRecipe = (ArrayList<SavedGame>) GameStateManager.deserialize(gameState.getByteArray("originalRecipe"));
                workingRecipe = (ArrayList<SavedGame>) GameStateManager.deserialize(gameState.getByteArray("workingRecipe"));
                wordUsages = (HashMap<String, WordState>) GameStateManager.deserialize(gameState.getByteArray("usedWords"));
                letterGrid = (Grid) GameStateManager.deserialize(gameState.getByteArray("letterArray"));
                foundWords = (HashSet<String>) GameStateManager.deserialize(gameState.getByteArray("foundWords"));
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            // When usages are missing but a recipe exists, the live board is rebuilt from the
            // recipe, which also resets workingRecipe and the undo stack.
            if (wordUsages == null && originalRecipe != null) {
                rebuildWordUsages();
            }
        }
        updateViews();
    }

    /**
     * Pauses first so the clock stops while the dialog is up. isAbandon true draws a new grid
     * through startNewGame; false replays the same grid through restartGame. Cancelling leaves the
     * game paused on the pause panel.
     */
    private void confirmNewGame(final boolean isAbandon) {
        if (!paused) {
            pauseGame();
        }
        int message = isAbandon ? R.string.abandon_game : R.string.lost_progress;
        int posButton = isAbandon ? R.string.new_game : R.string.replay;
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(posButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (isAbandon) {
                                    startNewGame();
                                    return;
                                }
                                restartGame();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelled, do nothing
                            }
                        }).create().show();
    }

    /**
     * The solver works on a copy of letterGrid, alongside the live wordUsages and workingRecipe;
     * the timer stays stopped and the wait screen shown until onSolved or pauseGame ends the run.
     */
    private void startSolver(boolean findBestMove) {
        hintRequested = findBestMove;
        setWaitScreen(true);
        stopTimer();
        WordSolver solver = new WordSolver(this, new Grid(letterGrid), wordUsages, workingRecipe);
        solverThread = new Thread(solver);
        solverThread.start();
    }

    private void addScore(int newScore) {
        arcadeScore += newScore;
    }

    /**
     * Routes toolbar and menu ids to actions; undo goes straight to undoLastWord without any
     * credit check. Returns false for unknown ids so onOptionsItemSelected can fall back to the
     * superclass.
     */
    private boolean handleMenuAction(int itemId) {
        switch (itemId) {
            case R.id.menuUndo:
                undoLastWord();
                break;
            case R.id.menuSpacer:
                useAction(4);
                break;
            case R.id.menuRestart:
                onRestart(null);
                break;
            case R.id.menuAddTime:
                useAction(0);
                break;
            case R.id.menuHint:
                useAction(1);
                break;
            case R.id.menuCheck:
                useAction(2);
                break;
            case R.id.menuSettings:
                onSettings(null);
                break;
            case R.id.menuHelp:
                onHelp(null);
                break;
            case R.id.menuNew:
                confirmNewGame(true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Runs an action only after useAction has checked uses and credits. A visible finish dialog is
     * dismissed first, since replay can be bought from it.
     */
    private void applyAction(int index) {
        FinishGameDialog finishDialog = getFinishDialog();
        if (finishDialog != null) {
            finishDialog.dismiss();
        }
        switch (index) {
            // Add time buys 5 extra seconds on the arcade countdown and charges at once.
            case 0:
                actionUses[index]--;
                usedCredits += actionCosts[index];
                arcadeTickCount += 5;
                this.getBilling().playSound(R.raw.addtime, 1f, 1);
                updateViews();
                break;
            // Hint and check are charged later in onSolved, depending on the solver's result.
            case 1:
                gridView.clearFlashes();
                startSolver(true);
                break;
            case 2:
                gridView.clearFlashes();
                startSolver(false);
                break;
            case 3:
                actionUses[index]--;
                usedCredits += actionCosts[index];
                restartGame();
                break;
            // Spacer only arms the grid view and shows an instruction; the charge happens per cell
            // in onCellTapped.
            case 4:
                gridView.scheduleClear();
                Toast toast = Toast.makeText(this, R.string.insert_spacer, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            default:
                break;
        }
    }

    /**
     * Checks in order: no uses left shows a toast; enough free credits (coins minus usedCredits)
     * applies the action; otherwise the timer stops and a purchase is offered. Example: 250 coins
     * with 100 used leaves 150, short of the 200 a hint costs, so the dialog appears.
     */
    private void useAction(final int index) {
        Toast toast;
        if (actionUses[index] == 0) {
            toast = Toast.makeText(this, R.string.no_more_usage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        } else if (this.getBilling().getCoins() - usedCredits >= actionCosts[index])
            applyAction(index);
        else {
            stopTimer();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage("Buy more credit?")
                    .setCancelable(false)
                    .setPositiveButton("YES!",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The index is kept so onPurchaseFinished can retry this same
                                    // action once the purchase flow returns.
                                    pendingCreditAction = index;
                                    connectGoogle();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling resumes the clock only when the game is otherwise
                                    // running: no finish dialog, not paused, and words still to
                                    // find.
                                    if (getFinishDialog() == null && !paused && !allWordsFound()) {
                                        resumeTimer();
                                    }
                                }
                            }).create().show();
        }
    }

    /**
     * Drains the owed arcade words one by one, each placed unpinned into workingRecipe with a
     * fresh unseeded Random and animated. A 0 result means the grid has no room, which ends the
     * game; a -1 rejection still consumes one owed word.
     */
    private void addArcadeWords() {
        Log.i("addArcadeWords","Backlog:"+Integer.toString(arcadeWordBacklog));
        while (arcadeWordBacklog > 0) {
            arcadeWordBacklog--;
            int wordLength = placeRandomWord(new Random(), false, false,true);
            if (wordLength == 0) {
                // Could not find word
                Log.i("ARCADE", "Game over");
                arcadeTickCount = 0;
                stopTimer();
                this.getBilling().playSound(R.raw.victory,1f,2);
                openFinishScreen();
                break;
            }
            if (wordLength > 0) {
                Log.i("ARCADE", "Added word");
                wordListView.setWordData(false, wordUsages);
            }
        }
    }

    /**
     * Interrupts the solver and waits for it on the UI thread, so a result posted later finds
     * paused set and is dropped by onSolved.
     */
    private void pauseGame() {
        Log.i("GameActivity","pauseGame");
        if (solverThread != null) {
            solverThread.interrupt();
            try {
                solverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            solverThread = null;
        }
        setWaitScreen(false);
        getBilling().pauseMusic();
        paused = true;
        stopTimer();
        updateViews();
    }

    /**
     * Turns level into difficulty (grid size index) and subDifficulty (offsets and diagonals). In
     * play mode 1, level / 2 indexes the arcade level array, and past its end the last value is
     * used. With 3 difficulty names, a value of 7 gives difficulty 2 and subDifficulty 1.
     */
    private void updateLevelDisplay() {
        int numSublevels = this.getResources().getStringArray(R.array.difficulty_array).length;
        int[] levels;
        int displayLevel;
        switch (playMode) {
            case 1:
                levels = this.getResources().getIntArray(R.array.arcadeLevel_array);
                displayLevel = level / 2;
                if (displayLevel >= levels.length)
                    displayLevel = levels[levels.length - 1];
                else
                    displayLevel = levels[displayLevel];
                break;
            default:
                displayLevel = level;
                break;
        }
        difficulty = displayLevel / numSublevels;
        subDifficulty = displayLevel % numSublevels;
        // Play mode 0 shows the level's name; other modes show the level number counting from 1.
        if (playMode == 0)
            subHeadingText.setText(this.getResources().getStringArray(R.array.levelName_array)[level]);
        else
            levelText.setText(String.format(Locale.getDefault(), getString(R.string.level_value), level + 1));
    }

    /**
     * Seconds per arcade word: 5 while level / 2 is inside the arcade level array, then one second
     * less for each step past its end. With an array of 6 entries, level 14 gives 7 and 5 - 1 = 4;
     * a result of 0 tells isValidMove there is no next level.
     */
    private int getArcadeTickCount() {
        int[] levels = this.getResources().getIntArray(R.array.arcadeLevel_array);
        int displayLevel = level / 2;
        return displayLevel < levels.length ? 5 : 5 - (displayLevel - levels.length);
    }

    /**
     * Solver callback: lets the solver look up the live placement state of a word.
     */
    @Override
    public WordState findWord(String word) {
        return wordUsages.get(word);
    }

    /**
     * Replay from the finish dialog is a paid action and goes through the same credit checks as
     * the toolbar.
     */
    @Override
    public void onReplay(DialogFragment dialog) {
        getBilling().resumeMusic();
        useAction(3);
    }

    @Override
    public void onSolved(final WordSolver.SolveResult result, final SavedGame solution) {
        // pauseGame interrupts and joins the solver. A result from an interrupted run, or one that
        // lands after the pause, is dropped so it cannot touch the UI after the pause.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paused)
                    return;
                setWaitScreen(false);
                solverThread = null;
                gridView.invalidate();
                wordListView.invalidate();
                Toast toast = null;
                // A check is charged for every result; a hint only when a move was found, below.
                if (!hintRequested)
                    usedCredits += actionCosts[2];
                switch (result) {
                    case Solvable:
                        // A found hint uses one hint, resets the arcade countdown and flashes the
                        // solution segment instead of showing a toast.
                        if (hintRequested) {
                            actionUses[1]--;
                            usedCredits += actionCosts[1];
                            if (playMode == 1)
                                arcadeTickCount = getArcadeTickCount();
                            GameActivity.this.getBilling().playSound(R.raw.solvable, 1f, 1);
                            gridView.addFlash(solution.segment, 2);
                        } else {
                            GameActivity.this.getBilling().playSound(R.raw.solvable, 1f, 1);
                            toast = Toast.makeText(GameActivity.this, getString(R.string.solvable), Toast.LENGTH_SHORT);
                        }
                        break;
                    case NotSolvable:
                        GameActivity.this.getBilling().playSound(R.raw.unsolvable, 1f, 1);
                        toast = Toast.makeText(GameActivity.this, getString(R.string.not_solvable), Toast.LENGTH_SHORT);
                        break;
                    case Indeterminate:
                        GameActivity.this.getBilling().playSound(R.raw.unsolvable, 1f, 1);
                        toast = Toast.makeText(GameActivity.this, getString(R.string.maybe_solvable), Toast.LENGTH_SHORT);
                        break;
                }
                if (toast != null) {
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                resumeTimer();
            }
        });
    }

    /**
     * A null position means the tap was not on a usable column. Otherwise a single-cell unpinned
     * "*" placement is recorded in workingRecipe at a cost of actionCosts[4] per cell. In play
     * mode 1 owed words are placed after every tap.
     */
    @Override
    public void onCellTapped(Position pos) {
        if (pos == null) {
            Toast toast = Toast.makeText(this, R.string.select_empty_column, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        } else {
            usedCredits += actionCosts[4];
            Segment select = new Segment(pos, pos);
            recordWord("*",select, false, false);
            gridView.animateWord("*", select);
            updateViews();
            this.getBilling().playSound(R.raw.letterlift,1f,1);
        }
        if (playMode == 1)
            addArcadeWords();
    }

    /**
     * Returns true only when the selected letters form a word with a remaining placement and the
     * board is not yet cleared. Letters matching no remaining placement are rejected, but a
     * dictionary word earns a hidden-word entry in foundWords, once per word.
     */
    @Override
    public boolean isValidMove(Segment segment) {
        boolean foundWordState = false;
        String foundWord = letterGrid.getWord(segment);
        WordState ws = wordUsages.get(foundWord);
        if (ws == null || ws.remaining() == 0) {
            Toast toast;
            if (foundWords.contains(foundWord)) {
                this.getBilling().playSound(R.raw.invalid,1f,1);
                toast = Toast.makeText(this, R.string.already_found, Toast.LENGTH_SHORT);
            } else if (getBilling().getAllWords(this).contains(foundWord)) {
                foundWords.add(foundWord);
                this.getBilling().playSound(R.raw.removeword,1f,1);
                toast = Toast.makeText(this, R.string.hidden_word, Toast.LENGTH_SHORT);
            } else {
                this.getBilling().playSound(R.raw.invalid,1f,1);
                toast = Toast.makeText(this, R.string.word_not_found, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
            if (playMode == 1)
                addArcadeWords();
            foundWordState = false;
        } else {
            // Outside play mode 1 the removal goes on the undo stack, noting whether a pinned
            // placement was still left; in play mode 1 only pinned words score, so a 5-letter word
            // adds 5.
            if (playMode != 1)
                actions.add(actions.size(), new SavedGame(foundWord, segment, ws.pinnedCount() > 0));
            else if (ws.pinnedCount() > 0)
                addScore(foundWord.length());
            ws.place(segment, true);
            // In play mode 1 a fully used word leaves wordUsages and every matching recipe entry,
            // so later saves and solver runs no longer see it.
            if (playMode == 1 && ws.remaining() == 0) {
                wordUsages.remove(foundWord);
                // Remove the found word from workingRecipe
                for (int idx = workingRecipe.size()-1; idx >= 0; idx--) {
                    if (workingRecipe.get(idx).word.equals(foundWord))
                        workingRecipe.remove(idx);
                }
            }
            letterGrid.clearSegment(segment);
            updateViews();
            wordListView.setWordData(false, wordUsages);
            // Check if the game is complete
            if (allWordsFound()) {
                // Clearing an arcade board advances the level and builds a new grid, unless the
                // tick count for the new level is 0, which ends the run.
                if (playMode == 1) {
                    level++;
                    updateLevelDisplay();
                    // Check if next level exists
                    if (getArcadeTickCount() == 0) {
                        stopTimer();
                        this.getBilling().playSound(R.raw.victory,1f,2);
                        openFinishScreen();
                    } else {
                        arcadeTickCount = getArcadeTickCount();
                        generateGrid();
                    }
                } else {
                    stopTimer();
                    this.getBilling().playSound(R.raw.victory,1f,2);
                    openFinishScreen();
                }
            } else {
                if (playMode == 1)
                    addArcadeWords();
                // Check if words are still present
                if (!hasSolvableWords(letterGrid, wordUsages)) {
                    this.getBilling().playSound(R.raw.nowords,1f,2);
                    Toast toast = Toast.makeText(this, getString(R.string.no_more_words), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {
                    this.getBilling().playSound(R.raw.removeword,1f,1);
                }
                foundWordState = true;
            }
        }
        return foundWordState;
    }

    /**
     * Finish dialog's end path: same summary as openFinishScreen plus the arcade score, handed to
     * FinishGameActivity on a cleared task.
     */
    @Override
    public void onFinish(DialogFragment dialog) {
        Bundle gameState = new Bundle();
        gameState.putInt("playMode", playMode);
        gameState.putInt("level", level);
        gameState.putInt("usedLetters", usedCredits);
        gameState.putInt("foundWordsCount", foundWords.size());
        gameState.putLong("elapsed", timer.getElapsed());
        gameState.putLong("seed", seed);
        gameState.putInt("arcadeScore", arcadeScore);
        Intent myIntent = new Intent(GameActivity.this, FinishGameActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        myIntent.putExtra("gameState", gameState);
        startActivity(myIntent);
    }

    /**
     * Shows the pause panel or the board. For each action it shows how many the free credits can
     * buy (coins minus usedCredits, divided by cost; for example 250 over a hint's 200 is 1) next
     * to the remaining uses. The heading shows elapsed time, or in play mode 1 the score with the
     * countdown.
     */
    protected void updateViews() {
        if (paused) {
            wordListView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            if (fakeBottomBar != null)
                fakeBottomBar.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.VISIBLE);
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.button_animate);
            mainMenuButton.startAnimation(bounce);
            restartButton.startAnimation(bounce);
            resumeButton.startAnimation(bounce);
            nextGameButton.startAnimation(bounce);
            settingsButton.startAnimation(bounce);
            helpButton.startAnimation(bounce);
        } else {
            pauseButton.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            if (fakeBottomBar != null)
                fakeBottomBar.setVisibility(View.VISIBLE);
            wordListView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);
        }
        for (int i = 0; i < countViews.length; i++) {
            int letters = this.getBilling().getCoins() - usedCredits;
            int availableUses = actionCosts[i] == 0 ? -1 : letters / actionCosts[i];
            if (countViews[i] != null)
                countViews[i].setText(formatCount(availableUses));
            if (usageViews[i] != null)
                usageViews[i].setText(formatCount(actionUses[i]));
        }
        if (playMode != 1) {
            headingText.setText(DateUtils.formatElapsedTime(timer.getElapsed() / 1000));
        } else {
            headingText.setText(String.format(Locale.getDefault(), getString(R.string.score_value), arcadeScore));
            subHeadingText.setText(Integer.toString(arcadeTickCount) + "s");
        }
    }

    @Override
    public void onPurchaseFinished() {
        super.onPurchaseFinished();
        updateViews();
        // The pending index is cleared before retrying, so a retry that again lacks credits
        // records itself afresh.
        int pendingAction = pendingCreditAction;
        pendingCreditAction = -1;
        // The timer stopped by useAction is restarted only when the game is otherwise running.
        if (!paused && !allWordsFound() && getFinishDialog() == null) {
            resumeTimer();
        }
        if (pendingAction != -1) {
            useAction(pendingAction);
        }
    }

    @Override
    public void onBackPressed() {
        // First back press pauses; a second one, while paused, asks to leave to the main menu,
        // recording a result of 0 for play mode 0 games.
        if (paused) {
            new AlertDialog.Builder(GameActivity.this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.abandon_game)
                    .setCancelable(false)
                    .setPositiveButton(R.string.finish,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (playMode == 0) {
                                        GameActivity.this.getBilling().recordResult(level, seed, 0);
                                    }
                                    Intent myIntent = new Intent(GameActivity.this, MainActivity.class);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(myIntent);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelled, do nothing
                                }
                            }).create().show();

        } else
            pauseGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left-handed layout is used only in landscape and only when that preference is set.
        if (this.getBilling().getIntPref("leftHanded:0") == 0 || this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_game);
        } else {
            setContentView(R.layout.activity_lefthand_game);
        }
        if (this.getBilling().getIntPref("awake:1") == 1)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = (ActionMenuView) findViewById(R.id.gameToolbar);
        toolbar.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.mipmap.ic_more_horiz_white_24dp));
        buttonPanel = (ViewGroup) findViewById(R.id.buttonPanel);
        helpButton = (Button) findViewById(R.id.helpButton);
        settingsButton = (Button) findViewById(R.id.settingsButton);
        mainMenuButton = (Button) findViewById(R.id.mainMenuButton);
        restartButton = (Button) findViewById(R.id.restartGameButton);
        resumeButton = (Button) findViewById(R.id.resumeButton);
        nextGameButton = (Button) findViewById(R.id.nextGameButton);
        pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        fakeBottomBar = findViewById(R.id.fakeBottomBar);
        headingText = (TextView) findViewById(R.id.headingText);
        subHeadingText = (TextView) findViewById(R.id.subHeadingText);
        levelText = (TextView) findViewById(R.id.levelText);
        gridView = (WordGridView) findViewById(R.id.wordGridView);
        gridView.setListener(this);
        wordListView = (WordListView) findViewById(R.id.wordListView);
        // The stopwatch must exist before restoreState, which writes its elapsed time.
        timer = new Stopwatch();
        // A restored activity comes back paused unless the board was already cleared. A fresh
        // start reads the intent: mode 3 draws a new grid, 1 shows the restored board, 2 replays
        // the recipe, and any other value only loads the state.
        if (savedInstanceState != null) {
            // rebuild from savedInstanceState
            Log.i("Game", "Restore State");
            restoreState(savedInstanceState);
            if (!allWordsFound()) {
                paused = true;
                updateViews();
            }
        } else {
            Intent intent = getIntent();
            int intentType = intent.getIntExtra("mode", 0);
            Bundle gameState = intent.getBundleExtra("gameState");
            restoreState(gameState);
            switch (intentType) {
                case 3:
                    startNewGame();
                    break;
                case 1:
                    redrawBoard(true);
                    break;
                case 2:
                    restartGame();
                    break;
                default:
                    Log.i("Game", "Default");
                    break;
            }
        }
        if (playMode == 1) {
            restartButton.setVisibility(View.GONE);
        }
        // Must always draw the toolbar for game
        this.onCreateOptionsMenu(toolbar.getMenu());
    }

    /**
     * Inflates the arcade or normal menu, then binds each item that has an action view to its
     * icon, count and usage views by matching menuIds; clicks on those views pass the clicked
     * view's id to handleMenuAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (playMode == 1)
            getMenuInflater().inflate(R.menu.arcade_game_menu, menu);
        else
            getMenuInflater().inflate(R.menu.normal_game_menu, menu);

        for (int idx = 0; idx < menu.size(); idx++) {
            MenuItem item = menu.getItem(idx);
            View view = item.getActionView();
            if (view != null) {
                for (int uiIndex = 0; uiIndex < menuIds.length; uiIndex++) {
                    if (item.getItemId() == menuIds[uiIndex]) {
                        ((ImageView) view.findViewById(R.id.icon)).setImageResource(menuIcons[uiIndex]);
                        countViews[uiIndex] = (TextView) view.findViewById(R.id.count);
                        usageViews[uiIndex] = (TextView) view.findViewById(R.id.usage);
                    }
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleMenuAction(v.getId());
                    }
                });
            }
        }
        return true;
    }

    public void onMainMenu(View v) {
        onBackPressed();
    }

    public void onNextGame(View v) {
        confirmNewGame(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (!handleMenuAction(item.getItemId()))
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    @Override
    protected void onPause() {
        Log.i("GameActivity","onPause:"+Integer.toString(pendingCreditAction));
        super.onPause();
        // While a credit purchase is pending the game is not paused here; onPurchaseFinished then
        // decides whether to resume the clock.
        if (pendingCreditAction == -1)
            this.pauseGame();
    }

    public void onPauseButton(View v) {
        pauseGame();
    }

    /**
     * Play mode 0 replays for free after confirmation; other modes use the paid replay action.
     */
    public void onRestart(View v) {
        if (playMode == 0)
            confirmNewGame(false);
        else
            useAction(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are not refreshed while the splash is showing.
        if (!isSplashShowing())
            updateViews();
    }

    /**
     * Resume button on the pause panel: redraws the board and restarts music and timer.
     */
    public void onResume(View v) {
        redrawBoard(true);
    }

    @Override
    public void onSaveInstanceState(Bundle gameState) {
        Log.i("Game", "Saving state");
        super.onSaveInstanceState(gameState);

        // gameVersion 1 is what restoreState requires before it reads the serialized collections
        // back.
        gameState.putInt("gameVersion", 1);
        gameState.putInt("playMode", playMode);
        gameState.putInt("level", level);
        gameState.putInt("usedLetters", usedCredits);
        gameState.putInt("arcadeScore", arcadeScore);
        gameState.putLong("elapsed", timer.getElapsed());
        gameState.putInt("pendingCreditAction", pendingCreditAction);
        gameState.putInt("arcadeTickCount", arcadeTickCount);
        gameState.putInt("arcadeWordBacklog", arcadeWordBacklog);
        gameState.putLong("seed", seed);
        gameState.putByteArray("originalRecipe", GameStateManager.serialize(originalRecipe));
        gameState.putByteArray("workingRecipe", GameStateManager.serialize(workingRecipe));
        gameState.putByteArray("actions", GameStateManager.serialize(actions));
        gameState.putByteArray("letterArray", GameStateManager.serialize(letterGrid));
        gameState.putByteArray("usedWords", GameStateManager.serialize(wordUsages));
        gameState.putByteArray("foundWords", GameStateManager.serialize(foundWords));
        gameState.putBoolean("completeFlag", allWordsFound());
        gameState.putIntArray("letterUsage", actionUses);
    }

}
