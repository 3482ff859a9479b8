package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Glow shown at the edge of a scrolled view that is pulled past its end, for devices older than
 * API 14, which have no such effect. It is drawn at the top of a canvas of the size given to
 * {@link #setSize(int, int)}; the owner rotates and moves the canvas to put it on the right edge.
 * The glow grows while the edge is pulled and fades out once the edge is released.
 */
public class EdgeEffect {

    /** Glow colour (light blue) and the strongest alpha it reaches. */
    private static final int GLOW_COLOR = 0x33B5E5;
    private static final int MAX_ALPHA = 160;

    /** Height of a fully pulled glow, in dp. */
    private static final int MAX_GLOW_HEIGHT_DP = 64;

    /** Pull distance, as a fraction of the edge length, that gives the full glow. */
    private static final float FULL_PULL = 0.5f;

    private static final int RECEDE_DURATION = 600;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RECEDE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Interpolator interpolator = new DecelerateInterpolator();
    private final float maxGlowHeight;

    private int width;
    private int height;

    private int state = STATE_IDLE;

    /** Current strength, from 0 (nothing) to 1 (full glow). */
    private float strength;
    private float recedeStartStrength;
    private long recedeStartTime;

    public EdgeEffect(final Context context) {
        maxGlowHeight = MAX_GLOW_HEIGHT_DP * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000 | GLOW_COLOR);
    }

    /** Size of the edge: its length (width) and the room in front of it (height). */
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /** True when nothing is left to draw. */
    public boolean isFinished() {
        return state == STATE_IDLE;
    }

    /** Removes the glow at once. */
    public void finish() {
        state = STATE_IDLE;
        strength = 0;
    }

    /**
     * The edge is pulled further.
     *
     * @param deltaDistance distance of this move, as a fraction of the edge length
     */
    public void onPull(final float deltaDistance) {
        if (state != STATE_PULL) {
            strength = state == STATE_RECEDE ? currentRecedeStrength() : 0;
            state = STATE_PULL;
        }
        strength = Math.max(0f, Math.min(1f, strength + Math.abs(deltaDistance) / FULL_PULL));
    }

    /** The edge has been let go: the glow fades out. */
    public void onRelease() {
        if (state == STATE_PULL) {
            startRecede();
        }
    }

    /**
     * Draws the glow.
     *
     * @return true while the glow is still changing, so the owner should draw again
     */
    public boolean draw(final Canvas canvas) {
        if (state == STATE_RECEDE) {
            strength = currentRecedeStrength();
            if (strength <= 0f) {
                finish();
            }
        }
        if (state == STATE_IDLE || width <= 0) {
            return false;
        }

        final float glowHeight = Math.min(height > 0 ? height : maxGlowHeight, maxGlowHeight * strength);
        // The lower half of a flat oval centred on the edge, a little wider than the edge.
        oval.set(-width * 0.25f, -glowHeight, width * 1.25f, glowHeight);
        paint.setAlpha((int) (MAX_ALPHA * strength));
        canvas.drawOval(oval, paint);
        return state != STATE_IDLE;
    }

    private void startRecede() {
        state = STATE_RECEDE;
        recedeStartStrength = strength;
        recedeStartTime = AnimationUtils.currentAnimationTimeMillis();
    }

    private float currentRecedeStrength() {
        final float t = Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - recedeStartTime)
                / (float) RECEDE_DURATION);
        return recedeStartStrength * (1f - interpolator.getInterpolation(t));
    }
}
