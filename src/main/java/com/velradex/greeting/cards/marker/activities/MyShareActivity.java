/*
 * Shows a set of saved images in a swipeable flipper and lets the user share the displayed image
 * with a chosen app, delete it, or go back to the launcher. Each button click is delayed through a
 * Handler, sets pendingAction to a code, and calls performPendingAction, which acts on that code.
 * Deleting goes through a confirm dialog. When MediaDeleteHelper returns a consent IntentSender,
 * the system request runs first and onActivityResult finishes the removal. A native ad fills the
 * ad area, either from a cached session or from a network load handled by AdLoadedListener.
 */
package com.velradex.greeting.cards.marker.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.greeting.cards.marker.AViewFlipper;
import com.velradex.greeting.cards.marker.FileDeleter;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.media.Media;

import base.BaseActivity;

import network.NetworkUtils;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

import dialogs.ConfirmDialog;

import adcache.AdSession;

import storage.MediaDeleteHelper;

public class MyShareActivity extends BaseActivity {

    /**
     * Fed every touch by dispatchTouchEvent. It stays null if onCreate throws before it is built,
     * and touches then return false.
     */
    private GestureDetector gestureDetector;
    private AViewFlipper viewFlipper;
    private ConfirmDialog dialog;
    /**
     * Action codes: 1 Facebook, 2 WhatsApp, 3 Twitter, 4 Instagram, 6 generic share chooser, 7
     * home, 8 delete dialog. Any other value does nothing in performPendingAction.
     */
    private int pendingAction;
    private String currentPath;
    /**
     * The item picked for deletion. It is kept across the system consent round-trip so
     * onActivityResult can rebuild the request for it, and it is set back to null after a direct
     * delete.
     */
    private Media selectedMedia;
    /**
     * Replaced in onCreate by the intent's "media_list". Index i matches flipper child i, and a
     * delete shrinks both together to keep that match.
     */
    private ArrayList<Media> mediaList = new ArrayList<>();
    /**
     * Every item removed here, returned under "deleted_list" when the screen closes.
     */
    private final ArrayList<Media> deletedMedia = new ArrayList<>();
    /**
     * Package-private so AdLoadedListener can swap its ad layout in.
     */
    FrameLayout adContainer;
    private FrameLayout adRootLayout;
    private AdSession adSession;
    /**
     * The ad delivered through AdLoadedListener; onDestroy destroys it.
     */
    NativeAd loadedNativeAd;
    /**
     * The ad taken from a cached AdSession; onDestroy only drops the reference.
     */
    private NativeAd nativeAd;
    /**
     * Written by both ad paths, whichever runs last; onDestroy destroys it.
     */
    NativeAdView adView;

