/*
 * Checks how a word's state gives out its placements and pinned count on place and takes them back
 * on restore.
 */
package com.obbetec.wordflow.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordStateTest {
    private final Segment first = new Segment(0, 2, 0, 0);
    private final Segment second = new Segment(3, 2, 3, 0);

    @Test
    public void placeTakesACopyAndItsPinAndRestoreGivesThemBack() {
        WordState state = new WordState(first, true);
        state.addPlacement(second, false);
        assertEquals(2, state.remaining());
        assertEquals(1, state.pinnedCount());

        // Placing at a listed segment takes it out of the list, and with it the pin it carried.
        assertTrue(state.place(first, true));
        assertEquals(1, state.remaining());
        assertEquals(0, state.pinnedCount());
        assertFalse(state.getPlacements().contains(first));

        assertTrue(state.place(second, true));
        // second was not pinned, so the count stays 0.
        assertEquals(0, state.pinnedCount());

        // Restoring in reverse order brings back both placements and the one pin, with no changes
        // left counted.
        state.restore(second);
        state.restore(first);
        assertEquals(2, state.remaining());
        assertEquals(1, state.pinnedCount());
        assertTrue(state.getPlacements().contains(first) && state.getPlacements().contains(second));
        assertEquals(0, state.changeCount());
    }

    @Test
    public void placeElsewhereOnTheSameRowsTakesThatPlacement() {
        WordState state = new WordState(first, true);
        Segment moved = new Segment(0, 3, 0, 1);
        // moved lies on first's row, one column over, and takes first's place.
        assertTrue(state.place(moved, true));
        assertTrue(state.getPlacements().isEmpty());
        state.restore(moved);
        // restore puts back first itself, not moved.
        assertEquals(first, state.getPlacements().get(0));

        // A segment on another row takes nothing: place returns false, yet remaining drops to 0
        // and the pin stays.
        assertFalse(state.place(second, false));
        assertEquals(0, state.remaining());
        assertEquals(1, state.pinnedCount());
    }
}
