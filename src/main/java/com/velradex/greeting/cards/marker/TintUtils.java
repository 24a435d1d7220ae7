package com.velradex.greeting.cards.marker;

import android.graphics.drawable.Drawable;

/**
 * Colours a drawable in place.
 */
public class TintUtils {

    public static void setTint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setTint(color);
        }
    }
}
