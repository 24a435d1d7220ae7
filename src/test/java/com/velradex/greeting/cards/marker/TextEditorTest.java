/*
 * Tests the text editor by building it with the extras PhotoFrame sends, typing, moving seek bars,
 * switching tabs and picking fonts, then pressing done and reading the result intent. Most tests
 * stay inside the editor and treat the preview TextView's spans, colour, size and shadow as what
 * the result will carry. One test makes a full round trip: the card starts the editor, the
 * editor's result goes back to the card, and the card's stickers are read by reflection. inkHeight
 * compares the drawn height of text between preview and card.
 */
package com.velradex.greeting.cards.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velradex.greeting.cards.marker.activities.MyTextActivity;
import com.velradex.greeting.cards.marker.activities.PhotoFrame;
import com.velradex.greeting.cards.marker.ext.SatelliteMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stickers.StickerCanvasView;
import stickers.StickerItem;
import stickers.TextStickerItem;

/**
 * The text editor (activities.MyTextActivity) as PhotoFrame opens it: new text and editing a
 * sticker's properties, and the sticker that its result puts on the card.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

    /**
     * Advances only the main looper's fake clock; the waits after opening, tab switches and done
     * run the tasks those steps posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opened as PhotoFrame.openAddTextActivity does. */
    private static MyTextActivity newText() {
        // textClick false opens the screen for fresh text; its 100 ms wait is shorter than
        // edit()'s.
        Intent intent = new Intent().putExtra("textClick", false);
        MyTextActivity activity = Robolectric.buildActivity(MyTextActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Opened as PhotoFrame.onEditTextSticker does. */
    private static MyTextActivity edit(TextStickerProperties properties) {
        // The properties travel as a Serializable extra with isFromEdit set; the 800 ms wait lets
        // the screen restore them, after which one test checks the progress bar is gone.
        Intent intent = new Intent().putExtra("TextStickerProperties", properties).putExtra("isFromEdit", true);
        MyTextActivity activity = Robolectric.buildActivity(MyTextActivity.class, intent).setup().get();
        idle(800);
        return activity;
    }

    /**
     * EditText.setText fires the text watchers as typing would, so the preview updates without key
     * events.
     */
    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_text)).setText(text);
    }

    private static TextView preview(Activity activity) {
        return activity.findViewById(R.id.tv_preview);
    }

    private static SeekBar bar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The 600 ms wait lets the tab's panel show before its visibility is checked.
     */
    private static void tab(Activity activity, int frameId) {
        activity.findViewById(frameId).performClick();
        idle(600);
    }

    /**
     * Gives null for a position the font list has not laid out; callers open the font tab first.
     */
    private static RecyclerView.ViewHolder font(Activity activity, int position) {
        RecyclerView fonts = activity.findViewById(R.id.font_recycler_view);
        return fonts.findViewHolderForAdapterPosition(position);
    }

    /**
     * getCreatedFromResId is Robolectric's record of the resource a drawable came from; the chosen
     * font shows ic_radiobutton1 and the others ic_radiobutton.
     */
    private static int markOf(RecyclerView.ViewHolder holder) {
        return shadowOf(((ImageView) holder.itemView.findViewById(R.id.font_seletd_img_view)).getDrawable()).getCreatedFromResId();
    }

    private static ForegroundColorSpan[] spans(TextView view) {
        CharSequence text = view.getText();
        // Text that is not Spanned counts as no colour spans, so single-colour text gives an empty
        // array.
        return text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)
                : new ForegroundColorSpan[0];
    }

    private static void done(Activity activity) {
        activity.findViewById(R.id.done).performClick();
        idle(400);
    }

    private static TextStickerProperties result(Activity activity) {
        // The screen must have finished with RESULT_OK before the properties are read from its
        // result intent.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (TextStickerProperties) shadowOf(activity).getResultIntent().getSerializableExtra("TextStickerProperties");
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void typingShowsLivePreviewInOneRandomColourPerLetter() {
        MyTextActivity activity = newText();
        type(activity, "Hey");

        assertEquals("Hey", preview(activity).getText().toString());
        ForegroundColorSpan[] spans = spans(preview(activity));
        // Three letters give three colour spans, one per letter, each fully opaque.
        assertEquals(3, spans.length);
        for (ForegroundColorSpan span : spans) {
            assertEquals(0xFF, Color.alpha(span.getForegroundColor()));
        }
        // the default size: progress 81 gives 50 sp
        assertEquals(81, bar(activity, R.id.text_size).getProgress());
        // getTextSize is in pixels; dividing by scaledDensity gives sp. Across these tests size
        // progress 0, 40 and 81 give 10, 30 and 50 sp.
        assertEquals(50f, preview(activity).getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void eachTabRevealsItsPanelAndHidesTheOtherTwo() {
        MyTextActivity activity = newText();
        // The colour panel is the one open when the screen starts.
        assertTrue(visible(activity, R.id.color_layout));

        tab(activity, R.id.size_frame);
        assertTrue(visible(activity, R.id.text_size_layout));
        assertFalse(visible(activity, R.id.color_layout));
        assertFalse(visible(activity, R.id.text_font_layout));

        tab(activity, R.id.font_frame);
        assertTrue(visible(activity, R.id.text_font_layout));
        assertFalse(visible(activity, R.id.color_layout));
        assertFalse(visible(activity, R.id.text_size_layout));
        assertEquals(20, ((RecyclerView) activity.findViewById(R.id.font_recycler_view)).getAdapter().getItemCount());

        tab(activity, R.id.color_frame);
        assertTrue(visible(activity, R.id.color_layout));
        assertFalse(visible(activity, R.id.text_font_layout));
        assertFalse(visible(activity, R.id.text_size_layout));
        // the open tab's frame does not replay its reveal
        assertFalse(activity.findViewById(R.id.color_frame).isClickable());
        assertTrue(activity.findViewById(R.id.font_frame).isClickable());
    }

    @Test
    public void doneWithBlankTextShowsToastAndStays() {
        MyTextActivity activity = newText();
        // Whitespace alone counts as blank: done shows a toast and the screen does not finish.
        type(activity, "   ");
        done(activity);

        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The text screen the card last started, as Android starts it. */
    private static MyTextActivity textScreenOf(PhotoFrame frame) {
        // Uses the very intent the card started, so the editor sees the card's own extras.
        Intent open = shadowOf(frame).getNextStartedActivityForResult().intent;
        MyTextActivity activity = Robolectric.buildActivity(MyTextActivity.class, open).setup().get();
        idle(800);
        return activity;
    }

    /** Done on the text screen, whose result goes back to the card. */
    private static TextStickerProperties doneOnCard(MyTextActivity activity, PhotoFrame frame) {
        done(activity);
        TextStickerProperties properties = result(activity);
        // activity.getIntent() is the intent the card started; receiveResult looks up the card's
        // request code from it and delivers the editor's result intent.
        shadowOf(frame).receiveResult(activity.getIntent(), Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        return properties;
    }

    @SuppressWarnings("unchecked")
    private static List<StickerItem> stickers(PhotoFrame frame) throws Exception {
        // Same reflective read of the stickers field as in PhotoFrameTest, through the first
        // StickerCanvasView child of framelayout.
        ViewGroup layer = frame.findViewById(R.id.framelayout);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof StickerCanvasView) {
                Field field = StickerCanvasView.class.getDeclaredField("stickers");
                field.setAccessible(true);
                return (List<StickerItem>) field.get(layer.getChildAt(i));
            }
        }
        throw new AssertionError("no sticker layer");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newTextWithColourAndThirdFontBecomesACardStickerThatEditReplaces() throws Exception {
        // Opens love frame 0 and taps menu item 3 after expanding the menu through its last child,
        // the same steps as PhotoFrameTest's addText.
        Intent card = new Intent(RuntimeEnvironment.getApplication(), PhotoFrame.class).putExtra("frame_type", 3).putExtra("frame_selected", 0);
        PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class, card).setup().get();
        idle(300);
        SatelliteMenu menu = frame.findViewById(R.id.menu);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        menu.findViewById(3).performClick();
        idle(200);

        MyTextActivity activity = textScreenOf(frame);
        type(activity, "Happy Birthday Sam");
        // Colour progress 30 and size progress 40; the size comes back as 30 in the result below.
        bar(activity, R.id.text_color_seekbar).setProgress(30);
        bar(activity, R.id.text_size).setProgress(40);
        int colour = preview(activity).getCurrentTextColor();
        idle(100);
        // The colour and the preview's ink height are taken before the font tab opens, as the
        // references for the card.
        int previewInk = inkHeight(preview(activity), colour);
        tab(activity, R.id.font_frame);
        // The font is chosen by its font_touch view here, by the whole item elsewhere; both give
        // the selection mark.
        font(activity, 2).itemView.findViewById(R.id.font_touch).performClick();
        idle(100);
        assertEquals(R.drawable.ic_radiobutton1, markOf(font(activity, 2)));
        assertEquals(R.drawable.ic_radiobutton, markOf(font(activity, 0)));
        TextStickerProperties properties = doneOnCard(activity, frame);
        assertNotEquals(Color.WHITE, colour);
        assertEquals(2, properties.getFontIndex());
        assertFalse(properties.isMultiColor());
        assertFalse(properties.isFromEdit());
        assertTrue(properties.getTextWidth() > 0);
        assertEquals(30, properties.getTextSize());

        assertEquals(1, stickers(frame).size());
        // The card shows the text in its colour, on one line at the preview's size.
        int cardInk = inkHeight(frame.findViewById(R.id.capture_layoyt), colour);
        // The card's ink height must be within a quarter of the preview's: a preview of 40 rows
        // allows 30 to 50 on the card.
        assertTrue(previewInk > 0);
        assertEquals(previewInk, cardInk, previewInk / 4f);

        // Calling onEditTextSticker directly starts the editor for that sticker; textScreenOf then
        // builds it from the intent the card sent.
        frame.onEditTextSticker(stickers(frame).get(0));
        activity = textScreenOf(frame);
        type(activity, "Happy days");
        properties = doneOnCard(activity, frame);
        assertTrue(properties.isFromEdit());
        // The edit keeps the earlier colour and replaces the sticker instead of adding one.
        assertEquals(colour, properties.getTextColor());
        assertEquals(1, stickers(frame).size());
        assertEquals("Happy days", ((TextStickerItem) stickers(frame).get(0)).getProperties().getText());
    }

    /** Rows from the first to the last that hold a pixel of the colour, as the view draws; both versions' tests use it. */
    static int inkHeight(View view, int colour) {
        // Draws the view into a bitmap of its size, so the view must be laid out.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // top starts at -1 and bottom at -2, so no matching pixel gives -2 - (-1) + 1 = 0; matches
        // in rows 10 to 19 give 19 - 10 + 1 = 10.
        int top = -1;
        int bottom = -2;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // Exact colour equality: anti-aliased edge pixels do not count, and the break
                // moves on to the next row after the first hit in a row.
                if (drawn.getPixel(x, y) == colour) {
                    top = top < 0 ? y : top;
                    bottom = y;
                    break;
                }
            }
        }
        return bottom - top + 1;
    }

    /**
     * Builds a finished new-text result with colour 30, size 40, shadow 25, shadow colour 60 and
     * font 2, which the edit tests reopen.
     */
    private static TextStickerProperties sticker() {
        MyTextActivity activity = newText();
        type(activity, "Happy day");
        bar(activity, R.id.text_color_seekbar).setProgress(30);
        bar(activity, R.id.text_size).setProgress(40);
        bar(activity, R.id.shadow_Seekbar).setProgress(25);
        bar(activity, R.id.shadow_color_seekbar).setProgress(60);
        tab(activity, R.id.font_frame);
        font(activity, 2).itemView.performClick();
        done(activity);
        return result(activity);
    }

    @Test
    public void editRestoresTheStickerAndAnUnchangedEditReturnsNothing() {
        MyTextActivity activity = edit(sticker());

        assertEquals("Happy day", ((EditText) activity.findViewById(R.id.et_text)).getText().toString());
        assertEquals("Happy day", preview(activity).getText().toString());
        assertEquals(30, bar(activity, R.id.text_color_seekbar).getProgress());
        assertEquals(40, bar(activity, R.id.text_size).getProgress());
        // Shadow progress 25 set in sticker() comes back as 20, with shadow dx 2.
        assertEquals(20, bar(activity, R.id.shadow_Seekbar).getProgress());
        assertEquals(60, bar(activity, R.id.shadow_color_seekbar).getProgress());
        assertEquals(2f, preview(activity).getShadowDx(), 0f);
        tab(activity, R.id.font_frame);
        assertEquals(R.drawable.ic_radiobutton1, markOf(font(activity, 2)));
        assertFalse(visible(activity, R.id.progress_bar_for_text_view));

        // Done with nothing changed finishes with RESULT_CANCELED and no result intent.
        done(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void choosingAnotherFontAloneIsAnEdit() {
        MyTextActivity activity = edit(sticker());
        tab(activity, R.id.font_frame);
        // Only the font changes, from 2 to 5; that alone must give an OK result marked as an edit.
        font(activity, 5).itemView.performClick();
        done(activity);
        TextStickerProperties properties = result(activity);
        assertTrue(properties.isFromEdit());
        assertEquals(5, properties.getFontIndex());
    }

    @Test
    public void shadowAndSizeBarsShapeThePreviewAndTheResult() {
        MyTextActivity activity = newText();
        type(activity, "Hi");
        bar(activity, R.id.shadow_color_seekbar).setProgress(60);
        bar(activity, R.id.shadow_Seekbar).setProgress(39);
        // Shadow progress 39 gives dx and dy 3 and radius 1.5; size progress 0 gives 10 sp.
        bar(activity, R.id.text_size).setProgress(0);

        TextView preview = preview(activity);
        assertEquals(3f, preview.getShadowDx(), 0f);
        assertEquals(3f, preview.getShadowDy(), 0f);
        assertEquals(1.5f, preview.getShadowRadius(), 0f);
        assertNotEquals(0, preview.getShadowColor());
        assertEquals(10f, preview.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        done(activity);

        TextStickerProperties properties = result(activity);
        // The result carries the preview's shadow values, its shadow colour and the shadow colour
        // progress 60.
        assertEquals(3, properties.getShadowSize());
        assertEquals(3f, properties.getShadowDx(), 0f);
        assertEquals(preview.getShadowColor(), properties.getShadowColor());
        assertEquals(60, properties.getShadowColorProgress());
        assertEquals(10, properties.getTextSize());

        // An edit of the 10 sp sticker keeps its size.
        MyTextActivity editor = edit(properties);
        // Reopening the 10 sp sticker and changing only the text keeps its size.
        type(editor, "Hi there");
        done(editor);
        assertEquals(10, result(editor).getTextSize());
    }

    @Test
    public void multiColourButtonRecoloursEachLetterAndIsKeptOnEdit() {
        MyTextActivity activity = newText();
        type(activity, "Joy");
        bar(activity, R.id.text_color_seekbar).setProgress(50);
        // Once a colour is picked the preview holds no per-letter spans; the multi_color button
        // then gives one per letter.
        assertEquals(0, spans(preview(activity)).length);

        activity.findViewById(R.id.multi_color).performClick();
        assertEquals(3, spans(preview(activity)).length);
        done(activity);
        TextStickerProperties properties = result(activity);
        assertTrue(properties.isMultiColor());
        assertEquals(3, properties.getCharColors().size());

        // A copy of the stored colours is compared, in order, with the spans the editor shows when
        // reopened.
        ArrayList<Integer> stored = new ArrayList<>(properties.getCharColors());
        MyTextActivity editor = edit(properties);
        ArrayList<Integer> shown = new ArrayList<>();
        for (ForegroundColorSpan span : spans(preview(editor))) {
            shown.add(span.getForegroundColor());
        }
        assertEquals(stored, shown);
        // typing in a multi-colour sticker keeps one colour per letter
        type(editor, "Joys");
        assertEquals(4, spans(preview(editor)).length);
    }

    @Test
    public void pickingAColourEndsRandomColoursForLaterTyping() {
        MyTextActivity activity = newText();
        type(activity, "Hi");
        bar(activity, R.id.text_color_seekbar).setProgress(70);
        int colour = preview(activity).getCurrentTextColor();
        // Text typed after a colour is chosen keeps that one colour instead of per-letter random
        // ones.
        type(activity, "Hi there");

        assertEquals(0, spans(preview(activity)).length);
        assertEquals(colour, preview(activity).getCurrentTextColor());

        // pure white is a colour too, also when the sticker is edited
        bar(activity, R.id.text_color_seekbar).setProgress(0);
        // Progress 0 gives pure white, and typing after it still gives no spans.
        type(activity, "Hi white");
        assertEquals(0, spans(preview(activity)).length);
        assertEquals(Color.WHITE, preview(activity).getCurrentTextColor());
        done(activity);
        TextStickerProperties properties = result(activity);
        assertFalse(properties.isMultiColor());
        MyTextActivity editor = edit(properties);
        // Typing in the reopened white sticker still gives no per-letter spans.
        type(editor, "Hi white!");
        assertEquals(0, spans(preview(editor)).length);
    }

    @Test
    public void editWithoutPropertiesShowsAnError() {
        // isFromEdit without a TextStickerProperties extra; the screen shows an error toast
        // instead of restoring anything.
        Intent intent = new Intent().putExtra("isFromEdit", true);
        Robolectric.buildActivity(MyTextActivity.class, intent).setup();
        idle(800);
        assertEquals("Error in getting properties", ShadowToast.getTextOfLatestToast());
    }
}
