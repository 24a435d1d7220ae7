/*
 * Builds a fan-out menu inside a FrameLayout: the constructor adds the main button, addItems lays
 * out one hidden ImageView per item on a quarter circle around it, and expand and collapse switch
 * the visibility of those views. The public expanded flag records which state is shown, and the
 * main button's listener toggles it. An item tap collapses the menu before running the item's own
 * listener.
 */
package com.velradex.greeting.cards.marker.ext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velradex.greeting.cards.marker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A round main button in the bottom-left corner; a tap fans its items out on a quarter circle
 * above and to the right of it, and a second tap (or a tap on an item) folds them back.
 */
public class SatelliteMenu extends FrameLayout {
    private static final int RADIUS_DP = 150;
    private static final int MAIN_SIZE_DP = 56;
    private static final int ITEM_SIZE_DP = 48;

    public boolean expanded;
    /**
     * Context used for the item views that addItems creates; setContext swaps it for later calls.
     */
    private Context context;
    private final TextView mainButton;
    private final List<View> itemViews = new ArrayList<>();

    public SatelliteMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mainButton = new TextView(context);
        mainButton.setText("+");
        mainButton.setTextSize(28);
        mainButton.setTextColor(Color.WHITE);
        mainButton.setGravity(Gravity.CENTER);
        mainButton.setBackgroundResource(R.drawable.satellite_main);
        addView(mainButton, new LayoutParams(dp(MAIN_SIZE_DP), dp(MAIN_SIZE_DP), Gravity.BOTTOM | Gravity.LEFT));
        mainButton.setOnClickListener(v -> {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        });
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Places the items evenly from straight up to straight right, hidden until the menu expands.
     */
    public void addItems(List<SatelliteMenuItem> items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            SatelliteMenuItem item = items.get(i);
            // A single item goes straight up, which also keeps count - 1 from being a zero
            // divisor. Otherwise item i sits at i/(count-1) of a right angle, so three items get
            // 0, 45 and 90 degrees.
            double angle = count == 1 ? 0 : Math.PI / 2 * i / (count - 1);
            ImageView view = new ImageView(context);
            view.setId(item.id);
            view.setImageResource(item.iconResId);
            view.setBackground(item.background);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setVisibility(GONE);
            view.setOnClickListener(v -> {
                collapse();
                if (item.listener != null) {
                    item.listener.onClick(v);
                }
            });
            LayoutParams params = new LayoutParams(dp(ITEM_SIZE_DP), dp(ITEM_SIZE_DP), Gravity.BOTTOM | Gravity.LEFT);
            // Centres each 48dp item on the 56dp main button. E.g. at density 2 the offset is (112
            // - 96) / 2 = 8px, and the middle of three items lands at 8 + (int) (300 * 0.707) =
            // 220px both left and bottom.
            int offset = (dp(MAIN_SIZE_DP) - dp(ITEM_SIZE_DP)) / 2;
            params.leftMargin = offset + (int) (dp(RADIUS_DP) * Math.sin(angle));
            params.bottomMargin = offset + (int) (dp(RADIUS_DP) * Math.cos(angle));
            itemViews.add(view);
            addView(view, params);
        }
        // Keeps the main button above items added after it, so it draws on top and gets touches
        // first; it runs even for an empty list.
        mainButton.bringToFront();
    }

    private void expand() {
        expanded = true;
        for (View view : itemViews) {
            view.setVisibility(VISIBLE);
        }
    }

    public void collapse() {
        expanded = false;
        for (View view : itemViews) {
            view.setVisibility(GONE);
        }
    }

    private int dp(int value) {
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
