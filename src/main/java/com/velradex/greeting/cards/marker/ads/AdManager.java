package com.velradex.greeting.cards.marker.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.activities.LauncherActivity;
import com.velradex.greeting.cards.marker.application.AppConfig;

import java.lang.ref.WeakReference;

import adcache.AdSession;
import ads.AdLoadListener;
import consent.ConsentManager;

/**
 * The app's one ads manager, over the ads SDK: it loads the splash ad, the interstitial and native
 * ads while the config and consent allow, and shows full-screen ads over the screen in front,
 * which it follows through the activity lifecycle.
 */
public class AdManager implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final AppConfig appConfig;
    private final ConsentManager consentManager;

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private InterstitialAd interstitialAd;
    private InterstitialAd splashAd;
    private boolean interstitialLoading;
    private boolean splashAdLoading;
    private boolean exitRequested;
    private AdSize bannerAdSize;
    private AdSession nativeAdSession;

    public AdManager(Context context, AppConfig appConfig, ConsentManager consentManager) {
        this.context = context.getApplicationContext();
        this.appConfig = appConfig;
        this.consentManager = consentManager;
    }

    private boolean canRequestAds() {
        return appConfig.isAdsEnabled() && consentManager.canRequestAds();
    }

    /** Called once consent first allows ads; the SDK stand-in needs no start-up call of its own. */
    public void initializeAds() {
        loadAds();
    }

    /** Loads the interstitial unless one is loaded or loading; does nothing without consent. */
    public void loadAds() {
        if (!canRequestAds() || interstitialAd != null || interstitialLoading) return;
        interstitialLoading = true;
        InterstitialAd.load(context, context.getString(R.string.interstitial_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialLoading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialLoading = false;
                    }
                });
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    public boolean isSplashAdEnabled() {
        return context.getResources().getBoolean(R.bool.splash_ad_enabled);
    }

    public void loadSplashAd() {
        if (!canRequestAds() || splashAd != null || splashAdLoading) return;
        splashAdLoading = true;
        InterstitialAd.load(context, context.getString(R.string.splash_ad_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        splashAdLoading = false;
                        splashAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        splashAdLoading = false;
                    }
                });
    }

    public boolean isSplashAdLoaded() {
        return splashAd != null;
    }

    /**
     * Shows the splash ad over the splash screen, then opens the home screen and finishes the
     * splash when the ad closes or cannot show.
     */
    public void showSplashAd() {
        Activity splash = currentActivity.get();
        if (splash == null) return;
        InterstitialAd ad = splashAd;
        splashAd = null;
        Runnable openHome = () -> {
            splash.startActivity(new Intent(splash, LauncherActivity.class));
            splash.finish();
        };
        if (ad == null) {
            openHome.run();
        } else {
            show(ad, splash, openHome);
        }
    }

    /**
     * Runs onDone exactly once: after the interstitial closes or fails to show, or at once when no
     * ad is ready. Placement 0 is the splash, 1 a screen inside the app; both use the same unit.
     */
    public void showInterstitial(Runnable onDone, int placement) {
        InterstitialAd ad = interstitialAd;
        Activity activity = currentActivity.get();
        if (ad == null || activity == null || activity.isFinishing()) {
            onDone.run();
            loadAds();
            return;
        }
        interstitialAd = null;
        show(ad, activity, () -> {
            onDone.run();
            loadAds();
        });
    }

    private void show(InterstitialAd ad, Activity activity, Runnable after) {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                after.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                after.run();
            }
        });
        ad.show(activity);
    }

    /** Loads a native ad and hands it over on the main thread; it is also kept as the session. */
    public void loadNativeAd(String adUnitId, AdLoadListener listener) {
        if (!canRequestAds()) return;
        new AdLoader.Builder(context, adUnitId)
                .forNativeAd(nativeAd -> {
                    nativeAdSession = new AdSession(nativeAd);
                    listener.onNativeAdLoaded(nativeAd);
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public AdSession getNativeAdSession() {
        return nativeAdSession;
    }

    /** Binds the ad's assets into the ad_unified views inside adView. */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ad_app_icon);
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        if (nativeAd.getIcon() != null) {
            icon.setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setNativeAd(nativeAd);
    }

    public void setBannerAdSize(AdSize adSize) {
        bannerAdSize = adSize;
    }

    public AdSize getBannerAdSize() {
        return bannerAdSize;
    }

    /** Set when the user leaves from the home screen; the next releaseAds then drops the ads. */
    public void setExitRequested(boolean exitRequested) {
        this.exitRequested = exitRequested;
    }

    /** Drops the loaded ads when the app is being left; a home screen rebuilt for a config change keeps them. */
    public void releaseAds() {
        if (!exitRequested) return;
        interstitialAd = null;
        splashAd = null;
        if (nativeAdSession != null) {
            nativeAdSession.getNativeAd().destroy();
            nativeAdSession = null;
        }
        exitRequested = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
