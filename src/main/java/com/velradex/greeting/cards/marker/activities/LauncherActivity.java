/*
 * Home screen of the app. Each category tile first goes through the ads manager's interstitial
 * step, then opens FrameSample with a category number 1–7 under the "birthday" extra. The
 * creations tile checks MediaStore for saved images on a background thread before choosing how to
 * open ShowCreationsActivity. At startup it sizes the banner, sets up permissions, starts ad
 * initialization when online and permitted, and blocks the screen while consent is gathered. Back
 * opens ExitActivity with request code 40, and this activity finishes when that screen returns.
 */
package com.velradex.greeting.cards.marker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdSize;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.TintUtils;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.exitpage_new.ExitActivity;

import base.BaseActivity;
import callbacks.InitCallback;
import consent.ConsentManager;
import consentform.ConsentResult;
import initializer.AdsInitializer;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import network.NetworkUtils;
import permissions.PermissionHelper;
import prefs.SharedPrefsHelper;

public class LauncherActivity extends BaseActivity {

    /**
     * Set to true only by the init callback in initAds and read through isAdsReady; the shown code
     * never resets it.
     */
    static boolean adsReady = false;
    private FrameLayout blockerLayout;
    /**
     * Holds the gallery-check subscription from loadCreations; onDestroy disposes it and sets it
     * to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void onLoveClicked(View view) {
        // The ads manager runs the callback that opens the Love frames after its interstitial
        // step.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openLove(), 1);
    }

    private void onValentineClicked(View view) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openValentine(), 1);
    }

    private void openValentine() {
        Intent valentinePick = new Intent(this, FrameSample.class);
        // Every category goes under the "birthday" key; FrameSample maps 4 to the valentine
        // frames.
        valentinePick.putExtra("birthday", 4);
        startActivity(valentinePick);
    }

    private void onGoodMorningClicked(View view) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openGoodMorning(), 1);
    }

    private void openGoodMorning() {
        Intent goodMorning = new Intent(this, FrameSample.class);
        goodMorning.putExtra("birthday", 5);
        startActivity(goodMorning);
    }

    private void initAds() {
        try {
            // Success only sets adsReady; failure is ignored, and the flag stays as it was.
            InitCallback initCallback = new InitCallback() {
                @Override
                public void onInitialized() {
                    adsReady = true;
                }

                @Override
                public void onFailed() {

                }
            };
            new AdsInitializer(getApplicationContext(), initCallback).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCreations() {
        // The single emitted value is ignored: map runs the gallery query on an io thread, and the
        // result is handled on the main thread.
        disposables.add(createLoadObservable()
                .map(this::hasGalleryImages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Boolean hasImages) {
                        // With saved images, the creations screen opens after the interstitial
                        // step and shows a banner; without them, it opens at once with
                        // showBannerAd false.
                        if (hasImages) {
                            AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openCreations(), 1);
                        } else {
                            Intent creations = new Intent(getApplicationContext(), ShowCreationsActivity.class);
                            creations.putExtra("showBannerAd", false);
                            startActivity(creations);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    private void openCreations() {
                        try {
                            Intent creations = new Intent(getApplicationContext(), ShowCreationsActivity.class);
                            creations.putExtra("showBannerAd", true);
                            startActivity(creations);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    private void onCreationsClicked(View view) {
        loadCreations();
    }

    private void loadConsent() {
        try {
            // While ads may not be requested, the blocker overlay covers the screen and consent is
            // gathered.
            if (!AllGreetingCardsMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                blockerLayout.setVisibility(View.VISIBLE);

                ProgressBar progressBar = findViewById(R.id.block_progress_bar);

                // Tints the blocker's spinner white.
                TintUtils.setTint(progressBar.getIndeterminateDrawable(), getResources().getColor(R.color.White));

                AllGreetingCardsMakerApplication.getInstance().getConsentManager().gatherConsent(this, new ConsentManager.ConsentListener() {
                    @Override
                    public void onConsentGathered(ConsentResult result) {
                        blockerLayout.setVisibility(View.GONE);

                        if (AllGreetingCardsMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                            SharedPreferences pref = SharedPrefsHelper.getPreferences(getApplicationContext());
                            // The stored flag makes ad initialization run only the first time
                            // consent allows ads; later consents with the flag already true skip
                            // it.
                            if (!pref.getBoolean("can_request_ads", false)) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("can_request_ads", true);
                                editor.apply();
                                AllGreetingCardsMakerApplication.getInstance().getAdsManager().initializeAds();
                            }
                        }
                    }
                });
            } else {
                blockerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 40 is the request code used when onBackPressed starts ExitActivity, so its return
        // finishes this screen whatever result it gives.
        if (requestCode == 40) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this.getApplicationContext(), ExitActivity.class);
        startActivityForResult(intent, 40);
        // The ads manager is told that exit was requested after ExitActivity is started.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().setExitRequested(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before requestIfNeeded below.
        PermissionHelper.init(this, this.getString(R.string.app_name));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.lunch_settings);

        try {

            blockerLayout = findViewById(R.id.blocker_layout);

            // The banner size is set before the rest of the screen is wired.
            loadBannerAd();

            FrameLayout birthday = findViewById(R.id.birthday);
            FrameLayout wedding = findViewById(R.id.wedding);
            FrameLayout love = findViewById(R.id.love);
            FrameLayout valentine = findViewById(R.id.valentine);
            FrameLayout goodMorning = findViewById(R.id.goodmorning);
            FrameLayout goodNight = findViewById(R.id.goodnight);
            FrameLayout freeStyle = findViewById(R.id.freestyle);
            FrameLayout creations = findViewById(R.id.creations);
            CardView rateUs = findViewById(R.id.rateus);

            rateUs.setOnClickListener(this::onRateUsClicked);
            birthday.setOnClickListener(this::onBirthdayClicked);
            wedding.setOnClickListener(this::onWeddingClicked);
            love.setOnClickListener(this::onLoveClicked);
            valentine.setOnClickListener(this::onValentineClicked);
            goodMorning.setOnClickListener(this::onGoodMorningClicked);
            goodNight.setOnClickListener(this::onGoodNightClicked);
            freeStyle.setOnClickListener(this::onFreeStyleClicked);
            creations.setOnClickListener(this::onCreationsClicked);

            // When requestIfNeeded returns false, ads start initializing now. Otherwise
            // onRequestPermissionsResult starts them after a WRITE grant or when all permissions
            // are granted.
            if (!PermissionHelper.requestIfNeeded(this)) {
                initAdsIfAllowed();
            }

            // Runs after the permission step, so the consent blocker can appear over a permission
            // request.
            loadConsent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onGoodNightClicked(View view) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openGoodNight(), 1);
    }

    private void openGoodNight() {
        Intent goodNight = new Intent(this, FrameSample.class);
        goodNight.putExtra("birthday", 6);
        startActivity(goodNight);
    }

    private void onFreeStyleClicked(View view) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openFreeStyle(), 1);
    }

    private void openFreeStyle() {
        Intent freeStyle = new Intent(this, FrameSample.class);
        freeStyle.putExtra("birthday", 7);
        startActivity(freeStyle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels a pending gallery check. Unlike elsewhere in this class, a failure
        // here is rethrown as a RuntimeException.
        try {
            if (disposables != null) {
                disposables.dispose();
                disposables = null;
            }
            AllGreetingCardsMakerApplication.getInstance().getAdsManager().releaseAds();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionHelper.PermissionType permissionType) {
                try {
                    // Only the WRITE permission triggers initialization from a single grant;
                    // denial, permanent denial and cancel do nothing.
                    if (permissionType == PermissionHelper.PermissionType.WRITE) {
                        onStoragePermissionGranted(LauncherActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAllPermissionsGranted() {
                onStoragePermissionGranted(LauncherActivity.this);
            }

            @Override
            public void onPermissionDenied() {

            }

            @Override
            public void onPermissionPermanentlyDenied() {

            }

            @Override
            public void onPermissionCancelled() {

            }
        });
    }

    /**
     * Static bridge used from the permission callback to reach the instance method.
     */
    static void onStoragePermissionGranted(LauncherActivity launcherActivity) {
        launcherActivity.initAdsIfAllowed();
    }

