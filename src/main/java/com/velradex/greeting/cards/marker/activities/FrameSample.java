/*
 * Shows the frames of one greeting category as a full-width, single-column list with one native ad
 * row mixed in. onCreate picks the frame array from the "birthday" extra and copies it into items.
 * A posted call to setupGridRecycler then builds the adapter and may insert a null placeholder at
 * adPosition and request an ad. When the ad arrives, onAdLoaded puts it in that slot and rebinds
 * the row. items is shared by all parts: the slot holds null or a NativeAd, the other entries are
 * frames loaded with Glide, and a tap maps its row back to a frame index before PhotoFrame starts.
 */
package com.velradex.greeting.cards.marker.activities;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import java.util.ArrayList;
import java.util.Collections;

import adcache.AdSession;
import base.BaseActivity;
import network.NetworkUtils;

public class FrameSample extends BaseActivity {

    /**
     * Category number read from the "birthday" extra, 0 when the extra is absent; it is passed on
     * unchanged to PhotoFrame as "frame_type".
     */
    private int frameType = 0;
    /**
     * The chosen category's array; comparing its length with items.size() tells the adapter
     * whether the ad slot has been inserted yet.
     */
    private Integer[] frameImages;

    /**
     * Frames copied from frameImages, plus at most one ad slot at adPosition holding null until an
     * ad loads and the NativeAd after that.
     */
    private ArrayList<Object> items;

    /**
     * Native ad session from the ads manager; when it is non-null, view types depend on adPosition
     * alone and no slot is inserted lazily.
     */
    private AdSession adSession;

    /**
     * The most recently loaded ad, kept so onDestroy can destroy it.
     */
    private NativeAd nativeAd;

    GridAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Zero-based, so the ad slot is the fifth row.
     */
    private int adPosition = 4;

    /**
     * Scales by densityDpi / 160, so 300 dp at 480 dpi gives 300 * 3 = 900 px; the cast truncates,
     * and 0 is returned if reading the metrics throws.
     */
    private int calculateDpToPx(Context context, float dps) {
        float px = 0;
        try {
            px = dps * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) px;
    }

    /**
     * Holds the frame image and the card whose layout params and click listener are set on each
     * bind.
     */
    class GridItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        CardView card;

        GridItemViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.grid_image);
            card = itemView.findViewById(R.id.frame_card_view);
            RelativeLayout layout = itemView.findViewById(R.id.relativeLayout1);
        }
    }

    class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One params object shared by every frame card, so all frame rows get the same size.
         */
        RelativeLayout.LayoutParams itemLayoutParams;

        GridAdapter() {

            try {

                int w = getResources().getDisplayMetrics().widthPixels;

                // Height keeps an 800:480 ratio to the screen width in integer maths, e.g. width
                // 1080 gives 1080 * 480 / 800 = 648 px.
                itemLayoutParams = new RelativeLayout.LayoutParams(w, (w * 480) / 800);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Includes the ad slot once it has been inserted.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is the ad row and 0 a frame row; onBindViewHolder, onCreateViewHolder
            // and GridSpanLookup all rely on this method.
            if (adSession != null) {
                if (position == adPosition)
                    return 1;
                else
                    return 0;
            } else {
                if (NetworkUtils.isNetworkAvailable(FrameSample.this.getApplicationContext())) {
                    // No ad slot yet: insert one and start loading the ad
                    if (getItemCount() == frameImages.length) {
                        // Inserted after the RecyclerView's pass and every row rebound, so the
                        // list does not change under the pass; until then every row is a frame.
                        new Handler().post(() -> {
                            // Several passes can post this before the first one runs; this check
                            // lets only the first post insert a slot.
                            if (getItemCount() != frameImages.length)
                                return;
                            items.add(adPosition, null);
                            notifyDataSetChanged();

                            // Requested only after the slot exists, so onAdLoaded has a row at
                            // adPosition to fill.
                            loadAd(1, adPosition);
                        });

                        return 0;
                    } else {
                        if (position == adPosition)
                            return 1;
                        else
                            return 0;
                    }
                } else {
                    // With no session and no network, only a slot added while online is an ad row.
                    if (getItemCount() != frameImages.length && position == adPosition)
                        return 1;
                    if (adSession == null) {
                        if(NetworkUtils.isNetworkAvailable(FrameSample.this.getApplicationContext())){

                        }
                    }
                }

                return 0;
            }
        }


        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            // Recomputes the type instead of checking the holder's class, so the type must not
            // change between create and bind.
            if (getItemViewType(position) == 1) {
                try {

                    // Ad rows are 300 dp tall and full width, with a 4 dp left margin and 2 dp on
                    // the other sides.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            dpToPx(FrameSample.this, getApplicationContext(), 300.0f));

                    int adMargin = dpToPx(FrameSample.this, getApplicationContext(), 2);

                    params.setMargins(dpToPx(FrameSample.this, getApplicationContext(), 4), adMargin, adMargin, adMargin);

                    final AdViewHolder adViewHolder = (AdViewHolder) holder;

                    try {
                        NativeAd nativeAd = (NativeAd) items.get(position);

                        // A null placeholder means the ad is still loading; the row stays empty
                        // until onAdLoaded rebinds it.
                        if (nativeAd == null)
                            return;

                        // A fresh ad view is inflated on each bind and the container is cleared
                        // first, so rebinding replaces the old view instead of stacking a second
                        // one.
                        View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);

                        NativeAdView nativeAdView = adView.findViewById(R.id.ad);

                        AllGreetingCardsMakerApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);

                        adViewHolder.adContainer.removeAllViews();
                        adViewHolder.adContainer.addView(adView);

                        adViewHolder.adContainer.setLayoutParams(params);
                        adViewHolder.adContainer.invalidate();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                GridItemViewHolder frameHolder = (GridItemViewHolder) holder;

                frameHolder.card.setLayoutParams(itemLayoutParams);
                // Glide loads whatever frame entry items holds at this position.
                Glide.with(FrameSample.this)
                        .load(items.get(position))
                        .into(frameHolder.image);

                // The position is captured at bind time and is a list position, not a frame index;
                // openPhotoFrame converts it.
                frameHolder.card.setOnClickListener(v -> onItemClicked(position, v));
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            if (viewType == 1) {
                // Ad rows are inflated without a parent, unlike frame rows.
                View view = LayoutInflater.from(FrameSample.this).inflate(R.layout.native_ad_layout, null);
                holder = new AdViewHolder(view);
            } else {
                View view = LayoutInflater.from(FrameSample.this).inflate(R.layout.gridview_row, parent, false);
                holder = new GridItemViewHolder(view);
            }
            return holder;
        }

        private void onItemClicked(int position, View v) {
            // Opening PhotoFrame waits 300 ms after the tap.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPhotoFrame(position);
                }
            }, 300);
        }

        private void openPhotoFrame(int position) {
            try {
                Intent photoFrame = new Intent(FrameSample.this, PhotoFrame.class);

                // Skip the ad slot when mapping to the frame index
                if (getItemCount() != frameImages.length) {
                    // With the slot at 4, a tap on row 6 opens frame 5, while rows 0–3 map to
                    // themselves; with no slot present, positions are used as they are.
                    if (position >= adPosition)
                        position -= 1;
                }

                photoFrame.putExtra("frame_type", frameType);

                photoFrame.putExtra("frame_selected", position);

                startActivity(photoFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout adContainer;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);

            // Ad views are swapped in and out of this container on each bind.
            adContainer = itemView.findViewById(R.id.popup_ad_placeholder);
        }
    }

    private void onAdLoaded(int pos, NativeAd loadedAd) {
        try {
            // If the activity is going away, the ad is destroyed at once and neither stored nor
            // shown.
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                loadedAd.destroy();
                return;
            }

            // Overwrites the earlier reference, so onDestroy only destroys the most recently
            // loaded ad.
            nativeAd = loadedAd;

            // Replaces the null placeholder; pos must still be a valid index, or the exception is
            // caught and the ad is dropped.
            items.set(pos, nativeAd);

            // Rebinds only the ad row, which now finds a NativeAd instead of null.
            adapter.notifyItemChanged(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAd(int type, int pos) {
        // Only type 1 starts a load; any other type does nothing.
        if (type == 1) {
            AllGreetingCardsMakerApplication.getInstance().getAdsManager().loadNativeAd(this.getString(R.string.common_native_id), loadedAd -> onAdLoaded(pos, loadedAd));
        }
    }

    /**
     * Static bridge that lets the adapter call the instance's density conversion.
     */
    static int dpToPx(FrameSample frameSample, Context context, float dps) {
        return frameSample.calculateDpToPx(context, dps);
    }

    private void onBackButtonClicked(View view) {
        this.finish();
    }


    /**
     * Runs 100 ms after onCreate, once items is filled. The adapter is attached first, and the
     * span lookup and layout manager are attached after the ad slot is set up.
     */
    private void setupGridRecycler() {
        try {
            RecyclerView recyclerView = findViewById(R.id.grid_recycler);
            recyclerView.setHasFixedSize(true);
            adapter = new GridAdapter();
            recyclerView.setAdapter(adapter);

            // Span count 1, so every row fills the width.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);

            if (adSession != null) {
                try {
                    // add(4, ...) needs at least four frames; with fewer, it throws and is caught,
                    // so no slot is inserted and no ad is requested. Once inserted, the size no
                    // longer equals frameImages.length, so getItemViewType never posts a second
                    // insertion.
                    items.add(adPosition, null);

                    loadAd(1, adPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                // Without a session, a slot is inserted here only when online; otherwise
                // getItemViewType may insert one later.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    try {
                        items.add(adPosition, null);

                        loadAd(1, adPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }


            layoutManager.setSpanSizeLookup(new GridSpanLookup(FrameSample.this));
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


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_sample);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {

            items = new ArrayList<>();
            // Used for the length check even when no case below runs.
            frameImages = CardCategories.birthdayFrames; // default set

            TextView textView = findViewById(R.id.text1);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");

            findViewById(R.id.back_button).setOnClickListener(this::onBackButtonClicked);

            Bundle extras = getIntent().getExtras();

            if (extras != null) {

                // getInt returns 0 when the key is missing, and any missing or zero value skips
                // the switch.
                frameType = extras.getInt("birthday");
            }

            // With frameType 0, items stays empty and no ad session is fetched.
            if (frameType != 0) {
                try {
                    // Each case loads its own array into items and fetches the ad session; only
                    // the default case leaves the title text unchanged.
                    switch (frameType) {

                        case 1:

                            frameImages = CardCategories.birthdayFrames;

                            Collections.addAll(items, frameImages);
                            textView.setText("Birthday");
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            break;

                        case 2:

                            frameImages = CardCategories.weddingFrames;

                            Collections.addAll(items, frameImages);
                            textView.setText("Wedding");
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            break;
                        case 3:

                            frameImages = CardCategories.loveFrames;

                            Collections.addAll(items, frameImages);
                            textView.setText("Love");
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            break;
                        case 4:

                            frameImages = CardCategories.valentineFrames;

                            Collections.addAll(items, frameImages);
                            textView.setText("Valentine");
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            break;
                        case 5:

                            frameImages = CardCategories.goodMorningFrames;

                            Collections.addAll(items, frameImages);
                            textView.setText("GoodMorning");
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();

                            break;
                        case 6:

                            frameImages = CardCategories.goodNightFrames;
                            textView.setText("GoodNight");
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            Collections.addAll(items, frameImages);

                            break;
                        case 7:
                            frameImages = CardCategories.freeStyleFrames;
                            textView.setText("FreeStyle");
                            Collections.addAll(items, frameImages);
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            break;
                        default:

                            frameImages = CardCategories.birthdayFrames;

                            Collections.addAll(items, frameImages);
                            adSession = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getNativeAdSession();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The grid is built after this delay, not inside onCreate.
            new android.os.Handler().postDelayed(this::setupGridRecycler, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the last ad's resources and clears the reference.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Dismissing the dialog here keeps it from staying open over a paused activity.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // The slide animations are requested before the back press is passed on.
        overridePendingTransition(R.anim.slide_up1, R.anim.slide_down);
        super.onBackPressed();
    }
}
