/*
 * Returns the mutated drawable itself, now tinted, to be used in place of the one passed in.
 */
package utils;

import android.graphics.drawable.Drawable;

public class DrawableUtils {
    /** Tints a mutated copy, so other users of the same resource keep their colour. */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setTint(color);
        return tinted;
    }
}
