/*
 * Robolectric tests for the splash screen, the home screen and the exit page. They read started
 * intents, dialogs, toasts and view visibility from Robolectric shadows. Full-screen ads are
 * replaced by a ShownAd set into the application's ads manager by field name, so the test decides
 * when the ad closes by calling the callback it stored. Splash hand-over involves other threads,
 * so waitForStart alternates real sleeps with main-looper idling; the rest idle the looper
 * directly. Several tests set shared state themselves: the application's AppConfig, the static
 * adsReady flag, the active network, and the exit-ads file under the storage path.
 */
package com.velradex.greeting.cards.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.velradex.greeting.cards.marker.activities.FrameSample;
import com.velradex.greeting.cards.marker.activities.LauncherActivity;
import com.velradex.greeting.cards.marker.activities.ShowCreationsActivity;
import com.velradex.greeting.cards.marker.activities.SplashActivity;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.application.AppConfig;
import com.velradex.greeting.cards.marker.exitpage_new.ExitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import prefs.SharedPrefsHelper;

/** Splash, home screen and exit page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExitTest {

    /**
     * The Robolectric application for the current test, used for system services, the content
     * resolver and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent launcherIntent() {
        // Has the same action and category as a home-screen launch; every splash in these tests is
        // started with it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /** Idles the main looper while background threads (timer, Rx) run, until an activity is started. */
    private static Intent waitForStart(Activity activity, long millis) throws InterruptedException {
        // The deadline is measured in wall-clock time, not looper time. It returns null if nothing
        // was started by then.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent removes it from the shadow's queue, so later reads see only
            // intents started after this one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** The home screen, past its start-up storage request. */
    private static LauncherActivity startHome() {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Drops any intents started while the screen came up, so a test's getNextStartedActivity
        // returns only what its own actions started.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A loaded full-screen ad that stays up until the test closes it. */
    private static class ShownAd extends InterstitialAd {
        /**
         * Stored from the code under test, so a test can call onAdDismissedFullScreenContent by
         * hand.
         */
        FullScreenContentCallback callback;
        /**
         * Null until show is called; tests poll or assert it to learn that the ad was shown and
         * over which activity.
         */
        Activity shownOver;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // Only records the activity: nothing is displayed and no callback fires, so the code
            // under test waits until the test dismisses the ad.
            shownOver = activity;
        }
    }

    private static ShownAd loadAd(String field) {
        ShownAd ad = new ShownAd();
        // Replaces the ads manager's private field with the given name, e.g. "splashAd" or
        // "interstitialAd"; an unknown name makes setField throw.
        ReflectionHelpers.setField(AllGreetingCardsMakerApplication.getInstance().getAdsManager(), field, ad);
        return ad;
    }

    @Test
    public void splashHandsOverToHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = waitForStart(splash, 10000);
        assertNotNull(next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The splash is only expected to be finishing after a further 2.1 s of looper time past
        // the start of home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithAdsOffOrOfflineHandsOverAfterAboutOneSecond() throws Exception {
        AllGreetingCardsMakerApplication application = AllGreetingCardsMakerApplication.getInstance();
        AppConfig adsOn = application.getAppConfig();
        // The original config is kept so the second half can restore it and test the offline case
        // on its own.
        ReflectionHelpers.setField(application, "appConfig", new AppConfig(false));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // A 3.5 s budget covers the hand-over of about one second named by the test, plus thread
        // and looper scheduling.
        assertEquals(LauncherActivity.class.getName(), waitForStart(splash, 3500).getComponent().getClassName());

        ReflectionHelpers.setField(application, "appConfig", adsOn);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Second case: the ad config is back, but there is no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        assertEquals(LauncherActivity.class.getName(), waitForStart(splash, 3500).getComponent().getClassName());
    }

    @Test
    public void checksQueuedBehindABusyMainThreadHandOverOnce() throws Exception {
        // online with no splash ad: about eight ticks are counted before their checks run
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // Sleeping without idling lets the timer's checks pile up on the main looper; one idle
        // then runs them back to back. The assertNull below shows that only one of them starts
        // home.
        Thread.sleep(7500);
        idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // With the ad config switched off the hand-over is sooner, so 2.5 s is enough to queue
        // several checks.
        ReflectionHelpers.setField(AllGreetingCardsMakerApplication.getInstance(), "appConfig", new AppConfig(false));
        splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Thread.sleep(2500);
        idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loadedSplashAdLeadsHomeWhenClosed() throws Exception {
        ShownAd ad = loadAd("splashAd");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // Polls at most 60 times 50 ms, about 3 s, for the splash to show the injected ad.
        for (int i = 0; i < 60 && ad.shownOver == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertSame(splash, ad.shownOver);
        // While the ad is up nothing is started; home opens only after the dismiss callback, and
        // the splash then finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ad.callback.onAdDismissedFullScreenContent();
        assertEquals(LauncherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void secondLauncherIntentFinishesExtraSplash() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcherIntent());
        // Not being the task root must make the splash finish during create itself.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void tilesOpenFrameSampleWithTheirCategory() {
        LauncherActivity home = startHome();
        int[] tiles = {R.id.birthday, R.id.wedding, R.id.love, R.id.valentine,
                R.id.goodmorning, R.id.goodnight, R.id.freestyle};
        // No ad is loaded here, so each click starts FrameSample at once.
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(FrameSample.class.getName(), next.getComponent().getClassName());
            assertEquals(i + 1, next.getIntExtra("birthday", 0));
        }

        // A loaded interstitial is shown first; the screen opens once it closes, and only once.
        ShownAd ad = loadAd("interstitialAd");
        home.findViewById(R.id.birthday).performClick();
        assertSame(home, ad.shownOver);
        assertNull(shadowOf(home).getNextStartedActivity());
        ad.callback.onAdDismissedFullScreenContent();
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("birthday", 0));
        // A second read is empty, so dismissing the ad started the screen only once.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void creationsTileOpensCreations() throws Exception {
        LauncherActivity home = startHome();
        home.findViewById(R.id.creations).performClick();
        // Waits up to 5 s rather than reading the queue right after the click.
        Intent next = waitForStart(home, 5000);
        assertNotNull(next);
        assertEquals(ShowCreationsActivity.class.getName(), next.getComponent().getClassName());
        // No saved cards in MediaStore: no interstitial, no banner.
        assertFalse(next.getBooleanExtra("showBannerAd", true));

        // A saved card in the app's album: through the interstitial, with the banner.
        ContentValues card = new ContentValues();
        card.put(MediaStore.Images.Media.DISPLAY_NAME, "card.png");
        // Robolectric's MediaStore names the bucket after the first folder of the relative path.
        card.put(MediaStore.Images.Media.RELATIVE_PATH, "All Greeting Card Maker/");
        // One image row with that relative path is enough to switch showBannerAd to true on the
        // next click.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, card);
        home.findViewById(R.id.creations).performClick();
        next = waitForStart(home, 5000);
        assertEquals(ShowCreationsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showBannerAd", false));
    }

    @Test
    public void rateUsCardOpensAppUrl() {
        LauncherActivity home = startHome();
        home.findViewById(R.id.rateus).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The data string must equal the app_url string resource exactly.
        assertEquals(home.getString(R.string.app_url), next.getDataString());
    }

    @Test
    public void backOpensExitPageAndAnyReturnFinishesHome() {
        LauncherActivity home = startHome();
        // Back starts the exit page for a result rather than finishing at once; 40 is the request
        // code the home screen uses.
        home.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        assertEquals(40, exit.requestCode);
        // A cancelled result with no data still finishes the home screen.
        shadowOf(home).receiveResult(exit.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void consentBlockerShowsUntilConsentIsGathered() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
        // Pausing before create keeps the queued consent work from running, so the blocker can be
        // seen visible before the idle below hides it.
        shadowOf(Looper.getMainLooper()).pause();
        LauncherActivity home = controller.create().get();
        View blocker = home.findViewById(R.id.blocker_layout);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        idle();
        assertEquals(View.GONE, blocker.getVisibility());
        // The flag stays in the test application's preferences, and the second start below shows
        // no blocker.
        assertTrue(SharedPrefsHelper.getPreferences(app).getBoolean("can_request_ads", false));

        // Consent kept from the first start: no blocker on the next one.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertEquals(View.GONE, again.findViewById(R.id.blocker_layout).getVisibility());
    }

    @Test
    public void storageGrantStartsAdsInitializer() {
        // The flag is static and outlives other tests' screens in this JVM.
        ReflectionHelpers.setStaticField(LauncherActivity.class, "adsReady", false);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Reuses the permissions and request code that the screen actually asked with, so the
        // result reaches its handler.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(home).getLastRequestedPermission().requestCode;

        // A denial leaves the flag false; only the grant below sets it.
        home.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(LauncherActivity.isAdsReady());

        home.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(LauncherActivity.isAdsReady());
    }

    // ---- exit page ----

    private File exitAdsFile() {
        // A test makes a file or a directory at this path to choose where the exit page takes its
        // app list from.
        return new File(CardCategories.getStoragePath(app) + "/.Visu/scripts/vs_exitAds.txt");
    }

    private ExitActivity startExit() {
        // The idle after setup runs posted work that fills the app slots.
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        idle();
        return exit;
    }

    private static String title(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void exitPageShowsAppsFromTheExitAdsFile() throws Exception {
        File file = exitAdsFile();
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            // A single entry with the keys app_name, app_icon_link, app_play_store_link and
            // version_number fills slot 1 and leaves slot 2 empty.
            writer.write("{\"exit_ads\":[{\"app_name\":\"Card Studio\",\"app_icon_link\":\"https://example.com/i.png\",\n"
                    + "\"app_play_store_link\":\"market://details?id=com.example.cardstudio\",\"version_number\":3}]}");
        }
        ExitActivity exit = startExit();
        assertEquals("Card Studio", title(exit, R.id.app_title_1));
        assertEquals("", title(exit, R.id.app_title_2));

        exit.findViewById(R.id.app_image_1).performClick();
        Intent next = shadowOf(exit).getNextStartedActivity();
        // A tap opens the entry's store link unchanged.
        assertEquals("market://details?id=com.example.cardstudio", next.getDataString());
    }

    @Test
    public void exitPageFallsBackToBuiltInAppsWhenFileIsAbsentOrUnreadable() {
        assertFalse(exitAdsFile().exists());
        ExitActivity exit = startExit();
        // Without the file, slots 1 to 6 take data.AdsInitializer.appNames[0] to [5] in order.
        assertEquals(data.AdsInitializer.appNames[0], title(exit, R.id.app_title_1));
        assertEquals(data.AdsInitializer.appNames[5], title(exit, R.id.app_title_6));

        // A directory where the file should be cannot be read as one.
        assertTrue(exitAdsFile().mkdirs());
        exit = startExit();
        assertEquals(data.AdsInitializer.appNames[0], title(exit, R.id.app_title_1));
    }

    @Test
    public void exitAppTapWithNoStoreAppOpensTheWebLinkElseShowsToast() {
        // With checkActivities on, startActivity throws when no activity resolves the intent; with
        // no store and no browser the tap ends in the no_app_found toast.
        shadowOf(app).checkActivities(true);
        ExitActivity exit = startExit();
        exit.findViewById(R.id.app_image_1).performClick();
        assertEquals(exit.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Registers an activity for https VIEW intents; the same tap then opens the web listing
        // for slot 1's app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        exit.findViewById(R.id.app_image_1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photoframes",
                shadowOf(exit).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitButtonFinishes() {
        ExitActivity exit = startExit();
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void rateUsTextAndLayoutTakeTurns() {
        ExitActivity exit = startExit();
        View text = exit.findViewById(R.id.rate_us);
        View layout = exit.findViewById(R.id.rate_us_relative_layout);
        // Counts visibility changes of the text over 45 steps of 100 ms of looper time.
        int swaps = 0;
        int last = text.getVisibility();
        for (int i = 0; i < 45; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // At every step at least one of the two views must be visible.
            assertTrue(text.getVisibility() == View.VISIBLE || layout.getVisibility() == View.VISIBLE);
            if (text.getVisibility() != last) {
                swaps++;
                last = text.getVisibility();
            }
        }
        // 4.5 s at one swap every 1.5 s.
        assertTrue(swaps >= 2 && swaps <= 4);
    }

    @Test
    public void handDemoFillsTheStarsUntilTheUserRates() {
        ExitActivity exit = startExit();
        exit.findViewById(R.id.rate_us).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
        TextView submit = dialog.findViewById(R.id.rate_5_stars);
        // 1.5 s of looper time lets the hand demo fill the bar to 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The demo fills the bar without counting as the user's rating.
        assertEquals(5, bar.getRating(), 0);
        assertEquals(exit.getString(R.string.rate_5_star), submit.getText().toString());

        // 0.3 of the width is the centre of the second of five stars, the same point rateAndSubmit
        // picks for stars = 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 0.3f, 1, 0));
        // Three more seconds show that the demo no longer overwrites the user's rating and that
        // the hand stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, bar.getRating(), 0);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.hand_image_view).getVisibility());

        dialog.findViewById(R.id.close_rate_dialog).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Opens the rating dialog, touches the given star and submits; returns the started intent. */
    private Intent rateAndSubmit(int stars) {
        ExitActivity exit = startExit();
        exit.findViewById(R.id.rate_us).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
        TextView submit = dialog.findViewById(R.id.rate_5_stars);
        if (stars > 0) {
            // Centre of the chosen star: for stars = 2 on a 500-pixel bar, 500 × 1.5 / 5 = 150.
            // With stars = 0 nothing is touched and the untouched bar is submitted.
            float x = bar.getWidth() * (stars - 0.5f) / 5;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
            assertEquals(stars, bar.getRating(), 0);
            // One to three stars switch the button label to feedback; four and five show the
            // rate-5-star label.
            assertEquals(exit.getString(stars <= 3 ? R.string.feedback : R.string.rate_5_star), submit.getText().toString());
        }
        submit.performClick();
        return shadowOf(exit).getNextStartedActivity();
    }

    @Test
    public void fiveOrNoStarsOpenTheStoreListing() {
        // Five stars and no touch at all both send the market URI for this package.
        for (int stars : new int[]{5, 0}) {
            Intent next = rateAndSubmit(stars);
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals("market://details?id=" + app.getPackageName(), next.getDataString());
        }
    }

    @Test
    public void twoStarsOpenTheFeedbackMailChooser() {
        // Robolectric attaches activities to the app's non-visual context, where getDisplay()
        // throws; on a device an activity has a display. Mark the context as an activity's.
        ReflectionHelpers.setField(app.getBaseContext(), "mContextType", 2);
        // Two stars take the feedback branch, whose chooser wraps a SEND intent of type
        // message/rfc822.
        Intent next = rateAndSubmit(2);
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        Intent mail = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
    }
}