    /**
     * Goes through code 8, which opens the confirm dialog rather than deleting at once.
     */
    private void requestDeleteDialog() {
        try {
            pendingAction = 8;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteClick(View view) {
        // Each click handler waits 100 ms on this thread's Handler before running its action.
        new Handler().postDelayed(this::requestDeleteDialog, 100);
    }

    /**
     * The negative dialog action; cancelling leaves the list, the flipper and the files as they
     * were.
     */
    private static void onDeleteCancel() {
        // No-op
    }


    /**
     * Deletes the displayed image. If MediaDeleteHelper gives no IntentSender, the item is removed
     * directly. Otherwise the system consent screen is launched with request code 10063, and
     * onActivityResult carries on from there.
     */
    private void deleteCurrentMedia() {
        try {
            int position = viewFlipper.getDisplayedChild();
            // A negative displayed index is clamped to 0. If the list is empty, get throws and the
            // outer catch only logs it.
            if (position < 0) position = 0;

            selectedMedia = mediaList.get(position);

            IntentSender intentSender = MediaDeleteHelper.createDeleteRequest(this, selectedMedia);
            if (intentSender == null) {
                try {
                    // The item is looked up again by indexOf, and that index is the one taken out
                    // of mediaList.
                    int index = mediaList.indexOf(selectedMedia);
                    String filePath = mediaList.get(index).getPath();
                    mediaList.remove(index);
                    deletedMedia.add(selectedMedia);

                    // FileDeleter is built only for its effect; the instance is not kept.
                    new FileDeleter(this, filePath);
                    selectedMedia = null;

                    // The flipper still holds the deleted image's view at the same position
                    viewFlipper.removeViewAt(position);

                    // When the last image is gone, the screen closes and returns deletedMedia. The
                    // toast below still shows.
                    if (mediaList.size() == 0) {
                        finishWithDeletedResult();
                    }

                    Toast.makeText(getApplicationContext(), "Deleted successfully", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 10063 is the code onActivityResult checks for.
                startIntentSenderForResult(intentSender, 10063, null, 0, 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteConfirm() {
        // The positive dialog action waits 200 ms before deleting.
        new Handler().postDelayed(this::deleteCurrentMedia, 200);
    }
    private void shareToFacebook() {
        try {
            pendingAction = 1;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFacebookClick(View view) {
        new Handler().postDelayed(this::shareToFacebook, 100);
    }

    private void shareToWhatsApp() {
        try {
            pendingAction = 2;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWhatsAppClick(View view) {
        new Handler().postDelayed(this::shareToWhatsApp, 100);
    }

    private void shareToTwitter() {
        try {
            pendingAction = 3;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTwitterClick(View view) {
        new Handler().postDelayed(this::shareToTwitter, 100);
    }

    private void shareToInstagram() {
        try {
            pendingAction = 4;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onInstagramClick(View view) {
        new Handler().postDelayed(this::shareToInstagram, 100);
    }

    /**
     * Returns RESULT_OK with every deleted item under "deleted_list" and closes the screen. It is
     * called from onBackPressed only when deletedMedia is not empty, and after a delete that
     * empties the list.
     */
    private void finishWithDeletedResult() {
        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("deleted_list", deletedMedia);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on the code set by the click helpers. Cases 1 to 4 each target one fixed package, check
     * that it is installed first, and show a long toast when it is missing.
     */
    private void performPendingAction() {
        switch (pendingAction) {
            case 1:
                try {
                    // The Facebook intent is wrapped in a chooser even though the package is
                    // fixed.
                    if (isAppInstalled("com.facebook.katana")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // The Uri of the image currently shown in the flipper, not of the one
                            // the screen opened with.
                            intent.putExtra(Intent.EXTRA_STREAM, currentMediaUri());
                            intent.setType("image/*");
                            intent.setPackage("com.facebook.katana");
                            startActivity(Intent.createChooser(intent, "Share Image"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 2:
                if (isAppInstalled("com.whatsapp")) {
                    try {
                        Uri mediaUri = currentMediaUri();
                        Intent whatsAppIntent = new Intent();
                        whatsAppIntent.setAction(Intent.ACTION_SEND);
                        whatsAppIntent.setPackage("com.whatsapp");
                        whatsAppIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                        whatsAppIntent.setType("image/*");
                        // Lets the receiving app read the stream Uri.
                        whatsAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Started directly without a chooser, so the fixed package handles it.
                        startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if (isAppInstalled("com.twitter.android")) {
                    try {
                        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                        twitterIntent.putExtra(Intent.EXTRA_STREAM, currentMediaUri());
                        twitterIntent.setType("image/*");
                        twitterIntent.setPackage("com.twitter.android");
                        startActivity(twitterIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                if (isAppInstalled("com.instagram.android")) {
                    try {
                        Uri mediaUri = currentMediaUri();
                        Intent instagramIntent = new Intent();
                        instagramIntent.setAction(Intent.ACTION_SEND);
                        instagramIntent.setPackage("com.instagram.android");
                        instagramIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                        instagramIntent.setType("image/*");
                        instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(instagramIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 6:
                try {
                    Uri mediaUri = currentMediaUri();
                    Intent moreIntent = new Intent();
                    moreIntent.setAction(Intent.ACTION_SEND);
                    moreIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                    moreIntent.setType("image/*");
                    moreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(moreIntent, "Share using..."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    Intent launcherIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                    // An existing launcher instance is reused, and the activities above it are
                    // cleared.
                    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(launcherIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    // dialog is null if onCreate failed before building it, and then showDialog
                    // shows nothing.
                    showDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    private void showDialog() {
        try {
            if (dialog != null) {
                dialog.showDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * getPackageInfo throws for a package that is not installed. Any exception here is read as
     * "not installed".
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clamps a negative displayed index to 0. The stored path string is parsed as is, so whatever
     * form it has (with a scheme or as a plain path) goes into EXTRA_STREAM unchanged.
     */
    private Uri currentMediaUri() {
        int position = viewFlipper.getDisplayedChild();
        if (position < 0) {
            position = 0;
        }
        return Uri.parse(mediaList.get(position).getPath());
    }

    /**
     * Has three outcomes. A cached session is shown at once. Otherwise, with a network, an async
     * load is started whose result goes to AdLoadedListener. With neither, the whole ad area is
     * hidden.
     */
    private void loadNativeAd() {
        adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
        if (adSession != null) {
            nativeAd = adSession.getNativeAd();
            View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
            adView = adLayout.findViewById(R.id.ad);
            AllGreetingCardsMakerApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, adView);
            adContainer.removeAllViews();
            adContainer.addView(adLayout);
            adContainer.invalidate();
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            AllGreetingCardsMakerApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.common_native_id), new AdLoadedListener(this));
        } else {
            // Hiding adRootLayout removes the ad area from the layout instead of leaving an empty
            // slot.
            adRootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posting to adContainer defers the load until the view's message queue runs it. onCreate
     * reaches this through a 0 ms postDelayed, so the ad work starts only after setup finishes.
     */
    private void postLoadNativeAd() {
        adContainer.post(this::loadNativeAd);
    }

    private void shareToOthers() {
        try {
            pendingAction = 6;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onMoreClick(View view) {
        new Handler().postDelayed(this::shareToOthers, 100);
    }

    private void goToHome() {
        try {
            pendingAction = 7;
            performPendingAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onHomeClick(View view) {
        new Handler().postDelayed(this::goToHome, 100);
    }

    /**
     * super runs first so buttons and other views still get the touch. Every event then goes to
     * the gesture detector, so a fling anywhere on screen flips images. The returned value is the
     * detector's, not super's.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        super.dispatchTouchEvent(motionEvent);
        return gestureDetector != null && gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * After the consent screen, a RESULT_OK reply rebuilds the request for selectedMedia. Only a
     * null IntentSender leads on to removing the item from the list and the flipper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled consent leaves the file and the list unchanged.
        if (requestCode == 10063 && resultCode == RESULT_OK) {
            try {
                IntentSender intentSender = MediaDeleteHelper.createDeleteRequest(this, selectedMedia);
                if (intentSender == null) {
                    try {
                        int position = viewFlipper.getDisplayedChild();
                        if (position < 0) {
                            position = 0;
                        }

                        // Guards against a displayed index past the end of the list by falling
                        // back to the first item.
                        if (position >= mediaList.size()) {
                            position = 0;
                        }

                        selectedMedia = mediaList.get(position);
                        // Captured now so the flipper child removed in onFinish is the one chosen
                        // here, even if the flipper moves during the wait.
                        final int deletePosition = position;

                        // A 500 ms timer with a 500 ms interval works as a one-shot delay. onTick
                        // does nothing, and onFinish does the removal.
                        new CountDownTimer(500, 500) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    // selectedMedia is read again when the timer fires, and
                                    // indexOf finds its current place in the list.
                                    int index = mediaList.indexOf(selectedMedia);
                                    String path = mediaList.get(index).getPath();
                                    mediaList.remove(index);
                                    deletedMedia.add(selectedMedia);

                                    new FileDeleter(MyShareActivity.this, path);

                                    Toast.makeText(getApplicationContext(), "Deleted successfully.", Toast.LENGTH_SHORT).show();

                                    viewFlipper.removeViewAt(deletePosition);

                                    if (mediaList.size() == 0) {
                                        // When the last item is removed, the screen closes and
                                        // returns deletedMedia to the caller.
                                        finishAfterDelete(MyShareActivity.this);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private static void finishAfterDelete(MyShareActivity activity) {
        activity.finishWithDeletedResult();
    }


    /**
     * Only the direction of horizontal travel counts; velocity is ignored. Example: down at x=600,
     * up at x=200 gives e1 > e2, so showNext. Equal x values change nothing.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        GestureListener() {
        }

        @Override
       public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
           try {
                if (MyShareActivity.this.viewFlipper != null) {
                    if (e1.getX() > e2.getX()) {
                        MyShareActivity.this.viewFlipper.showNext();
                    }
                    if (e1.getX() < e2.getX()) {
                        MyShareActivity.this.viewFlipper.showPrevious();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The base SimpleOnGestureListener returns false, so the fling is reported as not
            // consumed.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * If anything was deleted, the screen closes with the deleted list so the caller can update;
     * otherwise back works as normal. The slide transition is applied in both cases.
     */
    @Override
    public void onBackPressed() {
        try {
            if (deletedMedia.size() > 0) {
                finishWithDeletedResult();
            } else {
                super.onBackPressed();
            }
            overridePendingTransition(R.anim.slide_up1, R.anim.slide_down);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.share);
        try {

            adContainer = findViewById(R.id.popup_ad_placeholder);
            adRootLayout = findViewById(R.id.ad_root_layout);
            // Starts ad loading after onCreate returns rather than during it.
            adRootLayout.postDelayed(this::postLoadNativeAd, 0);

            ImageView previewImage = findViewById(R.id.preview_image);
            FrameLayout facebook = findViewById(R.id.facebook);
            FrameLayout whatsapp = findViewById(R.id.whatsapp);
            FrameLayout instagram = findViewById(R.id.instagram);
            FrameLayout twitter = findViewById(R.id.twitter);
            FrameLayout more = findViewById(R.id.more);
            viewFlipper = findViewById(R.id.viewFlipper);
            FrameLayout deleteBtn = findViewById(R.id.delete_frame_layout);
            FrameLayout homeBtn = findViewById(R.id.home_frame_layout);

            // With no "media_list" the screen closes at once. "imagePosition" defaults to 0.
            mediaList = getIntent().getParcelableArrayListExtra("media_list");
            int imagePosition = getIntent().getIntExtra("imagePosition", 0);
            if (mediaList == null) {
                finish();
                return;
            }

            // Adds one ImageView per item, in list order, so flipper child i shows mediaList item
            // i.
            for (int i = 0; i < mediaList.size(); i++) {
                ImageView image = new ImageView(this);
                Glide.with(this).load(Uri.parse(mediaList.get(i).getPath())).into(image);
                image.setPadding(5, 5, 5, 5);
                viewFlipper.addView(image);
            }
            if (viewFlipper != null) {
                // Opens the flipper on the image passed in, so currentMediaUri first points at it.
                viewFlipper.setDisplayedChild(imagePosition);
            }

            gestureDetector = new GestureDetector(this, new GestureListener());
            viewFlipper.setInAnimation(this, android.R.anim.fade_in);
            viewFlipper.setOutAnimation(this, android.R.anim.fade_out);

            // An imagePosition outside the list throws here. The outer catch then skips the rest
            // of setup, so the buttons get no listeners and dialog stays null.
            currentPath = mediaList.get(imagePosition).getPath();

            if (currentPath == null) {
                finish();
                return;
            }

            // The preview image keeps showing the starting image and is not updated when the
            // flipper changes.
            Glide.with(this)
                    .load(Uri.parse(currentPath))
                    .into(previewImage);
            facebook.setOnClickListener(this::onFacebookClick);
            whatsapp.setOnClickListener(this::onWhatsAppClick);
            twitter.setOnClickListener(this::onTwitterClick);
            instagram.setOnClickListener(this::onInstagramClick);
            more.setOnClickListener(this::onMoreClick);
            homeBtn.setOnClickListener(this::onHomeClick);
            deleteBtn.setOnClickListener(this::onDeleteClick);

            // The confirm dialog is built once and reused for every delete request that code 8
            // opens.
            dialog = new ConfirmDialog(this);
            dialog.setMessage(getString(R.string.my_info_text));
            dialog.setPositiveText("Yes, Delete it !");
            dialog.setNegativeText("No, Cancel !");
            dialog.setOnNegativeClick(MyShareActivity::onDeleteCancel);
            dialog.setOnPositiveClick(this::onDeleteConfirm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the ads. The ad and session from the cached path are only set to null, while adView
     * and the ad delivered by the listener are destroyed.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (adSession != null) {
                adSession = null;
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (loadedNativeAd != null) {
                loadedNativeAd.destroy();
                loadedNativeAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
