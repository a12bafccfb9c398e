/*
 * Reads the hidden com.android.internal.R$styleable View array by reflection; when it cannot be
 * found or read, an empty array is used instead.
 */
package com.galrabex.android.traftermab;

/** The framework's View attributes, for the view's scrollbars. */
class StyleableIds {
    static final int[] EmulatorView = viewAttributes();

    private static int[] viewAttributes() {
        try {
            return (int[]) Class.forName("com.android.internal.R$styleable").getField("View").get(null);
        } catch (ReflectiveOperationException e) {
            return new int[0];
        }
    }
}
