/*
 * A custom View that draws one drawable, shifted by a position and scaled about the drawable's own
 * centre, and lets the user pan by dragging, zoom by pinching and toggle zoom by double-tapping.
 * Float.MIN_VALUE in posX or scaleFactor is a marker: the next onDraw then recentres the image and
 * recomputes the resting scale from the current view size. Each touch event goes to the pinch
 * detector, then the tap detector, then the drag logic; on release check() either animates the
 * scale back up to the resting scale or slides the image so no gap shows at an edge. While the
 * scaled image overflows the view horizontally, or a rescale runs, the view asks its parent not to
 * intercept touches, and hands the gesture back when a drag reaches an image edge.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

/**
 * The zoomable image.
 */

public class ZoomImage extends View {
    /**
     * Half-size, in pixels, of the square around the centred position inside which check() and
     * onScale leave the position unchanged.
     */
    private static final int TOUCH_SIZE = 50;

    /**
     * Upper limit for both pinch and double-tap zoom.
     */
    private static final float MAX_SCALE = 8.0f;

    /**
     * Duration in milliseconds of every animation in this view.
     */
    private static final int ANIM = 200;

    /**
     * Inset from the view edges used by the drag logic: horizontal panning continues only while an
     * image edge still lies beyond this margin.
     */
    private static final int TOUCH_OFFSET = 15;

    /**
     * Horizontal translation applied before scaling; Float.MIN_VALUE makes the next onDraw
     * recentre both axes.
     */
    private float posX = Float.MIN_VALUE;

    private float posY;

    private float lastTouchX;

    private float lastTouchY;

    private static final int INVALID_POINTER_ID = -1;

    private int activePointerId = INVALID_POINTER_ID;

    private ScaleGestureDetector scaleDetector;

    private GestureDetector gestureDetector;

    /**
     * Current zoom; Float.MIN_VALUE makes the next onDraw recompute fitScale and start from it.
     */
    private float scaleFactor = Float.MIN_VALUE;

    /**
     * Scaling pivot in unscaled drawable coordinates, set to the drawable's centre, so at any
     * scale the image spans its centre plus or minus size times scale over two, which the bounds
     * checks rely on.
     */
    private float scaleFocusX = Float.MIN_VALUE;

    private float scaleFocusY = Float.MIN_VALUE;

    private float containerWidth = Float.MIN_VALUE;

    private float containerHeight = Float.MIN_VALUE;

    Rect rectF = new Rect();

    /**
     * Position that centres the unscaled drawable; because scaling pivots on the centre, it keeps
     * the image centred at any scale.
     */
    private float midPointX;

    private float midPointY;

    /**
     * True while resacle() animates; pinch, double-tap and dragging are ignored meanwhile.
     */
    private boolean animatingRescaling;

    /**
     * Records that this view has asked the parent not to intercept, so it can be undone later.
     */
    private boolean parentInterceptPrevented;

    private boolean zoomLocked;

    /**
     * Resting scale: 1, or the largest scale that fits the whole image when scaleToFill is set.
     */
    private float fitScale;

    private float drawableWidth;

    private float drawableHeight;

    private Drawable drawable;

    private boolean scaleToFill;

    public ZoomImage(final Context context) {
        this(context, null, 0);
    }

