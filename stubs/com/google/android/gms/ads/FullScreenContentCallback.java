// Stand-in for the Google Mobile Ads SDK: the end of a full-screen ad, either closed or unable to show.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
