package com.galrabex.android.traftermab;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Draws the text with a monospace font in the scheme's colours. */
class ColorRenderer extends ColorScheme {
    private final Paint paint = new Paint();
    private final int charWidth;
    private final int lineHeight;
    private final int descent;

    ColorRenderer(int fontSize, int fore, int back) {
        super(fore, back);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        // the view divides by both, so neither may be 0
        charWidth = Math.max(1, (int) Math.ceil(paint.measureText("X")));
        lineHeight = Math.max(1, (int) Math.ceil(paint.getFontSpacing()));
        descent = (int) Math.ceil(paint.descent());
    }

    public int getCharWidth() {
        return charWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /** White is drawn in the scheme's foreground, so default text shows on any background. */
    public void drawTextRun(Canvas canvas, float x, float y, char[] text, int index, int count, int style, boolean cursor) {
        int fore = ScreenBuffer.foreOf(style);
        int foreColor = (ScreenBuffer.isBold(style) || fore == 7 ? brightColors : normalColors)[fore];
        int backColor = normalColors[ScreenBuffer.backOf(style)];
        if (ScreenBuffer.isReverse(style) != cursor) {
            int swap = foreColor;
            foreColor = backColor;
            backColor = swap;
        }
        paint.setColor(backColor);
        canvas.drawRect(x, y - lineHeight, x + count * charWidth, y, paint);
        paint.setColor(foreColor);
        canvas.drawText(text, index, count, x, y - descent, paint);
    }
}
