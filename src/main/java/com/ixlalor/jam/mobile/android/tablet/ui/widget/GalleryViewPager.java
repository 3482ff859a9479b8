package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pager of the picture gallery: pages of a {@link GalleryPagerAdapter} are swiped horizontally.
 * A page that asks its parent not to intercept touches (a zoomed picture being panned) keeps the
 * gesture. Devices older than API 14 have no overscroll glow; on them, {@link EdgeEffect}s given
 * through {@link #setLeftEdgeEffect(EdgeEffect)} and {@link #setRightEdgeEffect(EdgeEffect)} glow
 * when the first or last page is pulled further.
 */
public class GalleryViewPager extends ViewPager {

    /**
     * Listener of page changes: scroll offsets, selected page and scroll state (the
     * SCROLL_STATE_* constants).
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    private EdgeEffect leftEdge;
    private EdgeEffect rightEdge;

    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean pulling;

    public GalleryViewPager(final Context context) {
        this(context, null);
    }

    public GalleryViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Glow drawn when the first page is pulled to the right. */
    public void setLeftEdgeEffect(final EdgeEffect edgeEffect) {
        leftEdge = edgeEffect;
        setWillNotDraw(false);
    }

    /** Glow drawn when the last page is pulled to the left. */
    public void setRightEdgeEffect(final EdgeEffect edgeEffect) {
        rightEdge = edgeEffect;
        setWillNotDraw(false);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // The pager may take over a gesture that started on a page: the finger position is
        // followed from the first event so the pull is measured from there.
        if (leftEdge != null || rightEdge != null) {
            final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                downX = lastX = ev.getX();
                pulling = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                lastX = ev.getX();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final boolean handled = super.onTouchEvent(ev);
        if (leftEdge != null || rightEdge != null) {
            trackPull(ev);
        }
        return handled;
    }

    /**
     * Feeds the glows from the drags the pager receives: a drag past the first or the last page
     * pulls the matching edge, and lifting the finger releases both.
     */
    private void trackPull(final MotionEvent ev) {
        switch (ev.getAction() & MotionEventCompat.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            pulling = false;
            break;
        case MotionEvent.ACTION_MOVE: {
            final float x = ev.getX();
            final float dx = x - lastX;
            lastX = x;
            if (!pulling && Math.abs(x - downX) > touchSlop) {
                pulling = true;
            }
            final int width = getWidth();
            if (!pulling || width <= 0 || getAdapter() == null || getAdapter().getCount() == 0) {
                break;
            }
            final int maxScroll = (getAdapter().getCount() - 1) * (width + getPageMargin());
            if (dx > 0 && leftEdge != null && getScrollX() <= 0) {
                leftEdge.onPull(dx / width);
                invalidate();
            } else if (dx < 0 && rightEdge != null && getScrollX() >= maxScroll) {
                rightEdge.onPull(-dx / width);
                invalidate();
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pulling = false;
            if (leftEdge != null) {
                leftEdge.onRelease();
            }
            if (rightEdge != null) {
                rightEdge.onRelease();
            }
            invalidate();
            break;
        default:
            break;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        final int width = getWidth();
        // The canvas is in scrolled coordinates: the visible area starts at getScrollX().
        if (leftEdge != null && !leftEdge.isFinished()) {
            final int restoreCount = canvas.save();
            // Turned a quarter so that the top of the glow lies along the left border.
            canvas.translate(getScrollX(), 0);
            canvas.rotate(270);
            canvas.translate(-(getPaddingTop() + height), 0);
            leftEdge.setSize(height, width);
            needsInvalidate |= leftEdge.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (rightEdge != null && !rightEdge.isFinished()) {
            final int restoreCount = canvas.save();
            // Turned the other way so that the top of the glow lies along the right border.
            canvas.rotate(90);
            canvas.translate(getPaddingTop(), -(getScrollX() + width));
            rightEdge.setSize(height, width);
            needsInvalidate |= rightEdge.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (needsInvalidate) {
            invalidate();
        }
    }
}
