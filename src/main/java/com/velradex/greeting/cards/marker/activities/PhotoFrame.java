/*
 * Runs a photo-frame editor screen. The launching intent names a frame family (1 to 7) and an
 * index within it. Once the workspace is measured, the matching layoutFrameTypeN method sets the
 * frame image and positions stickerLayer with margins computed as fractions of workWidth and
 * workHeight. The user adds one gallery photo into photoView, image stickers as OverlayImageView
 * children of frameLayout, and text stickers on a shared StickerCanvasView, while activeOverlay
 * tracks the overlay being edited. Gallery picks and saves both pass through a storage permission
 * request, and pickMode tells the grant callback which of the two to resume. Saving draws
 * captureLayout into a bitmap, writes it on an RxJava io thread held in imageSaver, then opens
 * MyShareActivity on the main thread.
 */
package com.velradex.greeting.cards.marker.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.EditorCallback;
import com.velradex.greeting.cards.marker.MyView;
import com.velradex.greeting.cards.marker.PathUtils;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.TextStickerProperties;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.ext.SatelliteMenu;
import com.velradex.greeting.cards.marker.ext.SatelliteMenuItem;
import com.velradex.greeting.cards.marker.media.Media;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import base.BaseActivity;
import dialogs.ConfirmDialog;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import permissions.PermissionHelper;
import storage.MediaDeleteHelper;

import stickers.StickerCanvasView;
import stickers.StickerItem;
import stickers.TextStickerItem;

import overlay.OverlayImageView;

/**
 * Both CardImageAdapter instances built in onCreate are given this activity, so their item
 * callbacks land in onItemClick and onItemAnimationEnd. MyView.TagListener lets the photo view
 * report its tag into selectedTag.
 */
public class PhotoFrame extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MyView.TagListener, EditorCallback, CardImageAdapter.ItemAnimationEndListener, CardImageAdapter.ItemClickListener {

    /**
     * The single photo slot. Its tag is null while empty or loading, and "view1" once Glide has
     * shown a picked image; captureAndSave and onRemoveConfirmed read that tag.
     */
    private MyView photoView;
    /**
     * Tag last reported through setSelectedTag; onRemoveConfirmed compares it with photoView's tag
     * before reopening the gallery.
     */
    private String selectedTag;
    /**
     * Text sticker being edited, set in onEditTextSticker and removed from the canvas when the
     * edited version returns from MyTextActivity.
     */
    private TextStickerItem editingText;
    /**
     * Confirmation dialog built in onCreate and shown from onAlbumDismissed; its positive button
     * leads to onRemoveConfirmed.
     */
    public ConfirmDialog alertDialog;
    /**
     * True while a text edit started from onEditTextSticker is pending, false for new text; sent
     * to MyTextActivity as an extra.
     */
    private boolean fromEdit;
    /**
     * Shared by every layoutFrameTypeN method and created only in the first global layout pass,
     * sized workWidth by workHeight. A layout call before that pass finds it null, throws and is
     * caught.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private RelativeLayout stickerLayer;
    /**
     * Add-photo button over the empty slot; hidden while a photo loads or is shown, and during a
     * capture of an empty slot.
     */
    private ImageButton addButton;
    /**
     * Root view that captureView draws into the saved bitmap.
     */
    RelativeLayout captureLayout;
    private Dialog stickerDialog;
    private Dialog backgroundDialog;
    /**
     * Overlay currently in edit mode, or null before the first image sticker is added.
     */
    private OverlayImageView activeOverlay;
    /**
     * Screen metrics; heightPixels feeds the width of each new text sticker in onActivityResult.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Last captured image. Each capture replaces it, and onDestroy recycles whichever bitmap is
     * held at that moment.
     */
    private Bitmap capturedBitmap;
    /**
     * 0 for a gallery pick and 1 for a save. It is chosen before the permission request, so
     * onAllPermissionsGranted knows which action to resume.
     */
    private int pickMode;

