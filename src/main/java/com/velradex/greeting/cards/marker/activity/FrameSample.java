/*
 * Shows the frames of one greeting-card category as a single-column list with one native ad row,
 * and opens PhotoFrame on the frame that is tapped. onCreate reads the category number, fills
 * items with that category's drawable ids and picks an ad session, then posts setupGrid to run 100
 * ms later. setupGrid inserts a slot at adPosition, fills it from adSource.getNativeAd() and
 * starts a fresh ad load. Ad results arrive through callbacks that write into items and notify the
 * adapter, so items and frameResIds are shared state: whenever items is longer than frameResIds, a
 * slot has been inserted and every row past it sits one position later than its frame.
 */
package com.velradex.greeting.cards.marker.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.ads.AdManager;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import java.util.ArrayList;
import java.util.Collections;

import adcache.AdSession;
import network.NetworkUtils;

public class FrameSample extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Drawable ids of the chosen category. Besides feeding items, its length is the yardstick that
     * tells whether items holds an extra ad slot.
     */
    private Integer[] frameResIds;
    private ProgressDialog progressDialog;
    /**
     * Rows in display order: Integer drawable ids for frames, and at adPosition either null (a
     * slot waiting for an ad) or a native ad object once one is set.
     */
    private ArrayList<Object> items;
    private FrameAdapter adapter;
    /**
     * Ad session from the ad manager, set in each category branch of onCreate. When it is null,
     * the adapter falls back to network checks to decide where the ad row is.
     */
    private AdSession adSource;
    /**
     * Category number from the launch extra, passed on unchanged to PhotoFrame as frame_type.
     */
    private int frameType = 0;
    private String frameAdId;
    /**
     * Index of the single ad row. Once a slot exists, each position from here on is one past its
     * frame index.
     */
    private int adPosition = 4;
    /**
     * Both view types are constant expressions, which is what lets the span lookup in setupGrid
     * use them as case labels.
     */
    private final int viewTypeFrame = 0;
    private final int viewTypeAd = 1;

    /**
     * Scales dp by densityDpi / 160 and truncates to int; for example, 300 dp at 480 dpi gives 300
     * × 3 = 900 px. If reading the metrics throws, it returns 0.
     */
    private int dpToPx(Context appContext, float dp) {
        float px = 0;
        try {
            final float scale = appContext.getResources().getDisplayMetrics().densityDpi / 160f;
            px = dp * scale;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return (int) px;
    }

    /**
     * Called by the AdLoader when an ad arrives. It replaces whatever sits at pos (null or an
     * earlier ad) and redraws only that row.
     */
    private void setNativeAdAt(final int pos, UnifiedNativeAd unifiedNativeAd) {
        items.set(pos, unifiedNativeAd);
        adapter.notifyItemChanged(pos);
    }

    /**
     * A failed load leaves the slot empty. Test devices are added from the test_device string
     * resource.
     */
    private void loadNativeAd(final int pos, final String adId) {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(this, adId);
            // The loaded ad is written back to the same pos it was requested for, so the slot must
            // still be at that index when the callback runs.
            builder.forUnifiedNativeAd(unifiedNativeAd -> setNativeAdAt(pos, unifiedNativeAd));

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder()
                    .addTestDevice(getString(R.string.test_device))
                    .build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Binds one native ad to an inflated ad_unified view. The headline is always set; body, call
     * to action and icon are each hidden with GONE when the ad lacks them and made visible
     * otherwise.
     */
    private void populateAdView(NativeAd nativeAd, UnifiedNativeAdView adView) {
        try {
            // Set the media view.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            // Set other ad assets.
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
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Any ImageView the MediaView adds for the ad gets adjustViewBounds, so the image
            // keeps its aspect ratio inside the media area.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        ((ImageView) child).setAdjustViewBounds(true);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            // The ad is handed to the view last, after every asset view has been assigned and
            // filled in.
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts whatever adSource.getNativeAd() returns into the slot. A null leaves the row blank
     * until loadNativeAd fills it.
     */
    private void fillAdAt(int pos) {
        try {
            items.set(pos, adSource.getNativeAd());
            adapter.notifyItemChanged(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the views of one frame row; binding uses only cardView and frameImage.
     */
    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView frameImage;
        CardView cardView;
        RelativeLayout rowLayout;

        FrameViewHolder(final View view) {
            super(view);
            frameImage = view.findViewById(R.id.grid_image);
            cardView = view.findViewById(R.id.frame_card_view);
            rowLayout = view.findViewById(R.id.relativeLayout1);
        }
    }

    /**
     * Wraps the native_ad_layout row. The ad view itself is added into adPlaceholder at bind time.
     */
    public class NativeAdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout adPlaceholder;

        NativeAdViewHolder(View v) {
            super(v);
            adPlaceholder = v.findViewById(R.id.popup_ad_placeholder);
        }
    }

    /**
     * Adapter over items. It reads the activity's fields directly, so its view types and tap
     * positions change once items gains the ad slot.
     */
    private class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        RelativeLayout.LayoutParams cardLayoutParams;

        FrameAdapter() {
            try {
                // Cards take the full screen width at an 800:480 ratio; on a 1080 px wide screen
                // the card is 1080 × (1080·480/800) = 1080 × 648 px. If this throws,
                // cardLayoutParams stays null.
                final int width = getResources().getDisplayMetrics().widthPixels;
                cardLayoutParams = new RelativeLayout.LayoutParams(width, width * 480 / 800);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opening is posted to run 300 ms later rather than at once. The position used is the one
         * captured when the row was bound.
         */
        private void onItemClicked(final int position, final View v) {
            new Handler().postDelayed(() -> openPhotoFrame(position), 300);
        }

        private void openPhotoFrame(int position) {
            try {
                Intent intent = new Intent(FrameSample.this, PhotoFrame.class);
                // Maps a list position back to a frame index. When a slot exists (items longer
                // than frameResIds), rows past adPosition are one too high; with 20 frames plus a
                // slot, tapping row 6 sends index 5, while row 3 sends 3.
                if (getItemCount() != frameResIds.length && position >= adPosition) {
                    position = position - 1;
                }
                // PhotoFrame receives the category number and the frame's index within that
                // category's array.
                intent.putExtra("frame_type", frameType);
                intent.putExtra("frame_selected", position);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * With an ad source, only adPosition is an ad row. Online without an ad source, while
         * items still equals frameResIds every row is a frame, and a step posted to run after the
         * layout under way inserts an empty slot, tells the adapter and starts loading an ad.
         * Offline without an ad source, every row is a frame but a slot inserted while online.
         */
        @Override
        public int getItemViewType(int position) {
            if (adSource != null) {
                return position == adPosition ? viewTypeAd : viewTypeFrame;
            }
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                if (getItemCount() == frameResIds.length) {
                    new Handler().post(() -> {
                        // Checked again inside the posted step, because several getItemViewType
                        // calls during one layout each post a step, and only the first should
                        // insert.
                        if (getItemCount() == frameResIds.length) {
                            items.add(adPosition, null);
                            // Every row is bound again, so each tap takes its row's new position.
                            notifyDataSetChanged();
                            loadNativeAd(adPosition, frameAdId);
                        }
                    });
                    return viewTypeFrame;
                }
                return position == adPosition ? viewTypeAd : viewTypeFrame;
            }
            return adSource == null && !NetworkUtils.isNetworkAvailable(getApplicationContext()) && getItemCount() == frameResIds.length ? viewTypeFrame : position == adPosition ? viewTypeAd : viewTypeFrame;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Ad rows inflate native_ad_layout with no parent. Their size comes from the layout
            // params applied to the placeholder when bound.
            if (viewType == viewTypeAd) {
                View inflatedView = LayoutInflater.from(FrameSample.this)
                        .inflate(R.layout.native_ad_layout, null);

                holder = new NativeAdViewHolder(inflatedView);

            } else {
                // Frame rows inflate against parent without attaching, so gridview_row keeps its
                // own layout params; only the card's params are replaced at bind.
                View view = LayoutInflater.from(FrameSample.this).inflate(R.layout.gridview_row, parent, false);
                holder = new FrameViewHolder(view);
            }
            return holder;
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // Asks getItemViewType again rather than checking the holder's type, so while there is
            // no ad source this call can also post the slot insertion.
            if (getItemViewType(position) == viewTypeAd) {
                try {
                    // Ad height in dp
                    int height = 300;
                    // margin top and bottom
                    int margin = 2;

                    int marginRight = 2;

                    // The ad area is full width and 300 dp tall, with margins of 4 dp left, 2 dp
                    // right and 2 dp top and bottom, each converted by dpToPx.
                    RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(getApplicationContext(), height));

                    // size and margins
                    adLayoutParams.setMargins(dpToPx(getApplicationContext(), 4), dpToPx(getApplicationContext(), margin), dpToPx(getApplicationContext(), marginRight), dpToPx(getApplicationContext(), margin));

                    NativeAdViewHolder holder = (NativeAdViewHolder) viewHolder;
                    try {

                        NativeAd data = (NativeAd) items.get(position);

                        // An empty slot returns here and leaves the placeholder's current children
                        // untouched.
                        if (data == null) return;

                        // A fresh ad_unified layout is inflated on every bind. removeAllViews
                        // below keeps only this one in the placeholder.
                        final View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                        UnifiedNativeAdView adView = adLayout.findViewById(R.id.ad);
                        populateAdView(data, adView);

                        holder.adPlaceholder.removeAllViews();
                        holder.adPlaceholder.addView(adLayout);
                        holder.adPlaceholder.setLayoutParams(adLayoutParams);
                        holder.adPlaceholder.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Frame rows share the width-based card params, and Glide loads the Integer
                // drawable id stored at this position.
                FrameViewHolder frameHolder = (FrameViewHolder) viewHolder;
                frameHolder.cardView.setLayoutParams(cardLayoutParams);
                Glide.with(FrameSample.this).load(items.get(position)).into(frameHolder.frameImage);
                // The listener keeps the position from this bind; openPhotoFrame then corrects it
                // for the ad slot.
                frameHolder.cardView.setOnClickListener(view -> onItemClicked(position, view));
            }
        }
    }


    // Sets up the single-column list of frames with a native ad slot
    private void setupGrid() {
        try {
            final RecyclerView recyclerView = findViewById(R.id.grid_recycler);
            recyclerView.setHasFixedSize(true);

            adapter = new FrameAdapter();
            recyclerView.setAdapter(adapter);

            final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);


            // The slot is added before the layout manager is attached below, so no notify call is
            // needed; the first layout already counts it. Inserting at adPosition needs at least
            // four items; with fewer, add throws, and the catch skips both the slot and the ad
            // load.
            if (adSource != null) {
                try {
                    items.add(adPosition, null);
                    // With an ad source, the slot is first filled from the session, then a new
                    // load is started for the same slot.
                    fillAdAt(adPosition);
                    loadNativeAd(adPosition, frameAdId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (NetworkUtils.isNetworkAvailable(this)) {
                try {
                    items.add(adPosition, null);
                    loadNativeAd(adPosition, frameAdId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each row, ad or frame, spans the single column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case viewTypeFrame:
                            return 1;
                        case viewTypeAd:
                            return 1;
                        default:
                            return -1;
                    }

                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Sets the slide animations for leaving this screen, then lets the default back handling
        // finish it.
        this.overridePendingTransition(R.anim.slide_up1, R.anim.slide_down);
        super.onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_sample);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            AdManager adManager = AllGreetingCardsMakerApplication.getInstance().getAdsManager();
            items = new ArrayList<>();

            // Default array, so frameResIds is set even when the extra is missing or zero. In that
            // case items stays empty and the list shows nothing.
            frameResIds = CardCategories.birthdayFrames;

            final TextView frameModeText = findViewById(R.id.text1);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            findViewById(R.id.back_button).setOnClickListener(v -> onBackClicked(v));
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The extra named birthday carries the category number, 1 to 7, for every
                // category; a missing key reads as 0.
                int frameMode = extras.getInt("birthday");
                frameType = frameMode;

                if (frameMode != 0) {
                    // Each branch sets the frame array, copies its ids into items, sets the title
                    // and takes the ad session. Any other nonzero number falls to default, which
                    // loads the birthday frames and leaves the title text as the layout has it.
                    switch (frameMode) {
                        case 1: {
                            try {
                                frameResIds = CardCategories.birthdayFrames;
                                Collections.addAll(items, frameResIds);
                                frameModeText.setText("Birthday");
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 2: {
                            try {
                                frameResIds = CardCategories.weddingFrames;
                                Collections.addAll(items, frameResIds);
                                frameModeText.setText("Wedding");
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 3: {
                            try {
                                frameResIds = CardCategories.loveFrames;
                                Collections.addAll(items, frameResIds);
                                frameModeText.setText("Love");
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        case 4: {
                            try {
                                frameResIds = CardCategories.valentineFrames;
                                Collections.addAll(items, frameResIds);
                                frameModeText.setText("Valentine");
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 5: {
                            try {
                                frameResIds = CardCategories.goodMorningFrames;
                                Collections.addAll(items, frameResIds);
                                frameModeText.setText("GoodMorning");
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 6: {
                            try {
                                frameResIds = CardCategories.goodNightFrames;
                                frameModeText.setText("GoodNight");
                                adSource = adManager.getNativeAdSession();
                                Collections.addAll(items, frameResIds);
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 7: {
                            try {
                                frameResIds = CardCategories.freeStyleFrames;
                                frameModeText.setText("FreeStyle");
                                Collections.addAll(items, frameResIds);
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        default: {
                            try {
                                frameResIds = CardCategories.birthdayFrames;
                                Collections.addAll(items, frameResIds);
                                adSource = adManager.getNativeAdSession();
                                frameAdId = getResources().getString(R.string.frames_native);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }

            // setupGrid runs 100 ms later, after items and adSource have been set above.
            new Handler().postDelayed(() -> setupGrid(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Dismissed on pause so the dialog does not outlive the window it is shown in.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
