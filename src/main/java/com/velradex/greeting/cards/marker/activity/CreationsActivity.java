/*
 * Shows the .jpg/.jpeg images found in the app's folder on external storage as a two-column grid,
 * and lets the user open one in MyShareActivity or select several and delete them. The inner
 * adapter and the activity share the imagePaths list, the selectedPaths list, the inSelectionMode
 * flag and the visibility of the delete bar, which together decide what a tap does. A long press
 * starts selecting, and taps then toggle items. The confirm dialog's positive button posts a
 * delayed task that deletes the files, rescans them and resets the selection. Returning from the
 * share screen with RESULT_OK reloads the list from disk.
 */
package com.velradex.greeting.cards.marker.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.util.FileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import dialogs.ConfirmDialog;

/**
 * The adapter is an inner class, so it reads and writes this activity's selection fields and views
 * directly rather than through callbacks.
 */
public class CreationsActivity extends AppCompatActivity {
    protected FrameLayout backButton;
    public ConfirmDialog confirmDialog;
    private RecyclerView recyclerView;
    /**
     * Set by a long press. While true, taps toggle selection instead of opening the share screen;
     * it is cleared when the selection empties, on back and after deletion.
     */
    private boolean inSelectionMode;
    /**
     * Bar with the delete button and the selected count. onItemClick also reads its visibility, so
     * it acts as a second selection flag.
     */
    private LinearLayout deleteLayout;
    private TextView selectedCountText;
    private CreationsAdapter adapter;
    private View noImagesView;
    private Animation bounceAnimation;
    // Action to run when the bounce animation ends: 1 = back, 2 = show delete dialog
    private int pendingAction;
    private AdView adView;
    /**
     * Absolute paths marked for deletion, as the same strings stored in imagePaths, so contains
     * and remove match by String equality.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Paths shown in the grid. loadImages hands this same list object to the adapter, so removing
     * from it here changes what the adapter reports.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    // The negative button of the delete dialog needs no action.
    private static void doNothing() {

    }

    /**
     * Binds each path to a card with the image and a tick overlay; the tick is shown exactly when
     * the path is in selectedPaths.
     */
    private class CreationsAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final ArrayList<String> paths;

