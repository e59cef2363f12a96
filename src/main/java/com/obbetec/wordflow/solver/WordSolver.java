package com.obbetec.wordflow.solver;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Backtracking search over the saved placements, run on its own thread. The result and the first
 * word of a winning line go to the callback.
 */
public class WordSolver implements Runnable {
    private HashMap<String, WordState> words;
    private ArrayList<SavedGame> placements;
    private Grid grid;
    private Callback callback;

    public WordSolver(Callback callback, Grid grid, HashMap<String, WordState> words, ArrayList<SavedGame> placements) {
        this.callback = callback;
        this.words = words;
        this.placements = placements;
        this.grid = grid;
    }

    /**
     * count is the total of remaining() over all words. solution is filled only at the top
     * level, because recursive calls pass null, so it ends up holding the first move of a winning
     * line.
     */
    private static SolveResult solve(long startTime, ArrayList<SavedGame> placements, Grid grid, HashMap<String, WordState> words, int count, SavedGame solution) {
        int pinned = 0;
        for (WordState wordState: words.values())
            pinned += wordState.pinnedCount();

        // The search succeeds once every pinned count has been used up by place(..., true).
        if (pinned == 0)
            return SolveResult.Solvable;

        // Give up after two seconds of searching.
        if (Thread.currentThread().isInterrupted() || System.currentTimeMillis() > startTime + 2000)
            return SolveResult.Indeterminate;

        // Cheap pruning: if a word still left can't fit anywhere, this branch is a dead end.
        if (!canFillRemaining(grid, words))
            return SolveResult.NotSolvable;

        Log.i("Solver","Doing quick solve, words left:" + Integer.toString(count));
        // Set when a deeper search gave up (time out or interrupt), so a failure is not final.
        boolean indeterminate = false;
        // Newest placements are tried first.
        for (int i = placements.size() - 1; i >= 0; i--) {
            SavedGame savedPlacement = placements.get(i);
            if (savedPlacement.segment == null)
                continue;
            WordState wordState = words.get(savedPlacement.word);
            if (wordState == null)
                continue;
            if (wordState.remaining() <= 0)
                continue;
            // With five or more words left, a word is tried only if its saved segment is still among
            // its placements, and then only at that same segment (the exception passed below).
            if (count >= 5 && !wordState.getPlacements().contains(savedPlacement.segment))
                continue;
            Log.i("Solver","Doing quick solve, word:" + savedPlacement.word);
            Segment savedPosition = savedPlacement.segment;
            SolveResult result = SolveResult.NotSolvable;
            count--;
            wordState.place(savedPlacement.segment,true);
            // Nulling the segment hides this entry from deeper calls, so a word isn't taken twice.
            // It is restored below.
            savedPlacement.segment = null;
            for (Segment segment: grid.findPlacements(savedPlacement.word,count < 5 ? null : savedPosition)) {
                Log.i("Solver","Doing quick solve, found word:" + savedPlacement.word);
                // Remove the word, search, then write it back so the grid is unchanged for the
                // next candidate.
                grid.clearSegment(segment);
                result = solve(startTime, placements, grid, words, count, null);
                if (result == SolveResult.Indeterminate)
                    indeterminate = true;
                grid.writeWord(savedPlacement.word, segment);
                if (result == SolveResult.Solvable) {
                    if (solution != null) {
                        solution.segment = segment;
                        solution.word = savedPlacement.word;
                    }
                    break;
                }
            }
            // Undo place() and count-- so sibling branches see the same state.
            savedPlacement.segment = savedPosition;
            wordState.restore(savedPlacement.segment);
            count++;
            if (result == SolveResult.Solvable)
                return result;
        }
        // With fewer than five words left every placement was tried, so a failure is final unless
        // a deeper search gave up.
        return count < 5 && !indeterminate ? SolveResult.NotSolvable : SolveResult.Indeterminate;
    }

    private static boolean canFillRemaining(Grid grid, HashMap<String, WordState> words) {
        for (Map.Entry<String, WordState> entry: words.entrySet()) {
            if (entry.getValue().remaining() <= 0)
                continue;
            if (!grid.canFit(entry.getKey()))
                return false;
        }
        return true;
    }


    @Override
    public void run() {
        SavedGame solution = new SavedGame();
        int count = 0;
        for (Map.Entry<String, WordState> entry: words.entrySet())
            count += entry.getValue().remaining();
        // The two-second budget starts here and covers the whole recursion.
        SolveResult result = WordSolver.solve(System.currentTimeMillis(), placements, grid, words, count, solution);
        // An interrupted search reports nothing.
        if (callback != null && !Thread.currentThread().isInterrupted())
            callback.onSolved(result, solution);
    }


    public interface Callback {
        void onSolved(SolveResult result, SavedGame state);
    }

    public enum SolveResult {
        NotSolvable, Indeterminate, Solvable
    }
}
