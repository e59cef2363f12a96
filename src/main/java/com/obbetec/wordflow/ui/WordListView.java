/*
 * Custom view that draws a sorted list of words in centred rows, picking the largest text size at
 * which every word fits. setWordData stores the word states and a sorted key list, then lays out
 * and posts a redraw. layoutWords also runs on a size change, and onDraw runs it when no layout
 * exists. layoutWords tries one, two, three or more rows with shrinking text and fills them
 * greedily, and onDraw draws each word with a colour, strike-through and count suffix taken from
 * its WordState. The methods that touch the layout fields are synchronized on the view.
 */
package com.obbetec.wordflow.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.WordState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WordListView extends View {

    /**
     * Maps each word to its state; its keys are exactly the words shown.
     */
    private HashMap<String, WordState> wordInfos;
    /**
     * Selects changeCount instead of remaining as the count shown for each word.
     */
    private boolean showAll;
    private ArrayList<String> words;

    private int textColor;
    private int strikeColor;

    /**
     * Words per row as laid out by layoutWords; null until a layout has fitted.
     */
    private ArrayList<ArrayList<String>> lines;
    /**
     * Total width of each row including the gaps, used by onDraw to centre it.
     */
    private ArrayList<Float> lineWidths;
    /**
     * Height of the bounds of "W" at the chosen size, used to centre baselines vertically.
     */
    private float textHeight;
    private float rowHeight;

    private TextPaint textPaint;

    private int contentWidth, contentHeight;
    private int paddingLeft, paddingRight, paddingBottom, paddingTop;

    public WordListView(Context context) {
        super(context);
    }

    public WordListView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

    public WordListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}

    /**
     * Returns early when there are no words or no size yet; onSizeChanged or onDraw runs it again
     * later.
     */
    protected synchronized void layoutWords () {
        if(words==null || getWidth()<=0 || getHeight()<=0) return;

        textPaint = new TextPaint();
        textPaint.setTypeface(GameStateManager.getInstance().getTypeface(getContext()));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        textColor = ContextCompat.getColor(getContext(), typedValue.resourceId);
        strikeColor = ContextCompat.getColor(getContext(), R.color.textColorStrikethrough);
        

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;

        Log.i("Word List View", "Content Height: " + Float.toString(contentHeight));
        Log.i("Word List View", "Content Width:" + Float.toString(contentWidth));

        // try increasing row counts (with smaller text) until all words fit
        int rows=1;
        float textSize;
        while(true) {
            // Integer division comes first: with a content height of 200 and 3 rows, the size is
            // 66 - 5 = 61. The gap between words equals this size.
            textSize = contentHeight / rows - 5;
            textPaint.setTextSize(textSize);
            ArrayList<ArrayList<String>> trialLines = new ArrayList<ArrayList<String>>();
            ArrayList<Float> trialWidth = new ArrayList<Float>();
            for (int i=0; i<rows; i++) {
                trialLines.add(new ArrayList<String>());
                trialWidth.add(0f);
            }
            int row=0;
            for (String word : words) {
                // The label includes the " (n) " suffix only when the count is over one, matching
                // the text onDraw draws: remaining, or changeCount in the showAll mode.
                Integer count = showAll ? wordInfos.get(word).changeCount() : wordInfos.get(word).remaining();
                String label = word;
                if (count>1) label += " (" + Integer.toString(count) + ") ";
                float width = textPaint.measureText(label);
                // One label wider than the content rules out this row count at once; row = rows
                // marks the attempt as failed.
                if (width > contentWidth) {
                    row = rows;
                    break;
                }

                float rowWidth = trialWidth.get(row);

                // A gap of textSize is added before every word except a row's first; with a row at
                // 100, size 20 and a 50-wide word, the row becomes 170.
                if (rowWidth>0) rowWidth += textSize;
                rowWidth += width;

                if (rowWidth < contentWidth) {
                    trialLines.get(row).add(word);
                    trialWidth.set(row, rowWidth);
                    continue;
                }

                // No room on the last row, so this row count fails and the next pass tries one
                // more row with smaller text.
                if (row >= rows-1) {
                    row = rows;
                    break;
                }

                // The word starts the next row, whose width becomes just this word's width.
                trialLines.get(++row).add(word);
                trialWidth.set(row, width);
            }

            // row below rows means every word was placed.
            if (row < rows) {
                Log.i("Fitted", Integer.toString(rows));
                for(int i=rows-1; i>=rows; i--) {
                    lines.remove(i);
                    lineWidths.remove(i);
                }
                lines = trialLines;
                lineWidths = trialWidth;
                // Divides by the rows actually used, not the rows tried; two used rows in a
                // content height of 200 give a row height of 100.
                rowHeight = contentHeight / (row + 1);
                Rect bounds = new Rect();
                textPaint.getTextBounds("W", 0, 1, bounds);
                textHeight = (float) bounds.height();
                Log.i("Text Height", Float.toString(textHeight));
                break;
            }
            rows++;
        }
    }

    /**
     * wordInfos must be non-null and must hold every drawn word. Words are drawn in alphabetical
     * order. postInvalidate lets this be called off the UI thread; the layout fields are changed
     * and drawn under the view's lock.
     */
    public synchronized void setWordData(boolean all, HashMap<String, WordState> wordInfos) {
        this.wordInfos = wordInfos;
        this.showAll = all;
        words = new ArrayList<String>(wordInfos.keySet());
        Collections.sort(words);
        // Clearing the old layout means onDraw lays out again if layoutWords returned early for
        // lack of a size.
        lineWidths = null;
        lines = null;
        layoutWords();
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (words==null || getWidth()<=0 || getHeight()<=0) return;

        if (lines==null) layoutWords();

        float x;
        // The first baseline sits half a row down plus half the text height: with top padding 10,
        // row height 100 and text height 30, it is 75.
        float y = paddingTop + (rowHeight+textHeight)/2f;
        float textSize = textPaint.getTextSize();
        for(int i=0; i<lines.size(); i++) {
            ArrayList<String> line = lines.get(i);
            float width = lineWidths.get(i);
            // Centres each row using the width measured during layout.
            x = paddingLeft + (contentWidth-width)/2;
            for (String word : line) {
                WordState state = wordInfos.get(word);
                Integer pinnedCount = state.pinnedCount();
                if(!showAll) {
                    Integer count = state.remaining();
                    // Words with nothing remaining are struck through; otherwise the colour
                    // depends on pinnedCount and a count suffix is added above 1.
                    if (count<1) {
                        textPaint.setColor(strikeColor);
                        textPaint.setStrikeThruText(true);
                    } else {
                        if (count>1) word += " (" + Integer.toString(count) + ") ";
                        if(pinnedCount>0) textPaint.setColor(textColor);
                        else textPaint.setColor(strikeColor);
                        textPaint.setStrikeThruText(false);
                    }
                    canvas.drawText(word, x, y, textPaint);
                } else {
                    Integer count = state.changeCount();
                    // In showAll mode, words with a changeCount of 0 aren't drawn but still take
                    // up their place in the row.
                    if (count>=1) {
                        if(count>1) word += " (" + Integer.toString(count) + ") ";
                        if(pinnedCount>0) {
                            textPaint.setColor(textColor);
                            textPaint.setStrikeThruText(false);
                        } else {
                            textPaint.setColor(strikeColor);
                            textPaint.setStrikeThruText(true);
                        }
                        canvas.drawText(word, x, y, textPaint);
                    }
                }
                // Advances by the width of the text as drawn, including any suffix, plus the same
                // textSize gap used in layoutWords, so positions match the measured row widths.
                x += textPaint.measureText(word) + textSize;
            }
            y += rowHeight;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("Word List View","Size Changed");
        // Recomputes the layout for the new size, since the row count and the text size both
        // depend on the content area.
        layoutWords();
    }

}
