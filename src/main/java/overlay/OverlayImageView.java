/*
 * Draws one bitmap through a Matrix that maps picture coordinates to view coordinates, and changes
 * that matrix by touch. A drag translates it, the bottom-right handle scales and turns it about
 * the picture's centre, and the two top handles report delete and flip to the OperationListener.
 * The first draw after a new image centres it. On ACTION_DOWN, onTouchEvent decides whether the
 * gesture is a handle tap, a resize, a drag or a miss, and the moves that follow act on that
 * choice, using StickerCanvasView's static helpers for handle and gesture geometry.
 */
package overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import stickers.StickerCanvasView;

/**
 * An image sticker over the card: one picture that a finger moves. While in edit it shows a border
 * with three round handles: delete (top left), flip (top right) and resize/turn (bottom right).
 * A touch on the picture selects it; touches that miss it are left to the views below.
 */
public class OverlayImageView extends View {

    public interface OperationListener {
        /**
         * The flip handle was tapped; the host answers with setFlipBitmap.
         */
        void onFlip(Bitmap bitmap);

        void onDeleteClick();

        /**
         * A touch missed this sticker while it was in edit.
         */
        void onEdit(OverlayImageView overlay);

        /**
         * Called when a touch lands on the picture while it is not in edit.
         */
        void onSelect(OverlayImageView overlay);
    }

    /**
     * Handle numbers are also indexes into corners(): top-left, top-right, bottom-right.
     */
    private static final int HANDLE_DELETE = 0;
    private static final int HANDLE_FLIP = 1;
    private static final int HANDLE_RESIZE = 2;

    /**
     * Maps picture pixels to view pixels; drawing, hit tests and handle positions all go through
     * it.
     */
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final int[] handleColors = {Color.rgb(229, 57, 53), Color.rgb(67, 160, 71), Color.rgb(33, 150, 243)};
    private final String[] handleLabels = {"x", "F", "Z"};
    private Bitmap bitmap;
    private boolean inEdit;
    /**
     * False until the first draw with a laid-out width has set the starting scale and position;
     * setImageResource clears it so a new picture is placed again.
     */
    private boolean placed;
    private OperationListener listener;
    /**
     * Chosen on ACTION_DOWN and kept until the next down, so every move of one gesture either
     * resizes or drags.
     */
    private boolean resizing;
    private float lastX;
    private float lastY;

    public OverlayImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.rgb(33, 150, 243));
        handleTextPaint.setColor(Color.WHITE);
        handleTextPaint.setTextAlign(Paint.Align.CENTER);
        handleTextPaint.setTextSize(handleRadius);
    }

    public void setImageResource(int resId) {
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        placed = false;
        invalidate();
    }

    /**
     * Replaces the picture by its mirror image, keeping its place.
     */
    public void setFlipBitmap(Bitmap flipped) {
        // The matrix is left alone, so the new bitmap takes the old one's place, scale and turn.
        bitmap = flipped;
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Waits for layout, since a width of 0 would give scale 0. E.g. a 900px-wide view and a
        // 600px-wide bitmap give scale 0.5 and a left offset of (900 - 300) / 2 = 300.
        if (!placed && getWidth() > 0) {
            // The picture starts centred at a third of the card's width.
            float scale = getWidth() / 3f / bitmap.getWidth();
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
            placed = true;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (inEdit) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                canvas.drawLine(c[i * 2], c[i * 2 + 1], c[j * 2], c[j * 2 + 1], borderPaint);
            }
            // Only the first three corners get handles; the bottom-left corner has none.
            for (int handle = 0; handle < 3; handle++) {
                handlePaint.setColor(handleColors[handle]);
                canvas.drawCircle(c[handle * 2], c[handle * 2 + 1], handleRadius, handlePaint);
                // Moving the baseline down a third of the radius roughly centres the letter in its
                // circle.
                canvas.drawText(handleLabels[handle], c[handle * 2], c[handle * 2 + 1] + handleRadius / 3, handleTextPaint);
            }
        }
    }

    /**
     * The picture's corners on the card: top-left, top-right, bottom-right, bottom-left.
     */
    private float[] corners() {
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    private int handleAt(float x, float y) {
        return StickerCanvasView.nearestHandle(corners(), 3, handleRadius, x, y);
    }

    private boolean onPicture(float x, float y) {
        // Maps the touch back into picture coordinates and tests it against the bitmap's bounds,
        // so a turned or flipped picture is hit-tested by its real outline. A matrix that cannot
        // be inverted, such as one scaled to 0, counts as a miss.
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()).contains(point[0], point[1]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap, every touch passes to the views below.
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Handles only react while in edit; otherwise the touch is judged only as on or
                // off the picture.
                int handle = inEdit ? handleAt(x, y) : -1;
                if (handle == HANDLE_DELETE) {
                    if (listener != null) {
                        listener.onDeleteClick();
                    }
                    return true;
                }
                if (handle == HANDLE_FLIP) {
                    if (listener != null) {
                        listener.onFlip(bitmap);
                    }
                    return true;
                }
                resizing = handle == HANDLE_RESIZE;
                // Returning false on ACTION_DOWN means this view gets no more events of the
                // gesture, so the touch goes to the views below.
                if (!resizing && !onPicture(x, y)) {
                    if (inEdit && listener != null) {
                        listener.onEdit(this);
                    }
                    return false;
                }
                // Only a touch on the picture while not in edit selects it, and the same touch
                // also starts a drag.
                if (!inEdit && listener != null) {
                    listener.onSelect(this);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    resize(x, y);
                } else {
                    matrix.postTranslate(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Scales and turns the picture about its centre so that the bottom-right handle follows the
     * finger.
     */
    private void resize(float x, float y) {
        float[] center = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(center);
        // Reads lastX and lastY before onTouchEvent updates them, so it sees both the finger's
        // previous and new positions.
        StickerCanvasView.followFinger(matrix, center, lastX, lastY, x, y);
    }
}
