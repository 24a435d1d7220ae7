/*
 * Runs the exit screen: six ad slots, a rate-us prompt that alternates between two views, and a
 * rating dialog. Ads come from a JSON file read off storage, or from the fixed AdsInitializer
 * arrays when that file is missing or empty; a main-thread poll then waits for
 * LauncherActivity.isAdsReady(), rereads the file once and rebinds the slots. Opening the dialog
 * stops the alternation; a submitted rating of 0 or at least 4 opens the app's store listing, and
 * anything between opens an email chooser. The rating, hand image, hand animation, rating bar and
 * uiHandler are shared with RateHandListener, which loops a hint animation until a rating is
 * chosen, and onDestroy empties adsHandler, uiHandler and toggleHandler.
 */
package com.velradex.greeting.cards.marker.exitpage_new;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.SimpleRatingBar;
import com.velradex.greeting.cards.marker.activities.LauncherActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import base.BaseActivity;
import data.AdsInitializer;
import model.AdItem;
import util.VersionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with each rate dialog's rating bar through ratingListenerRef, so onRatingChanged
 * below receives the user's star choice. The package-private fields are read and written by
 * RateHandListener.
 */
public class ExitActivity extends BaseActivity implements SimpleRatingBar.OnRatingBarChangeListener {

    /**
     * Rebound to the rating bar of the newest dialog on every showRateDialog call;
     * RateHandListener fills and empties it for the hint loop.
     */
    SimpleRatingBar ratingBar;
    private TextView rateFiveStarsText;
    /**
     * Last star value chosen by the user, 0 meaning none yet; reset to 0 when a dialog opens and
     * when the hand animation starts, and read by onSubmitRating and RateHandListener to pick
     * their path.
     */
    float rating;
    private Dialog rateDialog;

    /**
     * handImage is looked up again in each new dialog, while handAnimation is loaded once in
     * onCreate and replayed on whichever image is current.
     */
    ImageView handImage;
    Animation handAnimation;
    private RelativeLayout rateUsLayout;
    private TextView rateUsText;

    private SharedPreferences ratePreferences;
    private SharedPreferences.Editor ratePreferencesEditor;
    /**
     * Held only so onDestroy can strip their listeners and cancel them; each toggle run overwrites
     * one of them.
     */
    private Animator revealAnimIn;
    private Animator revealAnimOut;

    /**
     * Both point back at this activity; showRateDialog builds its Dialog and its rating listener
     * from get(), and onDestroy clears them.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<SimpleRatingBar.OnRatingBarChangeListener> ratingListenerRef;

    /**
     * Set in onCreate before the first readAdsFile call; readAdsFile builds a File from it, which
     * fails on null.
     */
    private String exitAdsPath;
    /**
     * The list currently bound to the slots; onCreate assigns it once, and the delayed refresh
     * changes it in place.
     */
    private ArrayList<AdItem> ads;
    private String adsJson;
    /**
     * Runs the readiness poll posted in onCreate; onDestroy removes everything queued on it.
     */
    private final Handler adsHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the image and title views of a single ad slot.
     */
    private static class AdViewHolder {
        ImageView adImage;
        TextView adTitle;
    }

    /**
     * Parallel to adTitleIds: entry i of both arrays names the image and title of slot i, and
     * onCreate indexes adTitleIds by adImageIds.length, so the two must stay the same length.
     */
    private final int[] adImageIds = {
            R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
            R.id.app_image_4, R.id.app_image_5, R.id.app_image_6
    };

    private final int[] adTitleIds = {
            R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6
    };

    /**
     * Filled in slot order by onCreate; a slot whose image view is missing throws inside the loop
     * and is left out, so a holder's position can then be lower than its slot number.
     */
    private final ArrayList<AdViewHolder> adViewHolders = new ArrayList<>();

