/*
 * Draws a grid of letters, turns a finger drag across cells into a straight segment selection, and
 * animates both a new grid dropping in and a word being removed or restored. setGameState supplies
 * the grid and its size, and layoutGrid turns the view size into cell sizes. onTouchEvent maps
 * touches to cells through cellAt and asks the GridListener whether the dragged word exists and
 * whether it may be played. onDraw advances any animation by wall-clock time and calls invalidate
 * until the animation ends. In this view a Position's row field is the horizontal index and its
 * col field is the height counted from the bottom.
 */
package com.obbetec.wordflow.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.Grid;
import com.obbetec.wordflow.solver.Position;
import com.obbetec.wordflow.solver.Segment;
import com.obbetec.wordflow.solver.WordState;

import java.util.ArrayList;

public class WordGridView extends View {


    /**
     * True while a word is being restored: the offset runs negative, the word's letters grow, and
     * the cells the word covers are left undrawn.
     */
    private boolean animReversed;

    /**
     * A segment that stays highlighted in one of the highlightColors until clearFlashes runs.
     */
    private class Flash {
        Segment move;
        int colorIndex;

        Flash(Segment m, int i) {
            move = m;
            colorIndex = i;
        }
    }

    // Dimensions of grid
    private int columns;
    private int rows;

    // Layout
    private int boardLeft;
    private int boardWidth;
    private int boardHeight;
    private int boardTop;
    private int paddingRight;
    private int paddingBottom;
    private int cellWidth;
    private int cellHeight;

    // Internal state
    private boolean animating = false;
    /**
     * Current animation displacement in pixels or range units. It eases to 0 as the animation
     * ends, and highlights are drawn only once it is 0.
     */
    private float animOffset;
    /**
     * Scale used for word animations. cellOffset divides by it, and its half sets the stagger
     * window.
     */
    private float animRange = 1000;
    /**
     * -1 means the clock starts at the next onDraw, so the animation measures time from its first
     * frame.
     */
    private long animStartTime;
    private Segment animMove;
    private String animWord;
    private boolean touchEnabled;
    /**
     * Set by scheduleClear. The next touch event is reported as a cell tap instead of starting a
     * selection.
     */
    private boolean selectPending;
    private TextPaint textPaint;
    private float textHeight;
    private int[] highlightColors = new int[3];
    private Paint linePaint;
    private Segment selection;
    /**
     * 0 or 1, used as an index into highlightColors: 1 when findWord reports the word with
     * remaining above 0, otherwise 0.
     */
    private int selectionState;
    private ArrayList<Flash> flashes;

    // External data
    private Grid letterGrid;

    private boolean hapticEnabled;

    private GridListener listener;

    /**
     * Consulted during touches: findWord colours the live selection, isValidMove decides whether a
     * released selection is played, and onCellTapped receives the tap that follows scheduleClear.
     */
    interface GridListener {
        boolean isValidMove(Segment move);

        void onCellTapped(Position p);

        WordState findWord(String word);
    }

    /**
     * Returns vertical offset of a cell's text based on current selection/animation state
     */
    private float cellOffset(int col, int row) {
        // Positive values lift the letter, because drawLetter subtracts this offset from its y
        // position.
        float offset = 0f;
        if (animMove != null) {
            // Only columns from animMove.start.row to animMove.end.row are affected.
            if ((col >= animMove.start.row && col <= animMove.end.row)) {
                if (animMove.start.row == animMove.end.row) { // Vertical word
                    if (row >= animMove.end.col) {
                        // Every cell at or above the word's lower end moves by the word's height
                        // scaled by progress. For a word three cells tall with animOffset at 500
                        // of 1000, the offset is 1.5 cells.
                        offset = cellHeight * (animMove.start.col - animMove.end.col + 1) * (animOffset / animRange);
                    }
                } else if (animMove.start.col == animMove.end.col ? row >= animMove.start.col
                        : animMove.start.col < animMove.end.col ? row >= animMove.start.col + (col - animMove.start.row)
                        : row >= animMove.start.col - (col - animMove.start.row)) { // At or above the word in this column
                    // Staggers the columns by distance from the word's last column. With h=3 and
                    // half=500, the last column (i=1) moves between offsets 166.7 and 666.7, and
                    // the first column (i=3) moves between 500 and 1000; outside these windows the
                    // offset is 0 or a full cellHeight. A negative animOffset, as in a restore,
                    // always falls below start and gives 0.
                    float h = animMove.end.row - animMove.start.row + 1;
                    float i = animMove.end.row - col + 1;
                    float half = animRange / 2f;
                    float breakoff = half / h * i + half;
                    if (animOffset > breakoff) {
                        offset = cellHeight;
                    } else {
                        float start = breakoff - half;
                        if (animOffset < start) {
                            offset = 0;
                        } else {
                            offset = (animOffset - start) / half * cellHeight;
                        }
                    }
                }
            }
        } else {
            // Grid drop-in: upper rows and right-hand columns start higher. With rows=5 and
            // columns=5, row 4 keeps the full offset and row 0 keeps 0.8 of it; after that, column
            // 0 loses half and column 4 loses a tenth.
            offset = animOffset * ((row + 1f) / rows * 0.25f + 0.75f);
            offset -= 0.5f * offset * (columns - col) / columns;
        }
        return offset;
     }

