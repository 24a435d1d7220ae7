/*
 * Receives a newly loaded native ad for the share screen and either shows it or throws it away,
 * depending on whether the activity can still use it. If the screen is still active, the ad is
 * saved in the activity's loadedNativeAd field so that onDestroy can release it later. It is then
 * bound to a freshly inflated ad layout, and that layout replaces whatever adContainer held.
 */
package com.velradex.greeting.cards.marker.activities;

import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import ads.AdLoadListener;

class AdLoadedListener implements AdLoadListener {
    final MyShareActivity activity;
    AdLoadedListener(MyShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        // Once the screen is being destroyed, finished or recreated, the ad is never stored, so
        // onDestroy will not see it; the ad is therefore destroyed here.
        if (!activity.isDestroyed() && !activity.isFinishing() && !activity.isChangingConfigurations()) {
            activity.loadedNativeAd = nativeAd;

            View adLayout = activity.getLayoutInflater().inflate(R.layout.ad_unified, null);
            activity.adView = adLayout.findViewById(R.id.ad);

            AllGreetingCardsMakerApplication.getInstance().getAdsManager().populateNativeAdView(activity.loadedNativeAd, activity.adView);

            activity.adContainer.removeAllViews();
            activity.adContainer.addView(adLayout);
            activity.adContainer.invalidate();
        } else {
            nativeAd.destroy();
        }
    }
}