    /**
     * Queues the delayed hand animation start and RateHandListener's 800 ms restart; hideRateHand
     * empties it to halt that loop.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries only the repeating toggleRunnable posts, so stopToggleAnimation can remove them
     * without touching other queues.
     */
    private final Handler toggleHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run swaps which of rateUsText and rateUsLayout is on top: the incoming view is brought
     * to front, hidden, then revealed with a 1000 ms circle growing from the middle of its left
     * edge, and the outgoing view is set GONE when the reveal ends. Before Lollipop the swap
     * happens at once. The finally block reposts the runnable every 1500 ms, even after an
     * exception or an early return, until stopToggleAnimation or onDestroy removes it.
     */
    private Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (rateUsText.getVisibility() == View.VISIBLE) {
                    // Returning here still passes through finally, so the toggle keeps being
                    // rescheduled while the layout is null.
                    if (rateUsLayout == null) return;

                    rateUsLayout.bringToFront();
                    rateUsLayout.setVisibility(View.INVISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // Example: a 300 x 80 layout gives center 40 and radius 600, so the
                            // circle starts at (0, 40) and grows to twice the width, enough to
                            // cover the whole view from its left edge.
                            int center = rateUsLayout.getHeight() / 2;
                            int radius = rateUsLayout.getWidth() * 2;

                            revealAnimIn = ViewAnimationUtils.createCircularReveal(
                                    rateUsLayout, 0, center, 0, radius);
                            revealAnimIn.setDuration(1000);

                            // Made visible just before start so the reveal, not a sudden
                            // appearance, is what the user sees; the listener added after start
                            // still gets the end callback since the animation runs for a full
                            // second.
                            rateUsLayout.setVisibility(View.VISIBLE);
                            revealAnimIn.start();
                            revealAnimIn.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    try {
                                        if (rateUsText.getVisibility() == View.VISIBLE) {
                                            // Hiding the text only after the reveal finishes keeps
                                            // it behind the growing circle instead of leaving an
                                            // empty gap during the animation.
                                            rateUsText.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }

                                @Override
                                public void onAnimationStart(Animator animator) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (rateUsText.getVisibility() == View.VISIBLE) {
                                rateUsText.setVisibility(View.GONE);
                            }
                            rateUsLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    rateUsText.bringToFront();
                    rateUsText.setVisibility(View.INVISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            int center = rateUsText.getHeight() / 2;
                            int radius = rateUsText.getWidth() * 2;

                            revealAnimOut = ViewAnimationUtils.createCircularReveal(
                                    rateUsText, 0, center, 0, radius);
                            revealAnimOut.setDuration(1000);

                            rateUsText.setVisibility(View.VISIBLE);
                            revealAnimOut.start();
                            revealAnimOut.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    if (rateUsLayout != null &&
                                            rateUsLayout.getVisibility() == View.VISIBLE) {
                                        rateUsLayout.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }

                                @Override
                                public void onAnimationStart(Animator animator) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (rateUsLayout != null && rateUsLayout.getVisibility() == View.VISIBLE) {
                                rateUsLayout.setVisibility(View.GONE);
                            }
                            rateUsText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // With a 1000 ms reveal and a 1500 ms period, each reveal ends about 500 ms before
                // the next swap starts.
                toggleHandler.postDelayed(toggleRunnable, 1500);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stop every pending Handler callback/message to prevent leaks.
            if (adsHandler != null) {
                adsHandler.removeCallbacksAndMessages(null);
            }
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (toggleHandler != null) {
                // Only toggleRunnable is ever posted to toggleHandler, so removing it empties that
                // queue.
                toggleHandler.removeCallbacks(toggleRunnable);
            }

            // Release the runnable (anonymous inner class holding a reference to this Activity).
            if (toggleRunnable != null) {
                // Setting the field to null also makes startToggleAnimation skip a start posted
                // from onCreate that runs after this point.
                toggleRunnable = null;
            }

            // Detach the rate-us layout.
            rateUsLayout = null;

            // Dismiss the dialog.
            if (rateDialog != null && rateDialog.isShowing()) {
                rateDialog.dismiss();
                rateDialog = null;
            }

            // Stop animations and release images.
            if (handImage != null) {
                handImage.clearAnimation();
                handImage = null;
            }
            if (handAnimation != null) {
                handAnimation.cancel();
                handAnimation = null;
            }

            // Cancel and detach the reveal animators.
            if (revealAnimIn != null) {
                // Listeners are removed before cancel because cancel reports the end to them, and
                // the end handlers touch rateUsText and rateUsLayout.
                revealAnimIn.removeAllListeners();
                revealAnimIn.cancel();
                revealAnimIn = null;
            }
            if (revealAnimOut != null) {
                revealAnimOut.removeAllListeners();
                revealAnimOut.cancel();
                revealAnimOut = null;
            }

            // Clear WeakReferences.
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (ratingListenerRef != null) {
                ratingListenerRef.clear();
                ratingListenerRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so both window calls precede
        // inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exit_net);
        try {
            contextRef = new WeakReference<>(this);
            ratingListenerRef = new WeakReference<>(this);
            // When VersionUtil.isAtLeastR() is true the file sits under the storage path from
            // CardCategories, otherwise under the external storage root; the relative part is the
            // same.
            exitAdsPath = VersionUtil.isAtLeastR() ?
                    CardCategories.getStoragePath(getApplicationContext()) + "/.Visu/scripts/vs_exitAds.txt" :
                    Environment.getExternalStorageDirectory() + "/.Visu/scripts/vs_exitAds.txt";
            // One animation object is started on all six slot images, so they move in step.
            Animation exitAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_anim);
            exitAnim.setDuration(1700);

            handAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hand_up);
            rateUsLayout = findViewById(R.id.rate_us_relative_layout);

            rateUsText = findViewById(R.id.rate_us);

            ratePreferences = getApplicationContext().getSharedPreferences("RatePreference", MODE_PRIVATE);
            Button exit = findViewById(R.id.exit);

            rateUsText.setOnClickListener(this::onRateUsClicked);
            rateUsLayout.setOnClickListener(this::onRateLayoutClicked);
            exit.setOnClickListener(this::onExitClicked);

            // A missing view makes holder.adImage null, startAnimation then throws, and the catch
            // skips that slot while the others are still added.
            for (int i = 0; i < adImageIds.length; i++) {
                try {
                    AdViewHolder holder = new AdViewHolder();
                    holder.adImage = findViewById(adImageIds[i]);
                    holder.adTitle = findViewById(adTitleIds[i]);
                    holder.adImage.startAnimation(exitAnim);
                    adViewHolders.add(holder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ads = new ArrayList<>();
            try {
                adsJson = readAdsFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // readAdsFile returns an empty string, not null, when the file is missing or
            // unreadable, so the length test is what selects the defaults. The loop takes entries
            // 0 to 5 of the AdsInitializer arrays; an entry that cannot be read is skipped by the
            // catch.
            if (adsJson == null || adsJson.length() <= 0) {
                for (int i = 0; i < 6; i++) {
                    try {
                        AdItem adItem = new AdItem();
                        adItem.setPlayStoreLink(AdsInitializer.appLinks[i]);
                        adItem.setAppName(AdsInitializer.appNames[i]);
                        ads.add(adItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // parseAds gives an empty list for malformed JSON, in which case populateAds
                // leaves every slot as inflated.
                ads = parseAds(adsJson);
            }

            // Populate the UI with the ads available now.
            populateAds(ads);
            // Runs at once on the main looper, then every 2000 ms while
            // LauncherActivity.isAdsReady() is false. Once it is true, the file is reread 500 ms
            // later and the slots rebound, and no further poll is posted. The call already runs on
            // the main thread, so runOnUiThread executes its action immediately.
            adsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (LauncherActivity.isAdsReady()) {
                            runOnUiThread(() -> {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    String json = null;
                                    try {
                                        json = readAdsFile();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (json != null && json.length() > 0) {
                                        try {
                                            ArrayList<AdItem> newAds = parseAds(json);
                                            // The old list is cleared only when the new one has
                                            // items, so an empty parse keeps what is shown.
                                            // Example: six defaults and a file with four valid
                                            // entries leave ads with four items; the first four
                                            // slots are rebound and the last two keep their old
                                            // title, image and click target.
                                            if (newAds.size() > 0) {
                                                ads.clear();
                                            }
                                            ads.addAll(newAds);
                                            populateAds(ads);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500);
                            });
                        } else {
                            adsHandler.postDelayed(this, 2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);

            // startToggleAnimation checks toggleRunnable and rateUsLayout, which onDestroy clears,
            // so a start arriving after destruction does nothing.
            new Handler(Looper.getMainLooper()).postDelayed(this::startToggleAnimation, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onExitClicked(View view) {
        finish();
    }

    /**
     * Both rate views share this behaviour; the alternation is not restarted when the dialog
     * closes.
     */
    private void onRateLayoutClicked(View view) {
        try {
            showRateDialog();
            stopToggleAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRateUsClicked(View view) {
        try {
            showRateDialog();
            stopToggleAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the next scheduled swap; a reveal already running still completes.
     */
    private void stopToggleAnimation() {
        try {
            toggleHandler.removeCallbacks(toggleRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startToggleAnimation() {
        try {
            if (rateUsLayout != null && toggleRunnable != null) {
                rateUsLayout.post(toggleRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Concatenates all lines with no separator, which is harmless for JSON, and returns an empty
     * string when the file does not exist or a read fails, so callers never parse half a file. It
     * needs exitAdsPath to be set first.
     */
    public String readAdsFile() {
        StringBuilder jsonStringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        File configFile = new File(exitAdsPath);
        if (configFile.exists()) {
            try {
                bufferedReader = new BufferedReader(new FileReader(configFile));

                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) break;
                    jsonStringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (jsonStringBuilder.length() > 0) {
                    jsonStringBuilder.setLength(0);
                }
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return jsonStringBuilder.toString();
    }

    /**
     * Expects an object with an "exit_ads" array whose entries carry app_name, app_icon_link,
     * app_play_store_link and an integer version_number, plus an optional local_path_for_app_icon.
     * An entry missing a required key is skipped; a missing array returns an empty list, and an
     * array element that is not an object ends parsing with the items collected so far.
     */
    private ArrayList<AdItem> parseAds(String jsonString) {
        ArrayList<AdItem> ads = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json != JSONObject.NULL) {
                JSONArray topAd = json.getJSONArray("exit_ads");
                if (topAd != null && topAd.length() > 0) {
                    for (int i = 0; i < topAd.length(); i++) {
                        JSONObject jsonObject = topAd.getJSONObject(i);
                        if (jsonObject != JSONObject.NULL) {
                            AdItem topAdItem = new AdItem();
                            try {
                                topAdItem.setAppName(jsonObject.getString("app_name"));
                                topAdItem.setAppIconLink(jsonObject.getString("app_icon_link"));
                                try {
                                    // A missing optional key throws here and is caught, so the
                                    // entry is still added without a local icon.
                                    String localPath = jsonObject.getString("local_path_for_app_icon");
                                    if (localPath != null) {
                                        topAdItem.setLocalIconPath(localPath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                topAdItem.setPlayStoreLink(jsonObject.getString("app_play_store_link"));
                                topAdItem.setVersionNumber(jsonObject.getInt("version_number"));
                                ads.add(topAdItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ads;
    }

    /**
     * Binds slot i to ads[i] while both exist: items past the sixth are ignored, and slots beyond
     * the list keep their previous content. The icon changes only when the item's local path names
     * an existing file; otherwise the earlier image stays.
     */
    private void populateAds(ArrayList<AdItem> ads) {
        try {
            for (int i = 0; i < adViewHolders.size(); i++) {
                try {
                    AdViewHolder holder = adViewHolders.get(i);
                    if (i < ads.size()) {
                        holder.adTitle.setText(ads.get(i).getAppName());
                        holder.adImage.setContentDescription(ads.get(i).getAppName());
                        if (ads.get(i).getLocalIconPath() != null) {
                            try {
                                File imageFile = new File(ads.get(i).getLocalIconPath());
                                if (imageFile.exists()) {
                                    // From Android M on, the file is shared through a FileProvider
                                    // URI under the authority in R.string.provider; if that
                                    // authority or path is not configured, getUriForFile throws
                                    // and the catch leaves the old image.
                                    Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                            FileProvider.getUriForFile(getApplicationContext(),
                                                    getString(R.string.provider), imageFile) :
                                            Uri.fromFile(imageFile);
                                    holder.adImage.setImageURI(contentUri);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        int index = i;
                        // Captures a copy of the list as bound, so a slot that a shorter refresh
                        // leaves as it was still opens the ad it shows.
                        ArrayList<AdItem> shownAds = new ArrayList<>(ads);
                        holder.adImage.setOnClickListener(v -> onAdClicked(shownAds, index, v));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the stored link first; if no app can open it, builds a store web URL from the text
     * between the first and second '=' of that link. Example: a link ending "details?id=com.x"
     * yields the id "com.x". A link with no '=' throws on index 1 and is caught without a message;
     * only a second ActivityNotFoundException shows the toast.
     */
    private void onAdClicked(ArrayList<AdItem> ads, int index, View view) {
        try {
            Uri uri = Uri.parse(ads.get(index).getPlayStoreLink());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + ads.get(index).getPlayStoreLink().split("=")[1]);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(uri);
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a fresh Dialog and replaces rateDialog, handImage, rateFiveStarsText and
     * ratingBar with its views, then resets rating to 0. The window parameters are copied, set to
     * wrap content and applied after the views are wired, and the hint animation is queued 200 ms
     * later. The dialog shows only when the activity is not finishing.
     */
    private void showRateDialog() {
        try {
            rating = 0;
            rateDialog = new Dialog(contextRef.get());
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.dialog_rate_app);
            // Back press dismisses the dialog while taps outside it do not; either way the dismiss
            // listener below stops the hand.
            rateDialog.setCanceledOnTouchOutside(false);
            rateDialog.setCancelable(true);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(Objects.requireNonNull(rateDialog.getWindow()).getAttributes());
            // The dialog sizes to its layout.
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            handImage = rateDialog.findViewById(R.id.hand_image_view);
            ImageView closeDialog = rateDialog.findViewById(R.id.close_rate_dialog);
            rateFiveStarsText = rateDialog.findViewById(R.id.rate_5_stars);
            ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);
            // While the activity is alive this yields the activity itself, so ratings arrive in
            // onRatingChanged.
            ratingBar.setOnRatingBarChangeListener(ratingListenerRef.get());
            closeDialog.setOnClickListener(this::onCloseDialogClicked);
            // On uiHandler, so a rating or close within the delay cancels it too.
            uiHandler.postDelayed(this::startHandAnimation, 200);
            rateFiveStarsText.setOnClickListener(this::onSubmitRating);
            rateDialog.getWindow().setAttributes(layoutParams);
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Stop the hand animation once the dialog is dismissed.
            rateDialog.setOnDismissListener(this::onRateDialogDismissed);
            if (!this.isFinishing() && rateDialog != null && !rateDialog.isShowing()) {
                rateDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dismiss triggers onRateDialogDismissed through the listener set in showRateDialog.
     */
    private void onCloseDialogClicked(View view) {
        rateDialog.dismiss();
    }

    private void onRateDialogDismissed(DialogInterface dialog) {
        hideRateHand();
    }

    /**
     * Removes pending callbacks from uiHandler and hides the hand animation.
     */
    private void hideRateHand() {
        try {
            // Emptying the whole queue drops both a pending startHandAnimation and
            // RateHandListener's pending restart, so the hint loop stays stopped until the next
            // dialog.
            uiHandler.removeCallbacksAndMessages(null);
            handImage.clearAnimation();
            handImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting rating here makes RateHandListener continue the loop when this run ends; the
     * listener is attached after start, before the animation can end on the main thread.
     */
    private void startHandAnimation() {
        try {
            rating = 0;
            handImage.startAnimation(handAnimation);
            handImage.setVisibility(View.VISIBLE);
            handAnimation.setAnimationListener(new RateHandListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always records the rate click in preferences first. A rating of 0, meaning no stars picked,
     * or of 4 and above opens the store listing and closes the dialog; anything above 0 and below
     * 4, such as 2 or 3.5, opens an email chooser with device details and leaves the dialog open.
     */
    private void onSubmitRating(View view) {
        try {
            ratePreferencesEditor = ratePreferences.edit();
            ratePreferencesEditor.putBoolean("RateClick", true);
            ratePreferencesEditor.apply();
            if (rating == 0) {
                try {
                    openStoreListing();
                    if (rateDialog != null && rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (rating >= 4) {
                try {
                    openStoreListing();
                    if (rateDialog != null && rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // When VersionUtil.isAtLeastR() is true the real size of the activity's
                    // display is used; otherwise the default display's metrics.
                    if (VersionUtil.isAtLeastR()) {
                        Display display = getDisplay();
                        if (display != null) {
                            display.getRealMetrics(displayMetrics);
                        }
                    } else {
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    }
                    int height = displayMetrics.heightPixels;
                    int width = displayMetrics.widthPixels;
                    // Example: a 1080 by 2400 screen yields the line "Screen: 1080 X2400" after
                    // the model, OS and device lines.
                    String emailBody = "\n Model: " + Build.MODEL + " (" + Build.MANUFACTURER + ")"
                            + "\n OS: " + Build.VERSION.RELEASE
                            + "\n Device: " + Build.DEVICE
                            + "\n Screen: " + width + " X" + height;
                    Intent sendEmail = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle email.
                    sendEmail.setType("message/rfc822");
                    sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    sendEmail.putExtra(Intent.EXTRA_TEXT, emailBody);
                    startActivity(Intent.createChooser(sendEmail, "Send feedback..."));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_clients), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the market scheme for this app's own package; if no app handles it, falls back to the
     * web link in R.string.app_link, and shows a toast only when that fails too.
     */
    private void openStoreListing() {
        try {
            Uri myUri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(myUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri myUri = Uri.parse(getString(R.string.app_link));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(myUri);
                startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes with fromUser false are ignored. A user choice is stored, stops the hint loop and
     * sets the submit label: 3 or less shows the feedback text, so 2 reads as feedback and 4 as
     * the five-star prompt.
     */
    @Override
    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
        if (fromUser) {
            try {
                this.rating = rating;
                hideRateHand();
                if (rating <= 3) {
                    rateFiveStarsText.setText(getString(R.string.feedback));
                } else {
                    rateFiveStarsText.setText(getString(R.string.rate_5_star));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
