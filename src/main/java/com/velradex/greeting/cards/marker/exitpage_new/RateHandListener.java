/*
 * Loops the rate dialog's hint for ExitActivity through its package-private fields. When a hand
 * animation ends with no rating chosen, the bar jumps to five stars, the hand hides, and 800 ms
 * later the bar resets and the animation replays; a nonzero rating or hideRateHand emptying
 * uiHandler ends the loop.
 */
package com.velradex.greeting.cards.marker.exitpage_new;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

class RateHandListener implements Animation.AnimationListener {
    final ExitActivity exitActivity;

    RateHandListener(ExitActivity exitActivity) {
        this.exitActivity = exitActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (exitActivity.rating == 0) {
                // Duration 0 makes the bar show five stars at once.
                exitActivity.ratingBar.getAnimationBuilder()
                        .setDuration(0)
                        .setInterpolator(new LinearInterpolator())
                        .setRatingTarget(5f)
                        .start();
                exitActivity.handImage.setVisibility(View.INVISIBLE);
                exitActivity.uiHandler.postDelayed(this::restartHandAnimation, 800);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restartHandAnimation() {
        exitActivity.ratingBar.setRating(0);
        exitActivity.handImage.startAnimation(exitActivity.handAnimation);
        exitActivity.handImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
