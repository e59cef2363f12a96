/*
 * Tracks one word's remaining uses, how many are pinned, and the segments where it sits, with an
 * undo log so a search can place the word and later reverse it. place records a Change for what it
 * consumed, and restore, given the same segment, undoes the latest matching Change. WordSolver
 * calls the two in pairs, undoing the innermost first.
 */
package com.obbetec.wordflow.solver;

import java.io.Serializable;
import java.util.ArrayList;

public class WordState implements Serializable {
    /**
     * Starts at one for the constructor's segment, and addPlacement raises it.
     */
    private int count = 1;
    private int pinned;
    private ArrayList<Change> changes;
    private ArrayList<Segment> placements = new ArrayList<>();

    public WordState(Segment placement, boolean isPinned) {
        placements.add(placement);
        changes = new ArrayList<>();
        pinned = isPinned ? 1 : 0;
    }

    ArrayList<Segment> getPlacements() {
        return placements;
    }

    /**
     * The removed segment is appended, so the list order may differ from before place.
     */
    public void restore(Segment position) {
        count++;
        for (int i = changes.size() - 1; i >= 0; i--) {
            Change change = changes.get(i);
            if (!change.placed.equals(position))
                continue;

            if (change.wasPinned)
                pinned++;
            if (change.replaced != null)
                placements.add(change.replaced);

            changes.remove(i);
            break;
        }
    }

    public void addPlacement(Segment position, boolean isPinned) {
        if (isPinned)
            pinned++;
        count++;
        placements.add(position);
    }

    public int remaining() {
        return count;
    }

    /**
     * Tries an exact match first, then the first segment spanning the same start and end rows.
     * count drops even when neither is found, and the method then returns false.
     */
    public boolean place(Segment placement, boolean usePinned) {
        count--;
        boolean wasPinned = false;
        if (usePinned && pinned > 0) {
            wasPinned = true;
            pinned--;
        }

        if (!placements.remove(placement)) {
            for (int i = 0; i < placements.size(); i++) {
                Segment entry = placements.get(i);
                if (entry.start.row == placement.start.row && entry.end.row == placement.end.row) {
                    // Stores the removed entry, not the argument, so restore puts back exactly
                    // what was taken.
                    changes.add(new Change(placement, entry, wasPinned));
                    placements.remove(i);
                    return true;
                }
            }
            changes.add(new Change(placement, null, wasPinned));
            return false;
        }

        changes.add(new Change(placement, placement, wasPinned));
        return true;
    }

    public int pinnedCount() {
        return pinned;
    }

    public int changeCount() {
        return changes.size();
    }

    private class Change implements Serializable {
        final Segment placed;
        final Segment replaced;
        final boolean wasPinned;

        Change(Segment placed, Segment replaced, boolean wasPinned) {
            this.placed = placed;
            this.replaced = replaced;
            this.wasPinned = wasPinned;
        }
    }

}
