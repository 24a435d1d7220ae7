/*
 * Runs a single-photo card editor. It reads a frame set and a starting index from the launching
 * intent, then builds a five-item satellite menu, a frame-picker dialog and a sticker-picker
 * dialog. It places the first frame only after the workspace has been measured. Each frame choice
 * goes through applyFrameType to one of seven positionFrameN methods, which show the frame art and
 * set img_lay's margins as fractions of the measured canvas. Photos come back from a gallery pick
 * and text stickers from MyTextActivity, both through onActivityResult. pendingAction and
 * pickRequest carry the chosen action across the permission and activity-result callbacks.
 */
package com.velradex.greeting.cards.marker.activity;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velradex.greeting.cards.marker.CardCategories;
import com.velradex.greeting.cards.marker.EditorCallback;
import com.velradex.greeting.cards.marker.MyView;
import com.velradex.greeting.cards.marker.PathUtils;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.TextStickerProperties;
import com.velradex.greeting.cards.marker.activities.CardImageAdapter;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.ext.SatelliteMenu;
import com.velradex.greeting.cards.marker.ext.SatelliteMenuItem;

import dialogs.ConfirmDialog;
import overlay.OverlayImageView;
import permissions.PermissionHelper;
import stickers.StickerCanvasView;
import stickers.StickerItem;
import stickers.TextStickerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Editing screen for one framed photo. The picked photo sits in img_lay behind a frame image
 * (selectedback), with image stickers and a text-sticker layer on top. Tapping saveFrameLayout renders
 * captureLayout to a bitmap, saves it as a JPEG and opens MyShareActivity on the file.
 * frameType picks one of the sets framesType1 to framesType7, and selectedFrame is the starting index
 * within that set.
 */
public class PhotoFrame extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MyView.TagListener, CardImageAdapter.ItemAnimationEndListener, CardImageAdapter.ItemClickListener, EditorCallback {
    /**
     * captureView draws this view when sharing, so only what it contains reaches the saved JPEG.
     */
    RelativeLayout captureLayout;
    /**
     * canvasHeight and canvasWidth are set once, in the global layout listener, from
     * workspaceLayout's measured size. Until then they are 0, and every margin derived from them
     * is 0 too.
     */
    protected int canvasHeight;
    protected int canvasWidth;