    /**
     * Returns center of cell at given position
     */
    private PointF cellCenter(Position p) {
        // Heights (p.col) are flipped for drawing: with rows=5, cellHeight=100 and boardTop=0,
        // height 0 is centred at y=450 and height 4 at y=50.
        float x = boardLeft + cellWidth *p.row + cellWidth/2;
        // Integer halving of cellHeight and cellWidth drops any odd pixel.
        float y = boardTop + cellHeight*(rows-p.col) - cellHeight/2;
        return new PointF(x, y);
    }

    private Position cellAt(float x, float y) {
        // Converts screen y into a height from the bottom: with rows=5, cellHeight=100 and
        // boardTop=0, y=450 gives row 0. Results outside the grid are clamped to the nearest edge
        // cell.
        int col = (int) Math.floor((x - boardLeft)/cellWidth);
        int row = rows-(int) Math.floor((y - boardTop)/cellHeight)-1;
        if (col >= columns) {
            col = columns - 1;
        } else if (col < 0) {
            col = 0;
        }
        if (row >= rows) {
            row = rows-1;
        } else if (row < 0) {
            row = 0;
        }
        // Needs a non-null selection, which initView guarantees through clearSelection.
        if (selection.end.isInvalid()) {
            return new Position(col, row);
        } else {
            PointF center = cellCenter(selection.end);
            // Stays on the current end cell while the touch is within 0.8 of a cell width from its
            // centre, so small wobbles during a drag do not flip the selection to a neighbour.
            if (Math.sqrt(Math.pow(center.x - x, 2) + Math.pow(center.y-y, 2)) < (cellWidth * 0.8)) {
                return selection.end;
            }
        }
        return new Position(col, row);
    }

    private void drawLetter(Canvas canvas, int col, int row) {
        float x = boardLeft + cellWidth*col;
        float y = boardTop + cellHeight*(rows-row-1);
        String letter = Character.toString(letterGrid.charAt(new Position(col, row)));
        float width = textPaint.measureText(letter);
        // The baseline at (cellHeight+textHeight)/2 centres the letter's cap height in the cell.
        canvas.drawText(letter, x + (cellWidth-width)/2, y+(cellHeight+textHeight)/2 - cellOffset(col, row), textPaint);
    }

    private void drawCellText(Canvas canvas, int col, int row, String text) {
        float x = boardLeft + cellWidth * col;
        float y = boardTop + cellHeight * (rows - row - 1);
        float width = textPaint.measureText(text);
        // Same placement as drawLetter, but with no animation offset, so the animated word letters
        // stay fixed in their cells.
        canvas.drawText(text, x + (cellWidth - width) / 2, y + (cellHeight + textHeight) / 2, textPaint);
    }

    private void drawSelection(Canvas canvas, Segment region, int colorIndex) {
        if (region.start.isInvalid()) {
            return;
        }
        final PointF start = cellCenter(region.start);
        final PointF end = cellCenter(region.end);
        int color = highlightColors[colorIndex];
        linePaint.setColor(color);
        // A one-cell selection is shown as a dot. A longer one is shown as a round-capped line
        // whose width, set in layoutGrid, equals the text height, so it looks like a capsule over
        // the letters.
        if (region.start.equals(region.end)) {
            canvas.drawCircle(start.x, start.y, textHeight / 2, linePaint);
        } else {
            canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
        }
    }

    private void initView(AttributeSet attrs, int defStyle) {
        flashes = new ArrayList<>();
        textPaint = new TextPaint();
        textPaint.setTypeface(GameStateManager.getInstance().getTypeface(getContext()));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        textPaint.setColor(ContextCompat.getColor(getContext(), typedValue.resourceId));
        linePaint = new Paint();
        linePaint.setStrokeWidth(50);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // The haptic preference and highlight colours are read only here, so the view keeps the
        // values it had when it was created.
        hapticEnabled = GameStateManager.getInstance().getIntPref("haptic:1") != 0;
        highlightColors[0] = GameStateManager.getInstance().getThemeColor(getContext(), 0);
        highlightColors[1] = GameStateManager.getInstance().getThemeColor(getContext(), 1);
        highlightColors[2] = GameStateManager.getInstance().getThemeColor(getContext(), 2);

        clearSelection();
    }

