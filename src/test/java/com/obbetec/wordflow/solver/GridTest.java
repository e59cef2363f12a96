/*
 * Checks the letter grid: finding words on it, where new words may be inserted, that writing and
 * clearing a word undo each other, and which words fit.
 */
package com.obbetec.wordflow.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class GridTest {
    /** Rows are packed from column 0; a row reads right to left. */
    private static Grid board() {
        return new Grid(new char[][] {
                "TAC ".toCharArray(),
                "DXYZ".toCharArray(),
                "OQRS".toCharArray(),
                "GUVW".toCharArray()});
    }

    @Test
    public void findsPlacementsInEachDirection() {
        Grid grid = board();
        // CAT reads right to left along row 0, DOG down column 0, XRW down the diagonal to the
        // right and ZRU down the one to the left. TAC, read left to right, is not found.
        assertEquals(Collections.singletonList(new Segment(0, 2, 0, 0)), grid.findPlacements("CAT", null));
        assertEquals(Collections.singletonList(new Segment(1, 0, 3, 0)), grid.findPlacements("DOG", null));
        assertEquals(Collections.singletonList(new Segment(1, 1, 3, 3)), grid.findPlacements("XRW", null));
        assertEquals(Collections.singletonList(new Segment(1, 3, 3, 1)), grid.findPlacements("ZRU", null));
        assertTrue(grid.findPlacements("TAC", null).isEmpty());
    }

    @Test
    public void canPlaceOnlyWhereRowsStayPackedAndNoLetterIsLost() {
        Grid grid = board();
        // Row 0 holds 3 letters, so one letter at column 3 extends it. Two letters at columns 3 to
        // 2 would push C past the fourth column, and inserting into full row 1 would push Z out.
        assertTrue(grid.canPlace(new Segment(0, 3, 0, 3)));
        assertFalse(grid.canPlace(new Segment(0, 3, 0, 2)));
        assertFalse(grid.canPlace(new Segment(0, 0, 1, 0)));
        // On an empty grid, column 2 would leave a gap; columns 0 to 1 run rightward, a shape
        // Segment rejects.
        assertFalse(new Grid(4).canPlace(new Segment(0, 2, 0, 2)));
        assertFalse(grid.canPlace(new Segment(0, 0, 0, 1)));
    }

    @Test
    public void writeWordAndClearSegmentUndoEachOther() {
        Grid grid = new Grid(4);
        grid.writeWord("CAT", new Segment(0, 2, 0, 0));
        grid.writeWord("ON", new Segment(1, 0, 2, 0));
        Segment down = new Segment(0, 0, 1, 0);
        grid.writeWord("BE", down);
        // BE goes down column 0, shifting CAT right in row 0 and O right in row 1.
        assertEquals("BTAC", new String(new char[] {grid.charAt(new Position(0, 0)), grid.charAt(new Position(0, 1)),
                grid.charAt(new Position(0, 2)), grid.charAt(new Position(0, 3))}));
        assertEquals("BE", grid.getWord(down));
        grid.clearSegment(down);
        assertEquals("CAT", grid.getWord(new Segment(0, 2, 0, 0)));
        assertEquals("ON", grid.getWord(new Segment(1, 0, 2, 0)));
        // Clearing shifts the letters back, leaving 3 in row 0 and 1 in row 1.
        assertEquals(3, grid.firstEmptyInRow(0));
        assertEquals(1, grid.firstEmptyInRow(1));
    }

    @Test
    public void canFitNeedsTheLettersInARowOrDownSuccessiveRows() {
        Grid grid = board();
        assertTrue(grid.canFit("CAT"));
        // XQV sits at columns 1, 1 and 2, not in one line, yet fits: one letter per successive row
        // is enough. K and KIT are not on the board, and only the single letter fits.
        assertTrue(grid.canFit("XQV"));
        assertTrue(grid.canFit("K"));
        assertFalse(grid.canFit("KIT"));
        assertFalse(grid.canFit("TAC"));
    }
}
