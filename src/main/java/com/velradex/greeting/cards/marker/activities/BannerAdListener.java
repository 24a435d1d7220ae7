/*
 * Reacts to banner ad load events for ShowCreationsActivity. Load failures go to the base class
 * unchanged. On a successful load, the activity's prepared AdView is placed into its ad container
 * and slid in with an animation.
 */
package com.velradex.greeting.cards.marker.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.velradex.greeting.cards.marker.R;

class BannerAdListener extends AdListener {

    final ShowCreationsActivity activity;

    BannerAdListener(ShowCreationsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
        super.onAdFailedToLoad(adError);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Clearing the container first means a repeated load callback leaves only one copy of the
        // ad view, since addView throws if the view still has a parent.
        activity.adContainer.removeAllViews();
        Animation slideInBottomAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_slide_down);
        activity.bannerAdView.setVisibility(View.INVISIBLE);
        activity.adContainer.addView(activity.bannerAdView);
        activity.bannerAdView.setVisibility(View.VISIBLE);
        activity.bannerAdView.startAnimation(slideInBottomAnim);
    }
}
