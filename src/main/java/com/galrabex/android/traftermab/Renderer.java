package com.galrabex.android.traftermab;

import android.graphics.Canvas;

/** Draws the terminal's text. */
interface Renderer {
    int getCharWidth();

    int getLineHeight();

    /**
     * Draws count chars of text from index, in one ScreenBuffer style, with the run's left edge at
     * x and the bottom of its row at y; the cursor cell is drawn reversed.
     */
    void drawTextRun(Canvas canvas, float x, float y, char[] text, int index, int count, int style, boolean cursor);
}
