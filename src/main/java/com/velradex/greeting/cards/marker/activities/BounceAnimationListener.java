/*
 * When a card's bounce animation ends, tells the adapter's context, cast to
 * CardImageAdapter.ItemAnimationEndListener, which position finished, then asks the adapter to
 * rebind all items.
 */
package com.velradex.greeting.cards.marker.activities;

import android.view.animation.Animation;

class BounceAnimationListener implements Animation.AnimationListener {

    final int position;
    final CardImageAdapter adapter;

    BounceAnimationListener(CardImageAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ((CardImageAdapter.ItemAnimationEndListener) this.adapter.context).onItemAnimationEnd(position);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
