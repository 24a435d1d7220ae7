/*
 * Keeps an ordered list of StickerItem objects, draws them in that order and edits the selected
 * one by changing its matrix. On ACTION_DOWN, onTouchEvent checks the selected sticker's handles
 * first, then the stickers from the top down, and sets a mode that the following moves use to drag
 * or to zoom and rotate. On ACTION_UP or ACTION_CANCEL it reports a zoom, a drag or a click to the
 * StickerOperationListener. A host Context that implements EditorCallback is asked to edit text
 * and has its save button turned off during a sticker gesture. nearestHandle and followFinger are
 * static, so OverlayImageView shares the same geometry.
 */
package stickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velradex.greeting.cards.marker.EditorCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer of text stickers over the card. A touch on a sticker selects it and drags it; the
 * selected sticker shows a border with four round handles: delete (top left), flip (top right),
 * zoom and rotate (bottom right) and edit (bottom left), which asks the host to edit its text.
 * Touches that miss every sticker and handle are left to the views below.
 */
public class StickerCanvasView extends View {

    public interface StickerOperationListener {
        void onStickerAdded(StickerItem sticker);

        void onStickerClicked(StickerItem sticker);

        void onStickerDeleted(StickerItem sticker);

        void onStickerDragFinished(StickerItem sticker);

        void onStickerZoomFinished(StickerItem sticker);

        void onStickerTouchedDown(StickerItem sticker);

        void onStickerFlipped(StickerItem sticker);

        void onStickerDoubleTapped(StickerItem sticker);
    }

    /**
     * Icon numbers double as corner indexes into the selected sticker's corners().
     */
    private static final int ICON_DELETE = 0;
    private static final int ICON_FLIP = 1;
    private static final int ICON_ZOOM = 2;
    private static final int ICON_EDIT = 3;

    /**
     * Set on ACTION_DOWN, read by the moves and the up that follow, and reset to MODE_NONE on up
     * or cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    /**
     * List order is drawing order: the last sticker is drawn on top and is the first one stickerAt
     * tests.
     */
    private final List<StickerItem> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final float iconRadius;
    /**
     * Corner handles by icon index: colour and the letter drawn on it.
     */
    private int[] iconColors;
    /**
     * Like iconColors, null until prepare() runs. Until then no handles are drawn and iconAt
     * returns -1, so stickers can be selected and dragged but not deleted, flipped, zoomed or
     * edited.
     */
    private String[] iconLabels;
    /**
     * Checked with instanceof EditorCallback before each editor call; setContext replaces it.
     */
    private Context host;
    private StickerOperationListener listener;
    private StickerItem selected;
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    /**
     * Whether the finger moved since ACTION_DOWN; on up it separates a drag from a click.
     */
    private boolean moved;

