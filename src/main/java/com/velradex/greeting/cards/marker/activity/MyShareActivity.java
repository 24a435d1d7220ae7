/*
 * Shows a swipeable set of saved card images and lets the user share the one in view through a
 * specific app or the system chooser, delete it after a confirm dialog, or return to the launcher.
 * onCreate fills the flipper from the intent's path list, starts at the intent's position, and
 * fills the ad slot from a cached native-ad session or, when online, a freshly loaded ad. Flings
 * and deletions keep sharePath on the displayed child. Each button posts a short delay, sets
 * shareTarget and calls shareToTarget, which builds the stream URI from sharePath. After any
 * deletion, back press or emptying the list finishes with RESULT_OK.
 */
package com.velradex.greeting.cards.marker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.velradex.greeting.cards.marker.AViewFlipper;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import java.io.File;
import java.util.ArrayList;

import adcache.AdSession;
import dialogs.ConfirmDialog;
import network.NetworkUtils;

public class MyShareActivity extends AppCompatActivity {

    /**
     * File path that every share action sends. It comes from the intent first, then from
     * sharePaths at the displayed child after each fling or deletion.
     */
    private String sharePath;
    /**
     * Hand-off code between the click helpers and shareToTarget. It is set immediately before each
     * call and has no meaning between clicks.
     */
    private int shareTarget;
    /**
     * Becomes true once a file on disk has been deleted, so onBackPressed reports RESULT_OK
     * instead of the default back behaviour.
     */
    private boolean deleted;
    private FrameLayout adContainer;
    /**
     * Holds only an ad loaded by loadNativeAd. It is destroyed when replaced in showNativeAd and
     * again in onDestroy.
     */
    private UnifiedNativeAd nativeAd;
    private AViewFlipper viewFlipper;
    private GestureDetector gestureDetector;
    /**
     * Kept in the same order as the flipper's children, so a child index is also an index here.
     * deleteCurrentImage removes from both at one position to keep them aligned.
     */
    private ArrayList<String> sharePaths;

    /**
     * Built near the end of onCreate. showDialog skips it while it is still null.
     */
    private ConfirmDialog dialog;

