/*
 * Shows the user's saved greeting card images in a two-column grid and lets the user select and
 * delete them. On a fresh start, an Rx chain queries MediaStore on an I/O thread to fill
 * creationMediaList, then builds CreationsAdapter on the main thread; after recreation, the lists
 * come back from CreationsStore instead. creationMediaList and selectedFlags are parallel lists
 * indexed by adapter position, and selectedMedia holds the picked items while multiSelectMode is
 * on. Deletions go through MediaDeleteHelper, and their outcomes are settled in onActivityResult
 * by request code. When enabled, a banner ad is sized into adContainer and shown by
 * BannerAdListener.
 */
package com.velradex.greeting.cards.marker.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velradex.greeting.cards.marker.CreationsStore;
import com.velradex.greeting.cards.marker.FileDeleter;
import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.media.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import base.BaseActivity;
import io.reactivex.observers.DisposableObserver;
import com.bumptech.glide.Glide;
import dialogs.ConfirmDialog;
import io.reactivex.schedulers.Schedulers;
import storage.MediaDeleteHelper;
import util.VersionUtil;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class ShowCreationsActivity extends BaseActivity {

    private RecyclerView creationsRecyclerView;
    /**
     * Grid scroll state, read from the saved bundle under rPosition and reapplied to the layout
     * manager in onCreate; onSaveInstanceState overwrites it each time.
     */
    private Parcelable savedLayoutState;
    /**
     * True while the user is picking items to delete. While it is set, taps toggle selection
     * instead of opening a preview, and Back clears the selection instead of leaving the screen.
     */
    private boolean multiSelectMode;
    private ImageView cancelButton, deleteButton, noImagesView;
    private TextView deleteCountText, creationText;
    public ConfirmDialog deleteDialog;
    /**
     * Created in loadBannerAd and added to adContainer only by BannerAdListener once an ad has
     * loaded; BannerAdListener reads both fields directly.
     */
    AdView bannerAdView;
    private FrameLayout backFrameLayout;
    FrameLayout adContainer;
    private CreationsAdapter creationsAdapter;
    /**
     * creationMediaList is what the grid shows, in display order. selectedMedia holds the picked
     * items in the order they were picked; taps add the very objects stored in creationMediaList.
     */
    private final ArrayList<Media> selectedMedia = new ArrayList<>(),
            creationMediaList = new ArrayList<>();
    /**
     * One flag per entry of creationMediaList at the same index, true when that row shows the
     * check icon. CreationsAdapter's constructor fills it with false, so every removal from
     * creationMediaList must remove the same index here to keep the two aligned.
     */
    private final ArrayList<Boolean> selectedFlags = new ArrayList<>();

    /**
     * Holds the load subscription so onDestroy can cancel it; the field is set to null after
     * disposal.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Emits a single item, so the chain in onCreate runs loadMediaFromStorage exactly once and
     * then completes.
     */
    private static Observable<String> createLoadTask() {
        return Observable.just("LoadTask");
    }

    /**
     * Runs on the I/O scheduler as the map step. It clears and refills creationMediaList from
     * MediaStore, keeping only images in the two card folders. It returns false in every case; the
     * observer ignores the value and acts only on completion.
     */
    private boolean loadMediaFromStorage(String tag) {
        final String[] folderNames = new String[]{"All Greeting Card Maker NL", "All Greeting Card Maker"};
        // Each ? is bound in order to one entry of folderNames, so a row matches when its bucket
        // is either folder.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? OR " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? ";
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, folderNames, sortOrder);
        // A null cursor leaves creationMediaList as it was.
        if (cursor != null) {
            creationMediaList.clear();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                String name = cursor.getString(index);
                // The match is case sensitive: card.jpg is kept, while card.JPG or card.webp is
                // skipped.
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    // Paths are stored as content URIs built from the row id, not as file paths;
                    // Glide, the delete code and the restore matching all read this string back.
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                    Media cardMedia = new Media();
                    cardMedia.setPath(contentUri.toString());
                    cardMedia.setName(name);
                    cardMedia.setId(imageId);
                    creationMediaList.add(cardMedia);
                }
            }
            cursor.close();
        }
        if (creationMediaList.size() > 0) {
            // The query sorts newest first. On Android 10 and later the list is reversed, so items
            // taken on days 3, 2, 1 display as 1, 2, 3, oldest first; earlier versions keep newest
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Collections.reverse(creationMediaList);
            }
        }
        return false;
    }

    private void showBannerAd() {
        // With ads disabled, the container is hidden so it takes no space. Otherwise loading is
        // queued on the container's message queue with post rather than run inline.
        if (AllGreetingCardsMakerApplication.getInstance().getAppConfig().isAdsEnabled()) {
            adContainer.post(this::loadBannerAd);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        AdSize adSize = AllGreetingCardsMakerApplication.getInstance().getAdsManager().getBannerAdSize();
        if (adSize != null) {
            // The container is resized to the banner height before the request, which reserves the
            // space; it stays empty until BannerAdListener adds the view. When no size is
            // available, the container is hidden instead.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adContainer.getLayoutParams();
            params.height = adSize.getHeightInPixels(getApplicationContext());
            adContainer.setLayoutParams(params);
            bannerAdView = new AdView(getApplicationContext());
            bannerAdView.setAdUnitId(getString(R.string.banner_ad));
            bannerAdView.setAdSize(adSize);
            bannerAdView.setAdListener(new BannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.creation_new);
        try {
            adContainer = findViewById(R.id.ad_view_container);
            deleteButton = findViewById(R.id.delete_pics);
            cancelButton = findViewById(R.id.cancel_image_view);
            deleteCountText = findViewById(R.id.delete_count);
            noImagesView = findViewById(R.id.no_images);
            backFrameLayout = findViewById(R.id.back_frame_layout);
            creationsRecyclerView = findViewById(R.id.creation_recycle);
            creationText = findViewById(R.id.text_creation);
            // Change animations are turned off, so notifyItemChanged on a selection toggle redraws
            // the check icon in place without a cross-fade.
            SimpleItemAnimator creationsAnimator = (SimpleItemAnimator) creationsRecyclerView.getItemAnimator();
            Objects.requireNonNull(creationsAnimator).setSupportsChangeAnimations(false);
            CreationsStore.init();
            creationsRecyclerView.setHasFixedSize(true);
            // Two columns, matching CreationsAdapter's cell width of half the screen.
            LinearLayoutManager recyclerGridManager = new GridLayoutManager(this, 2);
            creationsRecyclerView.setLayoutManager(recyclerGridManager);
            // Restore path: the lists come back from CreationsStore, which onSaveInstanceState
            // filled. Only the scroll state is read from the bundle itself.
            if (savedInstanceState != null) {
                savedLayoutState = savedInstanceState.getParcelable("rPosition");
                ArrayList<Media> selectedMedia = CreationsStore.getInstance().getSelectedMedia(),
                        creations = CreationsStore.getInstance().getCreations();
                if (creations != null && creations.size() > 0) {
                    creationMediaList.addAll(creations);
                }
                if (selectedMedia != null && selectedMedia.size() > 0) {
                    this.selectedMedia.addAll(selectedMedia);
                    multiSelectMode = true;
                }
                // An empty list hides the banner container and shows the empty-state image, and no
                // adapter is set.
                if (creationMediaList.size() <= 0) {
                    adContainer.setVisibility(View.GONE);
                    noImagesView.setVisibility(View.VISIBLE);
                } else {
                    showBannerAd();
                    noImagesView.setVisibility(View.GONE);
                    // The adapter must be created before the loop below, because its constructor
                    // fills selectedFlags with one false per item; calling set on an unfilled list
                    // would throw.
                    creationsAdapter = new CreationsAdapter();
                    creationsRecyclerView.setAdapter(creationsAdapter);
                    if (this.selectedMedia != null && this.selectedMedia.size() > 0) {
                        // Selected items are matched back to rows by path. For example, 2 restored
                        // selections among 10 creations mark the 2 rows whose paths are equal, and
                        // the counter shows 2.
                        for (int i = 0; i < this.selectedMedia.size(); i++) {
                            Media media = this.selectedMedia.get(i);
                            for (int j = 0; j < creationMediaList.size(); j++) {
                                if (creationMediaList.get(j).getPath().equals(media.getPath())) {
                                    selectedFlags.set(j, Boolean.TRUE);
                                }
                            }
                        }
                        deleteCountText.setText(String.valueOf(this.selectedMedia.size()));
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteCountText.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        creationText.setVisibility(View.GONE);
                        backFrameLayout.setVisibility(View.GONE);
                    } else {
                        creationText.setVisibility(View.VISIBLE);
                        backFrameLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Fresh start: the banner is shown only when the launching intent sets
                // showBannerAd to true; otherwise the container is hidden.
                Bundle bundle = this.getIntent().getExtras();
                boolean showBanner = false;
                if (bundle != null) {
                    showBanner = bundle.getBoolean("showBannerAd", false);
                }
                // The query runs on an I/O thread and onComplete runs on the main thread
                // afterwards. The adapter's constructor therefore sees the full list when it sizes
                // selectedFlags.
                disposables.add(
                        createLoadTask()
                                .map(this::loadMediaFromStorage)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableObserver<Boolean>() {
                                    @Override
                                    public void onNext(Boolean data) {
                                    }

                                    @Override
                                    public void onComplete() {
                                        try {
                                            if (creationMediaList.size() > 0) {
                                                noImagesView.setVisibility(View.GONE);
                                                creationsAdapter = new CreationsAdapter();
                                                creationsRecyclerView.setAdapter(creationsAdapter);
                                            } else {
                                                noImagesView.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed query shows the same empty-state image as
                                        // finding no images.
                                        noImagesView.setVisibility(View.VISIBLE);
                                    }
                                }));
                if (showBanner) {
                    showBannerAd();
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }
            // In the fresh path this field is still null here, so scroll state is reapplied only
            // after recreation.
            if (this.savedLayoutState != null) {
                recyclerGridManager.onRestoreInstanceState(this.savedLayoutState);
            }
            backFrameLayout.setOnClickListener(this::onBackClick);
            final Toolbar toolbar = findViewById(R.id.tool_bar_creation);
            creationsRecyclerView.addOnScrollListener(
                    new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }

                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            try {
                                // canScrollVertically(-1) is true once the grid has moved off its
                                // top. The toolbar is then raised to elevation 10, and it drops
                                // back to 1 at the top.
                                if (creationsRecyclerView.canScrollVertically(-1)) {
                                    toolbar.setElevation(10);
                                } else {
                                    toolbar.setElevation(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // Confirming in the dialog schedules the delete; declining runs ignoreClick, which is
            // empty.
            deleteDialog = new ConfirmDialog(this);
            deleteDialog.setMessage(getString(R.string.my_info_text));
            deleteDialog.setPositiveText("Yes, Delete it !");
            deleteDialog.setNegativeText("No, Cancel !");
            deleteDialog.setOnNegativeClick(ShowCreationsActivity::ignoreClick);
            deleteDialog.setOnPositiveClick(this::scheduleDelete);
            deleteButton.setOnClickListener(this::showDeleteDialog);
            cancelButton.setOnClickListener(this::onCancelClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs deleteSelectedMedia 200 ms later on the looper of the calling thread, because a Handler
     * built with no arguments binds to that thread.
     */
    private void scheduleDelete() {
        new Handler().postDelayed(this::deleteSelectedMedia, 200);
    }

    /**
     * Deleting one item goes through MediaDeleteHelper.createDeleteRequest. A null sender is treated as
     * already deleted, and the row is removed at once. Otherwise the system prompt is launched and
     * onActivityResult handles request code 10036. Deleting several items uses one batch request
     * (10055) when VersionUtil.isRecentVersion() holds, and one call per item otherwise.
     */
    private void deleteSelectedMedia() {
        try {
            if (selectedMedia != null) {
                if (selectedMedia.size() == 1) {
                    IntentSender intentSender = MediaDeleteHelper.createDeleteRequest(this, selectedMedia.get(0));
                    if (intentSender == null) {
                        try {
                            // The lookup finds items picked by taps, because those are the same
                            // objects stored in creationMediaList. selectedFlags then loses the
                            // same index so the two lists stay aligned.
                            int index = creationMediaList.indexOf(selectedMedia.get(0));
                            String fileLocation = creationMediaList.get(index).getPath();
                            creationMediaList.remove(index);
                            selectedFlags.remove(index);
                            // notifyItemRangeChanged rebinds the rows after the removed one. Each
                            // bound row's listeners capture its position, so without the rebind a
                            // tap on the item that moved from 3 to 2 would still use index 3.
                            creationsAdapter.notifyItemRemoved(index);
                            creationsAdapter.notifyItemRangeChanged(index, creationMediaList.size());
                            selectedMedia.clear();
                            multiSelectMode = false;
                            deleteButton.setVisibility(View.GONE);
                            deleteCountText.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.GONE);
                            creationText.setVisibility(View.VISIBLE);
                            backFrameLayout.setVisibility(View.VISIBLE);
                            if (creationMediaList.size() == 0) {
                                noImagesView.setVisibility(View.VISIBLE);
                            }
                            new FileDeleter(this, fileLocation);
                            Toast.makeText(this, "Deleted successfully", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        startIntentSenderForResult(intentSender, 10036, null, 0, 0, 0, null);
                    }
                } else if (selectedMedia.size() > 1) {
                    // VersionUtil.isRecentVersion chooses between one batch prompt and the
                    // per-item loop below. A null batch sender leaves the selection unchanged.
                    if (VersionUtil.isRecentVersion()) {
                        IntentSender intentSender = MediaDeleteHelper.requestDeleteAll(this, selectedMedia);
                        if (intentSender != null) {
                            startIntentSenderForResult(intentSender, 10055, null, 0, 0, 0, null);
                        }
                    } else {
                        // Each index is looked up again inside the loop, because earlier removals
                        // shift later rows. Items whose sender is not null are left in the list,
                        // unmarked, without launching a prompt.
                        boolean allDeleted = true;
                        for (int i = 0; i < selectedMedia.size(); i++) {
                            int index = creationMediaList.indexOf(selectedMedia.get(i));
                            IntentSender intentSender = MediaDeleteHelper.createDeleteRequest(this, selectedMedia.get(i));
                            if (intentSender == null) {
                                String fileLocation = creationMediaList.get(index).getPath();
                                creationMediaList.remove(index);
                                selectedFlags.remove(index);
                                creationsAdapter.notifyItemRemoved(index);
                                creationsAdapter.notifyItemRangeChanged(index, creationMediaList.size());
                                new FileDeleter(this, fileLocation);
                            } else {
                                allDeleted = false;
                                selectedFlags.set(index, Boolean.FALSE);
                                creationsAdapter.notifyItemChanged(index);
                            }
                        }
                        // The selection UI is reset after the loop regardless of how many items
                        // were actually removed; success is told only when all were.
                        selectedMedia.clear();
                        multiSelectMode = false;
                        deleteButton.setVisibility(View.GONE);
                        deleteCountText.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        creationText.setVisibility(View.VISIBLE);
                        backFrameLayout.setVisibility(View.VISIBLE);
                        if (creationMediaList.size() == 0) {
                            noImagesView.setVisibility(View.VISIBLE);
                        }
                        if (allDeleted)
                            Toast.makeText(this, "Deleted successfully", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only shows the confirmation dialog; the delete itself runs only from the dialog's positive
     * click.
     */
    private void showDeleteDialog(View view) {
        try {
            if (deleteDialog != null) {
                deleteDialog.showDialog();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
    }

    private static void ignoreClick() {

    }

    private void onCancelClick(View view) {
        new Handler().postDelayed(this::resetSelection, 250);
    }

    /**
     * Leaves multi-select mode. Only rows whose flag was true are cleared and rebound, so
     * unselected rows are not redrawn.
     */
    private void resetSelection() {
        try {
            deleteButton.setVisibility(View.GONE);
            deleteCountText.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            creationText.setVisibility(View.VISIBLE);
            backFrameLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < selectedFlags.size(); i++) {
                if (selectedFlags.get(i)) {
                    selectedFlags.set(i, Boolean.FALSE);
                    creationsAdapter.notifyItemChanged(i);
                }
            }
            if (selectedMedia != null) {
                selectedMedia.clear();
            }
            multiSelectMode = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View view) {
        new Handler().postDelayed(this::finish, 100);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first leaves multi-select mode with the same reset as resetSelection. Only a
            // Back press with no selection mode active leaves the screen.
            if (multiSelectMode) {
                deleteButton.setVisibility(View.GONE);
                deleteCountText.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                creationText.setVisibility(View.VISIBLE);
                backFrameLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < selectedFlags.size(); i++) {
                    if (selectedFlags.get(i)) {
                        selectedFlags.set(i, Boolean.FALSE);
                        creationsAdapter.notifyItemChanged(i);
                    }
                }
                selectedMedia.clear();
                multiSelectMode = false;
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1234 is the request code openPreview uses for MyShareActivity. Its results are applied
        // 250 ms later by removeDeletedItems.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            new Handler().postDelayed(() -> removeDeletedItems(intent), 250);
        } else {
            try {
                // After the user consents, createDeleteRequest is called again. The row is removed only
                // if that second call returns null.
                if (requestCode == 10036 && resultCode == Activity.RESULT_OK) {
                    IntentSender intentSender = MediaDeleteHelper.createDeleteRequest(this, selectedMedia.get(0));
                    if (intentSender == null) {
                        try {
                            // Same removal and selection reset as the null-sender case in
                            // deleteSelectedMedia.
                            int index = creationMediaList.indexOf(selectedMedia.get(0));
                            String fileLocation = creationMediaList.get(index).getPath();
                            creationMediaList.remove(index);
                            selectedFlags.remove(index);
                            creationsAdapter.notifyItemRemoved(index);
                            creationsAdapter.notifyItemRangeChanged(index, creationMediaList.size());
                            selectedMedia.clear();
                            multiSelectMode = false;
                            deleteButton.setVisibility(View.GONE);
                            deleteCountText.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.GONE);
                            creationText.setVisibility(View.VISIBLE);
                            backFrameLayout.setVisibility(View.VISIBLE);
                            if (creationMediaList.size() == 0) {
                                noImagesView.setVisibility(View.VISIBLE);
                            }
                            new FileDeleter(this, fileLocation);
                            Toast.makeText(this, "Deleted successfully", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (requestCode == 10055 && resultCode == Activity.RESULT_OK) {
                    // Each index is looked up per item because every removal shifts later rows
                    // down. With rows A B C D and B, D selected, B is found at 1 and removed, then
                    // D is found at 2, not 3.
                    for (int i = 0; i < selectedMedia.size(); i++) {
                        int index = creationMediaList.indexOf(selectedMedia.get(i));
                        creationMediaList.remove(index);
                        selectedFlags.remove(index);
                        creationsAdapter.notifyItemRemoved(index);
                        creationsAdapter.notifyItemRangeChanged(index, creationMediaList.size());
                    }
                    selectedMedia.clear();
                    multiSelectMode = false;
                    deleteButton.setVisibility(View.GONE);
                    deleteCountText.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    creationText.setVisibility(View.VISIBLE);
                    backFrameLayout.setVisibility(View.VISIBLE);
                    if (creationMediaList.size() == 0) {
                        noImagesView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(this, "Deleted successfully", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies deletions reported by MyShareActivity. Rows are matched by id because the list
     * arrives through the intent as new objects, and ids that are not found are skipped. A null or
     * empty list changes nothing.
     */
    private void removeDeletedItems(Intent data) {
        try {
            ArrayList<Media> deletedList = data.getParcelableArrayListExtra("deleted_list");
            if (deletedList != null) {
                if (deletedList.size() > 0) {
                    for (int i = 0; i < deletedList.size(); i++) {
                        long deletedId = deletedList.get(i).getId();
                        int index = -1;
                        for (int j = 0; j < creationMediaList.size(); j++) {
                            if (creationMediaList.get(j).getId() == deletedId) {
                                index = j;
                                break;
                            }
                        }
                        if (index > -1) {
                            creationMediaList.remove(index);
                            creationsAdapter.notifyItemRemoved(index);
                            creationsAdapter.notifyItemRangeChanged(index, creationMediaList.size());

                        }
                    }
                    if (creationMediaList.size() == 0) {
                        noImagesView.setVisibility(View.VISIBLE);
                    }
                    deletedList.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Disposing stops a load still in progress from delivering onComplete to this
            // destroyed activity. Nulling the field makes a second call skip the step.
            if (disposables != null) {
                disposables.dispose();
                disposables = null;
            }
            // The ad view is detached from its container before it is destroyed.
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Of these bundle entries, onCreate reads back only rPosition. The selection and the list
        // are restored from CreationsStore, which is set at the end of this method.
        outState.putBoolean("longClickApplied", multiSelectMode);
        outState.putParcelableArrayList("deleteMediaList", selectedMedia);
        if (creationsRecyclerView.getLayoutManager() != null) {
            //save recycler scroll position
            savedLayoutState = creationsRecyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("rPosition", savedLayoutState);
        }
        CreationsStore.getInstance().setSelectedMedia(selectedMedia);
        CreationsStore.getInstance().setCreations(creationMediaList);
    }

    /**
     * Binds creationMediaList to the grid and turns taps and long presses into selection changes
     * or a preview. It reads and writes the activity's lists and toolbar views directly.
     */
    public class CreationsAdapter extends RecyclerView.Adapter<CreationsAdapter.CreationViewHolder> {
        private int itemWidth;

        CreationsAdapter() {
            computeItemWidth();
        }

        /**
         * Sets the cell width to half the screen width, so a 1080 px wide screen gives 540 px. It
         * then appends one false flag per current item; because it appends rather than clears,
         * selectedFlags must be empty when the adapter is built.
         */
        private void computeItemWidth() {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                itemWidth = metrics.widthPixels;
                itemWidth = (int) (itemWidth / 2.0f);
                for (int i = 0; i < creationMediaList.size(); i++) {
                    selectedFlags.add(Boolean.FALSE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.creation_adapter, parent, false);
            return new CreationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CreationViewHolder holder, int position) {
            try {
                // Each card gets the half-screen width with a height set by its content, centred
                // in its cell.
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.cardView.setLayoutParams(imageParams);
                holder.cardView.setContentDescription("Saved Image " + position);
                Glide.with(ShowCreationsActivity.this)
                        .load(Uri.parse(creationMediaList.get(position).getPath()))
                        .into(holder.thumbnailView);
                // The check icon follows selectedFlags rather than selectedMedia, so a recycled
                // view shows the right state for its new position.
                if (selectedFlags.get(position)) {
                    holder.doneIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.doneIconView.setVisibility(View.GONE);
                }
                // The listeners capture position at bind time. They stay correct only because
                // removals also rebind later rows with notifyItemRangeChanged.
                holder.itemView.setOnClickListener(v -> toggleSelection(position, holder, v));
                holder.itemView.setOnLongClickListener(v -> onItemLongClick(position, holder, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Outside multi-select mode, the tap opens the preview through the ads manager's
         * interstitial call, with openPreview as the callback. Inside the mode, the tapped item is
         * added or removed, and removing the last one leaves the mode.
         */
        private void toggleSelection(int position, CreationViewHolder holder, View v) {
            try {
                if (multiSelectMode) {
                    if (selectedMedia.contains(creationMediaList.get(position))) {
                        selectedMedia.remove(creationMediaList.get(position));
                        selectedFlags.set(position, Boolean.FALSE);
                        holder.doneIconView.setVisibility(View.GONE);
                        if (selectedMedia.size() == 0) {
                            multiSelectMode = false;
                            deleteButton.setVisibility(View.GONE);
                            deleteCountText.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.GONE);
                            creationText.setVisibility(View.VISIBLE);
                            backFrameLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        selectedMedia.add(creationMediaList.get(position));
                        selectedFlags.set(position, Boolean.TRUE);
                        holder.doneIconView.setVisibility(View.VISIBLE);
                    }
                    deleteCountText.setText(String.valueOf(selectedMedia.size()));
                } else {
                    AllGreetingCardsMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openPreview(position), 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * A long press selects or deselects the item whether or not the mode is on, and the first
         * selection turns multi-select on and swaps the toolbar views. Returning true consumes the
         * event, so no click follows.
         */
        private boolean onItemLongClick(int position, CreationViewHolder holder, View v) {
            try {
                if (selectedMedia.contains(creationMediaList.get(position))) {
                    selectedMedia.remove(creationMediaList.get(position));
                    selectedFlags.set(position, Boolean.FALSE);
                    holder.doneIconView.setVisibility(View.GONE);
                    if (selectedMedia.size() == 0) {
                        multiSelectMode = false;
                        deleteButton.setVisibility(View.GONE);
                        deleteCountText.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        creationText.setVisibility(View.VISIBLE);
                        backFrameLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (selectedMedia.size() == 0) {
                        multiSelectMode = true;
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteCountText.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        creationText.setVisibility(View.GONE);
                        backFrameLayout.setVisibility(View.GONE);
                    }
                    selectedMedia.add(creationMediaList.get(position));
                    selectedFlags.set(position, Boolean.TRUE);
                    holder.doneIconView.setVisibility(View.VISIBLE);
                }
                deleteCountText.setText(String.valueOf(selectedMedia.size()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Passes the whole list and the tapped index to MyShareActivity with request code 1234,
         * which onActivityResult handles.
         */
        private void openPreview(int position) {
            try {
                Intent previewIntent = new Intent(ShowCreationsActivity.this, MyShareActivity.class);
                Bundle args = new Bundle();
                args.putParcelableArrayList("media_list", creationMediaList);
                previewIntent.putExtras(args);
                previewIntent.putExtra("imagePosition", position);
                startActivityForResult(previewIntent, 1234);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return creationMediaList.size();
        }

        /**
         * Holds the thumbnail, the check icon shown when the item is selected, and the card whose
         * width onBindViewHolder sets.
         */
        class CreationViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailView, doneIconView;
            CardView cardView;

            CreationViewHolder(View itemView) {
                super(itemView);
                thumbnailView = itemView.findViewById(R.id.creation_imageView);
                cardView = itemView.findViewById(R.id.creations_card_view);
                doneIconView = itemView.findViewById(R.id.done_image_view);
            }
        }
    }
}
