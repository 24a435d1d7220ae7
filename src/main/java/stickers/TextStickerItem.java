/*
 * Lays out a text sticker's string with a StaticLayout and draws it inside the box that
 * StickerItem places on the card, with an optional background rectangle behind it. The layout is
 * built on first use and kept. Every setter that changes what the layout measures clears it, so
 * the next getHeight or drawContent rebuilds it from the current text, paint and properties.
 * resizeText needs setProperties to have been called first.
 */
package stickers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;

import com.velradex.greeting.cards.marker.TextStickerProperties;

import java.util.List;

/**
 * A text sticker: the text in one colour or one colour per character, with its font and shadow,
 * fitted into a box of the given width.
 */
public class TextStickerItem extends StickerItem {
    /**
     * Only the starting paint size uses this; resizeText never caps a size at it.
     */
    private static final float MAX_TEXT_SIZE_DP = 60f;
    private static final float MIN_TEXT_SIZE_DP = 8f;

    private final float density;
    private final int width;
    private final Layout.Alignment alignment;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private boolean drawBackground;
    private TextStickerProperties properties;
    private String text = "";
    private StaticLayout layout;

    /**
     * alignment is a Gravity value; style a Typeface style.
     */
    public TextStickerItem(Context context, int width, int alignment, int style) {
        this.density = context.getResources().getDisplayMetrics().density;
        // Clamped to at least 1, so the layout width and the box are never zero or negative.
        this.width = Math.max(1, width);
        // Only the horizontal bits count: left or start gives normal alignment, right or end gives
        // opposite, and anything else, such as 0 or CENTER_HORIZONTAL, centres the lines.
        int horizontal = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.START) {
            this.alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (horizontal == Gravity.RIGHT || horizontal == Gravity.END) {
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else {
            this.alignment = Layout.Alignment.ALIGN_CENTER;
        }
        paint.setTypeface(Typeface.defaultFromStyle(style));
        paint.setColor(Color.BLACK);
        paint.setTextSize(MAX_TEXT_SIZE_DP * density);
    }

    public void setProperties(TextStickerProperties properties) {
        this.properties = properties;
        // Dropping the cached layout makes layout() rebuild it, since the multi-colour spans come
        // from the properties.
        layout = null;
    }

    public TextStickerProperties getProperties() {
        return properties;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        layout = null;
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        paint.setShadowLayer(radius, dx, dy, color);
        layout = null;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        layout = null;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        layout = null;
    }

    public void setTextBackground(int color, boolean enabled) {
        backgroundPaint.setColor(color);
        // The background is drawn apart from the layout, so the cached layout stays valid.
        drawBackground = enabled;
    }

    /**
     * Takes the properties' text size (sp, as the editor's preview shows it), made smaller only
     * until every word fits the box's width.
     */
    public void resizeText() {
        // Throws when no properties are set. The sp value is converted with the system's display
        // metrics, not the context's. Example: with density 2, width 200 and a widest word of 230
        // px, each pass takes 2 px off until the word fits or the size is no longer above 16 px,
        // so the size can end up to one dp below that floor.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, properties.getTextSize(), Resources.getSystem().getDisplayMetrics());
        float min = MIN_TEXT_SIZE_DP * density;
        paint.setTextSize(size);
        while (size > min && widestWord() > width) {
            size -= density;
            paint.setTextSize(size);
        }
        layout = null;
    }

    private float widestWord() {
        float widest = 0;
        // Empty text yields a single empty word that measures 0, so it never causes shrinking.
        for (String word : text.split("\\s+")) {
            widest = Math.max(widest, paint.measureText(word));
        }
        return widest;
    }

    private StaticLayout layout() {
        if (layout == null) {
            CharSequence shown = text;
            // Character i gets colour i from the list; characters past the list's end, or all
            // characters when the list is null, keep the paint colour.
            if (properties != null && properties.isMultiColor()) {
                List<Integer> colors = properties.getCharColors();
                SpannableString spanned = new SpannableString(text);
                for (int i = 0; colors != null && i < text.length() && i < colors.size(); i++) {
                    spanned.setSpan(new ForegroundColorSpan(colors.get(i)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                shown = spanned;
            }
            // The text wraps at the fixed width, so only the height follows the text.
            layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), paint, width)
                    .setAlignment(alignment)
                    .build();
        }
        return layout;
    }

    @Override
    int getWidth() {
        return width;
    }

    @Override
    int getHeight() {
        // At least 1, so empty text still gives a box that corners(), center() and contains() can
        // map.
        return Math.max(1, layout().getHeight());
    }

    @Override
    void drawContent(Canvas canvas) {
        // Filled over the whole box before the text, so it sits behind it.
        if (drawBackground) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        }
        layout().draw(canvas);
    }
}
