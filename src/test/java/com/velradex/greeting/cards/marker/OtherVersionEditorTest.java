/*
 * Robolectric tests that drive the card editor (PhotoFrame) and the text editor (MyTextActivity)
 * through clicks, touch events and activity results. They run on a fixed 360×640dp xhdpi screen
 * with native graphics, so the saved card bitmaps hold real pixels. The helpers either advance the
 * paused main looper by a set time or poll with a real-time deadline while background loading and
 * saving run. Saved images are then checked by counting sampled pixels within a per-channel
 * tolerance. The text editor is built separately from the request intent the card editor starts,
 * and its result intent is handed back with receiveResult, so the card goes from photo pick
 * through sticker, text, save, share and delete.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velradex.greeting.cards.marker.activity.MyShareActivity;
import com.velradex.greeting.cards.marker.activity.MyTextActivity;
import com.velradex.greeting.cards.marker.activity.PhotoFrame;
import com.velradex.greeting.cards.marker.ext.SatelliteMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import overlay.OverlayImageView;

/**
 * The other version's card editor (activity.PhotoFrame) and text editor (activity.MyTextActivity),
 * started as activity.FrameSample and activity.PhotoFrame start them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionEditorTest {
    /**
     * Solid colour the test photo is filled with, so the photo's area can be found again by
     * counting pixels in the saved card.
     */
    private static final int PHOTO_COLOR = Color.rgb(0, 200, 0);
    // The colour bar (max 100) between cyan and blue.
    private static final int TEXT_PROGRESS = 71;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due in that
     * span, without any real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Background work (the image loader, the save) ends on the main looper; a cold loader is slow. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 120_000_000_000 ns, that is 120 s. Each round advances the looper clock
        // 20 ms and also sleeps 20 ms of real time, so work on other threads can finish and the
        // results it posts can run. When the deadline passes the method just returns, and the
        // caller's own assertion reports the failure.
        long deadline = System.nanoTime() + 120_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            idle(20);
            Thread.sleep(20);
        }
    }

    /**
     * Alpha is ignored, and each RGB channel may differ by up to 23 to absorb JPEG loss and
     * blending. For example, expected (0,200,0) against decoded (10,190,5) gives differences 10,
     * 10 and 5, so the colours match.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    /**
     * Samples every second column and every second row, which is about a quarter of the pixels, so
     * the callers' thresholds count samples. A 100×100 bitmap yields 50×50 = 2500 samples.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (near(color, bitmap.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * setup() takes the activity through create, start and resume before the wait described below.
     */
    private static MyTextActivity openText(Intent intent) {
        MyTextActivity text = Robolectric.buildActivity(MyTextActivity.class, intent).setup().get();
        // An edit is restored after 300 ms, its progress bars fade 400 ms later.
        idle(800);
        return text;
    }

    /**
     * Finishes the text editor with RESULT_OK and returns the properties it sends back. A caller
     * that expects a cancel (an unchanged edit) checks the result itself instead of using this.
     */
    private static TextStickerProperties done(MyTextActivity text) {
        text.findViewById(R.id.done).performClick();
        idle(400);
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        return (TextStickerProperties) shadowOf(text).getResultIntent().getSerializableExtra("TextStickerProperties");
    }

    /**
     * The menu's last child is clicked first to open it, then the item with the given id is
     * clicked. In these tests 1 opens the frames dialog, 2 the sticker grid, 3 the text editor and
     * 4 delete.
     */
    private static void menu(PhotoFrame frame, int id) {
        SatelliteMenu menu = frame.findViewById(R.id.menu);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        menu.findViewById(id).performClick();
        idle(200);
    }

    @Test
    public void cardWithPhotoStickerAndTextIsSavedAndOpensShare() throws Exception {
        // Frame type 1 at index 0 matches CardCategories.framesType1[0], whose art is compared
        // with the saved card further down.
        Intent start = new Intent(app(), PhotoFrame.class).putExtra("frame_type", 1).putExtra("frame_selected", 0);
        PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class, start).setup().get();
        idle(300);

        // Pick a photo: storage access is there, the gallery hands back a file.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With the permission already granted, the pick button goes straight to an ACTION_PICK
        // request for a result.
        frame.findViewById(R.id.btn1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(frame).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 120×90 photo in one colour, written as a JPEG at quality 95 so its colour stays within
        // near()'s tolerance.
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOR);
        File file = new File(app().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The file's URI comes back as the picker's data, as a gallery would return it.
        shadowOf(frame).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        MyView photoView = frame.findViewById(R.id.firstimage);
        // The photo view is tagged "view1" once the image is in. Loading runs off the main thread,
        // so the test polls for the tag.
        waitFor(() -> "view1".equals(photoView.getTag()));
        // Repeats the check in case waitFor ran out of time.
        assertEquals("view1", photoView.getTag());
        assertEquals(View.GONE, frame.findViewById(R.id.btn1).getVisibility());
        // A tap on the photo asks to change it; Change opens the gallery again.
        long now = SystemClock.uptimeMillis();
        // A DOWN at (40,40) followed by an UP 50 ms later makes a tap.
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 40, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick();
        // Choosing Change starts another pick request.
        assertEquals(Intent.ACTION_PICK, shadowOf(frame).getNextStartedActivityForResult().intent.getAction());

        // A sticker from the sticker grid.
        menu(frame, 2);
        Dialog stickers = ShadowDialog.getLatestDialog();
        RecyclerView grid = stickers.findViewById(R.id.stickers_recycle);
        // Lets the grid lay out its rows so that a holder exists at position 0.
        idle(100);
        // Picking a sticker closes the dialog and adds the sticker as the last child of
        // framelayout, which is why the next line takes the last child.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_image_view).performClick();
        assertFalse(stickers.isShowing());
        ViewGroup layer = frame.findViewById(R.id.framelayout);
        OverlayImageView sticker = (OverlayImageView) layer.getChildAt(layer.getChildCount() - 1);

        // A text from the text editor, in one colour.
        menu(frame, 3);
        // The card editor starts the text editor for a result; the code checked is the one the
        // card editor uses.
        ShadowActivity.IntentForResult textRequest = shadowOf(frame).getNextStartedActivityForResult();
        assertEquals(3456, textRequest.requestCode);
        // The text editor is built from the very intent the card editor started.
        MyTextActivity text = openText(textRequest.intent);
        ((EditText) text.findViewById(R.id.et_text)).setText("Hello");
        ((SeekBar) text.findViewById(R.id.text_color_seekbar)).setProgress(TEXT_PROGRESS);
        ((SeekBar) text.findViewById(R.id.text_size)).setProgress(40);
        // Lets the preview take the new text, colour and size.
        idle(100);
        TextView preview = text.findViewById(R.id.tv_preview);
        // Measured before done(), because done() finishes the activity.
        int previewInk = TextEditorTest.inkHeight(preview, preview.getCurrentTextColor());
        TextStickerProperties properties = done(text);
        int textColor = properties.getTextColor();
        // Feeding the editor's result intent back to the card editor is what places the text on
        // the card.
        shadowOf(frame).receiveResult(textRequest.intent, Activity.RESULT_OK, shadowOf(text).getResultIntent());
        // The card shows it on one line at the preview's size.
        assertTrue(previewInk > 0);
        // Tolerance is a quarter of the preview height: a 40 px preview accepts 30 to 50 px on the
        // card.
        assertEquals(previewInk, TextEditorTest.inkHeight(frame.findViewById(R.id.capture_layoyt), textColor), previewInk / 4f);

        // Drains the picker and text editor starts, so the next started activity seen can only
        // come from the save.
        while (shadowOf(frame).getNextStartedActivity() != null) {
            // the picker and the text editor
        }
        frame.findViewById(R.id.save_frame_layout).performClick();
        // A one-element array lets the lambda keep the intent it polls, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(frame).getNextStartedActivity()) != null);
        Intent share = started[0];
        assertNotNull("share screen opened", share);
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("share_path");
        // In the folder the creations screen lists.
        assertEquals(new File(Environment.getExternalStorageDirectory(), CardCategories.FOLDER_NAME), new File(path).getParentFile());
        assertTrue(path.endsWith(".jpg"));
        // The media scanner is asked to index it by its file.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(scan -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(scan.getAction())
                && Uri.fromFile(new File(path)).equals(scan.getData())));
        // The shared list holds the saved path as its first entry.
        assertEquals(path, ((ArrayList<?>) share.getSerializableExtra("share_path_list")).get(0));

        Bitmap card = BitmapFactory.decodeFile(path);
        View capture = frame.findViewById(R.id.capture_layoyt);
        // The card is saved at the width of the capture view.
        assertEquals(capture.getWidth(), card.getWidth());
        BitmapFactory.Options raw = new BitmapFactory.Options();
        // With inScaled off the art is read at its stored size, not scaled for density, so the
        // fractional point (1/8 width, 1/2 height) lands on the same relative spot as in the card.
        raw.inScaled = false;
        Bitmap art = BitmapFactory.decodeResource(frame.getResources(), CardCategories.framesType1[0], raw);
        assertTrue("frame", near(art.getPixel(art.getWidth() / 8, art.getHeight() / 2), card.getPixel(card.getWidth() / 8, card.getHeight() / 2)));
        // More than 500 sampled pixels must match the photo colour, and more than 30 the text
        // colour.
        assertTrue("photo", count(card, PHOTO_COLOR) > 500);
        assertTrue("text", count(card, textColor) > 30);

        // A single saved path gives one page in the flipper.
        MyShareActivity shown = Robolectric.buildActivity(MyShareActivity.class, share).setup().get();
        assertFalse(shown.isFinishing());
        assertEquals(1, ((ViewGroup) shown.findViewById(R.id.viewFlipper)).getChildCount());

        // The menu's delete takes the photo out and shows the pick button again, but not in a card
        // saved then. The sticker over the button goes first: a tap selects it, its top-left handle deletes it.
        menu(frame, 4);
        View button = frame.findViewById(R.id.btn1);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Delete leaves the photo view's drawable without a bitmap.
        assertNull(((BitmapDrawable) photoView.getDrawable()).getBitmap());
        // The first DOWN, at the layer centre, selects the sticker. The second DOWN hits the
        // top-left corner of a centred square one third of the layer wide. For a 720×960 layer,
        // side is 240 and the second touch is at (240, 360).
        float side = layer.getWidth() / 3f;
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, layer.getWidth() / 2f, layer.getHeight() / 2f, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (layer.getWidth() - side) / 2f, (layer.getHeight() - side) / 2f, 0));
        // indexOfChild gives -1 once the handle has removed the sticker from the layer.
        assertEquals(-1, layer.indexOfChild(sticker));
        // started[0] is reused to catch the share screen this second save opens.
        frame.findViewById(R.id.save_frame_layout).performClick();
        waitFor(() -> (started[0] = shadowOf(frame).getNextStartedActivity()) != null);
        Bitmap empty = BitmapFactory.decodeFile(started[0].getStringExtra("share_path"));
        View hole = frame.findViewById(R.id.img1_lay);
        // The button's centre, offset by its parent's position inside the capture view.
        int x = hole.getLeft() + button.getLeft() + button.getWidth() / 2;
        int y = hole.getTop() + button.getTop() + button.getHeight() / 2;
        Bitmap screen = Bitmap.createBitmap(capture.getWidth(), capture.getHeight(), Bitmap.Config.ARGB_8888);
        // The live capture view still shows the pick button; the saved file must differ from it at
        // that point, so the button was left out of the saved image.
        capture.draw(new Canvas(screen));
        assertFalse("the add button is not saved", near(screen.getPixel(x, y), empty.getPixel(x, y)));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void framesMenuMovesThePhotoAreaAndBackClosesTheMenuFirst() {
        Intent start = new Intent(app(), PhotoFrame.class).putExtra("frame_type", 1).putExtra("frame_selected", 0);
        PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class, start).setup().get();
        idle(300);
        // Taken after setup, so the workspace has already been measured.
        int width = frame.findViewById(R.id.workspace).getMeasuredWidth();
        View photoArea = frame.findViewById(R.id.img1_lay);
        // The margin is derived from the width: 720 px / 3.8 = 189.47, cut to 189.
        assertEquals((int) (width / 3.8d), ((ViewGroup.MarginLayoutParams) photoArea.getLayoutParams()).leftMargin);

        menu(frame, 1);
        Dialog frames = ShadowDialog.getLatestDialog();
        idle(200);
        RecyclerView grid = frames.findViewById(R.id.recycler_view_backgrounds);
        // Picks the frame at grid position 2.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.creations).performClick();
        // Waits in 100 ms steps, at most 50 of them (5 s), for the dialog to close.
        for (int i = 0; i < 50 && frames.isShowing(); i++) {
            idle(100);
        }
        assertFalse(frames.isShowing());
        // Frame 2 of the set has its own opening.
        assertEquals((int) (width / 2.6d), ((ViewGroup.MarginLayoutParams) photoArea.getLayoutParams()).leftMargin);

        SatelliteMenu menu = frame.findViewById(R.id.menu);
        // Opens the menu so that the first back press has something to close.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        frame.onBackPressed();
        assertFalse(menu.expanded);
        assertFalse(frame.isFinishing());
        // With the menu closed, a second back press finishes the editor.
        frame.onBackPressed();
        assertTrue(frame.isFinishing());
    }

    @Test
    public void blankTextOnlyToastsAndDoneReturnsTheProperties() {
        // textClick false opens the editor for a new text rather than an edit.
        MyTextActivity text = openText(new Intent(app(), MyTextActivity.class).putExtra("textClick", false));
        EditText input = text.findViewById(R.id.et_text);
        // Text made only of spaces counts as empty.
        input.setText("   ");
        text.findViewById(R.id.done).performClick();
        idle(400);
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        assertFalse(text.isFinishing());

        input.setText("Hi there");
        ((SeekBar) text.findViewById(R.id.text_color_seekbar)).setProgress(TEXT_PROGRESS);
        TextStickerProperties properties = done(text);
        assertEquals("Hi there", properties.getText());
        assertFalse(properties.isFromEdit());
        assertFalse(properties.isMultiColor());
        // Progress 71 yields a colour within near()'s tolerance of pure blue.
        assertTrue(near(Color.BLUE, properties.getTextColor()));
        assertEquals(TEXT_PROGRESS, properties.getTextColorProgress());
        // The size bar's default 81 stands for 50 sp.
        assertEquals(50, properties.getTextSize());
        // The text's measured width is sent along and must be positive.
        assertTrue(properties.getTextWidth() > 0);

        // An edit of a 10 sp sticker keeps its size.
        properties.setTextSize(10);
        // The returned properties are reopened as an edit, with isFromEdit set.
        MyTextActivity edit = openText(new Intent(app(), MyTextActivity.class).putExtra("TextStickerProperties", properties).putExtra("isFromEdit", true));
        ((EditText) edit.findViewById(R.id.et_text)).setText("Hi there ok");
        // Only the text changed, so the 10 sp size is returned as it was.
        assertEquals(10, done(edit).getTextSize());
    }

    @Test
    public void editModeRestoresStickerUnchangedDoneReturnsNothingFontAndMultiColour() {
        TextStickerProperties saved = new TextStickerProperties();
        saved.setText("Hey");
        saved.setTextSize(30);
        saved.setFontIndex(3);
        // Progress 71 on the colour bar, the same as in the other tests.
        saved.setTextColorProgress(TEXT_PROGRESS);
        Intent edit = new Intent(app(), MyTextActivity.class).putExtra("TextStickerProperties", saved).putExtra("isFromEdit", true);

        MyTextActivity text = openText(edit);
        assertEquals("Hey", ((EditText) text.findViewById(R.id.et_text)).getText().toString());
        TextView preview = text.findViewById(R.id.tv_preview);
        assertEquals("Hey", preview.getText().toString());
        assertTrue(near(Color.BLUE, preview.getCurrentTextColor()));
        // A 30 sp sticker brings the size bar to 40, the same progress the first test sets by
        // hand.
        assertEquals(40, ((SeekBar) text.findViewById(R.id.text_size)).getProgress());
        // By the end of openText's wait, the restore is done and its progress bar is hidden.
        assertEquals(View.GONE, text.findViewById(R.id.progress_bar_for_edit_text).getVisibility());
        // Nothing differs from the saved sticker, so done cancels with no properties instead of
        // returning them.
        text.findViewById(R.id.done).performClick();
        idle(400);
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());

        // Another font alone is a change, and comes back marked as an edit.
        MyTextActivity again = openText(edit);
        RecyclerView fonts = again.findViewById(R.id.font_recycler_view);
        // The font list is measured and laid out at 720×1280, so a holder exists at position 1.
        fonts.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        fonts.layout(0, 0, 720, 1280);
        // The font at position 1 comes back as fontIndex 1.
        fonts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.font_touch).performClick();
        TextStickerProperties changed = done(again);
        assertTrue(changed.isFromEdit());
        assertEquals("Hey", changed.getText());
        assertEquals(30, changed.getTextSize());
        assertEquals(1, changed.getFontIndex());

        // Multi-colour gives each character its own colour.
        MyTextActivity multi = openText(new Intent(app(), MyTextActivity.class).putExtra("textClick", false));
        ((EditText) multi.findViewById(R.id.et_text)).setText("abc");
        multi.findViewById(R.id.multi_color).performClick();
        TextStickerProperties coloured = done(multi);
        assertTrue(coloured.isMultiColor());
        // "abc" gives one colour per character, three in all.
        assertEquals(3, coloured.getCharColors().size());
    }
}