        CreationsAdapter(Context context, ArrayList<String> paths) {
            this.context = context;
            // Stores the reference it is given, not a copy.
            this.paths = paths;
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored; every item inflates creations_item.
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ImageViewHolder) holder, position);
        }

        @SuppressLint("SetTextI18n")
        public void bindItem(final ImageViewHolder holder, final int position) {
            try {
                Glide.with(context).load(paths.get(position)).into(holder.imageView);
                holder.imageView.setContentDescription("Created image " + (position + 1));
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Each card is half the screen width in pixels to match the two-column grid, e.g.
                // 540px wide on a 1080px-wide screen.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(metrics.widthPixels / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.cardView.setLayoutParams(layoutParams);
                // The lambdas capture the bind-time position, used for extras and descriptions,
                // while paths are looked up through holder.getAdapterPosition().
                holder.cardView.setOnClickListener(view -> onItemClick(position, holder, view));
                holder.cardView.setOnLongClickListener(view -> onItemLongClick(holder, view));

                // Re-evaluated on every bind, so a notifyItemChanged after a toggle redraws the
                // tick.
                if (selectedPaths.contains(paths.get(position))) {
                    holder.tickView.setVisibility(View.VISIBLE);
                } else {
                    holder.tickView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ImageViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.creations_item, parent, false);
            return new ImageViewHolder(view);
        }

        /**
         * Three cases: not selecting with the bar hidden opens the share screen; not selecting
         * with the bar visible toggles the item and sets its tick directly; selecting toggles and
         * rebinds. The count is shown as "(n)", e.g. "(3)".
         */
        private void onItemClick(int position, ImageViewHolder holder, View view) {
            try {
                if (!inSelectionMode) {
                    if (deleteLayout.getVisibility() != View.VISIBLE) {
                        try {
                            Intent intent = new Intent(context, MyShareActivity.class);
                            intent.putExtra("isFromCreations", true);
                            intent.putExtra("pos", position);
                            intent.putExtra("share_path", paths.get(holder.getAdapterPosition()));
                            intent.putExtra("share_path_list", paths);
                            // Request code 1000 is the one onActivityResult checks before
                            // reloading.
                            startActivityForResult(intent, 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (selectedPaths.contains(paths.get(holder.getAdapterPosition()))) {
                            selectedPaths.remove(paths.get(holder.getAdapterPosition()));
                            selectedCountText.setText("(" + selectedPaths.size() + ")");
                            holder.imageView.setContentDescription((position + 1) + " image unselected from deletion.");
                        } else {
                            selectedPaths.add(paths.get(holder.getAdapterPosition()));
                            selectedCountText.setText("(" + selectedPaths.size() + ")");
                            holder.imageView.setContentDescription((position + 1) + " image selected for delete.");
                        }
                        if (selectedPaths.contains(paths.get(holder.getAdapterPosition()))) {
                            holder.tickView.setVisibility(View.VISIBLE);
                        } else {
                            holder.tickView.setVisibility(View.GONE);
                        }
                        notifyItemChanged(holder.getAdapterPosition());
                        // Emptying the selection hides the bar, so later taps open the share
                        // screen again.
                        if (selectedPaths.size() == 0) {
                            deleteLayout.setVisibility(View.GONE);
                        }
                    }

                } else {
                    if (selectedPaths.contains(paths.get(holder.getAdapterPosition()))) {
                        selectedPaths.remove(paths.get(holder.getAdapterPosition()));
                        selectedCountText.setText("(" + selectedPaths.size() + ")");
                        holder.imageView.setContentDescription((position + 1) + " image unselected from deletion.");
                    } else {
                        selectedPaths.add(paths.get(holder.getAdapterPosition()));
                        selectedCountText.setText("(" + selectedPaths.size() + ")");
                        holder.imageView.setContentDescription((position + 1) + " image selected for delete.");
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                    // Deselecting the last item also leaves selection mode.
                    if (selectedPaths.size() == 0) {
                        inSelectionMode = false;
                        deleteLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Always returns true, so the long press is consumed and no click follows it. A visible
         * tick means the item is already selected: the long press deselects it, otherwise it
         * selects it and shows the bar.
         */
        private boolean onItemLongClick(ImageViewHolder holder, View view) {
            try {
                if (holder.tickView.getVisibility() != View.VISIBLE) {
                    try {
                        inSelectionMode = true;
                        selectedPaths.add(paths.get(holder.getAdapterPosition()));
                        notifyItemChanged(holder.getAdapterPosition());
                        selectedCountText.setText("(" + selectedPaths.size() + ")");
                        deleteLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // Selection mode is left here even if other items stay selected. The bar
                        // then stays visible, so taps go through the bar-visible branch of
                        // onItemClick.
                        inSelectionMode = false;
                        selectedPaths.remove(paths.get(holder.getAdapterPosition()));
                        selectedCountText.setText("(" + selectedPaths.size() + ")");
                        notifyItemChanged(holder.getAdapterPosition());
                        if (selectedPaths.size() == 0) {
                            inSelectionMode = false;
                            deleteLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Looks up the image, the tick and the card once per inflated view; the tick starts hidden
         * until bindItem decides.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {
            AppCompatImageView imageView;
            AppCompatImageView tickView;
            CardView cardView;

            ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.creations_item_iv);
                tickView = itemView.findViewById(R.id.tick_symbol);
                cardView = itemView.findViewById(R.id.cardview);
                tickView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only opens the dialog; files are deleted only from its positive button.
     */
    private void onDeleteButtonClick(View view) {
        try {
            showConfirmDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each path that is still listed and still on disk, it deletes the file, notifies the
     * adapter and removes the path from the list. The index is looked up per path because each
     * removal shifts later items: after removing index 1, an item that was at 3 sits at 2. Paths
     * missing on disk stay listed, and a failed delete shows a toast but still drops the path from
     * the grid.
     */
    private void deleteFiles(ArrayList<String> paths) {
        try {
            for (String path : paths) {
                File fileToDelete = new File(path);
                if (imagePaths.contains(path)) {
                    int index = imagePaths.indexOf(path);
                    if (fileToDelete.exists()) {
                        boolean fileDeletedSuccessfully = fileToDelete.delete();
                        adapter.notifyItemRemoved(index);
                        adapter.notifyItemRangeChanged(index, imagePaths.size());
                        imagePaths.remove(index);
                        if (!fileDeletedSuccessfully) {
                            Toast.makeText(this, "Failed to delete " + path, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackButtonClick(View view) {
        // The back action runs from the animation listener's onAnimationEnd, so the bounce plays
        // out before the activity reacts.
        backButton.startAnimation(bounceAnimation);
        pendingAction = 1;
    }

    /**
     * Converts the screen width from pixels to dp, e.g. 1080px at density 2.75 gives about 392dp,
     * and requests an anchored adaptive banner of that width.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dpWidth = metrics.widthPixels / metrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) dpWidth);
    }

    private void loadBannerAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(getString(R.string.test_device))
                    .build();
            adView.setAdSize(buildAdSize());
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showConfirmDialog() {
        try {
            // The dialog is null until onCreate builds it, or if onCreate threw before that point.
            if (confirmDialog != null) {
                confirmDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the folder if needed, keeps .jpg/.jpeg files in FileComparator order, then reverses
     * that order. An adapter is created and attached only when an image exists; otherwise the
     * previous adapter, if any, stays attached.
     */
    private void loadImages() {
        try {
            File directory = new File(Environment.getExternalStorageDirectory().toString() + "/" + CardCategories.FOLDER_NAME);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            imagePaths.clear();
            File[] imageFiles = directory.listFiles();
            if (imageFiles != null && imageFiles.length > 0) {
                Arrays.sort(imageFiles, FileComparator.comparator);
                for (File file : imageFiles) {
                    String fileName = file.getName();
                    // The suffix match is case-sensitive, so a file named "A.JPG" is skipped.
                    if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                        imagePaths.add(file.getAbsolutePath());
                    }
                }
            }
            Collections.reverse(imagePaths);
            if (imagePaths.size() > 0) {
                noImagesView.setVisibility(View.GONE);
                adapter = new CreationsAdapter(this, imagePaths);
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                recyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleDelete() {
        // The Handler is bound to the calling thread's looper, so finishDeletion runs on that
        // thread 200 ms after the positive click.
        new Handler().postDelayed(this::finishDeletion, 200);
    }

    private void finishDeletion() {
        try {
            // deleteFiles iterates selectedPaths itself, so the list may be cleared only after it
            // and the scans finish.
            deleteFiles(selectedPaths);
            for (String path : selectedPaths) {
                // Passes each deleted path to the media scanner so the device's media index can
                // catch up with the removal.
                MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
            }
            selectedPaths.clear();
            Toast.makeText(this, "Files Deleted successfully.", Toast.LENGTH_SHORT).show();
            inSelectionMode = false;
            deleteLayout.setVisibility(View.GONE);
            if (imagePaths.size() == 0) {
                noImagesView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK for request 1000, the list is rebuilt from disk.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            loadImages();
            // If the folder is now empty, loadImages keeps the old adapter, which shares the
            // just-cleared imagePaths, so this refresh empties the grid.
            adapter.notifyDataSetChanged();
            if (imagePaths.size() == 0) {
                noImagesView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first leaves selection mode and clears every tick; only a later back press
            // finishes the activity.
            if (inSelectionMode) {
                inSelectionMode = false;
                deleteLayout.setVisibility(View.GONE);
                selectedPaths.clear();
                adapter.notifyDataSetChanged();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_creations);
        try {
            deleteLayout = findViewById(R.id.delete_layout);
            FrameLayout deleteButton = findViewById(R.id.delete_button);
            selectedCountText = findViewById(R.id.count_of_selected_images);
            backButton = findViewById(R.id.back_button);
            recyclerView = findViewById(R.id.creations_recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom);
            recyclerView.setLayoutAnimation(controller);
            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_animation);
            noImagesView = findViewById(R.id.no_images);
            backButton.setOnClickListener(this::onBackButtonClick);

            // Runs after the views it touches (noImagesView, recyclerView) and the ones the
            // adapter uses (deleteLayout, selectedCountText) have been looked up.
            loadImages();

            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessage(getString(R.string.my_info_text));
            confirmDialog.setPositiveText("Yes, Delete it !");
            confirmDialog.setNegativeText("No, Cancel !");
            confirmDialog.setOnNegativeClick(() -> doNothing());
            // Deletes whatever selectedPaths holds when the delayed task runs, not when the button
            // was pressed.
            confirmDialog.setOnPositiveClick(this::scheduleDelete);
            deleteButton.setOnClickListener(this::onDeleteButtonClick);

            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only values 1 and 2 act. pendingAction starts at 0, so any other animation
                    // end does nothing.
                    switch (pendingAction) {
                        case 1:
                            try {
                                onBackPressed();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                showConfirmDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            return;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            FrameLayout adContainer = findViewById(R.id.ad_view_container);
            // The AdView is built in code so its adaptive size can be set, which must happen
            // before loadAd.
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_ad));
            adContainer.addView(adView);
            // Loading failures are caught inside loadBannerAd, so the rest of the screen still
            // works without an ad.
            loadBannerAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