    /**
     * Full-screen frame grid. It is built in onCreate, but its adapter is attached only by
     * loadBackgroundGrid, which runs 100 ms later.
     */
    private Dialog dlgFrm;
    /**
     * Full-screen sticker grid. Its adapter positions are indexes into mthums, which onItemClick
     * reads.
     */
    private Dialog dlgStkr;
    /**
     * The photo holder. A null tag means no photo is loaded, and "view1" means Glide finished
     * loading one. shareCurrentFrame and onReplaceImageConfirmed both branch on this tag.
     */
    private MyView firstImage;
    /**
     * Tapping this view starts sharing. disableSaveButton and enableSaveButton toggle its alpha
     * and clickability, and most menu actions reset it to full opacity and clickable first.
     */
    private FrameLayout saveFrameLayout;
    private RelativeLayout framelayout;
    private ProgressBar imgprogress;
    /**
     * The photo's container. Each positionFrameN call gives it layoutParams with new margins,
     * which moves the photo into the chosen frame's opening.
     */
    private RelativeLayout img_lay;
    private DisplayMetrics metrics;
    private ImageButton addButton;
    private RelativeLayout workspaceLayout;
    /**
     * The last bitmap rendered by shareCurrentFrame. saveBitmap reads it on a worker thread, and
     * onDestroy recycles it.
     */
    private Bitmap capturedBitmap;
    /**
     * The confirmation shown by onAlbumDismissed. Its positive choice runs
     * onReplaceImageConfirmed, and its negative choice runs doNothing.
     */
    public ConfirmDialog removeDlg;
    private ImageView selectedback;
    /**
     * Holds the five menu items added in onCreate. While it is expanded, a back press only
     * collapses it.
     */
    private SatelliteMenu satelliteMenu;
    /**
     * Written only through setSelectedTag, and compared with firstImage's tag before the photo is
     * replaced.
     */
    private String tagselect;
    /**
     * The text-sticker layer. One instance is created in onCreate and kept for the activity's
     * life; restoreTextSticker prepares it again each time a sticker is added.
     */
    private StickerCanvasView stickerCanvas;
    /**
     * The image sticker now in edit mode, or null. Both selectSticker and onSelect turn off the
     * previous sticker's edit mode before switching, so at most one image sticker shows edit
     * handles.
     */
    private OverlayImageView selectedSticker;
    /**
     * The text sticker sent to MyTextActivity by onEditTextSticker. When the edited result
     * returns, restoreTextSticker removes it from stickerCanvas.
     */
    private TextStickerItem editingSticker;
    /**
     * Sent to MyTextActivity, as the "isFromEdit" extra from onEditTextSticker and as the
     * "textClick" extra from openTextEditor.
     */
    private boolean isEditingText;
    /**
     * 0 means pick a photo and 1 means share. pickImage and onGalleryClick set it just before
     * asking for storage permission, and onRequestPermissionsResult reads it to decide what to run
     * once permission is granted.
     */
    private int pendingAction;
    /**
     * pickImage sets this to 1. onActivityResult loads a picked photo into firstImage only while
     * it is 1.
     */
    private int pickRequest = 0;
    /**
     * Created in the global layout listener with the full canvas size, so it is null until the
     * first layout pass. Every positionFrameN changes the margins of this one object and hands it
     * to img_lay again. A frame index with no matching case keeps the margins of the previously
     * applied frame.
     */
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Typeface files loaded from assets/fonts. TextStickerProperties stores a position in this
     * array rather than a name, so reordering or removing entries changes the font of stickers
     * restored later.
     */
    private String[] font = {"AlexBrush-Regular.ttf", "actionj.ttf", "barbatrick.ttf", "BRICK.TTF", "BroadcastTitling.ttf", "Casper.ttf", "chant.ttf", "CHLORINR.TTF", "ChopinScript.ttf", "DancingScript-Bold.otf", "earwig factory rg.ttf", "Eutemia.ttf", "glazkrak.ttf", "giant tigers.ttf", "HOMOARAK.TTF", "GreatVibes-Regular.ttf", "If.ttf", "induction.ttf", "James Almacen.ttf", "LittleLordFontleroyNF.ttf"};
    /**
     * 54 sticker drawables. onCreate copies them into stickerList for the grid, and onItemClick
     * looks them up again by adapter position.
     */
    public Integer[] mthums = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3, R.drawable.sticker_4, R.drawable.sticker_5, R.drawable.sticker_6, R.drawable.sticker_7, R.drawable.sticker_8, R.drawable.sticker_9, R.drawable.sticker_10, R.drawable.sticker_11, R.drawable.sticker_12, R.drawable.sticker_13, R.drawable.sticker_14, R.drawable.sticker_15, R.drawable.sticker_16, R.drawable.sticker_17, R.drawable.sticker_18, R.drawable.sticker_19, R.drawable.sticker_20, R.drawable.sticker_21, R.drawable.sticker_22, R.drawable.sticker_23, R.drawable.sticker_24, R.drawable.sticker_25, R.drawable.sticker_26, R.drawable.sticker_27, R.drawable.sticker_28, R.drawable.sticker_29, R.drawable.sticker_30, R.drawable.sticker_31, R.drawable.sticker_32, R.drawable.sticker_33, R.drawable.sticker_34, R.drawable.sticker_35, R.drawable.sticker_36, R.drawable.sticker_37, R.drawable.sticker_38, R.drawable.sticker_39, R.drawable.sticker_40, R.drawable.sticker_41, R.drawable.sticker_42, R.drawable.sticker_43, R.drawable.sticker_44, R.drawable.sticker_45, R.drawable.sticker_46, R.drawable.sticker_47, R.drawable.sticker_48, R.drawable.sticker_49, R.drawable.sticker_50, R.drawable.sticker_51, R.drawable.sticker_52, R.drawable.sticker_53, R.drawable.sticker_54};
    /**
     * The request code for MyTextActivity, used both for a new sticker and for an edit.
     * onActivityResult tells it apart from the photo-pick code 2.
     */
    private int TEXT_REQUEST = 3456;
    /**
     * The frame index within the chosen set that is applied after the first layout. Bundle.getInt
     * returns 0 when the "frame_selected" key is absent.
     */
    private int selectedFrame = 0;
    /**
     * Selects framesType1 to framesType7. Any other value, including the default 0, fills no frame
     * thumbnails and applies no frame.
     */
    int frameType = 0;
    /**
     * The frame drawables for the current frameType, shown in the frame grid in array order.
     */
    private ArrayList<Integer> mThumbIds = new ArrayList<>();
    private ArrayList<Integer> stickerList = new ArrayList<>();

    /**
     * Builds every view and dialog up front. The first frame is placed later, from the global
     * layout listener, because the canvas size is not known while onCreate runs. All setup sits in
     * one try block, so a failure at any step logs the error and skips every step after it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.translate_left_side, R.anim.translate_right_side);
        // requestWindowFeature must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // When the intent has no extras, frameType and selectedFrame keep their initial value
            // of 0.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.frameType = extras.getInt("frame_type");
                this.selectedFrame = extras.getInt("frame_selected");
            }
            this.addButton = findViewById(R.id.btn1);
            this.imgprogress = findViewById(R.id.progress_bar_for_text_view);
            List<SatelliteMenuItem> items = new ArrayList<>();
            this.satelliteMenu = findViewById(R.id.menu);
            this.framelayout = findViewById(R.id.framelayout);
            this.saveFrameLayout = findViewById(R.id.save_frame_layout);
            // The text layer is created in code rather than inflated. setContext and prepare run
            // before it is added, so it is ready when framelayout first lays it out.
            this.stickerCanvas = new StickerCanvasView(this);
            this.stickerCanvas.setContext(this);
            this.stickerCanvas.prepare();
            // The text-sticker layer covers the whole of framelayout.
            this.framelayout.addView(this.stickerCanvas, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.framelayout.invalidate();
            this.stickerCanvas.invalidate();
            this.satelliteMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
            this.satelliteMenu.invalidate();
            this.satelliteMenu.setContext(this);
            this.captureLayout = findViewById(R.id.capture_layoyt);
            this.workspaceLayout = findViewById(R.id.workspace);
            this.selectedback = findViewById(R.id.framebackground);
            this.metrics = getResources().getDisplayMetrics();
            this.firstImage = findViewById(R.id.firstimage);
            // The listener added below runs after the first layout pass, when workspaceLayout has
            // a measured size.
            ViewTreeObserver viewTreeObserver = this.workspaceLayout.getViewTreeObserver();
            this.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onPickImageClick(view);
                }
            });
            this.img_lay = findViewById(R.id.img1_lay);
            this.saveFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onShareClick(view);
                }
            });
            // Measured sizes exist only after layout. This listener therefore sets the canvas
            // size, creates layoutParams and applies selectedFrame of the chosen set.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Removing the listener first makes it run once. Otherwise a later layout
                        // pass, such as the one caused by changing img_lay's margins, would apply
                        // selectedFrame again and undo a frame the user had picked.
                        PhotoFrame.this.workspaceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        PhotoFrame.this.canvasWidth = PhotoFrame.this.workspaceLayout.getMeasuredWidth();
                        PhotoFrame.this.canvasHeight = PhotoFrame.this.workspaceLayout.getMeasuredHeight();
                        // Sized to the whole canvas. The margins set by positionFrameN then offset
                        // img_lay inside it.
                        PhotoFrame.this.layoutParams = new RelativeLayout.LayoutParams(PhotoFrame.this.canvasWidth, PhotoFrame.this.canvasHeight);
                        PhotoFrame.this.applyFrameType(PhotoFrame.this.frameType, PhotoFrame.this.selectedFrame);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Menu items 1 to 5, in this order: frames, stickers, text, delete photo, and a
            // save/share action. Each click only forwards to the matching onXClick method.
            items.add(new SatelliteMenuItem(1, R.drawable.ic_frames, ContextCompat.getDrawable(this, R.drawable.backgroundsback), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onFramesClick(view);
                }
            }));
            items.add(new SatelliteMenuItem(2, R.drawable.ic_stickers, ContextCompat.getDrawable(this, R.drawable.stickersback), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onStickersClick(view);
                }
            }));
            items.add(new SatelliteMenuItem(3, R.drawable.ic_text, ContextCompat.getDrawable(this, R.drawable.textback), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onTextClick(view);
                }
            }));
            items.add(new SatelliteMenuItem(4, R.drawable.ic_delete, ContextCompat.getDrawable(this, R.drawable.deleteback), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onDeleteClick(view);
                }
            }));
            // Despite its icon, this item shares: onGalleryClick runs shareCurrentFrame once
            // storage permission is granted.
            items.add(new SatelliteMenuItem(5, R.drawable.ic_save, ContextCompat.getDrawable(this, R.drawable.galleryback), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoFrame.this.onGalleryClick(view);
                }
            }));
            this.satelliteMenu.addItems(items);
            // The frame picker dialog is full screen.
            this.dlgFrm = new Dialog(this, R.style.CustomDialogAnimation);
            this.dlgFrm.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dlgFrm.setContentView(R.layout.grid_layout_freame);
            if (this.dlgFrm.getWindow() != null) {
                this.dlgFrm.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_border));
                this.dlgFrm.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
                this.dlgFrm.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                this.dlgFrm.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
                this.dlgFrm.getWindow().setGravity(Gravity.NO_GRAVITY);
                this.dlgFrm.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // mThumbIds is filled from the same framesTypeN array that positionFrameN indexes. A grid
            // position passed to onItemAnimationEnd therefore names the same frame in both
            // places.
            this.mThumbIds.clear();
            this.stickerList.clear();
            // Copied in mthums order, which onItemClick relies on.
            Collections.addAll(this.stickerList, this.mthums);
            try {
                if (this.frameType == 1) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType1);
                } else if (this.frameType == 2) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType2);
                } else if (this.frameType == 3) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType3);
                } else if (this.frameType == 4) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType4);
                } else if (this.frameType == 5) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType5);
                } else if (this.frameType == 6) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType6);
                } else if (this.frameType == 7) {
                    Collections.addAll(this.mThumbIds, CardCategories.framesType7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted with a 100 ms delay on the main thread, so the frame grid gets its adapter
            // only after onCreate has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhotoFrame.this.loadBackgroundGrid();
                }
            }, 100);
            this.dlgStkr = new Dialog(this, R.style.CustomDialogAnimation);
            this.dlgStkr.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dlgStkr.setContentView(R.layout.grid_layout_stiker);
            if (this.dlgStkr.getWindow() != null) {
                this.dlgStkr.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
                this.dlgStkr.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_border));
                this.dlgStkr.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                this.dlgStkr.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
                this.dlgStkr.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.dlgStkr.getWindow().setGravity(Gravity.NO_GRAVITY);
            }
            RecyclerView rcv = this.dlgStkr.findViewById(R.id.stickers_recycle);
            // Four sticker thumbnails per row.
            rcv.setLayoutManager(new GridLayoutManager(this, 4));
            rcv.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));
            // The adapter gets stickerList, a copy of mthums in the same order. onItemClick
            // indexes mthums with the adapter position, so the two must keep the same order and
            // length.
            CardImageAdapter adapter = new CardImageAdapter(this, this.stickerList, CardCategories.CardCategory.STICKERS);
            rcv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            rcv.scheduleLayoutAnimation();
            // One dialog serves for every photo replacement. Its negative button runs the empty
            // doNothing.
            this.removeDlg = new ConfirmDialog(this);
            this.removeDlg.setMessage(getString(R.string.remove_alert_msg));
            this.removeDlg.setPositiveText("  Change  ");
            this.removeDlg.setNegativeText("  Cancel  ");
            this.removeDlg.setOnNegativeClick(PhotoFrame::doNothing);
            this.removeDlg.setOnPositiveClick(this::onReplaceImageConfirmed);
            // Any touch on the workspace clears both kinds of sticker selection. Returning false
            // leaves the event unconsumed, so the views underneath still receive it.
            this.framelayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return PhotoFrame.this.handleWorkspaceTouch(view, motionEvent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used as a method reference where ConfirmDialog needs a callback that does nothing.
     */
    private static void doNothing() {
    }

    private void onFramesClick(View v) {
        showFrameDialog();
    }

    private void onStickersClick(View v) {
        showStickerDialog();
    }

    private void onTextClick(View v) {
        openTextEditor();
    }

    private void onDeleteClick(View v) {
        clearCaptureImage();
    }

    private void onShareClick(View v) {
        shareCurrentFrame();
    }

    /**
     * pendingAction must be 1 before the request, so that a permission result arriving later runs
     * the share instead of the photo pick.
     */
    private void onGalleryClick(View v) {
        this.pendingAction = 1;
        PermissionHelper.requestStorageAndRun(this, this::shareCurrentFrame);
    }

    /**
     * Forwards a tap on the add button to pickImage.
     */
    private void onPickImageClick(View v) {
        pickImage();
    }

    /**
     * tagselect comes from setSelectedTag. When it is still null, equals throws, the exception is
     * only logged, and no picker opens. firstImage's tag is "view1" only after a photo has loaded.
     */
    private void onReplaceImageConfirmed() {
        try {
            // Only a loaded photo carries the "view1" tag. With no photo the tag is null, equals
            // is false, and no picker opens.
            if (this.tagselect.equals(this.firstImage.getTag())) {
                pickImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the frame adapter to the dialog's grid, two thumbnails per row. The layout manager
     * is set after the animation is scheduled, which still runs on the grid's first layout.
     * scrollToPosition(0) starts the grid at the first frame.
     */
    private void loadBackgroundGrid() {
        try {
            RecyclerView rcv = this.dlgFrm.findViewById(R.id.recycler_view_backgrounds);
            rcv.setHasFixedSize(true);
            CardImageAdapter adapter = new CardImageAdapter(this, this.mThumbIds, CardCategories.CardCategory.BACKGROUNDS);
            rcv.setAdapter(adapter);
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            rcv.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));
            adapter.notifyDataSetChanged();
            rcv.scheduleLayoutAnimation();
            rcv.setLayoutManager(layoutManager);
            rcv.scrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the image sticker's edit mode and the text layer's selection, then redraws the text
     * layer so its selection handles disappear. Errors are only logged.
     */
    private boolean handleWorkspaceTouch(View v, MotionEvent event) {
        try {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }
            if (this.stickerCanvas != null) {
                this.stickerCanvas.clearSelection();
                this.stickerCanvas.redraw();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns off the previous sticker's edit mode before turning on the new one's, so only one
     * image sticker shows its handles.
     */
    private void selectSticker(OverlayImageView sticker) {
        try {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }
            this.selectedSticker = sticker;
            sticker.setInEdit(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap to FOLDER_NAME under external storage and returns the absolute path, or
     * null on any failure. The name is Image- plus a random number from 0 to 9999. An existing
     * file with that name is deleted first, so an earlier save with the same number is replaced.
     * It holds the activity's lock, which onDestroy takes before recycling the bitmap.
     */
    private synchronized String saveBitmap(Bitmap finalBitmap) {
        File file;
        Uri contentUri;
        String savedPath = null;
        if (finalBitmap != null) {
            try {
                // The folder sits directly under the external storage root, and mkdirs creates any
                // missing parent directories.
                File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + CardCategories.FOLDER_NAME);
                myDir.mkdirs();
                Random generator = new Random();
                String fname = "Image-" + generator.nextInt(10000) + ".jpg";
                file = new File(myDir, fname);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return savedPath;
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 90. JPEG keeps no alpha, so transparent pixels are flattened in
                // the saved image.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                savedPath = file.getAbsolutePath();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    contentUri = FileProvider.getUriForFile(this, getString(R.string.provider), file);
                } else {
                    contentUri = Uri.fromFile(file);
                }
                // Asks the media scanner to index the new file so it shows up in gallery apps. The
                // scanner takes only a file URI, on every API level.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                // The absolute path is returned only after the stream has been closed without an
                // exception.
                return savedPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(getApplicationContext(), "Error at image save", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return savedPath;
    }

    /**
     * Hides everything that should not appear in the image, renders captureLayout on the main
     * thread, and hands the file write to an AsyncTask. The share screen opens only after the save
     * succeeds and the interstitial callback runs.
     */
    @SuppressLint({"StaticFieldLeak"})
    private void shareCurrentFrame() {
        this.saveFrameLayout.setAlpha(1.0f);
        this.saveFrameLayout.setClickable(true);
        // Edit handles and text selection are cleared before the capture, so they are not drawn
        // into the saved image.
        if (this.selectedSticker != null) {
            this.selectedSticker.setInEdit(false);
        }
        if (this.stickerCanvas != null) {
            this.stickerCanvas.clearSelection();
            this.stickerCanvas.redraw();
        }
        try {
            this.captureLayout.invalidate();
            // With no photo loaded, the add button would otherwise be drawn into the capture, so
            // it is hidden for the duration of the capture.
            if (this.firstImage.getTag() == null) {
                this.addButton.setVisibility(View.GONE);
                this.addButton.setClickable(false);
            }
            this.capturedBitmap = captureView(this.captureLayout);
            // Shows the button again only in the case where the step above hid it, so a loaded
            // photo keeps it hidden.
            if (this.addButton.getVisibility() == View.GONE && this.firstImage.getTag() == null) {
                this.addButton.setVisibility(View.VISIBLE);
                this.addButton.setClickable(true);
            }
            if (this.capturedBitmap != null) {
                // doInBackground writes the file off the main thread. onPostExecute runs on the
                // main thread, where the ad call and startActivity happen.
                new AsyncTask<String, Void, String>() {

                    // Sends the saved path twice, as "share_path" and as a one-item
                    // "share_path_list", with "pos" 0 selecting that only item.
                    private void openShare(String result) {
                        try {
                            startActivity(new Intent(PhotoFrame.this, MyShareActivity.class).putExtra("share_path", result)
                                    .putExtra("share_path_list", new ArrayList<>(Collections.singletonList(result))).putExtra("pos", 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        return PhotoFrame.this.saveBitmap(PhotoFrame.this.capturedBitmap);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // A null path means the save failed, so no ad is shown and no share screen
                        // opens.
                        if (result != null) {
                            // show the ad first, then open the share screen once it is dismissed
                            AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openShare(result), 1);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the photo, clears firstImage's tag and shows the pick button again.
     */
    private void clearCaptureImage() {
        // Deleting the photo resets the share control too, like the other menu actions.
        this.saveFrameLayout.setAlpha(1.0f);
        this.saveFrameLayout.setClickable(true);
        try {
            this.firstImage.setImageBitmap(null);
            this.firstImage.setTag(null);
            this.addButton.setVisibility(View.VISIBLE);
            this.addButton.setClickable(true);
            // hasImage is set false together with the tag, so both markers agree that no photo is
            // loaded.
            this.firstImage.hasImage = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an image sticker, adds it above everything already in framelayout, and selects it.
     * With res 0 no image is set.
     */
    private void addStickerImage(final int res) {
        try {
            final OverlayImageView sticker = new OverlayImageView(this);
            if (res != 0) {
                sticker.setImageResource(res);
            }
            sticker.setOperationListener(new OverlayImageView.OperationListener() {
                @Override
                public void onDeleteClick() {
                    // Deleting takes the sticker out of the view tree, and with it out of later
                    // captures.
                    PhotoFrame.this.framelayout.removeView(sticker);
                }

                @Override
                public void onFlip(Bitmap finalBitmap) {
                    // flipHorizontal returns a mirrored copy, which the sticker then uses in place
                    // of its bitmap.
                    sticker.setFlipBitmap(PhotoFrame.this.flipHorizontal(finalBitmap));
                }

                // Switches edit mode to the tapped sticker and clears the text-layer selection, so
                // only one layer shows a selection.
                @Override
                public void onSelect(OverlayImageView tempSticker) {
                    PhotoFrame.this.selectedSticker.setInEdit(false);
                    PhotoFrame.this.selectedSticker = tempSticker;
                    PhotoFrame.this.selectedSticker.setInEdit(true);
                    if (PhotoFrame.this.stickerCanvas != null) {
                        PhotoFrame.this.stickerCanvas.clearSelection();
                        PhotoFrame.this.stickerCanvas.redraw();
                    }
                }

                // Starting an edit turns off edit mode on the currently selected image sticker.
                @Override
                public void onEdit(OverlayImageView tempSticker) {
                    if (PhotoFrame.this.selectedSticker != null) {
                        PhotoFrame.this.selectedSticker.setInEdit(false);
                    }
                }
            });
            // This sticker is added after stickerCanvas, so it draws above the text layer.
            // restoreTextSticker's bringToFront moves the text layer back on top.
            this.framelayout.addView(sticker, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.framelayout.invalidate();
            sticker.invalidate();
            selectSticker(sticker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both selections before opening the grid, so no handles stay visible behind the
     * dialog.
     */
    private void showStickerDialog() {
        try {
            this.saveFrameLayout.setAlpha(1.0f);
            this.saveFrameLayout.setClickable(true);
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }
            if (this.stickerCanvas != null) {
                this.stickerCanvas.clearSelection();
                this.stickerCanvas.redraw();
            }
            if (this.dlgStkr != null) {
                this.dlgStkr.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showStickerDialog, for the frame grid.
     */
    private void showFrameDialog() {
        try {
            this.saveFrameLayout.setAlpha(1.0f);
            this.saveFrameLayout.setClickable(true);
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }
            if (this.stickerCanvas != null) {
                this.stickerCanvas.clearSelection();
                this.stickerCanvas.redraw();
            }
            if (this.dlgFrm != null) {
                this.dlgFrm.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pickRequest marks that a returning pick is meant for firstImage. pendingAction 0 lets the
     * permission result resume the pick.
     */
    private void pickImage() {
        try {
            this.pickRequest = 1;
            this.pendingAction = 0;
            PermissionHelper.requestStorageAndRun(this, this::launchGalleryPicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchGalleryPicker() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
        } catch (ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, "");
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles two results. Request 2 is a picked photo, and request TEXT_REQUEST (3456) is text
     * from MyTextActivity. Only RESULT_OK is acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Filled only in the text branch, and null when no TextStickerProperties came back.
        TextStickerItem textSticker = null;
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            try {
                // PathUtils turns the returned URI into a file path. A null path ends the branch
                // with nothing changed.
                String imagePath = PathUtils.getPath(this, data.getData());
                if (imagePath != null) {
                    Bitmap firstBitmap;
                    try {
                        // Tries a 800-pixel bound first, and on OutOfMemoryError tries 250 before
                        // giving up. firstBitmap only checks that the file decodes; Glide loads
                        // the image again from imagePath.
                        firstBitmap = decodeSampledBitmap(imagePath, 800);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        try {
                            firstBitmap = decodeSampledBitmap(imagePath, 250);
                        } catch (OutOfMemoryError oom) {
                            oom.printStackTrace();
                            Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
                            firstBitmap = null;
                        }
                    }
                    if (firstBitmap != null && this.pickRequest == 1) {
                        try {
                            // The tag stays null while Glide loads, so the photo counts as absent
                            // until onResourceReady sets "view1".
                            this.firstImage.setTag(null);
                            this.addButton.setVisibility(View.GONE);
                            this.imgprogress.setVisibility(View.VISIBLE);
                            // skipMemoryCache(true) bypasses Glide's memory cache, so the file is
                            // decoded again for each pick.
                            Glide.with(this).asBitmap().load(imagePath).transition(GenericTransitionOptions.with(R.anim.zoomin_recycle1)).skipMemoryCache(true).listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    PhotoFrame.this.addButton.setVisibility(View.GONE);
                                    PhotoFrame.this.addButton.setClickable(false);
                                    // Clears any pan or zoom left from the previous photo.
                                    // CENTER_CROP then fills firstImage while keeping the aspect
                                    // ratio.
                                    PhotoFrame.this.firstImage.resetTransform();
                                    PhotoFrame.this.firstImage.setImageMatrix(new Matrix());
                                    PhotoFrame.this.firstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    PhotoFrame.this.firstImage.invalidate();
                                    PhotoFrame.this.imgprogress.setVisibility(View.GONE);
                                    PhotoFrame.this.firstImage.setTag("view1");
                                    // Returning false lets Glide go on to set the bitmap on
                                    // firstImage itself.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // On failure the add button comes back, so the user can pick
                                    // again.
                                    PhotoFrame.this.addButton.setVisibility(View.VISIBLE);
                                    PhotoFrame.this.addButton.setClickable(true);
                                    PhotoFrame.this.imgprogress.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(this.firstImage);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == this.TEXT_REQUEST && resultCode == RESULT_OK) {
            TextStickerProperties textStickerProperties = null;
            try {
                // Clears the current text selection, so the sticker added below does not appear
                // beside a stale one.
                this.stickerCanvas.clearSelection();
                if (data != null) {
                    textStickerProperties = (TextStickerProperties) data.getSerializableExtra("TextStickerProperties");
                }
                if (textStickerProperties != null) {
                    // The sticker's box grows with screen height. Example: text width 400 on a
                    // 1920-pixel-high screen gives 400 + 1920/15 = 528.
                    textSticker = new TextStickerItem(getApplicationContext(), textStickerProperties.getTextWidth() + (this.metrics.heightPixels / 15), textStickerProperties.getTextAlignment(), textStickerProperties.getTextStyle());
                }
                if (textStickerProperties != null) {
                    // isFromEdit is true when the result came from onEditTextSticker. The sticker
                    // stored in editingSticker is then replaced rather than kept beside the new
                    // one.
                    if (textStickerProperties.isFromEdit()) {
                        restoreTextSticker(textSticker, this.stickerCanvas, textStickerProperties, true);
                    } else {
                        restoreTextSticker(textSticker, this.stickerCanvas, textStickerProperties, false);
                    }
                }
                this.stickerCanvas.clearSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open menu and keeps the activity.
        if (this.satelliteMenu.expanded) {
            this.satelliteMenu.collapse();
            return;
        }
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up1);
        super.onBackPressed();
    }

    /**
     * preScale(-1, 1) mirrors the image across its vertical axis. createBitmap with filtering
     * returns a new bitmap of the same size and leaves source untouched.
     */
    public Bitmap flipHorizontal(Bitmap source) {
        Matrix matrix = null;
        try {
            matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Opens the text editor for an existing sticker. It keeps the sticker in editingSticker so the
     * result can replace it. A sticker that is not a TextStickerItem fails the cast, and the failure
     * is only logged.
     */
    public void onEditTextSticker(StickerItem sticker) {
        try {
            this.isEditingText = true;
            TextStickerItem textSticker = (TextStickerItem) sticker;
            this.editingSticker = (TextStickerItem) sticker;
            Intent intent = new Intent(this, MyTextActivity.class);
            // The sticker's current properties travel to MyTextActivity so the editor can start
            // from them.
            intent.putExtra("TextStickerProperties", textSticker.getProperties());
            intent.putExtra("isFromEdit", this.isEditingText);
            startActivityForResult(intent, this.TEXT_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens MyTextActivity for a new sticker. isEditingText is cleared first, so a later result is
     * treated as new unless its properties say it came from an edit.
     */
    public void openTextEditor() {
        try {
            this.saveFrameLayout.setAlpha(1.0f);
            this.saveFrameLayout.setClickable(true);
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }
            if (this.stickerCanvas != null) {
                this.stickerCanvas.clearSelection();
                this.stickerCanvas.redraw();
            }
            this.isEditingText = false;
            try {
                Intent intent = new Intent(this, MyTextActivity.class);
                intent.putExtra("textClick", this.isEditingText);
                startActivityForResult(intent, this.TEXT_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies every saved property to a new TextStickerItem and adds it to the layer. All steps share
     * one try block, so any failure before addSticker leaves nothing added. One such failure is a
     * font index outside 0 to 19, the range of the font array.
     */
    private void restoreTextSticker(TextStickerItem sticker, StickerCanvasView stickerLayer, TextStickerProperties textStickerProperties, boolean deleteTemp) {
        try {
            // The properties object is stored on the sticker, so onEditTextSticker can send it
            // back to the editor later.
            sticker.setProperties(textStickerProperties);
            sticker.setTextColor(textStickerProperties.getTextColor());
            sticker.setShadow(textStickerProperties.getShadowRadius(), textStickerProperties.getShadowDx(), textStickerProperties.getShadowDy(), textStickerProperties.getShadowColor());
            sticker.setText(textStickerProperties.getText());
            // The "fonts/" prefix and a position in the font array together name the asset file.
            sticker.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + this.font[textStickerProperties.getFontIndex()]));
            // A background is applied only when the properties ask for one.
            if (textStickerProperties.hasBackground()) {
                sticker.setTextBackground(textStickerProperties.getBackgroundColor(), textStickerProperties.hasBackground());
            }
            stickerLayer.prepare();
            // The opacity is set on the whole layer rather than on this sticker.
            stickerLayer.setAlpha(textStickerProperties.getOpacity());
            sticker.resizeText();
            // The listener is replaced on each restore. Only onStickerTouchedDown does any work:
            // it turns off image-sticker edit mode, so text and image selections do not show at
            // once.
            stickerLayer.setOnStickerOperationListener(new StickerCanvasView.StickerOperationListener() {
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
                public void onStickerTouchedDown(StickerItem sticker) {
                    if (PhotoFrame.this.selectedSticker != null) {
                        PhotoFrame.this.selectedSticker.setInEdit(false);
                    }
                }

                @Override
                public void onStickerZoomFinished(StickerItem sticker) {
                }

                @Override
                public void onStickerFlipped(StickerItem sticker) {
                }

                @Override
                public void onStickerDoubleTapped(StickerItem sticker) {
                }
            });
            // When deleteTemp is true, the sticker stored by onEditTextSticker is removed before
            // the rebuilt one is added, so an edit replaces the sticker instead of duplicating it.
            if (deleteTemp) {
                this.stickerCanvas.removeSticker(this.editingSticker);
                this.stickerCanvas.addSticker(sticker);
            } else {
                this.stickerCanvas.addSticker(sticker);
            }
            // Image stickers added later sit above the text layer, so bringing it to the front
            // keeps text stickers on top and touchable.
            this.stickerCanvas.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dims and disables saveFrameLayout, the view whose tap starts sharing. enableSaveButton undoes
     * this.
     */
    public void disableSaveButton() {
        try {
            this.saveFrameLayout.setAlpha(0.25f);
            this.saveFrameLayout.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the state that disableSaveButton changed.
     */
    public void enableSaveButton() {
        try {
            this.saveFrameLayout.setAlpha(1.0f);
            this.saveFrameLayout.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * pos is the grid position, which is also the index into the current framesTypeN array. The
     * dialog is closed only if it is showing.
     */
    @Override
    public void onItemAnimationEnd(int pos) {
        try {
            // The same frameType set stays in use; only the index changes.
            applyFrameType(this.frameType, pos);
            this.selectedback.invalidate();
            if (!this.dlgFrm.isShowing()) {
                return;
            }
            if (this.dlgFrm != null) {
                this.dlgFrm.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches to the positionFrameN for the set. For any type outside 1 to 7 nothing happens,
     * and the frame and photo position stay as they were.
     */
    private void applyFrameType(int type, int pos) {
        try {
            if (type == 1) {
                positionFrame1(pos);
            } else if (type == 2) {
                positionFrame2(pos);
            } else if (type == 3) {
                positionFrame3(pos);
            } else if (type == 4) {
                positionFrame4(pos);
            } else if (type == 5) {
                positionFrame5(pos);
            } else if (type == 6) {
                positionFrame6(pos);
            } else if (type == 7) {
                positionFrame7(pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows frame art framesType1[index] and moves img_lay so the photo sits in that frame's opening.
     * Margins are left, top, right, bottom as fractions of the canvas. Example for canvas
     * 1080x1500, case 0: 1080/3.8 gives 284, 1500/7.5 gives 200, 1080/3 gives 360, and 1500/4
     * gives 375. The float and double results are truncated toward zero by the int cast.
     */
    private void positionFrame1(int index) {
        // Margins are set only after the frame art has loaded. An index past the end of the array
        // throws here, and img_lay is left unchanged.
        try {
            this.selectedback.setImageResource(CardCategories.framesType1[index]);
            switch (index) {
                case 0:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 3.8d), (int) (this.canvasHeight / 7.5d), this.canvasWidth / 3, this.canvasHeight / 4);
                    break;
                case 1:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 7.6d), (int) (this.canvasHeight / 15.5d), this.canvasWidth / 3, this.canvasHeight / 8);
                    break;
                case 2:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.6d), this.canvasHeight / 4, this.canvasWidth / 5, this.canvasHeight / 9);
                    break;
                case 3:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 6.3f), this.canvasHeight / 11, (int) (this.canvasWidth / 3.0f), this.canvasHeight / 5);
                    break;
                case 4:
                    // Example for case 4 on a 1080x1500 canvas: 1080/1.85 gives 583, 1500/6 gives
                    // 250, 1080/18 gives 60, and 1500/5 gives 300.
                    this.layoutParams.setMargins((int) (this.canvasWidth / 1.85f), this.canvasHeight / 6, this.canvasWidth / 18, this.canvasHeight / 5);
                    break;
                case 5:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 1.8f), (int) (this.canvasHeight / 4.6f), this.canvasWidth / 24, this.canvasHeight / 11);
                    break;
                case 6:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 6.4d), (int) (this.canvasHeight / 4.7d), (int) (this.canvasWidth / 2.0f), (int) (this.canvasHeight / 11.0f));
                    break;
                case 7:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.5f), (int) (this.canvasHeight / 8.6f), this.canvasWidth / 24, this.canvasHeight / 5);
                    break;
            }
            // setLayoutParams requests a new layout of img_lay, which applies the new margins.
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for framesType2. Each case matches one frame image at the same index, so reordering
     * framesType2 means reordering these cases too.
     */
    private void positionFrame2(int index) {
        // An index past the end of framesType2 throws before any margin changes.
        try {
            this.selectedback.setImageResource(CardCategories.framesType2[index]);
            switch (index) {
                case 0:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 1.8d), this.canvasHeight / 4, this.canvasWidth / 12, this.canvasHeight / 10);
                    break;
                case 1:
                    // Example for case 1 on a 1080x1500 canvas: 1080/9 gives 120, 1500/7.9 gives
                    // 189, 1080/1.85 gives 583, and 1500/10 gives 150.
                    this.layoutParams.setMargins(this.canvasWidth / 9, (int) (this.canvasHeight / 7.9d), (int) (this.canvasWidth / 1.85d), this.canvasHeight / 10);
                    break;
                case 2:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 1.9d), this.canvasHeight / 5, this.canvasWidth / 15, (int) (this.canvasHeight / 6.9d));
                    break;
                case 3:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.0f), (int) (this.canvasHeight / 9.7d), this.canvasWidth / 10, this.canvasHeight / 8);
                    break;
                case 4:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 3.8f), this.canvasHeight / 5, (int) (this.canvasWidth / 2.7f), (int) (this.canvasHeight / 14.0f));
                    break;
                case 5:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.1d), this.canvasHeight / 6, this.canvasWidth / 12, this.canvasHeight / 10);
                    break;
                case 6:
                    this.layoutParams.setMargins(this.canvasWidth / 19, this.canvasHeight / 8, (int) (this.canvasWidth / 1.9f), this.canvasHeight / 8);
                    break;
                case 7:
                    this.layoutParams.setMargins(this.canvasWidth / 19, this.canvasHeight / 8, (int) (this.canvasWidth / 2.3f), this.canvasHeight / 8);
                    break;
            }
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for framesType3, with cases for indexes 0 to 9.
     */
    private void positionFrame3(int index) {
        // An index past the end of framesType3 throws before any margin changes.
        try {
            this.selectedback.setImageResource(CardCategories.framesType3[index]);
            switch (index) {
                case 0:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.7f), (int) (this.canvasHeight / 9.5f), this.canvasWidth / 16, this.canvasHeight / 8);
                    break;
                case 1:
                    this.layoutParams.setMargins(this.canvasWidth / 12, (int) (this.canvasHeight / 6.1d), (int) (this.canvasWidth / 2.8f), this.canvasHeight / 9);
                    break;
                case 2:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.5f), (int) (this.canvasHeight / 9.5f), this.canvasWidth / 18, this.canvasHeight / 8);
                    break;
                case 3:
                    this.layoutParams.setMargins(this.canvasWidth / 5, (int) (this.canvasHeight / 13.5f), (int) (this.canvasWidth / 3.5f), this.canvasHeight / 4);
                    break;
                case 4:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.1f), (int) (this.canvasHeight / 9.2f), this.canvasWidth / 18, this.canvasHeight / 8);
                    break;
                case 5:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.5f), (int) (this.canvasHeight / 9.5f), this.canvasWidth / 18, this.canvasHeight / 8);
                    break;
                case 6:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 4.5f), (int) (this.canvasHeight / 14.5f), this.canvasWidth / 18, (int) (this.canvasHeight / 3.8f));
                    break;
                case 7:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 4.5f), (int) (this.canvasHeight / 9.5f), this.canvasWidth / 18, (int) (this.canvasHeight / 9.8f));
                    break;
                case 8:
                    this.layoutParams.setMargins(this.canvasWidth / 3, (int) (this.canvasHeight / 7.5f), (int) (this.canvasWidth / 17.0f), this.canvasHeight / 7);
                    break;
                case 9:
                    // Case 9 keeps equal left and right margins. On a 1080-wide canvas, 1080/7 and
                    // 1080/7.0 both give 154.
                    this.layoutParams.setMargins(this.canvasWidth / 7, (int) (this.canvasHeight / 7.5f), (int) (this.canvasWidth / 7.0f), this.canvasHeight / 7);
                    break;
            }
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for framesType4, with cases for indexes 0 to 9.
     */
    private void positionFrame4(int index) {
        // An index past the end of framesType4 throws before any margin changes.
        try {
            this.selectedback.setImageResource(CardCategories.framesType4[index]);
            switch (index) {
                case 0:
                    // Example for case 0 on a 1080x1500 canvas: 1080/10.8 gives 100, 1500/5 gives
                    // 300, 1080/2.1 gives 514, and 1500/9 gives 166.
                    this.layoutParams.setMargins((int) (this.canvasWidth / 10.8d), this.canvasHeight / 5, (int) (this.canvasWidth / 2.1f), this.canvasHeight / 9);
                    break;
                case 1:
                    this.layoutParams.setMargins(this.canvasWidth / 2, (int) (this.canvasHeight / 9.5d), this.canvasWidth / 12, this.canvasHeight / 4);
                    break;
                case 2:
                    this.layoutParams.setMargins(this.canvasWidth / 12, (int) (this.canvasHeight / 6.1d), (int) (this.canvasWidth / 2.3f), this.canvasHeight / 9);
                    break;
                case 3:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 5.5f), this.canvasHeight / 5, (int) (this.canvasWidth / 2.6f), this.canvasHeight / 10);
                    break;
                case 4:
                    this.layoutParams.setMargins(this.canvasWidth / 10, (int) (this.canvasHeight / 7.5f), (int) (this.canvasWidth / 2.5f), this.canvasHeight / 6);
                    break;
                case 5:
                    this.layoutParams.setMargins(this.canvasWidth / 14, (int) (this.canvasHeight / 6.1d), (int) (this.canvasWidth / 2.0f), this.canvasHeight / 9);
                    break;
                case 6:
                    this.layoutParams.setMargins(this.canvasWidth / 12, (int) (this.canvasHeight / 6.1d), (int) (this.canvasWidth / 2.3f), this.canvasHeight / 9);
                    break;
                case 7:
                    this.layoutParams.setMargins(this.canvasWidth / 21, (int) (this.canvasHeight / 6.1d), (int) (this.canvasWidth / 1.8f), this.canvasHeight / 7);
                    break;
                case 8:
                    this.layoutParams.setMargins(this.canvasWidth / 22, this.canvasHeight / 5, (int) (this.canvasWidth / 1.8f), this.canvasHeight / 9);
                    break;
                case 9:
                    this.layoutParams.setMargins(this.canvasWidth / 12, (int) (this.canvasHeight / 6.1d), (int) (this.canvasWidth / 2.3f), (int) (this.canvasHeight / 6.5f));
                    break;
            }
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for framesType5, with cases for indexes 0 to 7.
     */
    private void positionFrame5(int index) {
        // An index past the end of framesType5 throws before any margin changes.
        try {
            this.selectedback.setImageResource(CardCategories.framesType5[index]);
            switch (index) {
                case 0:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 8.7d), (int) (this.canvasHeight / 5.8d), this.canvasWidth / 2, (int) (this.canvasHeight / 7.5f));
                    break;
                case 1:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 8.4f), this.canvasHeight / 7, this.canvasWidth / 2, this.canvasHeight / 4);
                    break;
                case 2:
                    this.layoutParams.setMargins(this.canvasWidth / 2, (int) (this.canvasHeight / 4.5f), (int) (this.canvasWidth / 20.5f), this.canvasHeight / 8);
                    break;
                case 3:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 6.5f), this.canvasHeight / 3, (int) (this.canvasWidth / 2.0f), (int) (this.canvasHeight / 7.6d));
                    break;
                case 4:
                    // Example for case 4 on a 1080x1500 canvas: 1080/8 gives 135, 1500/8.1 gives
                    // 185, 1080/2 gives 540, and 1500/2.5 gives 600.
                    this.layoutParams.setMargins(this.canvasWidth / 8, (int) (this.canvasHeight / 8.1f), this.canvasWidth / 2, (int) (this.canvasHeight / 2.5d));
                    break;
                case 5:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 8.9d), this.canvasHeight / 4, (int) (this.canvasWidth / 1.6f), this.canvasHeight / 5);
                    break;
                case 6:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 8.7d), (int) (this.canvasHeight / 2.5f), (int) (this.canvasWidth / 4.2f), this.canvasHeight / 21);
                    break;
                case 7:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 5.2d), this.canvasHeight / 6, (int) (this.canvasWidth / 2.0f), this.canvasHeight / 8);
                    break;
            }
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for framesType6, with cases for indexes 0 to 7.
     */
    private void positionFrame6(int index) {
        // An index past the end of framesType6 throws before any margin changes.
        try {
            this.selectedback.setImageResource(CardCategories.framesType6[index]);
            switch (index) {
                case 0:
                    // Example for case 0 on a 1080x1500 canvas: 1080/9.3 gives 116, 1500/18 gives
                    // 83, 1080/2 gives 540, and 1500/3 gives 500.
                    this.layoutParams.setMargins((int) (this.canvasWidth / 9.3d), this.canvasHeight / 18, this.canvasWidth / 2, this.canvasHeight / 3);
                    break;
                case 1:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.4d), this.canvasHeight / 7, this.canvasWidth / 12, this.canvasHeight / 9);
                    break;
                case 2:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 3.9d), (int) (this.canvasHeight / 7.1d), this.canvasWidth / 5, (int) (this.canvasHeight / 2.9f));
                    break;
                case 3:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.8f), (int) (this.canvasHeight / 3.7d), (int) (this.canvasWidth / 3.5f), this.canvasHeight / 20);
                    break;
                case 4:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 13.0f), (int) (this.canvasHeight / 5.4d), (int) (this.canvasWidth / 2.1f), this.canvasHeight / 9);
                    break;
                case 5:
                    this.layoutParams.setMargins(this.canvasWidth / 2, (int) (this.canvasHeight / 4.5d), (int) (this.canvasWidth / 18.0f), this.canvasHeight / 10);
                    break;
                case 6:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 9.9d), (int) (this.canvasHeight / 3.6d), (int) (this.canvasWidth / 1.8f), this.canvasHeight / 9);
                    break;
                case 7:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.2d), (int) (this.canvasHeight / 3.1d), (int) (this.canvasWidth / 6.5f), this.canvasHeight / 10);
                    break;
            }
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for framesType7. Indexes 4, 5 and 7 share one set of margins.
     */
    private void positionFrame7(int index) {
        // An index past the end of framesType7 throws before any margin changes.
        try {
            this.selectedback.setImageResource(CardCategories.framesType7[index]);
            switch (index) {
                case 0:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 8.5d), this.canvasHeight / 18, (int) (this.canvasWidth / 2.4f), this.canvasHeight / 5);
                    break;
                case 1:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 9.3d), (int) (this.canvasHeight / 4.9d), (int) (this.canvasWidth / 2.2d), this.canvasHeight / 16);
                    break;
                case 2:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 8.5d), (int) (this.canvasHeight / 7.9d), this.canvasWidth / 2, (int) (this.canvasHeight / 3.7f));
                    break;
                case 3:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 1.8f), (int) (this.canvasHeight / 8.0f), (int) (this.canvasWidth / 15.0f), this.canvasHeight / 11);
                    break;
                case 4:
                case 5:
                case 7:
                    // Example for the shared case on a 1080x1500 canvas: 1080/13 gives 83,
                    // 1500/5.4 gives 277, 1080/2.1 gives 514, and 1500/7.5 gives 200.
                    this.layoutParams.setMargins((int) (this.canvasWidth / 13.0f), (int) (this.canvasHeight / 5.4d), (int) (this.canvasWidth / 2.1f), (int) (this.canvasHeight / 7.5d));
                    break;
                case 6:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 1.91f), (int) (this.canvasHeight / 7.0f), (int) (this.canvasWidth / 15.5f), this.canvasHeight / 13);
                    break;
                case 8:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 2.0f), this.canvasHeight / 8, (int) (this.canvasWidth / 18.0f), this.canvasHeight / 7);
                    break;
                case 9:
                    this.layoutParams.setMargins((int) (this.canvasWidth / 5.5d), (int) (this.canvasHeight / 4.7d), (int) (this.canvasWidth / 2.7f), this.canvasHeight / 10);
                    break;
            }
            this.img_lay.setLayoutParams(this.layoutParams);
            this.img_lay.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before the photo is replaced. A positive answer goes to
     * onReplaceImageConfirmed.
     */
    @Override
    public void onAlbumDismissed() {
        try {
            if (this.removeDlg != null) {
                this.removeDlg.showDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The grid closes before the sticker is added. pos indexes mthums, so a position of 54 or more
     * throws, and the error is only logged.
     */
    @Override
    public void onItemClick(int pos) {
        try {
            if (this.dlgStkr != null && this.dlgStkr.isShowing()) {
                this.dlgStkr.dismiss();
            }
            addStickerImage(this.mthums[pos]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the tag that onReplaceImageConfirmed compares with firstImage's tag.
     */
    @Override
    public void setSelectedTag(String selectedTag) {
        this.tagselect = selectedTag;
    }

    /**
     * Closes any open picker dialog when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (this.dlgFrm.isShowing() && this.dlgFrm != null) {
                this.dlgFrm.dismiss();
            }
            if (this.dlgStkr.isShowing() && this.dlgStkr != null) {
                this.dlgStkr.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles the last captured bitmap. It must not be drawn or compressed after this, so a save
     * still compressing it, which holds the activity's lock, ends first.
     */
    @Override
    protected synchronized void onDestroy() {
        // super.onDestroy runs first; the lock for the recycle step is already held, since the
        // method is synchronized.
        super.onDestroy();
        if (this.capturedBitmap != null) {
            this.capturedBitmap.recycle();
        }
    }

    /**
     * Renders the view at its current size. A zero width or height makes createBitmap throw
     * IllegalArgumentException, which is logged, and null is returned.
     */
    private Bitmap captureView(View view) {
        Bitmap renderedBitmap = null;
        if (view != null) {
            try {
                // ARGB_8888 uses 4 bytes per pixel. A 1080x1500 view needs 6,480,000 bytes.
                renderedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(renderedBitmap));
            } catch (OutOfMemoryError e) {
                // fall back to a cheaper pixel format
                try {
                    // RGB_565 halves that to 3,240,000 bytes for 1080x1500, but it has no alpha
                    // channel.
                    renderedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                }
                if (renderedBitmap != null) {
                    view.draw(new Canvas(renderedBitmap));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Only a hint to the runtime to collect, made after a large allocation.
        System.gc();
        return renderedBitmap;
    }

    /**
     * Reads the image size without decoding pixels, then picks a power-of-two sample size. Example
     * with maxWidth 800 and a 4000x3000 file: 2000 and 1500 are both above 800, so it halves once;
     * then 750 is not, so it stops at sample size 2 and decodes about 2000x1500. With 250 it
     * reaches sample size 8, about 500x375.
     */
    private Bitmap decodeSampledBitmap(String filePath, int maxWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int sampleSize = 1;
            int width = options.outWidth;
            int height = options.outHeight;
            // Halving stops once either half would drop to maxWidth or below. When any halving
            // happens, both decoded sides therefore stay above maxWidth.
            while (width / 2 > maxWidth && height / 2 > maxWidth) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // An unreadable file leaves outWidth and outHeight at -1. The loop is then skipped,
            // and decodeFile returns null.
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            throw oom;
        }
    }

    /**
     * PermissionHelper checks the grant results. Once everything is granted, pendingAction decides
     * whether the photo pick or the share runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onAllPermissionsGranted() {
                try {
                    if (PhotoFrame.this.pendingAction == 0) {
                        // Starts the same pick as launchGalleryPicker's first attempt, with
                        // request code 2, but without its chooser fallback.
                        PhotoFrame.this.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
                    } else if (PhotoFrame.this.pendingAction == 1) {
                        PhotoFrame.this.shareCurrentFrame();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
