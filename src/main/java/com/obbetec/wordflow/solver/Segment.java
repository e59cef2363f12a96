/*
 * Describes a straight run of board cells from start to end in the shapes the Grid uses: leftward
 * along a row, down a column, or diagonally downward. isValid, covers and length all read that
 * shape, and equals compares both end positions, which list lookups of segments rely on.
 */
package com.obbetec.wordflow.solver;

import java.io.Serializable;

public class Segment implements Serializable {

    public final Position start;
    public final Position end;

    public Segment() {
        start = new Position();
        end = new Position();
    }

    public Segment(int row1, int col1, int row2, int col2) {
        start = new Position(row1, col1);
        end = new Position(row2, col2);
    }

    public Segment(Segment placement) {
        this.start = new Position(placement.start);
        this.end = new Position(placement.end);
    }

    /**
     * Shares the given positions, whereas the Segment copy constructor copies them.
     */
    public Segment(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    /**
     * A single cell counts too; e.g. (2,5)->(4,3) is valid, two rows down and two columns left.
     */
    public boolean isValid() {
        return ((end.row == start.row) && (end.col == start.col)) ||
                ((end.row == start.row) && (end.col < start.col)) ||
                ((end.row > start.row) && (end.col == start.col)) ||
                ((end.row > start.row) && (Math.abs(end.row - start.row) == Math.abs(end.col - start.col)));
    }

    /**
     * The row range is checked first, then the column by shape; e.g. down-left (2,5)->(4,3) covers
     * (3,4).
     */
    public boolean covers(int row, int col) {
        if (row >= start.row && row <= end.row) {
            if (start.row == end.row) {
                if (col >= end.col && col <= start.col)
                    return true;
            } else if (start.col == end.col) {
                if (start.col == col)
                    return true;
            } else if (end.col > start.col) {
                if (((row - start.row) == (col - start.col)))
                    return true;
            } else {
                if (((row - start.row) == (start.col - col)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Counts cells including both ends: the rows spanned for vertical and diagonal runs, the
     * columns for horizontal ones.
     */
    public int length() {
        return end.row != start.row ? (1 + Math.abs(end.row - start.row)) : (1 + Math.abs(end.col - start.col));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj instanceof Segment == false)
            return false;
        Segment segment2 = (Segment) obj;
        return segment2.start.equals(this.start) && segment2.end.equals(this.end);
    }
}