    public StickerCanvasView(Context context) {
        super(context);
        host = context;
        iconRadius = 12 * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.rgb(33, 150, 243));
        iconTextPaint.setColor(Color.WHITE);
        iconTextPaint.setTextAlign(Paint.Align.CENTER);
        iconTextPaint.setTextSize(iconRadius);
        // Fed only the downs that select or zoom and every up or cancel, never the moves. The down
        // is fed after the selection is updated, so onDoubleTap reports the sticker selected by
        // the second tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (selected != null && listener != null) {
                    listener.onStickerDoubleTapped(selected);
                }
                return false;
            }
        });
    }

    public void setContext(Context context) {
        host = context;
    }

    /**
     * Sets up the selection handles.
     */
    public void prepare() {
        iconColors = new int[]{Color.rgb(229, 57, 53), Color.rgb(67, 160, 71), Color.rgb(33, 150, 243), Color.rgb(251, 140, 0)};
        iconLabels = new String[]{"x", "F", "Z", "E"};
    }

    public void setOnStickerOperationListener(StickerOperationListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the sticker centred on the layer and selects it.
     */
    public void addSticker(StickerItem sticker) {
        // Resetting drops any earlier transform, then the sticker is centred on the layer's
        // current size; e.g. a 400px-wide sticker on a 1080px-wide layer starts at x = 340.
        sticker.matrix.reset();
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        stickers.add(sticker);
        selected = sticker;
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
        invalidate();
    }

    public void removeSticker(StickerItem sticker) {
        // A sticker that is not in the list changes nothing and fires no callback.
        if (stickers.remove(sticker)) {
            if (selected == sticker) {
                selected = null;
            }
            if (listener != null) {
                listener.onStickerDeleted(sticker);
            }
            invalidate();
        }
    }

    /**
     * Does not invalidate, so the handles stay on screen until the next draw, such as one after
     * redraw().
     */
    public void clearSelection() {
        selected = null;
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (StickerItem sticker : stickers) {
            sticker.draw(canvas);
        }
        // Handles are drawn only for a selection, and only after prepare().
        if (selected != null && iconColors != null) {
            float[] c = selected.corners();
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                canvas.drawLine(c[i * 2], c[i * 2 + 1], c[j * 2], c[j * 2 + 1], borderPaint);
            }
            for (int icon = 0; icon < 4; icon++) {
                float[] p = iconPosition(icon);
                iconPaint.setColor(iconColors[icon]);
                canvas.drawCircle(p[0], p[1], iconRadius, iconPaint);
                canvas.drawText(iconLabels[icon], p[0], p[1] + iconRadius / 3, iconTextPaint);
            }
        }
    }

    private float[] iconPosition(int icon) {
        float[] c = selected.corners();
        // delete at the top-left corner, flip top-right, zoom bottom-right, edit bottom-left
        return new float[]{c[icon * 2], c[icon * 2 + 1]};
    }

    private int iconAt(float x, float y) {
        if (selected == null || iconColors == null) {
            return -1;
        }
        return nearestHandle(selected.corners(), 4, iconRadius, x, y);
    }

    /**
     * Of the round handles of this radius at the first count corners, the one whose centre is
     * nearest (x, y) among those within reach of it, or -1 if none is.
     */
    public static int nearestHandle(float[] corners, int count, float radius, float x, float y) {
        int nearest = -1;
        // A touch counts within radius * sqrt(2) of a handle's centre. Each hit shrinks reach to
        // its own squared distance, so the nearest handle wins, and a later handle at an equal
        // distance replaces an earlier one. E.g. radius 24px gives reach 1152: a touch 30px away
        // (900) counts, but 34px away (1156) does not.
        float reach = radius * radius * 2;
        for (int handle = 0; handle < count; handle++) {
            float dx = x - corners[handle * 2];
            float dy = y - corners[handle * 2 + 1];
            if (dx * dx + dy * dy <= reach) {
                reach = dx * dx + dy * dy;
                nearest = handle;
            }
        }
        return nearest;
    }

    private StickerItem stickerAt(float x, float y) {
        // Walks from the end so the topmost sticker wins where stickers overlap.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // iconAt returns -1 when nothing is selected, so the icon branches below always
                // have a selected sticker.
                int icon = iconAt(x, y);
                if (icon == ICON_DELETE) {
                    // The delete, flip and edit taps return before the touched-down callback and
                    // the save-button call below.
                    removeSticker(selected);
                    return true;
                }
                if (icon == ICON_FLIP) {
                    float[] center = selected.center();
                    // Mirrors left to right in view coordinates about the sticker's centre, so the
                    // sticker stays in place.
                    selected.matrix.postScale(-1, 1, center[0], center[1]);
                    if (listener != null) {
                        listener.onStickerFlipped(selected);
                    }
                    invalidate();
                    return true;
                }
                if (icon == ICON_EDIT) {
                    if (host instanceof EditorCallback) {
                        ((EditorCallback) host).onEditTextSticker(selected);
                    }
                    return true;
                }
                // A zoom keeps the current selection; any other touch selects the topmost sticker
                // under it.
                if (icon == ICON_ZOOM) {
                    mode = MODE_ZOOM;
                } else {
                    StickerItem touched = stickerAt(x, y);
                    // A miss clears the selection and returns false, so the rest of the gesture
                    // goes to the views below and no callback fires.
                    if (touched == null) {
                        if (selected != null) {
                            selected = null;
                            invalidate();
                        }
                        return false;
                    }
                    selected = touched;
                    mode = MODE_DRAG;
                }
                if (listener != null) {
                    listener.onStickerTouchedDown(selected);
                }
                // Turned off for the gesture and turned back on at up or cancel.
                if (host instanceof EditorCallback) {
                    ((EditorCallback) host).disableSaveButton();
                }
                gestureDetector.onTouchEvent(event);
                lastX = x;
                lastY = y;
                // Cleared for each gesture so that a tap without motion is reported as a click.
                moved = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // After a delete, flip or edit tap the mode is MODE_NONE, so the moves of that
                // gesture change nothing.
                if (selected != null && mode == MODE_DRAG) {
                    selected.matrix.postTranslate(x - lastX, y - lastY);
                } else if (selected != null && mode == MODE_ZOOM) {
                    zoomAndRotate(x, y);
                }
                // Any change in position, even one pixel, marks the gesture as moved.
                moved |= x != lastX || y != lastY;
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureDetector.onTouchEvent(event);
                if (selected != null && listener != null) {
                    // A zoom is reported as a zoom even without motion; otherwise motion decides
                    // between drag and click.
                    if (mode == MODE_ZOOM) {
                        listener.onStickerZoomFinished(selected);
                    } else if (moved) {
                        listener.onStickerDragFinished(selected);
                    } else {
                        listener.onStickerClicked(selected);
                    }
                }
                if (host instanceof EditorCallback) {
                    ((EditorCallback) host).enableSaveButton();
                }
                mode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * Scales and turns the selected sticker about its centre so that its bottom-right handle
     * follows the finger from (lastX, lastY) to (x, y).
     */
    private void zoomAndRotate(float x, float y) {
        // Called before lastX and lastY are updated, so it sees both the previous and the new
        // finger position.
        followFinger(selected.matrix, selected.center(), lastX, lastY, x, y);
    }

    /**
     * Scales and turns the matrix about the centre so that a handle at (lastX, lastY) follows the
     * finger to (x, y).
     */
    public static void followFinger(Matrix matrix, float[] center, float lastX, float lastY, float x, float y) {
        float oldDx = lastX - center[0];
        float oldDy = lastY - center[1];
        float newDx = x - center[0];
        float newDy = y - center[1];
        float oldLength = (float) Math.hypot(oldDx, oldDy);
        float newLength = (float) Math.hypot(newDx, newDy);
        // Within 1px of the centre the scale and angle are unstable, so such moves are skipped.
        if (oldLength < 1 || newLength < 1) {
            return;
        }
        float scale = newLength / oldLength;
        // E.g. centre (100, 100), last (150, 100) and new (100, 200): lengths 50 and 100 give
        // scale 2, and the angle goes from 0 to 90 degrees, a 90-degree turn.
        float degrees = (float) Math.toDegrees(Math.atan2(newDy, newDx) - Math.atan2(oldDy, oldDx));
        // Both steps use the same pivot, so the centre stays where it is on the view.
        matrix.postScale(scale, scale, center[0], center[1]);
        matrix.postRotate(degrees, center[0], center[1]);
    }
}