    /**
     * Turns a horizontal fling into a page change and moves sharePath to the newly displayed
     * image.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                if (viewFlipper != null) {

                    // A fling whose end x is left of its start x pages forward. Equal x values
                    // match neither branch, so the page stays.
                    if (e1.getX() > e2.getX()) {

                        viewFlipper.showNext();
                        sharePath = sharePaths.get(viewFlipper.getDisplayedChild());
                    }

                    if (e1.getX() < e2.getX()) {

                        viewFlipper.showPrevious();
                        sharePath = sharePaths.get(viewFlipper.getDisplayedChild());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result returned here becomes the return value of dispatchTouchEvent through
            // gestureDetector.onTouchEvent.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.share);

        try {

            // A non-null session means an ad is already loaded and can be shown without a network
            // request.
            AdSession adSource = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();

            adContainer = findViewById(R.id.popup_ad_placeholder);

            LinearLayout nativeParent = findViewById(R.id.native_parent);

            // There are three outcomes: show the cached ad now, load one when the network is up,
            // or hide the whole ad area when offline.
            if (adSource != null) {
                View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                UnifiedNativeAdView adView = adLayout.findViewById(R.id.ad);
                populateNativeAdView(adSource.getNativeAd(), adView);
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
                adContainer.invalidate();
            } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                loadNativeAd(adContainer, getString(R.string.share_native));
            } else {
                nativeParent.setVisibility(View.GONE);
            }

            // This path feeds the preview and sharing until the first fling or delete. It is taken
            // as is and is not checked against sharePaths at pos.
            sharePath = getIntent().getStringExtra("share_path");

            ImageView previewImage = findViewById(R.id.preview_image);
            CardView facebook = findViewById(R.id.facebook);
            CardView whatsapp = findViewById(R.id.whatsapp);
            CardView instagram = findViewById(R.id.instagram);
            CardView twitter = findViewById(R.id.twitter);
            CardView more = findViewById(R.id.more);
            viewFlipper = findViewById(R.id.viewFlipper);

            FrameLayout deleteBtn = findViewById(R.id.delete_frame_layout);
            FrameLayout homeBtn = findViewById(R.id.home_frame_layout);

            // An exception anywhere in this block skips to the catch at the end, so every step
            // after the failing one, including the button listeners, is left undone.
            int pos = getIntent().getExtras().getInt("pos");
            sharePaths = (ArrayList<String>)  getIntent().getSerializableExtra("share_path_list");

            // Each path becomes one padded ImageView loaded by Glide, so child i always shows
            // sharePaths[i].
            for (int i=0; i<sharePaths.size(); i++) {
                ImageView image = new ImageView(this);
                Glide.with(this).load(sharePaths.get(i)).into(image);
                image.setPadding(5, 5, 5, 5);
                viewFlipper.addView(image);
            }

            if (viewFlipper != null) {
                viewFlipper.setDisplayedChild(pos);
            }

            FlingListener myGestureListener = new FlingListener();
            // This detector is fed from dispatchTouchEvent rather than from the flipper itself, so
            // a fling anywhere on screen pages the images.
            gestureDetector = new GestureDetector(MyShareActivity.this, myGestureListener);

            viewFlipper.setInAnimation(this, android.R.anim.fade_in);
            viewFlipper.setOutAnimation(this, android.R.anim.fade_out);

            // Without a share_path the activity closes after the flipper is built but before any
            // button gets a listener.
            if (sharePath == null) {
                finish();
                return;
            }

            Glide.with(this).load(sharePath).into(previewImage);

            // Each listener only schedules the matching helper. The helpers set shareTarget and
            // then call shareToTarget.
            facebook.setOnClickListener(view -> onFacebookClick(view));
            whatsapp.setOnClickListener(view -> onWhatsappClick(view));
            twitter.setOnClickListener(view -> onTwitterClick(view));
            instagram.setOnClickListener(view -> onInstagramClick(view));
            more.setOnClickListener(view -> onMoreClick(view));
            homeBtn.setOnClickListener(view -> onHomeClick(view));
            deleteBtn.setOnClickListener(view -> onDeleteClick(view));

            // The positive button starts the delayed deletion chain in onDeleteConfirmed.
            dialog = new ConfirmDialog(this);
            dialog.setMessage(getString(R.string.my_info_text));
            dialog.setPositiveText("Yes, Delete it !");
            dialog.setNegativeText("No, Cancel !");
            dialog.setOnNegativeClick(() -> onDeleteCancelled());
            dialog.setOnPositiveClick(() -> onDeleteConfirmed());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each click handler posts its action 100 ms later on a Handler created on the main thread, so
     * the action runs on the UI thread.
     */
    private void onFacebookClick(View view) {

        new Handler().postDelayed(this::shareToFacebook, 100);
    }

    private void onWhatsappClick(View view) {

        new Handler().postDelayed(this::shareToWhatsapp, 100);
    }

    private void onTwitterClick(View view) {

        new Handler().postDelayed(this::shareToTwitter, 100);
    }

    private void onInstagramClick(View view) {

        new Handler().postDelayed(this::shareToInstagram, 100);
    }

    private void onMoreClick(View view) {

        new Handler().postDelayed(this::shareViaChooser, 100);
    }

    private void onHomeClick(View view) {

        new Handler().postDelayed(this::goHome, 100);
    }

    private void onDeleteClick(View view) {

        new Handler().postDelayed(this::requestDialog, 100);
    }

