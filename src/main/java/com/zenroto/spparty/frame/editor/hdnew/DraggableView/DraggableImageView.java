package com.zenroto.spparty.frame.editor.hdnew.DraggableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows its image (the frame) as any ImageView does and draws the added photos over it. One finger
 * selects the topmost photo under it and drags it; two fingers scale and turn the selected photo.
 */
public class DraggableImageView extends ImageView {

    private final ArrayList<DraggableBitmap> bitmaps = new ArrayList<>();
    private DraggableBitmap active;
    /**
     * Where the fingers were at the last event: their middle, their distance and the angle between
     * them. The count is 0 after a finger comes or goes, so the next move starts afresh.
     */
    private int lastCount;
    private float lastX, lastY, lastSpan, lastAngle;

    public DraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the photo in the middle of the view, scaled to fit inside it, and returns its index.
     */
    public int addOverlayBitmap(DraggableBitmap overlay) {
        // This reads the view's size, which is 0 before layout, giving scale 0. A 100 x 100 photo
        // in a 320 x 470 view gets scale 3.2 and offset (0, 75).
        float scale = Math.min((float) getWidth() / overlay.bitmap.getWidth(),
                (float) getHeight() / overlay.bitmap.getHeight());
        overlay.matrix.setScale(scale, scale);
        overlay.matrix.postTranslate((getWidth() - scale * overlay.bitmap.getWidth()) / 2,
                (getHeight() - scale * overlay.bitmap.getHeight()) / 2);
        bitmaps.add(overlay);
        invalidate();
        // The index is the photo's place in draw order; later photos cover earlier ones.
        return bitmaps.size() - 1;
    }

    /**
     * 0 while a photo is selected, -1 when none is.
     */
    public int ActiveBitmap() {
        // This says only whether a photo is selected, not which one.
        return active != null ? 0 : -1;
    }

    public void removeAll() {
        bitmaps.clear();
        active = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // List order is draw order, which is why photoAt searches from the end.
        for (DraggableBitmap overlay : bitmaps) {
            canvas.drawBitmap(overlay.bitmap, overlay.matrix, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside every photo selects none, so the moves that follow change
                // nothing.
                active = photoAt(event.getX(), event.getY());
                lastCount = 1;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer indexes change meaning when a finger comes or goes; count 0 makes the
                // next move only record positions, so the photo does not jump.
                lastCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first two fingers count. With one finger span is 0 and the angle is 0.
                boolean two = event.getPointerCount() > 1;
                float x = two ? (event.getX(0) + event.getX(1)) / 2 : event.getX();
                float y = two ? (event.getY(0) + event.getY(1)) / 2 : event.getY();
                float dx = two ? event.getX(1) - event.getX(0) : 0;
                float dy = two ? event.getY(1) - event.getY(0) : 0;
                float span = (float) Math.hypot(dx, dy);
                float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                // A count that differs from the last event means a new start: positions are
                // recorded without moving.
                if (active != null && lastCount == event.getPointerCount()) {
                    active.matrix.postTranslate(x - lastX, y - lastY);
                    // lastSpan above 0 avoids dividing by zero when the fingers start on one
                    // point.
                    if (two && lastSpan > 0) {
                        // Scale and turn are about the fingers' middle, so it stays put; span 100
                        // to 200 doubles the photo, angle 0 to 90 turns it a quarter.
                        active.matrix.postScale(span / lastSpan, span / lastSpan, x, y);
                        active.matrix.postRotate(angle - lastAngle, x, y);
                    }
                    invalidate();
                }
                lastCount = event.getPointerCount();
                lastX = x;
                lastY = y;
                lastSpan = span;
                lastAngle = angle;
                break;
        }
        return true;
    }

    /**
     * The topmost photo drawn at the given point of the view, or null.
     */
    private DraggableBitmap photoAt(float x, float y) {
        Matrix inverse = new Matrix();
        for (int i = bitmaps.size() - 1; i >= 0; i--) {
            DraggableBitmap overlay = bitmaps.get(i);
            float[] point = {x, y};
            // The point is tested in each photo's own bitmap pixels, so a scaled or turned photo
            // is hit by its real shape.
            overlay.matrix.invert(inverse);
            inverse.mapPoints(point);
            // Right and bottom edges are outside, as the bitmap's pixels run from 0 to width - 1.
            if (point[0] >= 0 && point[1] >= 0 && point[0] < overlay.bitmap.getWidth()
                    && point[1] < overlay.bitmap.getHeight()) {
                return overlay;
            }
        }
        return null;
    }
}
