/*
 * Shows a splash while ads load, polling once a second from a Timer thread and moving each check
 * to the UI thread. Online, it leaves when the interstitial is loaded or after five ticks.
 * Offline, it leaves after two ticks. Leaving clears the timer and asks the ads manager to show
 * the interstitial, whose callback opens the launcher and finishes this screen two seconds later.
 */
package com.velradex.greeting.cards.marker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import network.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stays false until the first onPause, so the onResume that follows onCreate does not start a
     * second timer.
     */
    private boolean paused;

    private Timer timer = new Timer();

    /**
     * Ticks are counted across a pause, so a resumed wait continues from the earlier count.
     */
    private int elapsedSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Ad loading starts before the layout is set so the poll can see the interstitial become
        // ready.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().loadAds();
        setContentView(R.layout.activity_splash);

        try {

            timer.schedule(new TimerTask() {
                @Override public void run() {

                    onTick();
                }
            }, 0, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTick() {

        try {
            elapsedSeconds++;
            // The counter is bumped on the timer thread, but the decision runs on the UI thread.
            runOnUiThread(() -> checkAdAndLaunch());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            paused = true;

            if (timer != null)
                timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!paused) return;

        try {
            // A null timer means the launch is already under way
            if (timer != null)
                timer = new Timer();

            // The old Timer was cancelled in onPause and cannot accept new tasks, so a fresh one
            // takes its place.
            if (timer != null) {
                timer.schedule(new TimerTask() {
                    @Override public void run() {

                        onTick();
                    }
                }, 0, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAdAndLaunch() {
        // A check queued before the launch began runs after the timer is cleared and stops here.
        if (timer == null) return;

        if (NetworkUtils.isNetworkAvailable(this)) {

            // Online: wait for the interstitial, but no longer than five ticks
            if (AllGreetingCardsMakerApplication.getInstance().getAdsManager().isInterstitialLoaded() || elapsedSeconds >= 5) {

                try {

                    // Cancelling and clearing the timer stops further ticks, so showInterstitial is called
                    // only once.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> launchAfterAdLoaded(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {

            try {

                // Offline, the second tick, about one second in, triggers the launch.
                if (elapsedSeconds >= 2) {

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> launchAfterAdFailure(), 0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void launchAfterAdFailure() {

        startActivity(new Intent(this, LauncherActivity.class));

        // The splash stays alive for two seconds after the launcher starts.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finish() , 2000);
    }

    private void launchAfterAdLoaded() {

        startActivity(new Intent(this, LauncherActivity.class));

        new Handler(Looper.getMainLooper()).postDelayed(() -> finish() , 2000);
    }
}
