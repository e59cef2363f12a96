/*
 * Checks Segment, given as start row, start column, end row and end column: which shapes are
 * valid, which cells each covers and how many.
 */
package com.obbetec.wordflow.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SegmentTest {
    @Test
    public void validShapesRunLeftAlongARowDownOrDiagonallyDown() {
        assertTrue(new Segment(2, 2, 2, 2).isValid());
        assertTrue(new Segment(2, 4, 2, 1).isValid());
        assertTrue(new Segment(0, 1, 3, 1).isValid());
        assertTrue(new Segment(0, 0, 2, 2).isValid());
        assertTrue(new Segment(0, 3, 2, 1).isValid());
        // Rightward, upward, and steps that differ in rows and columns are all rejected.
        assertFalse(new Segment(2, 1, 2, 4).isValid());
        assertFalse(new Segment(3, 1, 0, 1).isValid());
        assertFalse(new Segment(0, 0, 2, 1).isValid());
    }

    @Test
    public void coversTheCellsOfEachShape() {
        assertTrue(new Segment(2, 4, 2, 1).covers(2, 3));
        assertFalse(new Segment(2, 4, 2, 1).covers(2, 0));
        assertTrue(new Segment(0, 1, 3, 1).covers(2, 1));
        assertFalse(new Segment(0, 1, 3, 1).covers(4, 1));
        assertTrue(new Segment(0, 0, 2, 2).covers(1, 1));
        assertFalse(new Segment(0, 0, 2, 2).covers(1, 0));
        assertTrue(new Segment(0, 3, 2, 1).covers(1, 2));
        // The left-running diagonal from (0,3) to (2,1) passes through (1,2), not (1,3).
        assertFalse(new Segment(0, 3, 2, 1).covers(1, 3));
    }

    @Test
    public void lengthCountsCells() {
        assertEquals(1, new Segment(2, 2, 2, 2).length());
        assertEquals(3, new Segment(2, 5, 2, 3).length());
        assertEquals(4, new Segment(0, 1, 3, 1).length());
        // Length is the larger span plus one: columns 5 to 3 give 3, and rows 0 to 3 give 4.
        assertEquals(3, new Segment(0, 3, 2, 1).length());
    }
}