    private void tryStartSelection(Segment region) {
        // Unfilled regions are ignored and the previous selection is kept. A filled region
        // replaces the selection even when it spells no known word.
        if (letterGrid.isFilled(region)) {
            selection = region;
            String word = letterGrid.getWord(selection);
            WordState state = listener.findWord(word);
            if (state == null || state.remaining() <= 0) {
                selectionState = 0;
            } else {
                if (hapticEnabled) {
                    // The flags make the vibration happen regardless of the view and system haptic
                    // settings; only the game's own preference gates it.
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING|HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
                selectionState = 1;
            }
            invalidate();
        }
    }

    /**
     * Returns the step, -1, 0 or 1, needed to move from a to b along one axis. onDraw uses it to
     * walk a word cell by cell.
     */
    private static int signOf(int a, int b) {
        if (a == b) {
            return 0;
        } else if (b > a) {
            return 1;
        } else {
            return -1;
        }
    }

    private void restartAnimation() {
        layoutGrid();

        if (animating) {
            Log.i("WordGridView", "Starting animation thread");
            // Resetting the start time replays the drop-in from its first frame at the new size.
            animStartTime = -1;
        }
        invalidate();
    }

    private void layoutGrid() {
        Log.i("Grid View", "Doing layout");
        boardLeft = getPaddingLeft();
        boardTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        boardWidth = getWidth() - boardLeft - paddingRight;
        boardHeight = getHeight() - boardTop - paddingBottom;

        // Integer division leaves any remainder unused at the right and bottom. rows and columns
        // must already be set, so layoutGrid runs only after setGameState has supplied them.
        cellHeight = boardHeight/rows;
        cellWidth = boardWidth/columns;

        // Text size is the smaller cell side minus 15 px: cells 120 wide and 100 tall give size
        // 85.
        if (cellHeight > cellWidth) {
            textPaint.setTextSize(cellWidth - 15);
        } else {
            textPaint.setTextSize(cellHeight - 15);
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds("W", 0, 1, bounds);
        textHeight = bounds.height();
        linePaint.setStrokeWidth(textHeight);
    }

    private boolean hasSelection() {
        return !selection.start.isInvalid();
    }

    private void finishSelection() {
        if (!selection.start.isInvalid()) {
            if (letterGrid.isFilled(selection)) {
                String word = letterGrid.getWord(selection);
                // A playable word becomes the forward animation. clearFlashes also empties the
                // selection, while animMove keeps the segment.
                if (listener.isValidMove(selection)) {
                    animMove = selection;
                    animStartTime = -1;
                    animReversed = false;
                    animWord = word;
                    clearFlashes();
                } else {
                    clearSelection();
                    invalidate();
                }
            } else {
                clearSelection();
                invalidate();
            }
        }
    }

    private void clearSelection() {
        selection = new Segment();
    }

    /**
     * Only arms the flag; onTouchEvent consumes it on the next touch event.
     */
    public void scheduleClear() {
        clearFlashes();
        selectPending = true;
    }

    public void setGameState(int numRows, int numColumns, Grid grid, boolean doAnim, boolean enableTouch) {
        columns = numColumns;
        rows = numRows;
        letterGrid = grid;
        animating = doAnim;
        touchEnabled = enableTouch;
        animMove = null;
        flashes.clear();
        Log.i("Grid View", "Set Game State");
        // Before the view has a size, onSizeChanged performs the layout and starts the animation
        // instead.
        if (getWidth() > 0) {
            restartAnimation();
        }
    }

    void addFlash(Segment move, int colorType) {
        flashes.add(new Flash(move, colorType));
        invalidate();
    }

    /**
     * Plays the restore direction: the word's letters grow in place while its cells are hidden and
     * the cells above settle back.
     */
    public void animateWord(String word, Segment animMove) {
        this.animMove = animMove;
        animStartTime = -1;
        animReversed = true;
        animWord = word;
        clearSelection();
        invalidate();
    }

    public boolean isSelectionActive() {
        return hasSelection();
    }

    void clearFlashes() {
        flashes.clear();
        clearSelection();
        invalidate();
    }

    public WordGridView(Context context) {
        super(context);
        initView(null, 0);
    }

    public WordGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public WordGridView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until a grid is set and layoutGrid has produced a positive board height.
        if (letterGrid == null || boardHeight <= 0) return;
        canvas.clipRect(boardLeft, boardTop, boardLeft + boardWidth, boardTop + boardHeight, Region.Op.INTERSECT);
        if (animating || animMove != null) {
            if (animStartTime == -1) {
                animStartTime = System.currentTimeMillis();
            }
            // A word animation lasts 125 ms and the grid drop-in lasts 500 ms.
            float duration = (animMove != null) ? 125.f : 500.f;
            float runtime = System.currentTimeMillis() - animStartTime;
            int offsetRange;
            // The frame after the end resets all animation state; the invalidate below then draws
            // one settled frame, and the loop stops.
            if (runtime >= duration) {
                animating = false;
                animOffset = 0;
                animMove = null;
                animStartTime = -1;
                animReversed = false;
            } else {
                if (animMove == null) {
                    // The drop-in starts two view heights up.
                    offsetRange = getHeight() * 2;
                } else {
                    offsetRange = (int) animRange;
                }
                if (animMove != null) {
                    if (animReversed) {
                        // Ease-out: with duration 500 and runtime 250 the offset is 0.75 of its
                        // range, and it reaches 0 at the end.
                        animOffset = -offsetRange * (1 - runtime * runtime / (duration * duration));
                    } else {
                        animOffset = offsetRange * (1 - runtime * runtime / (duration * duration));
                    }
                    // Draw animation
                    int colDelta = signOf(animMove.start.row, animMove.end.row);
                    int rowDelta = signOf(animMove.start.col, animMove.end.col);

                    int col = animMove.start.row;
                    int row = animMove.start.col;
                    float maxSize;
                    if (cellHeight > cellWidth) {
                        maxSize = cellWidth - 15;
                    } else {
                        maxSize = cellHeight - 15;
                    }
                    // Walks the word from start to end one cell per character. Forward play
                    // shrinks the letters from maxSize toward 0, and restore grows them.
                    for (char c : animWord.toCharArray()) {
                        if (animReversed) {
                            textPaint.setTextSize(maxSize * (runtime / duration));
                        } else {
                            textPaint.setTextSize(maxSize * (1 - runtime / duration));
                        }
                        drawCellText(canvas, col, row, Character.toString(c));
                        col += colDelta;
                        row += rowDelta;
                    }
                    // Restores the normal size so the grid letters drawn next are not scaled.
                    textPaint.setTextSize(maxSize);
                } else {
                    animOffset = offsetRange * (1 - runtime * runtime / (duration * duration));
                }
            }
            invalidate();
        }

        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                // During a restore the word's own cells are left to the growing letters drawn
                // above.
                if (!animReversed || animMove == null || !animMove.covers(col, row)) {
                    drawLetter(canvas, col, row);
                }
            }
        }

