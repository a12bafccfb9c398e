package com.galrabex.android.traftermab;

import android.graphics.Canvas;

/**
 * The terminal's text: the screen rows and, above them, the rows scrolled off the top, up to
 * totalRows in all. Each cell has a char and a style (colours, bold, reverse).
 */
class ScreenBuffer {
    private final int columns;
    private final int totalRows;
    private final int screenRows;
    private final char[][] text;
    private final int[][] styles;
    /** Where screen row 0 stands in the ring of rows. */
    private int screenTop;
    private int lineCount;
    /** The style of blank cells and of text after a reset. */
    final int defaultStyle;

    /** back and fore are the colour indexes (0..7) of the default style. */
    ScreenBuffer(int columns, int totalRows, int screenRows, int back, int fore) {
        this.columns = columns;
        this.totalRows = totalRows;
        this.screenRows = screenRows;
        text = new char[totalRows][columns];
        styles = new int[totalRows][columns];
        defaultStyle = style(fore, back, false, false);
        for (int row = 0; row < totalRows; row++) {
            clearRow(row, 0, columns);
        }
        lineCount = screenRows;
    }

    static int style(int fore, int back, boolean bold, boolean reverse) {
        return fore | (back << 3) | (bold ? 64 : 0) | (reverse ? 128 : 0);
    }

    static int foreOf(int style) {
        return style & 7;
    }

    static int backOf(int style) {
        return (style >> 3) & 7;
    }

    static boolean isBold(int style) {
        return (style & 64) != 0;
    }

    static boolean isReverse(int style) {
        return (style & 128) != 0;
    }

    private int ringRow(int screenRow) {
        return (screenTop + screenRow + totalRows) % totalRows;
    }

    private void clearRow(int ringRow, int from, int to) {
        for (int col = from; col < to; col++) {
            text[ringRow][col] = ' ';
            styles[ringRow][col] = defaultStyle;
        }
    }

    void set(int row, int col, char c, int style) {
        text[ringRow(row)][col] = c;
        styles[ringRow(row)][col] = style;
    }

    /** Blanks the columns from..to-1 of a screen row. */
    void clear(int row, int from, int to) {
        clearRow(ringRow(row), from, to);
    }

    /** Screen row 0 goes into the history and a blank row appears at the bottom. */
    void scrollUp() {
        screenTop = (screenTop + 1) % totalRows;
        clear(screenRows - 1, 0, columns);
        lineCount = Math.min(lineCount + 1, totalRows);
    }

    /** The rows held, history and screen. */
    int getLineCount() {
        return lineCount;
    }

    /**
     * Draws a screen row with its left edge at x and its bottom at y; rows above 0 are the history,
     * and rows past the screen or the history draw nothing. cursorX is the cursor's column on this
     * row, or -1.
     */
    void drawLine(int row, Canvas canvas, float x, float y, Renderer renderer, int cursorX) {
        if (row < screenRows - lineCount || row >= screenRows) {
            return;
        }
        char[] line = text[ringRow(row)];
        int[] style = styles[ringRow(row)];
        int width = renderer.getCharWidth();
        int start = 0;
        for (int col = 1; col <= columns; col++) {
            if (col == columns || style[col] != style[start] || col == cursorX || col == cursorX + 1) {
                renderer.drawTextRun(canvas, x + start * width, y, line, start, col - start, style[start], start == cursorX);
                start = col;
            }
        }
    }
}
