/*
 * Gives every row a span of one, using the view type reported by the activity's adapter, so each
 * row fills the single-column grid.
 */
package com.velradex.greeting.cards.marker.activities;

import androidx.recyclerview.widget.GridLayoutManager;

class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {

    final FrameSample frameSample;

    GridSpanLookup(FrameSample frameSample) {

        this.frameSample = frameSample;
    }

    @Override
    public int getSpanSize(int position) {
        int type = frameSample.adapter.getItemViewType(position);

        if (type == 1 || type == 0)
            return 1;

        return -1;
    }

}