    private void initAdsIfAllowed() {
        // When offline, nothing happens, and nothing here retries later.
        if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            try {
                initAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts images whose album name matches either of the two albums. It returns false for a null
     * cursor, a count of zero or any exception.
     */
    private boolean hasGalleryImages(String task) {
        boolean hasImages = false;

        try {
            int cnt = 0;

            String nlAlbumName = "All Greeting Card Maker NL";
            String albumName = "All Greeting Card Maker";


            final String[] columns = {MediaStore.Images.Media.DISPLAY_NAME};
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            // The two placeholders take the two album names from selectionArgs, in order.
            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?"
                    + " OR " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?";

            String[] selectionArgs = {nlAlbumName, albumName};

            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection,
                    selectionArgs, orderBy);
            if (cursor != null) {
                cnt = cursor.getCount();
                // Only the count is needed, so the cursor is closed at once.
                cursor.close();
            }

            if (cnt > 0) {
                hasImages = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasImages;
    }

    private void loadBannerAd() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp is pixels divided by density, e.g. 1080 px at density 3.0 gives a 360 dp
        // banner width.
        int adWidth = (int) (widthPixels / density);
        // The adaptive anchored size for the current orientation is handed to the ads manager,
        // which builds banners from it.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);

        AllGreetingCardsMakerApplication.getInstance().getAdsManager().setBannerAdSize(adSize);
    }

    private static Observable<String> createLoadObservable() {
        // Emits one item so that loadCreations has a stream to map the gallery query onto.
        return Observable.just("LoadTask");
    }

    public static boolean isAdsReady() {
        return adsReady;
    }

    private void onRateUsClicked(View view) {
        // Opens app_url with any app that handles ACTION_VIEW; if starting it throws, the error is
        // caught and printed.
        try {
            Uri uri = Uri.parse(getString(R.string.app_url));
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(uri);
            startActivity(rateIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWeddingClicked(View view) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openWedding(), 1);
    }

    private void openWedding() {
        Intent weddingPickIntent = new Intent(LauncherActivity.this, FrameSample.class);
        weddingPickIntent.putExtra("birthday", 2);
        startActivity(weddingPickIntent);
    }

    private void onBirthdayClicked(View view) {
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openBirthday(), 1);
    }

    private void openBirthday() {
        Intent bdayPick = new Intent(LauncherActivity.this, FrameSample.class);
        bdayPick.putExtra("birthday", 1);
        startActivity(bdayPick);
    }

    private void openLove() {
        Intent lovePick = new Intent(LauncherActivity.this, FrameSample.class);
        lovePick.putExtra("birthday", 3);
        startActivity(lovePick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the slide animations when this screen comes back into view.
        overridePendingTransition(R.anim.slide_up1, R.anim.slide_down);
    }
}
