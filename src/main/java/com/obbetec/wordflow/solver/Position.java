/*
 * Holds a fixed row and column on the board; the no-argument constructor gives (-1, -1), which
 * isInvalid reports, and equals compares both coordinates.
 */
package com.obbetec.wordflow.solver;

import java.io.Serializable;

public class Position implements Serializable {
    public final int row, col;

    public Position() {
        row = -1;
        col = -1;
    }

    public Position(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Position(Position position) {
        this.row = position.row;
        this.col = position.col;
    }

    public boolean isInvalid() {
        return row < 0 || col < 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj instanceof Position == false)
            return false;
        Position pair2 = (Position) obj;
        return (pair2.row == this.row) && pair2.col == this.col;
    }
}
