/*
 * Runs the word solver on small boards. solve turns the placed words into a word-to-state map,
 * merging repeats of a word into one state, keeps them in order as the recipe, and records the
 * result and hint the solver reports.
 */
package com.obbetec.wordflow.solver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WordSolverTest {
    private WordSolver.SolveResult result;
    private SavedGame solution;

    private void solve(Grid grid, SavedGame... placed) {
        HashMap<String, WordState> words = new HashMap<>();
        ArrayList<SavedGame> recipe = new ArrayList<>();
        for (SavedGame saved : placed) {
            recipe.add(saved);
            if (words.containsKey(saved.word)) {
                words.get(saved.word).addPlacement(saved.segment, saved.pinned);
            } else {
                words.put(saved.word, new WordState(saved.segment, saved.pinned));
            }
        }
        // run is called on the test thread, and the assertions read the two fields straight after
        // it.
        new WordSolver((r, s) -> {
            result = r;
            solution = s;
        }, grid, words, recipe).run();
    }

    @Test
    public void boardBuiltFromItsWordsIsSolvableAndTheHintIsAWinningFirstMove() {
        Grid grid = new Grid(4);
        Segment cat = new Segment(0, 2, 0, 0);
        Segment ox = new Segment(1, 1, 1, 0);
        grid.writeWord("CAT", cat);
        grid.writeWord("OX", ox);
        solve(grid, new SavedGame("CAT", cat, true), new SavedGame("OX", ox, true));
        assertEquals(WordSolver.SolveResult.Solvable, result);
        // The hint is OX, at the very segment it was written to.
        assertEquals("OX", solution.word);
        assertEquals(ox, solution.segment);
    }

    @Test
    public void wordWhoseLettersAreGoneIsNotSolvable() {
        Grid grid = new Grid(4);
        Segment cat = new Segment(0, 2, 0, 0);
        grid.writeWord("CAT", cat);
        // DOG is in the recipe, but none of its letters were ever written to the grid.
        solve(grid, new SavedGame("CAT", cat, true), new SavedGame("DOG", new Segment(1, 2, 1, 0), true));
        assertEquals(WordSolver.SolveResult.NotSolvable, result);
    }
}
