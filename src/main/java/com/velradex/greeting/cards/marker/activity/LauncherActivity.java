/*
 * Runs the app's home screen and its startup work. Category and creations taps and the back key
 * all go through the ad manager's showInterstitial before navigating, while rate-us opens its link
 * directly. Ads are prepared along two separate routes. In one, initAdsIfOnline starts an
 * AdsInitializer that sets adsReady, triggered from onCreate or from permission results. In the
 * other, StartupTask runs PermissionHelper.init off the main thread and, one second after it
 * finishes, calls the ad manager's initializeAds. Back opens ExitActivity for request code 40, and
 * a result carrying that code finishes this screen; onDestroy releases the ads.
 */
package com.velradex.greeting.cards.marker.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.exitpage_new.ExitActivity;

import callbacks.InitCallback;
import initializer.AdsInitializer;
import network.NetworkUtils;
import permissions.PermissionHelper;

/**
 * Home screen. Each category card opens FrameSample with a number in the "birthday" extra, and
 * every navigation is passed to the ads manager's showInterstitial as a callback.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Set to true once the ads are initialized. Nothing in this class resets it, so it keeps that
     * value while the process lives.
     */
    static boolean adsReady = false;

    private void onCreationsClick(final View v) {
        // The opening of the screen is handed to showInterstitial as a callback rather than
        // started here.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openCreations(), 2);
    }

    /**
     * The second showInterstitial argument is 1 for every category tap, 2 for creations and 3 for
     * the back key.
     */
    private void onFreestyleClick(final View v) {

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openFreestyle(), 1);
    }

    private void onGoodNightClick(final View v) {

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openGoodNight(), 1);
    }

    private void onGoodMorningClick(final View v) {

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openGoodMorning(), 1);
    }

    private void onValentineClick(final View v) {

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openValentine(), 1);
    }


    private void onLoveClick(final View v) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openLove(), 1);
    }


    private void onWeddingClick(final View v) {

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openWedding(), 1);
    }


    private void onBirthdayClick(final View v) {

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openBirthday(), 1);
    }

    /**
     * Opens the app_url string with ACTION_VIEW. If no app can handle it, startActivity throws
     * ActivityNotFoundException, which the catch absorbs.
     */
    private void onRateUsClick(View v) {

        try {

            Uri uri = Uri.parse(getString(R.string.app_url));
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(uri);
            startActivity(rateIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports adsReady, which turns true only in initAds' onInitialized callback.
     */
    public static boolean isAdsReady() {
        return adsReady;
    }

    /**
     * Skips ad initialization entirely when the device is offline.
     */
    private void initAdsIfOnline() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            try {
                initAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call builds and starts a new AdsInitializer with the application context. onFailed does
     * nothing, so a failure leaves adsReady unchanged.
     */
    private void initAds() {
        try {
            InitCallback initCallback = new InitCallback() {
                @Override
                public void onFailed() {

                }

                @Override
                public void onInitialized() {
                    adsReady = true;
                }
            };

            new AdsInitializer(
                    getApplicationContext(),
                    initCallback
            ).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started for a result so that onActivityResult can recognize code 40 and close this screen
     * too.
     */
    private void openExitPage() {
        Intent intent = new Intent(this, ExitActivity.class);
        startActivityForResult(intent, 40);
    }

    /**
     * Opens CreationsActivity; it is reached only through the interstitial callback in
     * onCreationsClick.
     */
    private void openCreations() {

        try {
            Intent intent = new Intent(getApplicationContext(), CreationsActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each open method below starts FrameSample with its category number: 7 freestyle, 6 good
     * night, 5 good morning, 4 valentine, 3 love, 2 wedding and 1 birthday, matching the switch in
     * FrameSample.onCreate.
     */
    private void openFreestyle() {

        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 7);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openGoodNight() {
        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 6);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openGoodMorning() {
        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 5);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openValentine() {
        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 4);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLove() {
        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 3);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openWedding() {

        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 2);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openBirthday() {
        try {
            Intent intent = new Intent(this, FrameSample.class);
            intent.putExtra("birthday", 1);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code is checked, so any result code from the exit page closes this
        // screen.
        if (requestCode == 40) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the default back handling never finishes this screen;
        // leaving goes through the exit page and the result handler.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openExitPage(), 3);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lunch_settings);

        try {
            CardView birthday = findViewById(R.id.birthday);
            CardView wedding = findViewById(R.id.wedding);
            CardView love = findViewById(R.id.love);
            CardView valentine = findViewById(R.id.valentine);
            CardView goodMorning = findViewById(R.id.goodmorning);
            CardView goodNight = findViewById(R.id.goodnight);
            CardView freestyle = findViewById(R.id.freestyle);
            CardView creations = findViewById(R.id.creations);


            CardView rateUs = findViewById(R.id.rateus);
            // Rate us is the only card wired without the interstitial.
            rateUs.setOnClickListener(v -> onRateUsClick(v));

            birthday.setOnClickListener(v -> onBirthdayClick(v));

            wedding.setOnClickListener(v -> onWeddingClick(v));

            love.setOnClickListener(v -> onLoveClick(v));

            valentine.setOnClickListener(v -> onValentineClick(v));

            goodMorning.setOnClickListener(v -> onGoodMorningClick(v));

            goodNight.setOnClickListener(v -> onGoodNightClick(v));

            freestyle.setOnClickListener(v -> onFreestyleClick(v));

            creations.setOnClickListener(v -> onCreationsClick(v));

            // Ads are initialized here when the check returns false, and also from the
            // permission callbacks below.
            if (!PermissionHelper.requestIfNeeded(this)) {
                initAdsIfOnline();
            }

            // Runs whatever the permission check returned. Its ad initialization is separate from
            // initAdsIfOnline.
            new StartupTask().execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ad manager's ads each time this activity is destroyed.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().releaseAds();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Either callback can start ad initialization. The single-permission path starts it only
        // for WRITE.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onAllPermissionsGranted() {
                initAdsIfOnline();
            }

            @Override
            public void onPermissionGranted(PermissionHelper.PermissionType permissionType) {
                try {
                    if (permissionType == PermissionHelper.PermissionType.WRITE) {
                        initAdsIfOnline();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.overridePendingTransition(R.anim.slide_up1, R.anim.slide_down);
    }

    /**
     * Non-static inner task that holds a reference to the activity, which is what the lint
     * suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private class StartupTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        private void initAppData() {
            try {

                if (NetworkUtils.isNetworkAvailable(LauncherActivity.this)) {
                    // Ads are only initialized when the device is online at this moment.
                    AllGreetingCardsMakerApplication.getInstance().getAdsManager().initializeAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Runs on AsyncTask's background thread and passes the activity and the app name.
                PermissionHelper.init(LauncherActivity.this, getString(R.string.app_name));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, and the ad manager's initialization is
            // delayed by a further second from there.
            new Handler().postDelayed(() -> initAppData(), 1000);
        }
    }
}
