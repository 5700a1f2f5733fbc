/*
 * Touch events feed a scale detector for pinches and a gesture detector for double taps, and both
 * go through zoomTo, which clamps the zoom and then re-clamps the pan. Moves outside a pinch pan
 * through panBy using raw coordinates. canScrollHorizontally reports whether pan room is left on a
 * side, so a parent pager turns pages only once the view reaches its edge.
 */
package com.obvador.app.platform.util.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap, up to its maximum zoom, and pans while
 * zoomed. The view itself is scaled and moved, within bounds that keep it covering its own frame.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper zoom bound; setMaxZoom changes it for later zooms only.
     */
    private float mMaxZoom = 3f;
    /**
     * 1 means unzoomed, and zoomTo keeps it between 1 and mMaxZoom.
     */
    private float mZoom = 1f;
    private float mLastX;
    private float mLastY;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mZoom * detector.getScaleFactor());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: any zoom above 1 resets to 1, otherwise it jumps to the maximum.
                zoomTo(mZoom > 1f ? 1f : mMaxZoom);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    private void zoomTo(float zoom) {
        // E.g. a request of 4 with maximum 3 gives 3, and 0.5 gives 1.
        mZoom = Math.max(1f, Math.min(zoom, mMaxZoom));
        setScaleX(mZoom);
        setScaleY(mZoom);
        // Re-clamps the current offset against the new zoom; zooming back to 1 makes both limits 0
        // and snaps the view back to centre.
        panBy(0, 0);
    }

    private void panBy(float dx, float dy) {
        // Scaling about the centre overflows by half the extra size on each side; width 400 at
        // zoom 2 allows offsets of up to 200 either way.
        float maxX = (mZoom - 1f) * getWidth() / 2f;
        float maxY = (mZoom - 1f) * getHeight() / 2f;
        setTranslationX(Math.max(-maxX, Math.min(getTranslationX() + dx, maxX)));
        setTranslationY(Math.max(-maxY, Math.min(getTranslationY() + dy, maxY)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Raw coordinates, because the view moves under the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
            panBy(event.getRawX() - mLastX, event.getRawY() - mLastY);
        }
        // Recorded on every event, the down included, so the first move is measured from where the
        // finger landed.
        mLastX = event.getRawX();
        mLastY = event.getRawY();
        // Consuming every event keeps the whole gesture, from down to up, flowing to both
        // detectors.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        float maxX = (mZoom - 1f) * getWidth() / 2f;
        // At zoom 1 the limit is 0 and the offset 0, so both directions return false and the pager
        // may turn.
        return direction < 0 ? getTranslationX() < maxX : getTranslationX() > -maxX;
    }
}
