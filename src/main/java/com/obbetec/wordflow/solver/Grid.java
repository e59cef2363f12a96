/*
 * Models a square letter board where each row keeps its letters packed from column 0 with blank
 * cells after them, so removing a letter shifts the rest of its row left and inserting one shifts
 * it right. Words are located as Segments: horizontal words read right to left, while vertical and
 * diagonal words read downward. findPlacements and canFit search the board for a word, and
 * canPlace checks whether a target segment can take one. clearSegment and writeWord remove and
 * reinsert a word's letters, and for the same word and segment each undoes the other.
 */
package com.obbetec.wordflow.solver;

import java.io.Serializable;
import java.util.ArrayList;

public class Grid implements Serializable {
    /**
     * Methods treat the first EMPTY in a row as the end of that row's letters.
     */
    private static char EMPTY = ' ';
    /**
     * Indexed [row][col]; every method uses cells.length as both the row count and the row width,
     * so the board is taken to be square.
     */
    private char[][] cells;

    /**
     * Creates a squares-by-squares board with every cell blank.
     */
    public Grid(int squares) {
        cells = new char[squares][squares];
        for (char[] row : cells)
            for (int i = 0; i < squares; i++)
                row[i] = Grid.EMPTY;
    }

    /**
     * Builds new arrays, so changing the copy leaves the source grid untouched.
     */
    public Grid(Grid grid) {
        cells = new char[grid.cells.length][grid.cells.length];
        for (int i1 = 0; i1 < grid.cells.length; i1++)
            for (int i2 = 0; i2 < grid.cells.length; i2++)
                cells[i1][i2] = grid.cells[i1][i2];
    }

    /**
     * Keeps the given array itself, so changes made through this Grid also appear in the caller's
     * array.
     */
    public Grid(char[][] grid) {
        this.cells = grid;
    }

    /**
     * Gives the step from a toward b: 1 if b is larger, -1 if smaller, 0 if equal; e.g. compare(4,
     * 2) is -1, the column step of a horizontal segment.
     */
    private static int compare(int a, int b) {
        return a == b ? 0 : (b > a) ? 1 : -1;
    }

    /**
     * Shifts the row right by one from col, dropping its last cell, then writes ch; at the last
     * column nothing is shifted.
     */
    private void insertLetter(int row, int col, char ch) {
        if (col < cells.length - 1)
            System.arraycopy(cells[row], col, cells[row], col + 1, (cells.length - 1 - col));
        cells[row][col] = ch;
    }

    /**
     * Walks text.length cells from (row1, col1), stepping one cell toward (row2, col2) on each
     * axis, and fails at the first mismatch; the end point only sets the direction, so callers
     * give one that lies text.length - 1 cells away.
     */
    private boolean matchesAt(int row1, int col1, int row2, int col2, char[] text) {
        int dr = compare(row1, row2);
        int dc = compare(col1, col2);
        for (char ch : text) {
            if (cells[row1][col1] != ch)
                return false;
            row1 += dr;
            col1 += dc;
        }
        return true;
    }

    private void addPlacement(int row1, int col1, int row2, int col2, ArrayList<Segment> placements) {
        placements.add(new Segment(row1, col1, row2, col2));
    }

    /**
     * Adds each segment starting at (row, col) whose cells spell text, trying down-right, down,
     * down-left and leftward, and skipping any direction that would leave the board. A given
     * exception has already been listed by findPlacements, so the segment equal to it is not added
     * again. Its shape also limits the directions: a horizontal exception allows only leftward,
     * and any other shape allows only the three downward ones.
     */
    private void collectPlacements(int row, int col, char[] text, Segment exception, ArrayList<Segment> placements) {
        int length = text.length;
        // A one-letter word has only the single-cell segment.
        if (length == 1) {
            if (exception != null && col == exception.start.col)
                return;
            addPlacement(row, col, row, col, placements);
            return;
        }
        // End column of a leftward or down-left segment; e.g. length 3 at column 4 gives 2, and a
        // negative value means there is no room.
        int offset = col - length + 1;
        if (exception == null || exception.start.row != exception.end.row) {
            int row2 = row + length - 1;
            int col2 = col + length - 1;
            if (row2 < cells.length && col2 < cells.length) {
                if (exception == null || col != exception.start.col || col2 != exception.end.col)
                    if (matchesAt(row, col, row2, col2, text)) {
                        addPlacement(row, col, row2, col2, placements);
                    }
            }
            if (row2 < cells.length) {
                if (exception == null || col != exception.start.col || col != exception.end.col)
                    if (matchesAt(row, col, row2, col, text)) {
                        addPlacement(row, col, row2, col, placements);
                    }
            }
            if (row2 < cells.length && offset >= 0) {
                if (exception == null || col != exception.start.col || offset != exception.end.col)
                    if (matchesAt(row, col, row2, offset, text)) {
                        addPlacement(row, col, row2, offset, placements);
                    }
            }
        }
        if ((exception == null || exception.start.row == exception.end.row) && offset >= 0) {
            if (exception == null || col != exception.start.col || offset != exception.end.col) {
                if (matchesAt(row, col, row, offset, text))
                    addPlacement(row, col, row, offset, placements);
            }
        }
    }

