/*
 * Abstract Renderer base that gives subclasses two eight-entry ARGB color tables through protected
 * fields.
 */
package com.galrabex.android.traftermab;

/** Eight-color palettes; the constructor replaces the bright white and the normal black entries. */
abstract class ColorScheme implements Renderer{
  protected int[] normalColors;
  protected int[] brightColors;

  public ColorScheme(int foreground, int background) {
    brightColors = new int[]{
            0xff000000,0xffff0000,
            0xff00ff00,0xffffff00,
            0xff0000ff,0xffff00ff,
            0xff00ffff,0xffffffff,
    };

    normalColors = new int[]{
            0xff000000,0xffcc0000,
            0xff00cc00,0xffcccc00,
            0xff0000cc,0xffff00cc,
            0xff00cccc,0xffffffff,
    };

    // Both arrays are built fresh for each instance, so these overwrites affect only this scheme.
    brightColors[7] = foreground;
    normalColors[0] = background;
  }
}
