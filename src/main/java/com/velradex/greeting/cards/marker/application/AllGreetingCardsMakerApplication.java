/*
 * Creates the app-wide objects once in onCreate and hands them out through a static instance. The
 * ads manager is built from the config and the consent manager, then registered for activity
 * lifecycle callbacks.
 */
package com.velradex.greeting.cards.marker.application;

import android.app.Application;

import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.ads.AdManager;

import consent.ConsentManager;

/**
 * The app object: holds the config, the consent state and the one ads manager for every screen.
 */
public class AllGreetingCardsMakerApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application.
     */
    private static AllGreetingCardsMakerApplication instance;

    private AppConfig appConfig;
    private ConsentManager consentManager;
    private AdManager adsManager;

    public static AllGreetingCardsMakerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appConfig = new AppConfig(getResources().getBoolean(R.bool.ads_enabled));
        consentManager = new ConsentManager(this);
        // Built last because it takes both objects above, and registered right away so it sees
        // every activity's lifecycle.
        adsManager = new AdManager(this, appConfig, consentManager);
        registerActivityLifecycleCallbacks(adsManager);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    public AdManager getAdsManager() {
        return adsManager;
    }
}
