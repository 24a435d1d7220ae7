package com.velradex.greeting.cards.marker.ext;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One item of the satellite menu: its id, icon, round background and click action.
 */
public class SatelliteMenuItem {
    final int id;
    final int iconResId;
    final Drawable background;
    final View.OnClickListener listener;

    public SatelliteMenuItem(int id, int iconResId, Drawable background, View.OnClickListener listener) {
        this.id = id;
        this.iconResId = iconResId;
        this.background = background;
        this.listener = listener;
    }
}