    /**
     * Deletion goes through shareToTarget case 8, which only opens the confirm dialog. The file is
     * removed only after the positive button.
     */
    private void requestDialog() {

        try {
            shareTarget = 8;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case 7 brings the launcher to the top, clearing activities above it, and finishes this
     * activity.
     */
    private void goHome() {

        try {
            shareTarget = 7;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareViaChooser() {

        try {
            shareTarget = 6;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareToInstagram() {

        try {
            shareTarget = 4;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareToTwitter() {

        try {
            shareTarget = 3;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareToWhatsapp() {

        try {
            shareTarget = 2;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareToFacebook() {

        try {
            shareTarget = 1;
            shareToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Acts on shareTarget: 1-4 share to a specific app, 6 opens a chooser, 7 goes home, 8 asks to delete.
    private void shareToTarget() {

        // These locals are shared across the switch cases because Java scopes them to the whole
        // switch.
        boolean installed;
        Uri imageAttachedToShareIntent;
        try {
            // A value with no case, such as 5, matches nothing and the method returns without
            // action.
            switch (shareTarget) {

                case 1:

                    // Each app-specific case first checks that the package is installed. If it is
                    // not, the case shows a long toast and sends nothing.
                    installed = isPackageInstalled("com.facebook.katana");

                    if (installed) {

                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                            shareIntent.setType("image/*");
                            shareIntent.setPackage("com.facebook.katana");
                            // This targeted intent is still wrapped in a chooser titled Share
                            // Image. Cases 2 and 3 start their intents directly.
                            startActivity(Intent.createChooser(shareIntent, "Share Image"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    }

                    break;

                case 2:

                    installed = isPackageInstalled("com.whatsapp");

                    if (installed) {

                        try {
                            // The URI points at sharePath as it is when the delayed click runs,
                            // which is the image in view at that moment.
                            imageAttachedToShareIntent = getShareUri();

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setPackage("com.whatsapp");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageAttachedToShareIntent);
                            shareIntent.setType("image/*");
                            // The grant flag lets the receiving app read the FileProvider content
                            // URI without holding storage permission of its own.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(shareIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    }

                    break;

                case 3:

                    installed = isPackageInstalled("com.twitter.android");

                    if (installed) {

                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                            shareIntent.setType("image/*");
                            shareIntent.setPackage("com.twitter.android");
                            startActivity(shareIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    }

                    break;

                case 4:

                    installed = isPackageInstalled("com.instagram.android");

                    if (installed) {

                        try {
                            imageAttachedToShareIntent = getShareUri();

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setPackage("com.instagram.android");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageAttachedToShareIntent);
                            shareIntent.setType("image/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(shareIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    }

                    break;

                case 6:

                    try {
                        // No package is set in this case, so the chooser lists every app that
                        // accepts an image send.
                        imageAttachedToShareIntent = getShareUri();

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageAttachedToShareIntent);
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(shareIntent, "Share using..."));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 7:

                    try {
                        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 8:

                    try {
                        // This case only opens the dialog. The file is deleted later, from
                        // onDeleteConfirmed.
                        showDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog() {

        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when building the URI throws. For example, FileProvider.getUriForFile throws
     * IllegalArgumentException for a file outside the paths configured for the provider authority.
     */
    private Uri getShareUri() {

        Uri uri = null;

        try {

            // Newer Android versions need a content:// URI from the FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above, the authority passed here must match the provider declared
                // for this app.
                uri = FileProvider.getUriForFile(this, getString(R.string.provider), new File(sharePath));
            } else {
                uri = Uri.fromFile(new File(sharePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

    private void onDeleteConfirmed() {

        // Deletion starts about 300 ms after the positive button: 200 ms here, then 100 ms more in
        // scheduleDeleteCurrent.
        new Handler().postDelayed(this::scheduleDeleteCurrent, 200);
    }

    private void scheduleDeleteCurrent() {

        try {
            new Handler().postDelayed(this::deleteCurrentImage, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with paths [a, b, c] and child 1 displayed, b's file is deleted, child 1 and entry
     * 1 are removed to leave [a, c], and sharePath moves to whatever child the flipper now
     * displays.
     */
    private void deleteCurrentImage() {

        try {
            int pos = viewFlipper.getDisplayedChild();
            String imagePath = sharePaths.get(pos);
            File file = new File(imagePath);

            for (String path : sharePaths) {
                System.out.println("AAAA path=" + path);
            }

            System.out.println("AAAA pos=" + pos);

            // When the file is already gone, nothing changes: the view, the list entry and the
            // deleted flag all stay as they were.
            if (file.exists()) {

                deleted = true;
                System.out.println("AAAA enter");
                deleteImageFile(imagePath);

                // The view and the list entry are removed at the same index so the two stay
                // aligned for later flings.
                viewFlipper.removeViewAt(pos);
                sharePaths.remove(pos);
                // The shares that follow use the image now in view.
                if (sharePaths.size() > 0) sharePath = sharePaths.get(viewFlipper.getDisplayedChild());

                // Nothing left to show once the last image is gone
                if (sharePaths.size() == 0) {
                    // The result tells the calling screen that images changed. The Intent carries
                    // no extras.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file, then asks the media scanner to rescan the path so the gallery index drops
     * the removed image. The scan reports to onMediaScanned.
     */
    private void deleteImageFile(String path) {

        try {
            File file = new File(path);

            if (file.exists()) {

                try {
                    file.delete();

                    // Lets the media store drop the deleted image
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, (scannedPath, uri) -> {
                        onMediaScanned(scannedPath, uri);
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onDeleteCancelled() {

    }

    private static void onMediaScanned(String filePath, Uri uri) {

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not found, which leaves
     * installed false.
     */
    private boolean isPackageInstalled(String packageName) {

        PackageManager pm = getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (Exception e) {
        }

        return installed;
    }

    /**
     * Binds the asset views from the ad_unified layout and hides the body, call-to-action or icon
     * when that asset is null. setNativeAd comes last so the ad is registered with views that are
     * already filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, UnifiedNativeAdView adView) {

        try {
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.GONE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Media children that are ImageViews get adjustViewBounds, so the image keeps its
            // aspect ratio inside the media view.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {

                    if (!(child instanceof ImageView)) {
                        return;
                    }

                    try {
                        ImageView imageView = ((ImageView) child);
                        imageView.setAdjustViewBounds(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });

            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a single native ad with video starting muted. A successful load is handed to
     * showNativeAd for this container.
     */
    private void loadNativeAd(FrameLayout adContainer, String adId) {

        try {

            AdLoader.Builder builder = new AdLoader.Builder(this, adId);
            builder.forUnifiedNativeAd(unifiedNativeAd -> {
                showNativeAd(adContainer, unifiedNativeAd);
            });
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failed load leaves the container empty.
                }
            }).build();

            // The request marks the device id held in R.string.test_device as a test device.
            adLoader.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.test_device)).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNativeAd(FrameLayout adContainer, UnifiedNativeAd nativeAd) {

        // The previously loaded ad is destroyed before being replaced, so only one loaded ad is
        // held at a time. An ad taken from the native-ad session in onCreate is never stored here,
        // so this activity never destroys it.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }

        // The new ad replaces whatever the container held before, so the slot shows one ad at a
        // time.
        this.nativeAd = nativeAd;
        View inflatedView = getLayoutInflater().inflate(R.layout.ad_unified, null);
        UnifiedNativeAdView adView = inflatedView.findViewById(R.id.ad);
        populateNativeAdView(nativeAd, adView);
        adContainer.removeAllViews();
        adContainer.addView(inflatedView);
        adContainer.invalidate();
    }

    /**
     * Releases only the ad held in the nativeAd field. An ad from the cached session is left
     * alone.
     */
    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();

            if (nativeAd != null) {
                nativeAd.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is dispatched normally first so buttons keep working, and then it is passed
        // to the detector. The method returns the detector's result, which is false before
        // gestureDetector exists.
        super.dispatchTouchEvent(ev);

        return gestureDetector != null && gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {

        try {

            // After a deletion, the caller gets RESULT_OK. Otherwise the default back handling
            // applies.
            if (deleted) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                super.onBackPressed();
            }

            // The slide transition is applied on both branches.
            overridePendingTransition(R.anim.slide_up1, R.anim.slide_down);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