    /**
     * Reads the row right to left and matches text's letters in order, so they need not be
     * adjacent; e.g. for size 5, row "TXAC " holds "CAT", with C at column 3, A at 2 and T at 0.
     */
    private boolean rowContainsLetters(char[] text, int row) {
        int remaining = text.length;
        int col = cells.length - 1;
        outer:
        for (char ch : text) {
            for (; col >= 0; col--) {
                if (cells[row][col] == ch) {
                    remaining--;
                    // Steps past the matched cell, because continue outer skips the inner loop's
                    // own decrement and the next letter resumes from col.
                    col--;
                    continue outer;
                }
            }
        }
        return remaining == 0;
    }

    private boolean inBounds(Position position) {
        return !position.isInvalid() && position.row < cells.length && position.col < cells.length;
    }

    /**
     * For each letter text[i], checks that row + i holds it anywhere before that row's first
     * blank; the columns need not line up. Callers keep row + text.length - 1 inside the board.
     */
    private boolean fitsVertical(char[] text, int row) {
        for (char ch : text) {
            boolean found = false;
            for (int col = 0; col < cells.length; col++) {
                char cell = cells[row][col];
                if (cell == EMPTY)
                    break;
                if (cell == ch) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
            row++;
        }
        return true;
    }

    /**
     * Shifts the row tail left over col and blanks the last cell, so the letters stay packed.
     */
    private void removeLetter(int row, int col) {
        System.arraycopy(cells[row], col + 1, cells[row], col, cells.length - 1 - col);
        cells[row][cells.length - 1] = Grid.EMPTY;
    }


    /**
     * True only when every cell along the segment holds a letter, because readLetters returns ""
     * once it reaches a blank.
     */
    public boolean isFilled(Segment placement) {
        return placement.isValid() && inBounds(placement.start) && inBounds(placement.end) &&
                (readLetters(placement).length() == placement.length());
    }

    /**
     * A position off the board reads as EMPTY instead of throwing.
     */
    public char charAt(Position position) {
        return !inBounds(position) ? Grid.EMPTY : cells[position.row][position.col];
    }


    public int size() {
        return cells.length;
    }


    /**
     * The index of the first blank equals the row's letter count: size() for a full row and -1 for
     * a row off the board.
     */
    public int firstEmptyInRow(int row) {
        int col;
        if (row < 0 || row >= cells.length) {
            col = -1;
        } else {
            for (col = 0; col < cells.length && cells[row][col] != Grid.EMPTY; col++)
                ;
        }
        return col;
    }

    /**
     * Without an exception, scans the letters of every row for cells equal to the word's first
     * letter. With one, it scans only the exception's start row and lists the exception first if
     * it still spells the word.
     */
    public ArrayList<Segment> findPlacements(String word, Segment exception) {
        ArrayList<Segment> placements = new ArrayList<>(4);
        char[] chars = word.toCharArray();
        int end = chars.length - 1;
        int last = cells.length - word.length();
        char ch = chars[0];
        int row = (exception != null) ? exception.start.row : 0;
        int maxRow = (exception != null) ? exception.start.row + 1 : cells.length;
        if (exception != null && matchesAt(exception.start.row, exception.start.col, exception.end.row, exception.end.col, chars)) {
            placements.add(exception);
        }
        for (; row < maxRow; row++) {
            for (int col = 0; col < cells.length; col++) {
                char ch1 = cells[row][col];
                if (ch1 == Grid.EMPTY)
                    break;

                if (ch1 == ch) {
                    // Skips starts with room neither leftward (col >= end) nor downward (row <=
                    // last); e.g. with size 5 and length 3, a start at row 3, column 1 is skipped.
                    if (col >= end || row <= last)
                        collectPlacements(row, col, chars, exception, placements);
                }
            }
        }
        return placements;
    }


    /**
     * A quick pruning test: true if the word's letters appear in order along some row or down
     * consecutive rows, without requiring the letters to be adjacent.
     */
    public boolean canFit(String word) {
        char[] text = word.toCharArray();
        // Last start row for the downward test; e.g. size 5 and length 3 give rows 0 to 2.
        int slide = size() - text.length;
        if (text.length == 1)
            return true;
        for (int row = 0; row < size(); row++) {
            if (rowContainsLetters(text, row))
                return true;
            if (row <= slide)
                if (fitsVertical(text, row))
                    return true;
        }
        return false;
    }


    public String getWord(Segment placement) {
        return (placement.isValid() && inBounds(placement.start) && inBounds(placement.end)) ? readLetters(placement) : "";
    }


    /**
     * Inserts the letters and shifts existing ones aside rather than overwriting them.
     */
    public void writeWord(String word, Segment placement) {
        int dRow = compare(placement.start.row, placement.end.row);
        int dCol = compare(placement.start.col, placement.end.col);
        char[] ch = word.toCharArray();
        if (placement.end.row == placement.start.row) {
            // Horizontal words run right to left.
            if ((size() - placement.end.col - ch.length) > 0)
                System.arraycopy(cells[placement.start.row], placement.end.col, cells[placement.start.row],
                        placement.end.col + ch.length, (size() - placement.end.col - word.length()));
            // ch[0] lands at start.col.
            for (int i = placement.start.col; i >= placement.end.col; i--)
                cells[placement.start.row][i] = ch[placement.start.col - i];
        } else {
            // Each letter goes into its own row, shifting that row's later letters right.
            int row = placement.start.row, col = placement.start.col;
            for (Character c : word.toCharArray()) {
                insertLetter(row, col, c);
                row += dRow;
                col += dCol;
            }
        }
    }


    /**
     * Checks that writeWord could insert along placement and keep every row packed.
     */
    public boolean canPlace(Segment placement) {
        if (!placement.isValid() || !inBounds(placement.start) || !inBounds(placement.end))
            return false;
        if (placement.start.row != placement.end.row) {
            int row = placement.start.row, col = placement.start.col;
            int dRow = compare(placement.start.row, placement.end.row);
            int dCol = compare(placement.start.col, placement.end.col);
            for (; ; ) {
                int column = firstEmptyInRow(row);
                // A full row has no room to shift, and a column past the first blank would leave a
                // gap.
                if (column == cells.length || column < col)
                    return false;
                if (row == placement.end.row && col == placement.end.col)
                    break;
                row += dRow;
                col += dCol;
            }
        } else {
            int column = firstEmptyInRow(placement.start.row);
            // The row needs room for every letter, and end.col, the leftmost cell, must not lie
            // past its letters; e.g. size 5 with "AB   ": (0,3)->(0,2) passes, as 2 + 2 <= 5 and 2
            // >= 2.
            if (((column + placement.length()) > cells.length) || (column < placement.end.col))
                return false;
        }
        return true;
    }


    /**
     * Each removal closes its gap; horizontally, removals go from start.col leftward, e.g.
     * clearing (0,1)->(0,0) from "YXAB " gives "YAB  " and then "AB   ", which writeWord of "XY"
     * reverses.
     */
    public void clearSegment(Segment placement) {
        int row = placement.start.row, col = placement.start.col;
        int dRow = compare(placement.start.row, placement.end.row);
        int dCol = compare(placement.start.col, placement.end.col);
        for (; ; ) {
            removeLetter(row, col);
            if (row == placement.end.row && col == placement.end.col)
                break;
            row += dRow;
            col += dCol;
        }
    }


    /**
     * Collects letters from start toward end and gives "" if a blank comes first; the walk relies
     * on the segment being valid and on the board, as isFilled and getWord check first.
     */
    private String readLetters(Segment placement) {
        int row = placement.start.row, col = placement.start.col;
        int dRow = compare(placement.start.row, placement.end.row);
        int dCol = compare(placement.start.col, placement.end.col);
        char[] ch = new char[placement.length()];
        for (int i = 0; (cells[row][col] != Grid.EMPTY); row += dRow, col += dCol, i++) {
            ch[i] = cells[row][col];
            if (row == placement.end.row && col == placement.end.col)
                return new String(ch);
        }
        return "";
    }
}
