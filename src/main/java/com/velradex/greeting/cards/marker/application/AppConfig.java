package com.velradex.greeting.cards.marker.application;

/**
 * The app's build-time settings, read from resources once at start.
 */
public class AppConfig {
    private final boolean adsEnabled;

    public AppConfig(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }
}