    public ZoomImage(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both detectors are built once here and fed from onTouchEvent.
     */
    public ZoomImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setZoomLocked(final boolean zoomLocked) {
        this.zoomLocked = zoomLocked;
    }

    public boolean isZoomLocked() {
        return zoomLocked;
    }

    public void setBitmap(final Bitmap bitmap, final boolean fillScreen) {
        drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        initDrawable(fillScreen);
    }

    /**
     * If loading runs out of memory, the error is logged and the previous drawable and its state
     * are kept.
     */
    public void setResource(final int res, final boolean fillScreen) {
        try {
            drawable = getContext().getResources().getDrawable(res);
            initDrawable(fillScreen);
        } catch (final OutOfMemoryError e) {
            Log.e("ZoomImage", "Not enough memory to set resource ");
        }
    }

    /**
     * With no drawable, onDraw draws nothing and onTouchEvent declines all events.
     */
    public void clear() {
        drawable = null;
        invalidate();
    }

    /**
     * Bounds are set to the intrinsic size so drawing coordinates match drawableWidth and
     * drawableHeight; the markers are reset so the next draw recentres and recomputes fitScale.
     * Does nothing when no drawable is set.
     */
    public void initDrawable(final boolean fillScreen) {

        if (drawable != null) {
            scaleToFill = fillScreen;
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            scaleFactor = Float.MIN_VALUE;
            posX = Float.MIN_VALUE;
            invalidate();
        }
    }

    public void resetImage() {
        scaleFactor = Float.MIN_VALUE;
        posX = Float.MIN_VALUE;

        invalidate();

    }

    /**
     * Returns false without a drawable or while zoom is locked, so the detectors see nothing then;
     * otherwise returns true to keep receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (drawable == null) {
            return false;
        }
        if (isZoomLocked()) {
            return false;
        }

        // The pinch detector runs first so isInProgress() below reflects this event.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // True when the scaled image's left edge is left of 0 or its right edge is past the view
        // width. For example, width 400, scale 2, posX 0 gives centre 200, half-size 400, left
        // edge -200, so the parent is blocked.
        final boolean parentNeedIntercept = (int) (posX + (drawableWidth / 2f)) - (int) (drawableWidth * scaleFactor / 2f) < 0
                || (int) (posX + (drawableWidth / 2f)) + (int) (drawableWidth * scaleFactor / 2f) > getWidth();
        if (parentNeedIntercept) {
            getParent().requestDisallowInterceptTouchEvent(true);
            parentInterceptPrevented = true;
        } else if (animatingRescaling) {
            getParent().requestDisallowInterceptTouchEvent(true);
            parentInterceptPrevented = true;
        }
        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            final float x = ev.getX();
            final float y = ev.getY();

            lastTouchX = x;
            lastTouchY = y;

            // Save the ID of this pointer
            activePointerId = ev.getPointerId(0);
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            // Find the index of the active pointer and fetch its position
            final int pointerIndex = ev.findPointerIndex(activePointerId);
            final float x = ev.getX(pointerIndex);
            final float y = ev.getY(pointerIndex);

            // Only move if the ScaleGestureDetector isn't processing a gesture.
            if (!scaleDetector.isInProgress()) {
                if (!animatingRescaling) {
                    /**
                     * The mid point plus or minus and image real size scale
                     * tops the point at which you would be able to see more of
                     * the image
                     */

                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;
                    // Candidate position used only to measure where the edges would be after this
                    // move.
                    final float tmpX = posX + dx;

                    final int imgCenter = (int) (tmpX + (drawableWidth / 2f));
                    final int imgHalfRealSize = (int) (drawableWidth * scaleFactor / 2f);
                    final float realX = imgCenter - imgHalfRealSize;
                    final float rightBorderX = imgCenter + imgHalfRealSize;

                    // Panning happens only when zoomed beyond the resting scale; otherwise moves
                    // just update the last touch point.
                    if (scaleFactor > fitScale) {
                        // Finger moving left is allowed while the right edge is past
                        // containerWidth minus the margin; finger moving right is allowed while
                        // the left edge is before the margin. With an 800-pixel view, a left swipe
                        // pans while the right edge is beyond 785.
                        if ((lastTouchX >= ev.getX() && rightBorderX > containerWidth - TOUCH_OFFSET)
                                || (lastTouchX <= ev.getX() && realX < TOUCH_OFFSET)) {
                            posX += dx;
                        } else if (ev.getPointerCount() == 1) {
                            // The image edge has been reached with one finger, so the parent may
                            // intercept again and take over the swipe.
                            getParent().requestDisallowInterceptTouchEvent(false);
                            parentInterceptPrevented = false;
                        }
                        // Vertical panning is not limited here; check() corrects it on release.
                        posY += dy;
                        invalidate();
                    }
                }
            }

            // Updated even when nothing moved, so the next delta is measured from this event.
            lastTouchX = x;
            lastTouchY = y;

            break;
        }

        case MotionEvent.ACTION_UP: {
            activePointerId = INVALID_POINTER_ID;
            // Lifting the last finger snaps the image back into place.
            check();
            break;
        }

        case MotionEvent.ACTION_CANCEL: {
            activePointerId = INVALID_POINTER_ID;
            check();
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            // The index of the lifted pointer is packed into the action bits.
            final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = ev.getPointerId(pointerIndex);
            if (pointerId == activePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                lastTouchX = ev.getX(newPointerIndex);
                lastTouchY = ev.getY(newPointerIndex);
                activePointerId = ev.getPointerId(newPointerIndex);
            }
            break;
        }

        }

        return true;

    }

    /**
     * Runs on release or cancel and chooses one of three cases: scale too small, position near the
     * centre, or position to be corrected.
     */
    private void check() {

        if (scaleFactor < fitScale) { // must resize
            // Only the scale is animated here; onScale already set the recentre marker once the
            // scale fell below fitScale.
            resacle();
        } else if (posX < midPointX + TOUCH_SIZE && posX > midPointX - TOUCH_SIZE && posY < midPointY + TOUCH_SIZE
                && posY > midPointY - TOUCH_SIZE) {
            return;
        } else { // check that it's within bounds
            float destX = posX;
            float destY = posY;

            final float imgCenter = posY + (drawableHeight / 2f);
            final float imgHalfRealSize = drawableHeight * scaleFactor / 2f;

            final float topY = imgCenter - imgHalfRealSize;
            final float bottomY = imgCenter + imgHalfRealSize;

            // If the scaled height fits, centre vertically; else close a gap at the top or bottom.
            // For example, height 100, scale 4, view 300, posY 200: centre 250, half-size 200, top
            // 50, so destY is 150 and the top lands at 0.
            if (drawableHeight * scaleFactor <= containerHeight) {
                destY = midPointY;
            } else if (topY > 0) {
                destY = posY - topY;
            } else if (bottomY < containerHeight) {
                destY = posY + (containerHeight - bottomY);
            }

            final float imgCenterX = posX + (drawableWidth / 2f);
            final float imgHalfRealSizeX = drawableWidth * scaleFactor / 2f;

            final float leftX = imgCenterX - imgHalfRealSizeX;
            final float rightX = imgCenterX + imgHalfRealSizeX;

            // Same rule as the vertical case, applied to width.
            if (drawableWidth * scaleFactor <= containerWidth) {
                destX = midPointX;
            } else if (leftX > 0) {
                destX = posX - leftX;
            } else if (rightX < containerWidth) {
                destX = posX + (containerWidth - rightX);
            }

            if (destX != posX || destY != posY) {
                final ArrayList<Animator> anims = new ArrayList<Animator>(2);

                // Both animators run together for the same time, so only the one covering the
                // larger distance redraws, giving one redraw per frame.
                final boolean invalidateOnY = Math.abs(destY - posY) > Math.abs(destX - posX);

                ValueAnimator anim = ValueAnimator.ofFloat(posY, destY);
                anim.setDuration(ANIM);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        posY = (Float) animation.getAnimatedValue();
                        if (invalidateOnY) {
                            invalidate();
                        }
                    }
                });

                anims.add(anim);

                anim = ValueAnimator.ofFloat(posX, destX);
                anim.setDuration(ANIM);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        posX = (Float) animation.getAnimatedValue();
                        if (!invalidateOnY) {
                            invalidate();
                        }
                    }
                });
                anims.add(anim);

                final AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(anims);
                animSet.start();

            }

        }

    }

    /**
     * Below Honeycomb the scale is set at once; otherwise it is animated from the current value to
     * fitScale with animatingRescaling set meanwhile.
     */
    private void resacle() {

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            scaleFactor = fitScale;
            invalidate();
            return;
        }

        animatingRescaling = true;

        final ValueAnimator anim = ValueAnimator.ofFloat(scaleFactor, fitScale);

        anim.setDuration(ANIM);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                scaleFactor = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animatingRescaling = false;
                // The parent is released only if this view blocked it and no finger is still down.
                if (parentInterceptPrevented && activePointerId == INVALID_POINTER_ID) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    parentInterceptPrevented = false;
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }
        });

        anim.start();

    }

    /**
     * Stores the new size and sets both markers so the next draw recentres and refits for it.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        containerWidth = w;
        containerHeight = h;
        posX = Float.MIN_VALUE;
        scaleFactor = Float.MIN_VALUE;

    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (drawable == null) {
            return;
        }

        // posY has no marker of its own; it is always recomputed together with posX.
        if (posX == Float.MIN_VALUE) {
            midPointX = (containerWidth / 2f) - (drawableWidth / 2f);
            midPointY = (containerHeight / 2f) - (drawableHeight / 2f);
            posX = midPointX;
            posY = midPointY;
        }
        if (scaleFactor == Float.MIN_VALUE) {
            scaleFocusX = drawableWidth / 2f;
            scaleFocusY = drawableHeight / 2f;

            // Fill mode takes the smaller of the width and height ratios so the whole image fits.
            // A 400 by 400 drawable in an 800 by 600 view gives 2 and 1.5, so fitScale is 1.5.
            if (!scaleToFill) {
                fitScale = 1f;
            } else {
                final float scaleContainer1 = containerWidth / drawableWidth;
                final float scaleContainer2 = containerHeight / drawableHeight;
                fitScale = scaleContainer1 < scaleContainer2 ? scaleContainer1 : scaleContainer2;
            }

            scaleFactor = fitScale;
        }

        canvas.save();

        // Translating first and then scaling about the centre puts the image centre at posX plus
        // half the drawable width.
        canvas.translate(posX, posY);
        canvas.scale(scaleFactor, scaleFactor, scaleFocusX, scaleFocusY);

        drawable.draw(canvas);

        canvas.restore();

    }

    /**
     * Applies pinch steps directly to scaleFactor and keeps the image bounded without animation.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {

            if (zoomLocked) {
                return true;
            }

            if (animatingRescaling) {
                return true;
            }

            // The detector reports the change since its last callback, so factors multiply; the
            // clamp keeps the result between a third of fitScale and MAX_SCALE, so with fitScale
            // 1.5 the lower limit is 0.5.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(fitScale / 3, Math.min(scaleFactor, MAX_SCALE));

            if (scaleFactor < fitScale) {
                // Below the resting scale the image is recentred on the next draw, and check()
                // animates the scale back on release.
                posX = Float.MIN_VALUE;
            } else if (posX < midPointX + TOUCH_SIZE && posX > midPointX - TOUCH_SIZE
                    && posY < midPointY + TOUCH_SIZE && posY > midPointY - TOUCH_SIZE) {
                // close to the centre, position left as is
            } else { // check that it's within bounds
                float destX = posX;
                float destY = posY;

                final float imgCenter = posY + (drawableHeight / 2f);
                final float imgHalfRealSize = drawableHeight * scaleFactor / 2f;

                final float topY = imgCenter - imgHalfRealSize;
                final float bottomY = imgCenter + imgHalfRealSize;

                if (drawableHeight * scaleFactor <= containerHeight) {
                    destY = midPointY;
                } else if (topY > 0) {
                    destY = posY - topY;
                } else if (bottomY < containerHeight) {
                    destY = posY + (containerHeight - bottomY);
                }

                final float imgCenterX = posX + (drawableWidth / 2f);
                final float imgHalfRealSizeX = drawableWidth * scaleFactor / 2f;

                final float leftX = imgCenterX - imgHalfRealSizeX;
                final float rightX = imgCenterX + imgHalfRealSizeX;

                if (drawableWidth * scaleFactor <= containerWidth) {
                    destX = midPointX;
                } else if (leftX > 0) {
                    destX = posX - leftX;
                } else if (rightX < containerWidth) {
                    destX = posX + (containerWidth - rightX);
                }

                // Uses the same bounds rule as check(), but the corrected position is applied
                // immediately.
                posX = destX;
                posY = destY;
            }

            invalidate();

            return true;
        }
    }

    /**
     * When zoomed in, a double tap returns to fitScale and recentres; otherwise it doubles the
     * scale up to MAX_SCALE, so fitScale 1.5 becomes 3. It receives nothing while zoom is locked
     * because onTouchEvent returns before feeding the detectors.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(final MotionEvent e) {

            if (animatingRescaling) {
                return true;
            }

            float newScale;

            if (scaleFactor > fitScale) {
                newScale = fitScale;
                posX = Float.MIN_VALUE;
            } else {
                newScale = Math.min(scaleFactor * 2f, MAX_SCALE);
            }

            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                scaleFactor = newScale;
                invalidate();
            } else {

                final ValueAnimator anim = ValueAnimator.ofFloat(scaleFactor, newScale);

                anim.setDuration(ANIM);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        scaleFactor = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                anim.start();

            }

            return true;
        }
    }

}
