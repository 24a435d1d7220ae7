/*
 * Binds a list of drawable resource IDs to a RecyclerView in one of two layouts chosen by card
 * category, loading each image with Glide. Background cards fill the width at half the screen
 * height and play a shared bounce animation when clicked, with the end of the animation reported
 * through BounceAnimationListener. Sticker images are fixed at 120 dp square and report clicks at
 * once. Both callbacks go to the context passed in, which must implement the matching interface.
 */
package com.velradex.greeting.cards.marker.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.R;

import java.util.ArrayList;

public class CardImageAdapter extends RecyclerView.Adapter<CardImageAdapter.ImageViewHolder> {
    /**
     * Also read by BounceAnimationListener, which casts it to ItemAnimationEndListener.
     */
    Context context;
    private ArrayList<Integer> images;
    /**
     * Loaded once and shared by every item, so its listener is whatever the last click set.
     */
    private Animation bounceAnimation;
    private CardCategories.CardCategory cardType;
    private DisplayMetrics displayMetrics;

    public CardImageAdapter(Context context, ArrayList<Integer> images, CardCategories.CardCategory cardType) {
        this.context = context;
        this.images = images;
        this.cardType = cardType;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.bounceAnimation = AnimationUtils.loadAnimation(this.context, R.anim.bounce_animation);
    }

    @NonNull
    @Override
    public CardImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        if (cardType == CardCategories.CardCategory.STICKERS)
            layoutId = R.layout.recycler_view_item;
        if (cardType == CardCategories.CardCategory.BACKGROUNDS)
            layoutId = R.layout.new_img;

        View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardImageAdapter.ImageViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (cardType == CardCategories.CardCategory.BACKGROUNDS) {
            try {
                // Half the screen height in pixels, e.g. 2400 px tall gives 1200; the same params
                // object is set on both the layout and the card.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        displayMetrics.heightPixels / 2
                );

                holder.relativeLayout.setLayoutParams(layoutParams);
                holder.cardView.setLayoutParams(layoutParams);

                Glide
                        .with(context)
                        .load(images.get(position))
                        .transition(GenericTransitionOptions.with(R.anim.zoomin_recycle))
                        .skipMemoryCache(false)
                        .into(holder.gridImage);

                // The click plays the bounce; the context hears of it only when the animation
                // ends.
                holder.cardView.setOnClickListener(v -> startItemAnimation(holder, position, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cardType == CardCategories.CardCategory.STICKERS) {
            try {
                Glide
                        .with(context)
                        .load(images.get(position))
                        .transition(GenericTransitionOptions.with(R.anim.zoomin_recycle))
                        .skipMemoryCache(false)
                        .into(holder.itemImageView);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        displayMetrics.widthPixels,
                        displayMetrics.heightPixels
                );

                // Both sides are replaced by 120 dp, so the screen-size values passed to the
                // constructor have no effect.
                layoutParams.width = convertDpToPixels(context);
                layoutParams.height = convertDpToPixels(context);

                holder.itemImageView.setLayoutParams(layoutParams);
                holder.itemImageView.setOnClickListener(v -> dispatchItemClick(position, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a fixed 120 dp to pixels with the context's display density and truncates; at
     * density 2.75 that is 330.
     */
    private int convertDpToPixels(Context context) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                120.0F,
                context.getResources().getDisplayMetrics()
        );
    }

    private void startItemAnimation(@NonNull ImageViewHolder holder, int position, View v) {
        try {
            holder.cardView.startAnimation(bounceAnimation);
            // Each click swaps in a listener for the clicked position, so the reported position is
            // that of the latest click.
            this.bounceAnimation.setAnimationListener(new BounceAnimationListener(this, position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the position at once; the cast throws ClassCastException if the context lacks
     * ItemClickListener.
     */
    private void dispatchItemClick(int position, View v) {
        ((ItemClickListener) context).onItemClick(position);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Stickers report through this on click; backgrounds use ItemAnimationEndListener instead.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemAnimationEndListener {
        void onItemAnimationEnd(int position);
    }

    /**
     * Looks up the views of both layouts; findViewById returns null for those the inflated layout
     * lacks, and each category uses only its own.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView gridImage, itemImageView;
        private RelativeLayout relativeLayout;

        ImageViewHolder(View itemView) {
            super(itemView);
            gridImage = itemView.findViewById(R.id.grid_image);
            relativeLayout = itemView.findViewById(R.id.relativeLayout1);
            cardView = itemView.findViewById(R.id.creations);
            itemImageView = itemView.findViewById(R.id.item_image_view);

        }
    }
}