        // Selections and flashes appear only on a settled board, so they never sit on moving
        // letters.
        if (animOffset == 0 && animMove == null) {
            for (Flash flash : flashes) {
                drawSelection(canvas, flash.move, flash.colorIndex);
            }
            if (hasSelection()) {
                drawSelection(canvas, selection, selectionState);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("Grid View", "Size Change");
        if (letterGrid != null) {
            restartAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches during the drop-in, before a grid exists or while disabled, go to the default
        // handling.
        if (letterGrid == null || animating || !touchEnabled) return super.onTouchEvent(event);
        if (selectPending) {
            selectPending = false;
            // The pending tap is consumed by whichever event arrives first, usually ACTION_DOWN.
            Position p = cellAt(event.getX(), event.getY());

            // A column without an empty cell reports a null tap
            if (letterGrid.firstEmptyInRow(p.row) < rows) {
                listener.onCellTapped(p);
            } else {
                listener.onCellTapped(null);
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Position startCell = cellAt(event.getX(), event.getY());
                    Segment region = new Segment(startCell, startCell);
                    if (letterGrid.isFilled(region)) {
                        tryStartSelection(region);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    finishSelection();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    Position selectionEndCell = cellAt(event.getX(), event.getY());
                    // The selection is replaced only when the finger reaches a new cell. The start
                    // cell stays fixed, so the selection always runs from the first touched cell.
                    if (!selectionEndCell.equals(selection.end)) {
                        Segment region = new Segment(selection.start, selectionEndCell);
                        tryStartSelection(region);
                    }
                    break;
                }
                default:
                    super.onTouchEvent(event);
            }
        }
        // Claiming the event keeps the later move and up events of the gesture coming to this
        // view.
        return true;
    }

    public void setListener(GridListener listener) {
        this.listener = listener;
    }
}
