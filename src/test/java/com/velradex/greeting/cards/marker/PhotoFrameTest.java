/*
 * Drives the card editor end to end under Robolectric on a fixed 360x640dp xhdpi screen with
 * native graphics, so measured sizes and drawn pixels are real. Every test starts from open(),
 * which builds the editor with frame family 3 and frame 0 and idles the main looper. Helpers then
 * act as a user would, through menu taps, picker dialogs and touch events, and answer the
 * activities the editor starts through Robolectric's shadow queues. Several helpers poll: they
 * advance the main looper's fake clock in small steps and sleep in real time until an asynchronous
 * result shows. Pixels are compared with near(), and private sticker state is read by reflection.
 */
package com.velradex.greeting.cards.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.velradex.greeting.cards.marker.activities.MyShareActivity;
import com.velradex.greeting.cards.marker.activities.MyTextActivity;
import com.velradex.greeting.cards.marker.activities.PhotoFrame;
import com.velradex.greeting.cards.marker.ext.SatelliteMenu;
import com.velradex.greeting.cards.marker.media.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dialogs.ConfirmDialog;
import overlay.OverlayImageView;
import permissions.PermissionHelper;
import stickers.StickerCanvasView;
import stickers.StickerItem;
import stickers.TextStickerItem;

/**
 * The card editor (activities.PhotoFrame) as FrameSample opens it: frame, photo, stickers, text,
 * frame change, delete, save and the hand-off to the share screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFrameTest {
    /**
     * Solid green fill of the test photo; the saved card is later checked for it inside the photo
     * hole, so it must stay apart from the frame art within near()'s tolerance.
     */
    private static final int PHOTO_COLOR = Color.rgb(0, 200, 0);

    /**
     * Installed before each test, ahead of open(), because the tests insert into, query and read
     * MediaStore Uris through the application's content resolver.
     */
    @Before
    public void installMediaProvider() {
        MediaProvider.install();
    }

    /**
     * Runs only main-looper tasks that fall due within this span of the fake clock; it does not
     * wait in real time, which is why the polling loops also call Thread.sleep.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants only READ_MEDIA_IMAGES, the permission that assertPermissionRequestOnly expects the
     * editor to ask for.
     */
    private static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The love family (3), its first frame, as FrameSample starts it. */
    private static PhotoFrame open() {
        // The 300 ms idle after setup runs the tasks the editor posted while starting, so a test
        // can read views, margins and the menu right away.
        Intent intent = new Intent(app(), PhotoFrame.class).putExtra("frame_type", 3).putExtra("frame_selected", 0);
        PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class, intent).setup().get();
        idle(300);
        return frame;
    }

    /**
     * The generic return lets callers assign straight to MyView, SatelliteMenu and so on; a wrong
     * target type fails with ClassCastException at the assignment.
     */
    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static File photoFile() throws Exception {
        // Writes a 120x90 all-green JPEG at quality 95 into the cache dir, overwriting photo.jpg
        // on each call; JPEG can shift the colour slightly, which near() absorbs.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOR);
        File file = new File(app().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The gallery answers the pick with this photo; waits until the loader has put it in. */
    private static void answerPick(PhotoFrame frame, Uri photo) throws InterruptedException {
        // startActivityForResult is recorded both in the for-result queue and in the plain started
        // queue; this pops the for-result entry and checks it is the gallery pick under request
        // code 2.
        ShadowActivity.IntentForResult pick = shadowOf(frame).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        shadowOf(frame).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // Drops the same pick from the plain queue, so a later getNextStartedActivity, such as the
        // share wait in save(), does not return it.
        shadowOf(frame).getNextStartedActivity();
        MyView photoView = view(frame, R.id.firstimage);
        // The photo view's tag turns to "view1" once the picked image is in; the loop tries up to
        // 200 rounds of 20 ms fake time plus 10 ms real sleep, about 2 s of real time, before the
        // assertion below fails.
        for (int i = 0; i < 200 && !"view1".equals(photoView.getTag()); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertEquals("view1", photoView.getTag());
    }

    private static void loadPhoto(PhotoFrame frame) throws Exception {
        // Storage is granted before the click, so the add button goes straight to the gallery pick
        // that answerPick expects, without a permission request.
        grantStorage();
        view(frame, R.id.btn1).performClick();
        answerPick(frame, Uri.fromFile(photoFile()));
    }

    /** Opens the satellite menu with its main button and taps item id (1 frames .. 5 save). */
    private static void menu(PhotoFrame frame, int id) {
        SatelliteMenu menu = view(frame, R.id.menu);
        // The menu's main button is its last child; clicking it must expand the menu before the
        // item, looked up by its numeric id, is visible and clickable.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertTrue(menu.expanded);
        View item = menu.findViewById(id);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        // Tapping an item collapses the menu; the 200 ms idle then runs the tasks the tap posted,
        // such as showing a dialog.
        assertFalse(menu.expanded);
        idle(200);
    }

    private static void tap(View view, float x, float y) {
        // DOWN and UP at one point 50 ms apart make a tap with no movement; the coordinates are in
        // the view's own space because the events go to it directly.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap draw(View view) {
        // The view must be laid out, as a zero width or height makes createBitmap throw
        // IllegalArgumentException; View.draw renders the view and its children, not the screen
        // around it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean near(int expected, int actual) {
        // Compares red, green and blue, ignoring alpha; each must differ by less than 24. Example:
        // rgb(0,200,0) against rgb(10,180,5) differs by 10, 20 and 5, so true; against
        // rgb(0,170,0) green differs by 30, so false.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    private static int[] margins(PhotoFrame frame) {
        // img1_lay must sit in a RelativeLayout or this cast fails; margins come back as left,
        // top, right, bottom, the order the margin tests index.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view(frame, R.id.img1_lay).getLayoutParams();
        return new int[]{p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin};
    }

    @SuppressWarnings("unchecked")
    private static List<StickerItem> stickers(StickerCanvasView canvas) throws Exception {
        // Reads StickerCanvasView's private stickers field by reflection; renaming that field
        // makes every caller fail with NoSuchFieldException.
        Field field = StickerCanvasView.class.getDeclaredField("stickers");
        field.setAccessible(true);
        return (List<StickerItem>) field.get(canvas);
    }

    private static StickerCanvasView stickerCanvas(PhotoFrame frame) {
        ViewGroup layer = view(frame, R.id.framelayout);
        // Only framelayout's direct children are searched and the first StickerCanvasView wins;
        // with none the test fails with an AssertionError.
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof StickerCanvasView) {
                return (StickerCanvasView) layer.getChildAt(i);
            }
        }
        throw new AssertionError("no sticker layer");
    }

    private static TextStickerProperties text(String words) {
        // Red text makes the sticker findable among drawn pixels, as the red scan in the text test
        // does; size, width and alpha are fixed so results do not rest on the editor's defaults.
        TextStickerProperties properties = new TextStickerProperties();
        properties.setText(words);
        properties.setCustomColor(Color.RED);
        properties.setTextSize(30);
        properties.setWidth(300);
        properties.setAlpha(1f);
        return properties;
    }

    private static void assertPermissionRequestOnly(PhotoFrame frame) {
        // The permission request appears as a started activity with this action; the null check
        // after it proves nothing else, such as the gallery pick, started too.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(frame).getNextStartedActivity().getAction());
        assertNull(shadowOf(frame).getNextStartedActivity());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(frame).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Checks the workspace is measured, the frame art is set and the photo area's margins follow
     * love frame 0's fractions of the workspace size.
     */
    @Test
    public void opensChosenFrameWithPhotoAreaPlacedByItsMargins() {
        PhotoFrame frame = open();
        View workspace = view(frame, R.id.workspace);
        int w = workspace.getMeasuredWidth();
        int h = workspace.getMeasuredHeight();
        assertTrue(w > 0 && h > 0);
        assertNotNull(((ImageView) view(frame, R.id.framebackground)).getDrawable());
        // love frame 0: W/2.7, H/9.5, W/16, H/8
        int[] m = margins(frame);
        // Float divisions are cut by the int casts and integer ones by Java division: a width of
        // 720 gives left (int) 266.67 = 266 and right 720 / 16 = 45.
        assertEquals((int) (w / 2.7f), m[0]);
        assertEquals((int) (h / 9.5f), m[1]);
        assertEquals(w / 16, m[2]);
        assertEquals(h / 8, m[3]);
        assertEquals(View.VISIBLE, view(frame, R.id.btn1).getVisibility());
    }

    /**
     * Walks the add flow: a click without storage access only asks permission, the grant is
     * delivered, a media-store photo is picked, and a later tap on the photo offers to change it.
     */
    @Test
    public void addButtonAsksPermissionThenPicksPhotoAndTapOffersChange() throws Exception {
        PhotoFrame frame = open();
        view(frame, R.id.btn1).performClick();
        // No storage access yet: only the permission request goes out.
        assertPermissionRequestOnly(frame);
        grantStorage();
        // Robolectric does not answer a permission request by itself, so the callback is called
        // directly with PermissionHelper's request code and a grant.
        frame.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The gallery hands back a media-store content Uri.
        ContentResolver resolver = app().getContentResolver();
        // Inserting into EXTERNAL_CONTENT_URI gives a content Uri with a row id; the JPEG bytes
        // are copied into it, so the editor must read through the content resolver, unlike
        // loadPhoto's file Uri.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(picked); InputStream in = new java.io.FileInputStream(photoFile())) {
            in.transferTo(out);
        }
        answerPick(frame, picked);

        MyView photo = view(frame, R.id.firstimage);
        assertEquals("view1", photo.getTag());
        // hasImage, CENTER_CROP, the hidden add button and the hidden progress bar together show
        // the picked image was applied and loading ended.
        assertTrue(photo.hasImage);
        assertEquals(ImageView.ScaleType.CENTER_CROP, photo.getScaleType());
        assertEquals(View.GONE, view(frame, R.id.btn1).getVisibility());
        assertEquals(View.GONE, view(frame, R.id.progress_bar_for_text_view).getVisibility());

        // A tap at the centre of a loaded photo opens a ConfirmDialog; its positive button closes
        // it and starts a new gallery pick with the same request code 2.
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        dialog.findViewById(R.id.confirm_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, shadowOf(frame).getNextStartedActivityForResult().requestCode);
    }

    /**
     * A drag on a loaded photo must move the image and must not be taken as the tap that offers a
     * change.
     */
    @Test
    public void dragOnPhotoPansItWithoutAskingToChange() throws Exception {
        PhotoFrame frame = open();
        loadPhoto(frame);
        MyView photo = view(frame, R.id.firstimage);
        float[] before = new float[9];
        // Matrix values come as a row-major 3x3 array: index 2 is the x translation, index 5 the y
        // translation.
        photo.getImageMatrix().getValues(before);
        long now = SystemClock.uptimeMillis();
        // DOWN at (50, 50), MOVE and UP at (120, 90): a drag of 70 px right and 40 px down, which
        // the translations must gain within half a pixel.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 120, 90, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 120, 90, 0));
        float[] after = new float[9];
        photo.getImageMatrix().getValues(after);
        assertEquals(before[2] + 70, after[2], 0.5f);
        assertEquals(before[5] + 40, after[5], 0.5f);
        // No dialog may be showing; a null latest dialog or a dismissed one both pass.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /** Opens a picker dialog from the menu and taps the item at position; gives the dialog. */
    private static Dialog tapInPicker(PhotoFrame frame, int menuId, int gridId, int itemId, int position) {
        menu(frame, menuId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView grid = dialog.findViewById(gridId);
        // Scrolling and idling make the RecyclerView bind the holder first; for a position not
        // laid out findViewHolderForAdapterPosition returns null and the click would throw
        // NullPointerException.
        grid.scrollToPosition(position);
        idle(200);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(itemId).performClick();
        return dialog;
    }

    /** Taps the sticker at position: the stickers dialog closes at once. */
    private static OverlayImageView addSticker(PhotoFrame frame, int position) {
        // Menu item 2 opens the stickers grid; the dialog must be closed straight after the tap,
        // before any idle.
        assertFalse(tapInPicker(frame, 2, R.id.stickers_recycle, R.id.item_image_view, position).isShowing());
        ViewGroup layer = view(frame, R.id.framelayout);
        idle(100);
        // The new sticker is taken as framelayout's last child, so a view appended after it would
        // be returned instead.
        return (OverlayImageView) layer.getChildAt(layer.getChildCount() - 1);
    }

    /** Taps the frame at position: it bounces, then the frames dialog closes. */
    private static void pickFrame(PhotoFrame frame, int position) {
        Dialog dialog = tapInPicker(frame, 1, R.id.recycler_view_backgrounds, R.id.creations, position);
        // Unlike the stickers grid, the frames dialog is still open right after the tap; the loop
        // then idles up to 50 x 100 ms of fake time for it to close.
        assertTrue(dialog.isShowing());
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            idle(100);
        }
        assertFalse(dialog.isShowing());
    }

    /** Opens the text screen from the menu and answers it with the properties; gives the sticker layer. */
    private static StickerCanvasView addText(PhotoFrame frame, TextStickerProperties properties) {
        menu(frame, 3);
        ShadowActivity.IntentForResult open = shadowOf(frame).getNextStartedActivityForResult();
        // Menu item 3 must start MyTextActivity for result under request code 3456; the test
        // answers that request as the text screen would, with the given properties.
        assertEquals(MyTextActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(3456, open.requestCode);
        shadowOf(frame).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("TextStickerProperties", properties));
        // Drops the text screen's start from the plain queue, as in answerPick.
        shadowOf(frame).getNextStartedActivity();
        return stickerCanvas(frame);
    }

    /**
     * Checks that grid position 20 adds its own art, that a touch outside the new sticker is not
     * taken, and that the corner handle removes the sticker from the layer.
     */
    @Test
    public void stickerGridAddsTheTappedStickerAndItsHandleDeletesIt() throws Exception {
        PhotoFrame frame = open();
        // Position 20 must show the art of sticker_21; sticker_12 is a control, so a wrong
        // position mapping or a blank draw is caught.
        OverlayImageView overlay = addSticker(frame, 20);
        ViewGroup layer = view(frame, R.id.framelayout);
        Bitmap shown = draw(overlay);
        int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        BitmapFactory.Options raw = new BitmapFactory.Options();
        // inScaled = false decodes the drawable at its stored pixel size, so (48, 48) addresses
        // the art itself and not a density-scaled copy.
        raw.inScaled = false;
        Bitmap art21 = BitmapFactory.decodeResource(frame.getResources(), R.drawable.sticker_21, raw);
        Bitmap art12 = BitmapFactory.decodeResource(frame.getResources(), R.drawable.sticker_12, raw);
        assertTrue(near(art21.getPixel(48, 48), center));
        assertFalse(near(art12.getPixel(48, 48), center));

        // The new sticker, centred at a third of the layer's width, is in edit: a touch beside it
        // falls through, its top-left handle deletes it.
        float side = layer.getWidth() / 3f;
        // Worked example: a layer 720 px wide and 900 high gives side 240, left 240 and top 330,
        // the sticker's top-left corner.
        float left = (layer.getWidth() - side) / 2f;
        float top = (layer.getHeight() - side) / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN at (5, 5), outside the sticker, returns false, so the event is left for views
        // below.
        assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        overlay.setInEdit(true);
        tap(overlay, left, top);
        // The delete handle removes the overlay from framelayout, so its index is -1.
        assertEquals(-1, layer.indexOfChild(overlay));
    }

    /**
     * A text result adds one sticker drawn in red on the card; an edit through its handle returns
     * changed properties that replace that sticker.
     */
    @Test
    public void textButtonAddsTextStickerAndEditReplacesIt() throws Exception {
        PhotoFrame frame = open();
        StickerCanvasView canvas = addText(frame, text("Hello"));
        // The properties' text survives the round trip into the sticker.
        assertEquals(1, stickers(canvas).size());
        TextStickerItem first = (TextStickerItem) stickers(canvas).get(0);
        assertEquals("Hello", first.getProperties().getText());
        Bitmap card = draw(view(frame, R.id.capture_layoyt));
        boolean red = false;
        // Scans only the card's middle row, left to right, stopping at the first near-red pixel.
        for (int x = 0; x < card.getWidth() && !red; x++) {
            red = near(Color.RED, card.getPixel(x, card.getHeight() / 2));
        }
        assertTrue("the text is drawn in its colour", red);

        // Touch selects the sticker; its bottom-left handle asks the editor to edit it.
        tap(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        // corners() gives four x, y pairs; the tap at c[6], c[7] hits the handle there and starts
        // the editor for an edit.
        float[] c = corners(first);
        tap(canvas, c[6], c[7]);
        ShadowActivity.IntentForResult edit = shadowOf(frame).getNextStartedActivityForResult();
        // The edit request carries isFromEdit and the sticker's current properties, which the test
        // changes and sends back marked as edited.
        assertTrue(edit.intent.getBooleanExtra("isFromEdit", false));
        TextStickerProperties edited = (TextStickerProperties) edit.intent.getSerializableExtra("TextStickerProperties");
        assertEquals("Hello", edited.getText());
        edited.setText("Bye");
        edited.setEdited(true);
        shadowOf(frame).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("TextStickerProperties", edited));
        // Still one sticker: an edited result replaces the old one instead of adding another.
        assertEquals(1, stickers(canvas).size());
        assertEquals("Bye", ((TextStickerItem) stickers(canvas).get(0)).getProperties().getText());
    }

    private static float[] corners(StickerItem sticker) throws Exception {
        // Calls StickerItem's private corners() by reflection; the tests use its values directly
        // as points in the sticker layer.
        Method corners = StickerItem.class.getDeclaredMethod("corners");
        corners.setAccessible(true);
        return (float[]) corners.invoke(sticker);
    }

    /** A touch given to the window at the point (x, y) of the sticker layer. */
    private static void touch(StickerCanvasView canvas, int action, float x, float y) {
        // getLocationInWindow gives the layer's offset in the window; adding it turns a layer
        // point into window coordinates, and dispatching from the root lets parents and siblings
        // see the event as a real touch would reach them.
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        canvas.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    /**
     * With a small sticker the handles lie close together; the test checks that the handle under
     * the finger is the one that acts.
     */
    @Test
    public void smallTextStickersHandleUnderTheFingerActs() throws Exception {
        PhotoFrame frame = open();
        TextStickerProperties small = text("Joy to all");
        small.setTextSize(10);
        StickerCanvasView canvas = addText(frame, small);
        StickerItem sticker = stickers(canvas).get(0);
        float[] c = corners(sticker);
        // The midpoint of corners c[0], c[1] and c[4], c[5] is the sticker's centre; a tap there
        // selects it before its handles are used.
        touch(canvas, MotionEvent.ACTION_DOWN, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2);
        touch(canvas, MotionEvent.ACTION_UP, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2);

        // The edit handle's centre lies within the delete handle's reach.
        touch(canvas, MotionEvent.ACTION_DOWN, c[6], c[7]);
        touch(canvas, MotionEvent.ACTION_UP, c[6], c[7]);
        // An edit request went out and the count is still 1, so the edit handle acted and the
        // sticker was not deleted.
        assertTrue(shadowOf(frame).getNextStartedActivityForResult().intent.getBooleanExtra("isFromEdit", false));
        assertEquals(1, stickers(canvas).size());

        // So does the zoom handle's within the flip handle's: a drag outward grows it, unmirrored.
        float width = c[2] - c[0];
        // Width is taken along the top edge, c[2] - c[0], before the drag of 40 px right and down
        // from the bottom-right handle and again after it.
        touch(canvas, MotionEvent.ACTION_DOWN, c[4], c[5]);
        touch(canvas, MotionEvent.ACTION_MOVE, c[4] + 40, c[5] + 40);
        touch(canvas, MotionEvent.ACTION_UP, c[4] + 40, c[5] + 40);
        c = corners(sticker);
        assertTrue(c[2] - c[0] > width);
    }

    /**
     * Picking position 1 in the frames dialog must move the photo area to love frame 1's margins,
     * measured from the same workspace.
     */
    @Test
    public void framesDialogAppliesTappedFrameAndItsMargins() {
        PhotoFrame frame = open();
        int w = view(frame, R.id.workspace).getMeasuredWidth();
        int h = view(frame, R.id.workspace).getMeasuredHeight();
        pickFrame(frame, 1);
        // love frame 1: W/12, H/6.1, W/2.8, H/9
        int[] m = margins(frame);
        // With w = 720: left 720 / 12 = 60 and right (int) (720 / 2.8f) = 257; the top uses double
        // division, the right float division.
        assertEquals(w / 12, m[0]);
        assertEquals((int) (h / 6.1d), m[1]);
        assertEquals((int) (w / 2.8f), m[2]);
        assertEquals(h / 9, m[3]);
    }

    /**
     * After the photo is deleted the add button returns, and a save must leave it out of the
     * stored card.
     */
    @Test
    public void deletePhotoBringsAddButtonBackAndKeepsItOutOfTheSavedCard() throws Exception {
        PhotoFrame frame = open();
        loadPhoto(frame);
        // Menu item 4 deletes the photo; the visible add button, the null tag and hasImage false
        // show the photo view is back to empty.
        menu(frame, 4);
        MyView photo = view(frame, R.id.firstimage);
        assertEquals(View.VISIBLE, view(frame, R.id.btn1).getVisibility());
        assertNull(photo.getTag());
        assertFalse(photo.hasImage);

        Uri saved = save(frame, () -> view(frame, R.id.save_frame_layout).performClick());
        Bitmap card = decode(saved);
        View hole = view(frame, R.id.img1_lay);
        View button = view(frame, R.id.btn1);
        // The button's left and top are relative to img1_lay, so the hole's offset is added to get
        // the point in capture_layoyt; this holds while the hole is its direct child.
        int x = hole.getLeft() + button.getLeft() + button.getWidth() / 2;
        int y = hole.getTop() + button.getTop() + button.getHeight() / 2;
        Bitmap screen = draw(view(frame, R.id.capture_layoyt));
        // The pixel under the add button differs between screen and saved card, while the button
        // is visible again after the save.
        assertFalse("the add button is not saved", near(screen.getPixel(x, y), card.getPixel(x, y)));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** Starts a save, waits for the share screen and returns the card it was handed. */
    private static Uri save(PhotoFrame frame, Runnable start) throws InterruptedException {
        // The Runnable lets callers start the save either by the save button or by a permission
        // grant.
        start.run();
        Intent share = null;
        // Polls up to 200 rounds, 4 s of fake time and about 2 s real, for the next plain started
        // activity; the first one found must be the share screen.
        for (int i = 0; i < 200 && share == null; i++) {
            idle(20);
            Thread.sleep(10);
            share = shadowOf(frame).getNextStartedActivity();
        }
        assertNotNull("share screen opened", share);
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        ArrayList<Media> list = share.getParcelableArrayListExtra("media_list");
        assertEquals(1, list.size());
        assertEquals(0, share.getIntExtra("imagePosition", -1));
        // The share list holds exactly one card at position 0; its path string is parsed as the
        // saved card's Uri.
        return Uri.parse(list.get(0).getPath());
    }

    private static Bitmap decode(Uri uri) throws Exception {
        // Opening through the content resolver serves the media-store content Uri save() returns;
        // decodeStream gives null for bytes that are not an image.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Builds a full card, photo, sticker, text and a changed frame, then checks the saved file's
     * album row, width, photo colour and frame colour.
     */
    @Test
    public void cardWithPhotoStickerTextAndChangedFrameIsSavedInAlbumAndShared() throws Exception {
        PhotoFrame frame = open();
        loadPhoto(frame);
        // Sticker 0 and a text sticker join the photo, then frame 6 replaces frame 0, so the saved
        // card holds every layer.
        addSticker(frame, 0);
        assertEquals(1, stickers(addText(frame, text("Hi"))).size());
        pickFrame(frame, 6);
        Uri saved = save(frame, () -> view(frame, R.id.save_frame_layout).performClick());

        // Listed in the album, as the creations screen asks for it.
        try (Cursor cursor = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[]{"All Greeting Card Maker"}, null)) {
            // The first row of the album bucket must be the saved card: same id as the saved Uri,
            // display name all digits plus .jpg.
            assertTrue(cursor.moveToFirst());
            assertEquals(ContentUris.parseId(saved), cursor.getLong(0));
            assertTrue(cursor.getString(1).matches("\\d+\\.jpg"));
        }
        Bitmap card = decode(saved);
        View capture = view(frame, R.id.capture_layoyt);
        // The card has capture_layoyt's width, so it is saved at its size on screen.
        assertEquals(capture.getWidth(), card.getWidth());
        // The photo fills the hole (right of the centred stickers); love frame 6's colour shows left of it.
        View hole = view(frame, R.id.img1_lay);
        // Samples three quarters across the hole and halfway down: a hole 400 px wide at left 240
        // is sampled at x = 240 + 300 = 540.
        assertTrue(near(PHOTO_COLOR, card.getPixel(hole.getLeft() + hole.getWidth() * 3 / 4, hole.getTop() + hole.getHeight() / 2)));
        BitmapFactory.Options raw = new BitmapFactory.Options();
        raw.inScaled = false;
        // framesType3[6] is love frame 6's drawable; the art and the card are sampled at the same
        // fractions of their size, an eighth across and halfway down, as the two sizes need not
        // match.
        Bitmap art = BitmapFactory.decodeResource(frame.getResources(), CardCategories.framesType3[6], raw);
        int frameColor = art.getPixel(art.getWidth() / 8, art.getHeight() / 2);
        assertTrue(near(frameColor, card.getPixel(card.getWidth() / 8, card.getHeight() / 2)));
    }

    /**
     * The save item must first ask for storage and save only after the grant arrives.
     */
    @Test
    public void menuSaveAsksPermissionFirstThenSavesOnGrant() throws Exception {
        PhotoFrame frame = open();
        // Menu item 5 without storage access only asks permission; the grant's callback, run
        // inside save()'s Runnable, must lead to the share screen.
        menu(frame, 5);
        assertPermissionRequestOnly(frame);
        grantStorage();
        save(frame, () -> frame.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /**
     * With the menu open, the first back press only closes it; the second finishes the editor.
     */
    @Test
    public void backClosesOpenMenuBeforeLeaving() {
        PhotoFrame frame = open();
        SatelliteMenu menu = view(frame, R.id.menu);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        frame.onBackPressed();
        assertFalse(menu.expanded);
        assertFalse(frame.isFinishing());
        frame.onBackPressed();
        assertTrue(frame.isFinishing());
    }
}