    private StickerCanvasView stickerCanvas;
    private ProgressBar progressBar;
    private FrameLayout saveFrameLayout;
    private SatelliteMenu satelliteMenu;
    /**
     * Time of the last capture in milliseconds; shareCapturedImage copies it and uses it to name
     * the saved file.
     */
    private long captureTime;
    /**
     * Measured once in the global layout listener to give workWidth and workHeight.
     */
    private RelativeLayout workspaceLayout;
    /**
     * Holds the text canvas and every image overlay; its touch listener clears edit state.
     */
    private RelativeLayout frameLayout;
    private ImageView frameBackground;
    /**
     * Workspace size in pixels, both 0 until the first layout pass. Every frame margin is a
     * fraction of these two values.
     */
    protected int workWidth;
    protected int workHeight;
    /**
     * Font files under the assets fonts folder. A text sticker's font index selects one, so only
     * indices 0 to 19 load a font.
     */
    private String[] fontNames = {
            "AlexBrush-Regular.ttf",
            "actionj.ttf",
            "barbatrick.ttf",
            "BRICK.TTF",
            "BroadcastTitling.ttf",
            "Casper.ttf",
            "chant.ttf",
            "CHLORINR.TTF",
            "ChopinScript.ttf",
            "DancingScript-Bold.otf",
            "earwig factory rg.ttf",
            "Eutemia.ttf",
            "glazkrak.ttf",
            "giant tigers.ttf",
            "HOMOARAK.TTF",
            "GreatVibes-Regular.ttf",
            "If.ttf",
            "induction.ttf",
            "James Almacen.ttf",
            "LittleLordFontleroyNF.ttf"
    };
    /**
     * The 54 drawables offered in the sticker dialog; onItemClick uses the grid position as an
     * index here.
     */
    public Integer[] stickerIds = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3, R.drawable.sticker_4, R.drawable.sticker_5, R.drawable.sticker_6, R.drawable.sticker_7,
            R.drawable.sticker_8, R.drawable.sticker_9, R.drawable.sticker_10, R.drawable.sticker_11, R.drawable.sticker_12, R.drawable.sticker_13, R.drawable.sticker_14,
            R.drawable.sticker_15, R.drawable.sticker_16, R.drawable.sticker_17, R.drawable.sticker_18, R.drawable.sticker_19, R.drawable.sticker_20, R.drawable.sticker_21, R.drawable.sticker_22,
            R.drawable.sticker_23, R.drawable.sticker_24, R.drawable.sticker_25, R.drawable.sticker_26, R.drawable.sticker_27, R.drawable.sticker_28, R.drawable.sticker_29, R.drawable.sticker_30,
            R.drawable.sticker_31, R.drawable.sticker_32, R.drawable.sticker_33, R.drawable.sticker_34, R.drawable.sticker_35, R.drawable.sticker_36, R.drawable.sticker_37, R.drawable.sticker_38,
            R.drawable.sticker_39, R.drawable.sticker_40, R.drawable.sticker_41, R.drawable.sticker_42, R.drawable.sticker_43, R.drawable.sticker_44, R.drawable.sticker_45, R.drawable.sticker_46,
            R.drawable.sticker_47, R.drawable.sticker_48, R.drawable.sticker_49, R.drawable.sticker_50, R.drawable.sticker_51, R.drawable.sticker_52, R.drawable.sticker_53, R.drawable.sticker_54,};
    /**
     * Request code for MyTextActivity, matched in onActivityResult.
     */
    private int textRequestCode;
    /**
     * Index within the frame family from the frame_selected extra; read only for the first layout.
     */
    private int frameSelected;
    /**
     * Frame family from the frame_type extra. Only 1 to 7 fill backgroundIds or reach a layout
     * method.
     */
    int frameType;
    /**
     * Frame images of the current family, in the same order as the CardCategories array, so a grid
     * position is also the index that layoutFrameTypeN expects.
     */
    private ArrayList<Integer> backgroundIds;
    /**
     * Boxed copy of stickerIds, in the same order, for the sticker adapter.
     */
    private ArrayList<Integer> stickerList;
    /**
     * Holds each running save subscription; disposed in onDestroy.
     */
    private CompositeDisposable imageSaver;

    /**
     * Starts at family 0 and index 0 with empty lists; onCreate overwrites family and index from
     * the intent extras when they are present.
     */
    public PhotoFrame() {
        textRequestCode = 3456;
        frameSelected = 0;
        frameType = 0;
        backgroundIds = new ArrayList<>();
        stickerList = new ArrayList<>();
        imageSaver = new CompositeDisposable();
    }

    /**
     * Clears overlay and text-sticker selection before the frames dialog opens, so no edit handles
     * stay drawn over the card, and re-enables the save control. The dialog can only be null if
     * onCreate failed before building it.
     */
    private void showBackgroundDialog() {
        try {
            saveFrameLayout.setAlpha(1f);
            saveFrameLayout.setClickable(true);
            // deactivate active overlay
            if (activeOverlay != null) {
                activeOverlay.setInEdit(false);
            }
            // and stop editing sticker
            if (stickerCanvas != null) {
                stickerCanvas.clearSelection();
                stickerCanvas.redraw();
            }
            if (backgroundDialog != null) {
                backgroundDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets frame background frameIndex of family 7 and moves stickerLayer inside that frame's opening. An
     * index outside framesType7 throws on the first line and leaves the layout unchanged. An index
     * with no branch keeps the margins from the previous call, because layoutParams is reused.
     */
    private void layoutFrameType7(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType7[frameIndex]);
            if (frameIndex == 0) {
                // With workWidth 1080 and workHeight 1440 this gives margins 127, 80, 450 and 288:
                // 1080/8.5 is 127.06, and the int cast drops the fraction.
                layoutParams.setMargins((int) (this.workWidth / 8.5d), this.workHeight / 18, (int) (this.workWidth / 2.4f), this.workHeight / 5);
            } else if (frameIndex == 1) {
                layoutParams.setMargins((int) (this.workWidth / 9.3d), (int) (this.workHeight / 4.9d), (int) (this.workWidth / 2.2d), this.workHeight / 16);
            } else if (frameIndex == 2) {
                layoutParams.setMargins((int) (this.workWidth / 8.5d), (int) (this.workHeight / 7.9d), this.workWidth / 2, (int) (this.workHeight / 3.7f));
            } else if (frameIndex == 3) {
                layoutParams.setMargins((int) (this.workWidth / 1.8f), (int) (this.workHeight / 8.0f), (int) (this.workWidth / 15.0f), this.workHeight / 11);
            } else if (frameIndex == 4 || frameIndex == 5 || frameIndex == 7) {
                layoutParams.setMargins((int) (this.workWidth / 13.0f), (int) (this.workHeight / 5.4d), (int) (this.workWidth / 2.1f), (int) (this.workHeight / 7.5d));
            } else if (frameIndex == 6) {
                layoutParams.setMargins((int) (this.workWidth / 1.91f), (int) (this.workHeight / 7.0f), (int) (this.workWidth / 15.5f), this.workHeight / 13);
            } else if (frameIndex == 8) {
                layoutParams.setMargins((int) (this.workWidth / 2.0f), this.workHeight / 8, (int) (this.workWidth / 18.0f), this.workHeight / 7);
            } else if (frameIndex == 9) {
                layoutParams.setMargins((int) (this.workWidth / 5.5d), (int) (this.workHeight / 4.7d), (int) (this.workWidth / 2.7f), this.workHeight / 10);
            }
            // Setting the params again makes the parent lay the holder out anew; invalidate then
            // requests a redraw.
            this.stickerLayer.setLayoutParams(this.layoutParams);
            this.stickerLayer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single empty item used only as a trigger. shareCapturedImage maps it to the save, so the
     * write runs on the scheduler chosen there.
     */
    private static Observable<String> emptyText() {
        return Observable.just("");
    }

    /**
     * Same scheme as layoutFrameType7, for family 5 with indices 0 to 7. An out-of-range index
     * throws at setImageResource and is caught before any margin changes.
     */
    private void layoutFrameType5(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType5[frameIndex]);
            if (frameIndex == 0) {
                // With a 1080 by 1440 workspace: 1080/8.7 is 124.1, giving 124; 1440/5.8 gives
                // 248; 1080/2 is 540; 1440/7.5 is 192.
                layoutParams.setMargins((int) (this.workWidth / 8.7d), (int) (this.workHeight / 5.8d), this.workWidth / 2, (int) (this.workHeight / 7.5f));
            } else if (frameIndex == 1) {
                layoutParams.setMargins((int) (this.workWidth / 8.4f), this.workHeight / 7, this.workWidth / 2, this.workHeight / 4);
            } else if (frameIndex == 2) {
                layoutParams.setMargins(this.workWidth / 2, (int) (this.workHeight / 4.5f), (int) (this.workWidth / 20.5f), this.workHeight / 8);
            } else if (frameIndex == 3) {
                layoutParams.setMargins((int) (this.workWidth / 6.5f), this.workHeight / 3, (int) (this.workWidth / 2.0f), (int) (this.workHeight / 7.6d));
            } else if (frameIndex == 4) {
                layoutParams.setMargins(this.workWidth / 8, (int) (this.workHeight / 8.1f), this.workWidth / 2, (int) (this.workHeight / 2.5d));
            } else if (frameIndex == 5) {
                layoutParams.setMargins((int) (this.workWidth / 8.9d), this.workHeight / 4, (int) (this.workWidth / 1.6f), this.workHeight / 5);
            } else if (frameIndex == 6) {
                layoutParams.setMargins((int) (this.workWidth / 8.7d), (int) (this.workHeight / 2.5f), (int) (this.workWidth / 4.2f), this.workHeight / 21);
            } else if (frameIndex == 7) {
                layoutParams.setMargins((int) (this.workWidth / 5.2d), this.workHeight / 6, (int) (this.workWidth / 2.0f), this.workHeight / 8);
            }
            this.stickerLayer.setLayoutParams(this.layoutParams);
            this.stickerLayer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Family 6 placements, indices 0 to 7. An index with no branch keeps the margins left by the
     * previous call.
     */
    private void layoutFrameType6(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType6[frameIndex]);
            if (frameIndex == 0) {
                // With a 1080 by 1440 workspace this yields margins 116, 80, 540 and 480.
                layoutParams.setMargins((int) (this.workWidth / 9.3d), this.workHeight / 18, this.workWidth / 2, this.workHeight / 3);
            } else if (frameIndex == 1) {
                layoutParams.setMargins((int) (this.workWidth / 2.4d), this.workHeight / 7, this.workWidth / 12, this.workHeight / 9);
            } else if (frameIndex == 2) {
                layoutParams.setMargins((int) (this.workWidth / 3.9d), (int) (this.workHeight / 7.1d), this.workWidth / 5, (int) (this.workHeight / 2.9f));
            } else if (frameIndex == 3) {
                layoutParams.setMargins((int) (this.workWidth / 2.8f), (int) (this.workHeight / 3.7d), (int) (this.workWidth / 3.5f), this.workHeight / 20);
            } else if (frameIndex == 4) {
                layoutParams.setMargins((int) (this.workWidth / 13.0f), (int) (this.workHeight / 5.4d), (int) (this.workWidth / 2.1f), this.workHeight / 9);
            } else if (frameIndex == 5) {
                layoutParams.setMargins(this.workWidth / 2, (int) (this.workHeight / 4.5d), (int) (this.workWidth / 18.0f), this.workHeight / 10);
            } else if (frameIndex == 6) {
                layoutParams.setMargins((int) (this.workWidth / 9.9d), (int) (this.workHeight / 3.6d), (int) (this.workWidth / 1.8f), this.workHeight / 9);
            } else if (frameIndex == 7) {
                layoutParams.setMargins((int) (this.workWidth / 2.2d), (int) (this.workHeight / 3.1d), (int) (this.workWidth / 6.5f), this.workHeight / 10);
            }
            this.stickerLayer.setLayoutParams(this.layoutParams);
            this.stickerLayer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system image picker under request code 2. If no app handles the media-store pick,
     * it retries with a generic image pick wrapped in a chooser. If that fails too, the error is
     * printed and nothing opens.
     */
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, "");
                this.startActivityForResult(Intent.createChooser(intent, "Complete action using"), 2);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Add-photo button handler; it goes through the same permission path as every gallery pick.
     */
    private void onPickPhotoClick(View view) {
        requestGalleryPick();
    }

    private void onSaveClick(View view) {
        captureAndSave();
    }

    /**
     * A touch on the frame area drops edit state from the overlay and the text canvas. Returning
     * false leaves the touch unconsumed.
     */
    private boolean onFrameTouch(View view, MotionEvent event) {
        try {
            // deactivate active overlay
            if (activeOverlay != null) {
                activeOverlay.setInEdit(false);
            }
            // and stop editing sticker
            if (stickerCanvas != null) {
                stickerCanvas.clearSelection();
                stickerCanvas.redraw();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onFramesClick(View view) {
        showBackgroundDialog();
    }

    private void onStickersClick(View view) {
        showStickerDialog();
    }

    private void onTextClick(View view) {
        openAddTextActivity();
    }

    private void onDeleteClick(View view) {
        clearFrameImage();
    }

    /**
     * Menu item 5 sets pickMode to 1 before the permission request. A grant that arrives later
     * through onRequestPermissionsResult then resumes the save rather than a pick.
     */
    private void onGalleryClick(View view) {
        pickMode = 1;
        PermissionHelper.requestStorageAndRun(this, this::captureAndSave);
    }

    /**
     * Fills the frames dialog with the current family's images in a two-column grid. onCreate
     * posts it to run 100 ms later, after backgroundIds is filled, and the scheduled layout
     * animation makes the items animate in on first show.
     */
    private void populateBackgrounds() {
        try {
            RecyclerView backgroundsRecyclerView = backgroundDialog.findViewById(R.id.recycler_view_backgrounds);
            backgroundsRecyclerView.setHasFixedSize(true);
            CardImageAdapter backgroundsAdapter = new CardImageAdapter(this, backgroundIds, CardCategories.CardCategory.BACKGROUNDS);
            backgroundsRecyclerView.setAdapter(backgroundsAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            backgroundsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));
            backgroundsAdapter.notifyDataSetChanged();
            backgroundsRecyclerView.scheduleLayoutAnimation();
            backgroundsRecyclerView.setLayoutManager(gridLayoutManager);
            backgroundsRecyclerView.scrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel action of the confirmation dialog; the dialog simply closes.
     */
    private static void doNothing() {
    }

    /**
     * Positive action of the confirmation dialog. It reopens the gallery only when the reported
     * tag matches the photo's tag. A null selectedTag throws here and is caught, so nothing opens.
     */
    private void onRemoveConfirmed() {
        try {
            if (selectedTag.equals(photoView.getTag())) {
                requestGalleryPick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pendingPick 1 is what onActivityResult requires before it loads a picked image. pickMode 0
     * makes a later permission grant open the picker.
     */
    private void requestGalleryPick() {
        try {
            pendingPick = 1;
            pickMode = 0;
            PermissionHelper.requestStorageAndRun(this, this::pickImageFromGallery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Family 3 placements. Indices 2 and 5 share one case, and an index with no case keeps the
     * previous margins because layoutParams is reused.
     */
    private void layoutFrameType3(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType3[frameIndex]);
            int left, top, right, bottom;
			switch (frameIndex) {
                case 0:
                    // With a 1080 by 1440 workspace: 1080/2.7 is 400, 1440/9.5 is 151.6 and gives
                    // 151, 1080/16 gives 67, and 1440/8 is 180.
                    left=(int)(this.workWidth/2.7f);
                    top=(int)(this.workHeight/9.5f);
                    right=this.workWidth/16;
                    bottom=this.workHeight/8;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
                case 1:
                    left=this.workWidth/12;
                    top=(int)(this.workHeight/6.1d);
                    right=(int)(this.workWidth/2.8f);
                    bottom=this.workHeight/9;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
                case 2:case 5:
                    left=(int)(this.workWidth/2.5f);
                    top=(int)(this.workHeight/9.5f);
                    right=this.workWidth/18;
                    bottom=this.workHeight/8;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
                case 3:
                    left=this.workWidth/5;
                    top=(int)(this.workHeight/13.5f);
                    right=(int)(this.workWidth/3.5f);
                    bottom=this.workHeight/4;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
                case 4:
                    left=(int)(this.workWidth/2.1f);
                    top=(int)(this.workHeight/9.2f);
                    right=this.workWidth/18;
                    bottom=this.workHeight/8;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
                case 6:
                    layoutParams.setMargins((int)(this.workWidth/4.5f),(int)(this.workHeight/14.5f),this.workWidth/18,(int)(this.workHeight/3.8f));
                    break;
                case 7:
                    layoutParams.setMargins((int)(this.workWidth/4.5f),(int)(this.workHeight/9.5f),this.workWidth/18,(int)(this.workHeight/9.8f));
                    break;
                case 8:
                    left=this.workWidth/3;
                    top=(int)(this.workHeight/7.5f);
                    right=(int)(this.workWidth/17.0f);
                    bottom=this.workHeight/7;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
                case 9:
                    left=this.workWidth/7;
                    top=(int)(this.workHeight/7.5f);
                    right=(int)(this.workWidth/7.0f);
                    bottom=this.workHeight/7;
                    layoutParams.setMargins(left,top,right,bottom);
                    break;
            }

            stickerLayer.setLayoutParams(layoutParams);
            stickerLayer.invalidate();
		} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears edit handles, then draws captureLayout into capturedBitmap. With an empty slot (null
     * tag), the add button is hidden for the drawing. Afterwards it is shown again only if it was
     * visible before, so it never appears in the image. A null capture skips the save.
     */
    @SuppressLint("StaticFieldLeak")
    private void captureAndSave() {
        saveFrameLayout.setAlpha(1f);
        saveFrameLayout.setClickable(true);
        // deactivate active overlay
        if (activeOverlay != null) {
            activeOverlay.setInEdit(false);
        }
        // and stop editing sticker
        if (stickerCanvas != null) {
            stickerCanvas.clearSelection();
            stickerCanvas.redraw();
        }

        try {
            captureLayout.invalidate();
            // Recorded before hiding, so the restore below does not reveal a button that was
            // already hidden, for example during a load.
            boolean addButtonShown = addButton.getVisibility() == View.VISIBLE;
            if (photoView.getTag() == null) {
                addButton.setVisibility(View.GONE);
                addButton.setClickable(false);
            }
            capturedBitmap = captureView(captureLayout);

            if (addButtonShown && photoView.getTag() == null) {
                addButton.setVisibility(View.VISIBLE);
                addButton.setClickable(true);
            }
            if (null != capturedBitmap) {
                // Stamped here and copied by shareCapturedImage, so each save keeps its own time
                // even if another capture follows.
                captureTime = System.currentTimeMillis();
                shareCapturedImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap and time taken when the save was requested, so a later capture cannot change
     * them. onDestroy recycles the bitmap only once no save is writing it.
     */
    private Uri saveCapturedImage(Bitmap bitmap, long time) {
        synchronized (bitmap) {
            // Runs on the io thread from shareCapturedImage's map step; the Uri returned becomes
            // the item passed to onNext.
            return MediaDeleteHelper.saveBitmap(getApplicationContext(), bitmap, time, imageSaver);
        }
    }

    /**
     * Dispatches to the layout method for families 1 to 7; any other family does nothing. Called
     * once for the first layout and again for each frame picked in the dialog.
     */
    private void applyFrameItem(int frameType, int frameIndex) {
        try {
            if (frameType == 1) {
                layoutFrameType1(frameIndex);
            } else if (frameType == 2) {
                layoutFrameType2(frameIndex);
            } else if (frameType == 3) {
                layoutFrameType3(frameIndex);
            } else if (frameType == 4) {
                layoutFrameType4(frameIndex);
            } else if (frameType == 5) {
                layoutFrameType5(frameIndex);
            } else if (frameType == 6) {
                layoutFrameType6(frameIndex);
            } else if (frameType == 7) {
                layoutFrameType7(frameIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the edit flag from the previous overlay before giving it to the new one. A null
     * argument throws after the old overlay is cleared, which leaves activeOverlay null.
     */
    private void setActiveOverlay(OverlayImageView overlay) {
        try {
            if (this.activeOverlay != null) {
                this.activeOverlay.setInEdit(false);
            }
            this.activeOverlay = overlay;
            this.activeOverlay.setInEdit(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Family 4 placements. Indices 2 and 6 share one branch; an index with no branch keeps the
     * previous margins.
     */
    private void layoutFrameType4(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType4[frameIndex]);
            if (frameIndex == 0) {
                // With a 1080 by 1440 workspace: 1080/10.8 is 100, 1440/5 is 288, 1080/2.1 is
                // 514.3 and gives 514, and 1440/9 is 160.
                layoutParams.setMargins((int) (this.workWidth / 10.8d), this.workHeight / 5, (int) (this.workWidth / 2.1f), this.workHeight / 9);
            } else if (frameIndex == 1) {
                layoutParams.setMargins(this.workWidth / 2, (int) (this.workHeight / 9.5d), this.workWidth / 12, this.workHeight / 4);
            } else if (frameIndex == 2 || frameIndex == 6) {
                layoutParams.setMargins(this.workWidth / 12, (int) (this.workHeight / 6.1d), (int) (this.workWidth / 2.3f), this.workHeight / 9);
            } else if (frameIndex == 3) {
                layoutParams.setMargins((int) (this.workWidth / 5.5f), this.workHeight / 5, (int) (this.workWidth / 2.6f), this.workHeight / 10);
            } else if (frameIndex == 4) {
                layoutParams.setMargins(this.workWidth / 10, (int) (this.workHeight / 7.5f), (int) (this.workWidth / 2.5f), this.workHeight / 6);
            } else if (frameIndex == 5) {
                layoutParams.setMargins(this.workWidth / 14, (int) (this.workHeight / 6.1d), (int) (this.workWidth / 2.0f), this.workHeight / 9);
            } else if (frameIndex == 7) {
                layoutParams.setMargins(this.workWidth / 21, (int) (this.workHeight / 6.1d), (int) (this.workWidth / 1.8f), this.workHeight / 7);
            } else if (frameIndex == 8) {
                layoutParams.setMargins(this.workWidth / 22, this.workHeight / 5, (int) (this.workWidth / 1.8f), this.workHeight / 9);
            } else if (frameIndex == 9) {
                layoutParams.setMargins(this.workWidth / 12, (int) (this.workHeight / 6.1d), (int) (this.workWidth / 2.3f), (int) (this.workHeight / 6.5f));
            }
            this.stickerLayer.setLayoutParams(this.layoutParams);
            this.stickerLayer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same preparation as showBackgroundDialog, but for the sticker grid dialog.
     */
    private void showStickerDialog() {
        try {
            saveFrameLayout.setAlpha(1f);
            saveFrameLayout.setClickable(true);
            // deactivate active overlay
            if (activeOverlay != null) {
                activeOverlay.setInEdit(false);
            }
            // and stop editing sticker
            if (stickerCanvas != null) {
                stickerCanvas.clearSelection();
                stickerCanvas.redraw();
            }
            if (stickerDialog != null) {
                stickerDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry used by the permission callback to resume a save after storage access is
     * granted.
     */
    @SuppressLint("StaticFieldLeak")
    static void captureAfterPermission(PhotoFrame frame) {
        frame.captureAndSave();
    }

    /**
     * Static entry used by the global layout listener to apply the launch frame.
     */
    static void applyFrameItemTo(PhotoFrame frame, int frameType, int frameIndex) {
        frame.applyFrameItem(frameType, frameIndex);
    }

    /**
     * Family 1 placements, indices 0 to 7. An index with no branch keeps the margins left by the
     * previous call.
     */
    private void layoutFrameType1(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType1[frameIndex]);
            if (frameIndex == 0) {
                // With a 1080 by 1440 workspace: 1080/3.8 is 284.2 and gives 284, 1440/7.5 is 192,
                // and 1080/3 and 1440/4 are both 360.
                layoutParams.setMargins((int) (this.workWidth / 3.8d), (int) (this.workHeight / 7.5d), this.workWidth / 3, this.workHeight / 4);
            } else if (frameIndex == 1) {
                layoutParams.setMargins((int) (this.workWidth / 7.6d), (int) (this.workHeight / 15.5d), this.workWidth / 3, this.workHeight / 8);
            } else if (frameIndex == 2) {
                layoutParams.setMargins((int) (this.workWidth / 2.6d), this.workHeight / 4, this.workWidth / 5, this.workHeight / 9);
            } else if (frameIndex == 3) {
                layoutParams.setMargins((int) (this.workWidth / 6.3f), this.workHeight / 11, (int) (this.workWidth / 3.0f), this.workHeight / 5);
            } else if (frameIndex == 4) {
                layoutParams.setMargins((int) (this.workWidth / 1.85f), this.workHeight / 6, this.workWidth / 18, this.workHeight / 5);
            } else if (frameIndex == 5) {
                layoutParams.setMargins((int) (this.workWidth / 1.8f), (int) (this.workHeight / 4.6f), this.workWidth / 24, this.workHeight / 11);
            } else if (frameIndex == 6) {
                layoutParams.setMargins((int) (this.workWidth / 6.4d), (int) (this.workHeight / 4.7d), (int) (this.workWidth / 2.0f), (int) (this.workHeight / 11.0f));
            } else if (frameIndex == 7) {
                layoutParams.setMargins((int) (this.workWidth / 2.5f), (int) (this.workHeight / 8.6f), this.workWidth / 24, this.workHeight / 5);
            }
            this.stickerLayer.setLayoutParams(this.layoutParams);
            this.stickerLayer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Family 2 placements, indices 0 to 7. An index with no branch keeps the margins left by the
     * previous call.
     */
    private void layoutFrameType2(int frameIndex) {
        try {
            frameBackground.setImageResource(CardCategories.framesType2[frameIndex]);
            if (frameIndex == 0) {
                // With a 1080 by 1440 workspace this yields margins 600, 360, 90 and 144.
                layoutParams.setMargins((int) (this.workWidth / 1.8d), this.workHeight / 4, this.workWidth / 12, this.workHeight / 10);
            } else if (frameIndex == 1) {
                layoutParams.setMargins(this.workWidth / 9, (int) (this.workHeight / 7.9d), (int) (this.workWidth / 1.85d), this.workHeight / 10);
            } else if (frameIndex == 2) {
                layoutParams.setMargins((int) (this.workWidth / 1.9d), this.workHeight / 5, this.workWidth / 15, (int) (this.workHeight / 6.9d));
            } else if (frameIndex == 3) {
                layoutParams.setMargins((int) (this.workWidth / 2.0f), (int) (this.workHeight / 9.7d), this.workWidth / 10, this.workHeight / 8);
            } else if (frameIndex == 4) {
                layoutParams.setMargins((int) (this.workWidth / 3.8f), this.workHeight / 5, (int) (this.workWidth / 2.7f), (int) (this.workHeight / 14.0f));
            } else if (frameIndex == 5) {
                layoutParams.setMargins((int) (this.workWidth / 2.1d), this.workHeight / 6, this.workWidth / 12, this.workHeight / 10);
            } else if (frameIndex == 6) {
                layoutParams.setMargins(this.workWidth / 19, this.workHeight / 8, (int) (this.workWidth / 1.9f), this.workHeight / 8);
            } else if (frameIndex == 7) {
                layoutParams.setMargins(this.workWidth / 19, this.workHeight / 8, (int) (this.workWidth / 2.3f), this.workHeight / 8);
            }
            this.stickerLayer.setLayoutParams(this.layoutParams);
            this.stickerLayer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies every property to the new sticker and loads its font from assets each time. A font
     * index outside fontNames throws, and the sticker is not added. The background is set only
     * when enabled. Opacity is set on the canvas itself rather than on the sticker.
     */
    private void addTextSticker(TextStickerItem textSticker, StickerCanvasView stickerCanvas, TextStickerProperties properties, boolean fromEdit) {
        try {
            textSticker.setProperties(properties);
            textSticker.setText(properties.getText());
            textSticker.setShadow(properties.getShadowRadius(), properties.getShadowDx(), properties.getShadowDy(), properties.getShadowColor());
            textSticker.setTextColor(properties.getTextColor());
            textSticker.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontNames[properties.getFontIndex()]));
            if (properties.hasBackground()) {
                textSticker.setTextBackground(properties.getBackgroundColor(), properties.hasBackground());
            }
            stickerCanvas.prepare();
            stickerCanvas.setAlpha(properties.getOpacity());
            textSticker.resizeText();
            // The listener is replaced on each added text. Only touch-down acts: it clears the
            // overlay's edit state, so touching text ends image-sticker editing.
            stickerCanvas.setOnStickerOperationListener(new StickerCanvasView.StickerOperationListener() {

                @Override
                public void onStickerAdded(StickerItem sticker) {

                }

                @Override
                public void onStickerClicked(StickerItem sticker) {

                }

                @Override
                public void onStickerDeleted(StickerItem sticker) {

                }

                @Override
                public void onStickerDragFinished(StickerItem sticker) {

                }

                @Override
                public void onStickerZoomFinished(StickerItem sticker) {

                }

                @Override
                public void onStickerTouchedDown(StickerItem sticker) {
                    if (activeOverlay != null) {
                        activeOverlay.setInEdit(false);
                    }
                }

                @Override
                public void onStickerFlipped(StickerItem sticker) {

                }

                @Override
                public void onStickerDoubleTapped(StickerItem sticker) {

                }
            });
            // For an edit, the old sticker held in editingText is removed first, so the edited
            // text replaces it instead of appearing beside it. bringToFront then lifts the canvas
            // above overlays that were added to frameLayout after it.
            if (fromEdit) {
                this.stickerCanvas.removeSticker(editingText);
                this.stickerCanvas.addSticker(textSticker);
                this.stickerCanvas.bringToFront();
            } else {
                this.stickerCanvas.addSticker(textSticker);
                this.stickerCanvas.bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a full-size OverlayImageView after frameLayout's other children and makes it the active
     * overlay. A resId of 0 leaves the view without an image.
     */
    private void addImageSticker(int resId) {
        try {
            OverlayImageView overlay = new OverlayImageView(this);
            if (resId != 0) {
                overlay.setImageResource(resId);
            }
            overlay.setOperationListener(new OverlayImageView.OperationListener() {
                @Override
                public void onFlip(Bitmap bitmap) {
                    Bitmap flipped = flipBitmapHorizontal(bitmap);
                    overlay.setFlipBitmap(flipped);
                }

                @Override
                public void onDeleteClick() {
                    // Removes this overlay view from frameLayout.
                    frameLayout.removeView(overlay);
                }

                @Override
                public void onEdit(OverlayImageView overlay) {
                    if (activeOverlay != null) {
                        activeOverlay.setInEdit(false);
                    }
                }

                @Override
                public void onSelect(OverlayImageView overlay) {
                    // deactivate active overlay
                    activeOverlay.setInEdit(false);
                    activeOverlay = overlay;
                    activeOverlay.setInEdit(true);

                    // and stop editing sticker
                    if (stickerCanvas != null) {
                        stickerCanvas.clearSelection();
                        stickerCanvas.redraw();
                    }
                }
            });
            // MATCH_PARENT in both directions makes the overlay span the whole frame area.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

            frameLayout.addView(overlay, params);
            frameLayout.invalidate();
            overlay.invalidate();
            setActiveOverlay(overlay);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the capture into locals before subscribing, so the background save keeps this capture
     * even if a new one replaces the fields. The save runs on Schedulers.io, and the result is
     * handled on the main thread, where toasts and activity starts happen. Each subscription is
     * kept in imageSaver.
     */
    private void shareCapturedImage() {
        try {
            Bitmap bitmap = capturedBitmap;
            long time = captureTime;
            imageSaver.add(emptyText().map(ignored -> saveCapturedImage(bitmap, time))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Uri>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        protected void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onNext(Uri uri) {
                            // A failed save returns a null Uri, which ends in onError instead: no
                            // share screen is opened, and the user is told.
                            if (uri != null) {
                                try {
                                    Media media = new Media();
                                    media.setUri(uri.toString());
                                    media.setName(time + ".jpg");

                                    AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(()->startShare(media), 1);
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Reached when the save throws or yields no Uri. Only a short toast is
                            // shown, and capturedBitmap stays set.
                            Toast.makeText(getApplicationContext(), "Error at image save", Toast.LENGTH_SHORT).show();
                        }

                        // Opens MyShareActivity with the saved item as a one-element media_list
                        // and imagePosition 0.
                        private void startShare(Media media) {
                            try {
                                Intent start = new Intent(getApplicationContext(), MyShareActivity.class);
                                ArrayList<Media> mediaList = new ArrayList<>();
                                mediaList.add(media);
                                start.putParcelableArrayListExtra("media_list", mediaList);
                                start.putExtra("imagePosition", 0);
                                startActivity(start);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws v into a new bitmap of its current size. If ARGB_8888 runs out of memory, it retries
     * with RGB_565, which uses 2 bytes per pixel instead of 4: a 1080 by 1440 view needs about 6.2
     * MB the first way and 3.1 MB the second. A view not yet laid out has width 0, so createBitmap
     * throws, and null is returned.
     */
    private Bitmap captureView(View v) {
        Bitmap bitmap = null;
        if (v != null)
        {
            try {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bitmap));
            } catch (OutOfMemoryError e) {
                // retry with a smaller pixel format

                try {
                    bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                            Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                }

                if (bitmap != null)
                    v.draw(new Canvas(bitmap));


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Requests a collection after the large allocation; the runtime treats this only as a
        // hint.
        System.gc();

        return bitmap;
    }

    /**
     * Finds the largest power-of-two sample size that keeps both sides above maxDim, then decodes
     * the file with it. For a 4000 by 3000 image and maxDim 800, one halving gives 2000 by 1500.
     * The next check needs 750 > 800, which fails, so scale is 2. When either side halved is not
     * above maxDim, the image decodes at full size.
     */
    private Bitmap decodeSampledBitmap(String imgPath, int maxDim) {

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads only the header; no pixels are allocated, and the sizes land in options.
            BitmapFactory.decodeFile(imgPath, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            int scale = 1;

            while (true) {
                // Both halves must stay above maxDim, so the decoded image never has a side
                // smaller than maxDim because of sampling.
                if (imageWidth / 2 > maxDim && imageHeight / 2 > maxDim) {
                    imageWidth /= 2;
                    imageHeight /= 2;
                    scale *= 2;
                } else
                    break;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            return BitmapFactory.decodeFile(imgPath, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        return null;
    }

    /**
     * Menu item 4 empties the photo slot, clears its tag so captures treat it as empty, shows the
     * add button again and resets hasImage on the view.
     */
    private void clearFrameImage() {
        saveFrameLayout.setAlpha(1f);
        saveFrameLayout.setClickable(true);
        try {
            photoView.setImageBitmap(null);
            photoView.setTag(null);
            addButton.setVisibility(View.VISIBLE);
            addButton.setClickable(true);
            photoView.hasImage = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * preScale(-1, 1) negates x, so createBitmap returns a new, left-right mirrored bitmap of the
     * same size, with filtering on.
     */
    public Bitmap flipBitmapHorizontal(Bitmap src) {
        Matrix mx = null;
        try {
            mx = new Matrix();
            mx.preScale(-1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mx,
                true);
    }

    /**
     * Dims the save control to 25% opacity and ignores taps. Several edit actions in this class
     * set it back to full opacity and clickable.
     */
    public void disableSaveButton() {
        try {
            saveFrameLayout.setAlpha(0.25f);
            saveFrameLayout.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableSaveButton() {
        try {
            saveFrameLayout.setAlpha(1f);
            saveFrameLayout.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MyTextActivity with the sticker's current properties and isFromEdit set to true; the
     * result returns under textRequestCode. A sticker that is not a TextStickerItem fails the
     * cast, the error is caught, and nothing opens.
     */
    public void onEditTextSticker(StickerItem sticker) {
        try {
            fromEdit = true;
            TextStickerItem textStickerEdit = (TextStickerItem) sticker;
            editingText = (TextStickerItem) sticker;
            Intent textIntent = new Intent(this, MyTextActivity.class);
            textIntent.putExtra("TextStickerProperties", textStickerEdit.getProperties());
            textIntent.putExtra("isFromEdit", fromEdit);
            startActivityForResult(textIntent, textRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu item 3 clears edit state, marks the request as new text and opens MyTextActivity under
     * the same request code used for edits.
     */
    public void openAddTextActivity() {
        try {
            saveFrameLayout.setAlpha(1f);
            saveFrameLayout.setClickable(true);
            // deactivate active overlay
            if (activeOverlay != null) {
                activeOverlay.setInEdit(false);
            }
            // and stop editing sticker
            if (stickerCanvas != null) {
                stickerCanvas.clearSelection();
                stickerCanvas.redraw();
            }

            fromEdit = false;
            try {
                Intent textIntent = new Intent(this, MyTextActivity.class);
                textIntent.putExtra("textClick", fromEdit);
                startActivityForResult(textIntent, textRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set to 1 by requestGalleryPick; onActivityResult loads a picked image only while it is 1.
     */
    private int pendingPick = 0;

    /**
     * Sticker grid tap: closes the dialog and adds the sticker at that position. stickerList was
     * filled from stickerIds in order, so a grid position is a valid index into stickerIds.
     */
    @Override
    public void onItemClick( int itemPosition) {
        try {
            if (stickerDialog!=null && stickerDialog.isShowing()) {
                stickerDialog.dismiss();
            }
            addImageSticker(stickerIds[itemPosition]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the confirmation dialog once the album closes; its positive button leads to
     * onRemoveConfirmed.
     */
    @Override
    public void onAlbumDismissed() {
        try {
            if (alertDialog != null) {
                alertDialog.showDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored only; read later by onRemoveConfirmed.
     */
    @Override
    public void setSelectedTag(String tag) {
        selectedTag = tag;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the gallery pick, used by both pickImageFromGallery and onAllPermissionsGranted. The
        // method returns from this branch, so a gallery result is never treated as a text result.
        if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
            try {
                // A Uri that PathUtils cannot turn into a file path yields null, and the result is
                // dropped without a message.
                String galleryPath = PathUtils.getPath(this, data.getData());
                if (galleryPath != null) {
                    Bitmap galBitmap = null;
                    try {
                        // This decode only tests that the file can be read into memory, sampled
                        // against a maxDim of 800; Glide loads the image that is actually shown
                        // from the path below. After an out-of-memory error, one retry runs at
                        // 250.
                        galBitmap = decodeSampledBitmap(galleryPath, 800);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        try {
                            galBitmap = decodeSampledBitmap(galleryPath, 250);
                        } catch (OutOfMemoryError e1) {
                            e1.printStackTrace();
                            Toast.makeText(PhotoFrame.this, "Low memory",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The tag is cleared for the whole load, so a capture during it treats the
                    // slot as empty until onResourceReady sets it.
                    if (null != galBitmap && pendingPick==1) {
                        try {
                            photoView.setTag(null);
                            addButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            // skipMemoryCache makes a repeat pick of the same path load again
                            // instead of reusing a bitmap from the memory cache.
                            Glide.with(this)
                                    .asBitmap()
                                    .load(galleryPath)
                                    .transition(GenericTransitionOptions.with(R.anim.zoomin_recycle1))
                                    .skipMemoryCache(true)
                                    .listener(new RequestListener<Bitmap>() {

                                        @Override
                                        public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            progressBar.setVisibility(View.GONE);
                                            addButton.setVisibility(View.VISIBLE);
                                            addButton.setClickable(true);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            addButton.setVisibility(View.GONE);
                                            addButton.setClickable(false);

                                            photoView.resetTransform();
                                            photoView.setImageMatrix(new Matrix());
                                            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            photoView.invalidate();
                                            progressBar.setVisibility(View.GONE);
                                            photoView.setTag("view1");


                                            return false;
                                        }
                                    }).into(photoView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // A result without the extra, or with null data, only clears the selection.
        if (requestCode == textRequestCode && resultCode == RESULT_OK) {
            try {
                stickerCanvas.clearSelection();
                TextStickerProperties properties = null;
                if (data != null) {
                    properties = (TextStickerProperties) data.getSerializableExtra("TextStickerProperties");
                }
                TextStickerItem textSticker = null;
                if (properties != null) {
                    // The width is the reported text width plus one fifteenth of the screen
                    // height: with a width of 400 and heightPixels 1920, that is 400 + 128 = 528.
                    textSticker = new TextStickerItem(getApplicationContext(), properties.getTextWidth()+displayMetrics.heightPixels/15, properties.getTextAlignment(), properties.getTextStyle());

                }
                // isFromEdit in the returned properties, not the fromEdit field, decides whether
                // editingText is replaced.
                if (properties != null) {
                    if (properties.isFromEdit()) {
                        addTextSticker(textSticker,stickerCanvas,properties,true);
                    } else {
                        addTextSticker(textSticker,stickerCanvas,properties,false);
                    }
                }
                stickerCanvas.clearSelection();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back first collapses an expanded satellite menu. Only a second press with the menu closed
     * sets the exit animation and leaves the screen.
     */
    @Override
    public void onBackPressed() {
        SatelliteMenu menu=satelliteMenu;
        if (menu.expanded) {
            menu.collapse();
        } else {
            overridePendingTransition(R.anim.slide_down, R.anim.slide_up1);
            super.onBackPressed();
        }
    }

    /**
     * Builds the screen in a fixed order: reads the frame extras, finds views, adds the text
     * canvas to frameLayout, waits for the first layout to size the workspace, then builds the
     * menu, the frames and sticker dialogs and the confirmation dialog. Everything after
     * setContentView runs in one try, so an exception leaves the later parts unbuilt.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.translate_left_side, R.anim.translate_right_side);
        // requestWindowFeature has to come before setContentView; if called after it, the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Missing keys read as 0, which no family branch matches.
                frameType = extras.getInt("frame_type");
                frameSelected = extras.getInt("frame_selected");
            }
            addButton = findViewById(R.id.btn1);
            progressBar = findViewById(R.id.progress_bar_for_text_view);
            List<SatelliteMenuItem> menuItems = new ArrayList();
            satelliteMenu = findViewById(R.id.menu);
            frameLayout = findViewById(R.id.framelayout);
            saveFrameLayout = findViewById(R.id.save_frame_layout);

            // Added after the layout's own children, so the canvas draws above them.
            this.stickerCanvas = new StickerCanvasView(this);
            this.stickerCanvas.setContext(this);
            this.stickerCanvas.prepare();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayout.addView(this.stickerCanvas, lp);
            frameLayout.invalidate();
            this.stickerCanvas.invalidate();
            satelliteMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
            satelliteMenu.invalidate();
            satelliteMenu.setContext(this);
            captureLayout = findViewById(R.id.capture_layoyt);
            workspaceLayout = findViewById(R.id.workspace);
            frameBackground = findViewById(R.id.framebackground);
            displayMetrics = getResources().getDisplayMetrics();

            photoView = findViewById(R.id.firstimage);
            ViewTreeObserver vto = workspaceLayout.getViewTreeObserver();

            addButton.setOnClickListener(v -> onPickPhotoClick(v));
            stickerLayer = findViewById(R.id.img1_lay);
            saveFrameLayout.setOnClickListener(v -> onSaveClick(v));
            // Workspace size is 0 until the first layout pass, so the margins are computed here.
            // The listener removes itself, so later layouts do not reset the frame.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        workspaceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        workWidth = workspaceLayout.getMeasuredWidth();
                        workHeight = workspaceLayout.getMeasuredHeight();
                        // Created at the full workspace size; the margins from layoutFrameTypeN
                        // then move it into place.
                        layoutParams = new RelativeLayout.LayoutParams(workWidth, workHeight);
                        // The frame_type extra is passed as the layout family (1 to 7) and
                        // frame_selected as the index within that family.
                        applyFrameItemTo(PhotoFrame.this,frameType,frameSelected);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Items 1 to 5 in order: frames, stickers, text, remove photo, save.
            SatelliteMenuItem leftMenuItem1 = new SatelliteMenuItem(1, R.drawable.ic_frames,
                    ContextCompat.getDrawable(this, R.drawable.backgroundsback), v -> onFramesClick(v));

            SatelliteMenuItem leftMenuItem2 = new SatelliteMenuItem(2, R.drawable.ic_stickers,
                    ContextCompat.getDrawable(this, R.drawable.stickersback), v -> onStickersClick(v));

            SatelliteMenuItem leftMenuItem3 = new SatelliteMenuItem(3, R.drawable.ic_text,
                    ContextCompat.getDrawable(this, R.drawable.textback), v -> onTextClick(v));

            SatelliteMenuItem leftMenuItem4 = new SatelliteMenuItem(4, R.drawable.ic_delete, ContextCompat.getDrawable(this, R.drawable.deleteback), v -> onDeleteClick(v));

            SatelliteMenuItem leftMenuItem5 = new SatelliteMenuItem(5, R.drawable.ic_save,
                    ContextCompat.getDrawable(this, R.drawable.galleryback), v -> onGalleryClick(v));

            menuItems.add(leftMenuItem1);
            menuItems.add(leftMenuItem2);
            menuItems.add(leftMenuItem3);
            menuItems.add(leftMenuItem4);
            menuItems.add(leftMenuItem5);
            satelliteMenu.addItems(menuItems);
            // Full-screen dialog without a title, holding the frame grid that populateBackgrounds
            // fills.
            this.backgroundDialog = new Dialog(this, R.style.CustomDialogAnimation);
            this.backgroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.backgroundDialog.setContentView(R.layout.grid_layout_freame);
            if (this.backgroundDialog.getWindow() != null) {
                this.backgroundDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_border));
                this.backgroundDialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
                this.backgroundDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                this.backgroundDialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
                this.backgroundDialog.getWindow().setGravity(Gravity.NO_GRAVITY);
                this.backgroundDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // clear before use
            backgroundIds.clear();
            stickerList.clear();
            Collections.addAll(stickerList, stickerIds);
            // Only families 1 to 7 fill backgroundIds; any other value leaves the frames dialog
            // empty.
            if (frameType==1) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (frameType==2) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (frameType==3) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (frameType==4) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (frameType==5) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (frameType==6) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (frameType==7) {
                try {
                    Collections.addAll(backgroundIds, CardCategories.framesType7);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Posted to the main thread's queue to run 100 ms later; backgroundIds is already
            // filled by then.
            new Handler().postDelayed(() -> populateBackgrounds(), 100);
            this.stickerDialog = new Dialog(this, R.style.CustomDialogAnimation);
            this.stickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.stickerDialog.setContentView(R.layout.grid_layout_stiker);
            if (this.stickerDialog.getWindow() != null) {
                this.stickerDialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
                this.stickerDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_border));
                this.stickerDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                this.stickerDialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
                this.stickerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.stickerDialog.getWindow().setGravity(Gravity.NO_GRAVITY);
            }
            // Four-column grid built at once, since stickerList is filled just above.
            RecyclerView stickersRecyclerView = this.stickerDialog.findViewById(R.id.stickers_recycle);
            stickersRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            stickersRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));
            CardImageAdapter stickersAdapter = new CardImageAdapter(this, stickerList, CardCategories.CardCategory.STICKERS);
            stickersRecyclerView.setAdapter(stickersAdapter);
            stickersAdapter.notifyDataSetChanged();
            stickersRecyclerView.scheduleLayoutAnimation();
            // The negative button only closes the dialog; the positive one reopens the gallery
            // through onRemoveConfirmed.
            this.alertDialog = new ConfirmDialog(this);
            this.alertDialog.setMessage(getString(R.string.remove_alert_msg));
            this.alertDialog.setPositiveText("  Change  ");
            this.alertDialog.setNegativeText("  Cancel  ");
            this.alertDialog.setOnNegativeClick(() -> doNothing());
            this.alertDialog.setOnPositiveClick(() -> onRemoveConfirmed());
            // frame layout
            frameLayout.setOnTouchListener((v, event) -> onFrameTouch(v, event));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels saves not yet started and frees the last captured bitmap's pixels when the activity
     * is destroyed, after any save still writing it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once disposed, a save still running delivers nothing, so no share screen or toast
        // appears for a destroyed activity.
        imageSaver.dispose();
        if (capturedBitmap != null) {
            synchronized (capturedBitmap) {
                capturedBitmap.recycle();
            }
        }
    }

    /**
     * Dismisses both dialogs when the activity leaves the foreground, so neither is still open
     * over it on return.
     */
    @Override
    protected void onPause() {

            super.onPause();
        try {
            if (backgroundDialog.isShowing())
                if (backgroundDialog != null) {
                    backgroundDialog.dismiss();
                }

            if (stickerDialog.isShowing())
                if (stickerDialog != null) {
                    stickerDialog.dismiss();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the result to PermissionHelper. On a full grant, pickMode chooses the action: mode 0
     * opens the media-store picker directly under request code 2, without pickImageFromGallery's
     * chooser fallback, and mode 1 runs the save. The denial, cancel and rationale callbacks do
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onAllPermissionsGranted() {
                try {
                    if (pickMode == 0) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 2);
                    } else if (pickMode == 1) {
                        captureAfterPermission(PhotoFrame.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRationaleNeeded(PermissionHelper.PermissionType type) {

            }

            @Override
            public void onPermissionCancelled() {

            }

            @Override
            public void onPermissionPermanentlyDenied() {

            }

            @Override
            public void onPermissionDenied() {

            }
        });
    }

    /**
     * No preference change has any effect on this screen.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    }

    /**
     * Frame grid item: applies that position within the current family, redraws the frame image
     * and closes the dialog. The position indexes the same CardCategories array that filled
     * backgroundIds.
     */
    @Override
    public void onItemAnimationEnd(int itemPosition) {
        try {
            applyFrameItem(frameType, itemPosition);
            frameBackground.invalidate();
            if (backgroundDialog.isShowing()) {
                if (backgroundDialog != null) {
                    backgroundDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
