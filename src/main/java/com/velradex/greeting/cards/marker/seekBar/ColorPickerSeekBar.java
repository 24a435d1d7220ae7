/*
 * Turns seek bar progress into a colour. The constructor paints the track with the same colour
 * stops that getColor blends, and the wrapper listener converts each progress change into a colour
 * before passing it on along with the start and stop touch events.
 */
package com.velradex.greeting.cards.marker.seekBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over a colour gradient. Each progress value stands for one colour, so a stored
 * progress restores the same colour. Programmatic setProgress changes are reported like touches.
 */
public class ColorPickerSeekBar extends SeekBar {
    // Progress 0 is white.
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK};

    public interface OnColorSeekBarChangeListener {
        void onColorChanged(SeekBar seekBar, int color, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The track and getColor share the COLORS array, so both show the same stops in the same
        // order.
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COLORS);
        track.setCornerRadius(8f);
        setProgressDrawable(track);
    }

    public void setOnColorSeekBarChangeListener(final OnColorSeekBarChangeListener listener) {
        // Replaces any listener set earlier; the given listener must not be null, since every
        // callback goes to it directly.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onColorChanged(seekBar, getColor(progress), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /**
     * The gradient's colour at this progress, blended between the two nearest stops.
     */
    private int getColor(int progress) {
        // Maps progress 0..max onto 0..7 across the eight stops. E.g. max 100 and progress 50 give
        // position 3.5, index 3 and fraction 0.5, halfway from green to cyan, which is rgb(0, 255,
        // 128). A max of 0 is pinned to white.
        float position = getMax() == 0 ? 0 : progress * (COLORS.length - 1) / (float) getMax();
        // At progress == max the position is 7; capping the index at 6 with fraction 1 returns
        // black instead of reading past the array.
        int index = Math.min((int) position, COLORS.length - 2);
        float fraction = position - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }
}
