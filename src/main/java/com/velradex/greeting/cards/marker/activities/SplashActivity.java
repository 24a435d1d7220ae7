/*
 * Shows a full-screen splash and decides, once a second, when to move on to LauncherActivity. A
 * Timer started in onCreate calls tick on its own thread, which counts the tick and hands
 * checkAndNavigate to the UI thread. That method shows a loaded splash ad, shows an interstitial
 * with launchLauncher as its callback, or launches directly, and cancels and nulls the timer so
 * the choice is made once. onPause cancels the timer and onResume replaces it, keeping the tick
 * count.
 */
package com.velradex.greeting.cards.marker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import base.BaseActivity;
import network.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
    private Timer timer;
    /**
     * Incremented on the timer thread and read on the UI thread; it survives pause and resume, so
     * a paused splash doesn't restart its count.
     */
    private int tickCount;
    private boolean paused;

    public SplashActivity() {
        this.tickCount = 0;
        this.timer = new Timer();
    }

    private void checkAndNavigate() {
        // A check queued before navigation runs after the timer is nulled and stops here.
        if (this.timer == null) return;
        if (!AllGreetingCardsMakerApplication.getInstance().getAppConfig().isAdsEnabled()) {
            try {
                // With ads disabled, launch waits for the second tick, about one second in, since
                // the first tick fires at once.
                if (tickCount < 2) return;

                Timer timer = this.timer;
                if (timer != null) {
                    timer.cancel();
                    this.timer = null;
                }

                launchLauncher();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            if (AllGreetingCardsMakerApplication.getInstance().getAdsManager().isSplashAdLoaded()) {
                AllGreetingCardsMakerApplication.getInstance().getAdsManager().showSplashAd();
                try {
                    // Only the timer is stopped here; nothing in this class launches
                    // LauncherActivity after the splash ad.
                    if (this.timer != null) {
                        this.timer.cancel();
                        this.timer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // With no splash ad ready, the interstitial is tried from the sixth tick on, about five
            // seconds in, with launchLauncher as its callback.
            if (tickCount < 6) return;
            try {
                Timer timer = this.timer;
                if (timer != null) {
                    timer.cancel();
                    this.timer = null;
                }

                AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> launchLauncher(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Without a network, the same two-tick wait as with ads disabled applies and no ad is
        // tried.
        try {
            if (tickCount < 2) return;

            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
                this.timer = null;
            }

            launchLauncher();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts LauncherActivity and finishes this one 2000 ms later on the main looper; callers stop
     * the timer first so this runs once.
     */
    private void launchLauncher() {
        try {
            startActivity(new Intent(this.getApplicationContext(), LauncherActivity.class));
            new Handler(Looper.getMainLooper())
                    .postDelayed(this::finish, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void tick() {
        try {
            tickCount++;
            // Timer tasks run on a background thread, so the check moves to the UI thread before
            // touching the activity or ads.
            this.runOnUiThread(this::checkAndNavigate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // A launcher MAIN intent reaching an activity that isn't its task's root finishes at once
        // instead of starting a second splash over the existing task.
        if (!this.isTaskRoot()) {
            try {
                Intent intent = this.getIntent();
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Ads start loading here so a splash ad may be ready by the time ticks check for it.
        if(AllGreetingCardsMakerApplication.getInstance().getAppConfig().isAdsEnabled()) {
            try {
                AllGreetingCardsMakerApplication.getInstance().getAdsManager().loadAds();
                if (AllGreetingCardsMakerApplication.getInstance().getAdsManager().isSplashAdEnabled()) {
                    AllGreetingCardsMakerApplication.getInstance().getAdsManager().loadSplashAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.activity_splash);
        try {
            // First tick runs immediately, then one every 1000 ms.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SplashActivity.this.tick();
                }
            }, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            this.paused = true;
            // Cancel the timer to prevent background activity.
            if (this.timer != null) {
                this.timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is false on the first resume after onCreate, so the timer scheduled there isn't
        // doubled.
        if (this.paused) {
            try {
                // Create a new timer if necessary, to allow the timer to be resumed when the
                // activity returns to the front.
                if (this.timer != null) {
                    this.timer = new Timer();
                }
                if (this.timer != null) {
                    this.timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SplashActivity.this.tick();
                        }
                    }, 0, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
