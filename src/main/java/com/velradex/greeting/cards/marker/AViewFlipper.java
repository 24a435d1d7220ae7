package com.velradex.greeting.cards.marker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The share screen's flipper: one child per card, moved by swipes.
 */
public class AViewFlipper extends ViewFlipper {

    public AViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
