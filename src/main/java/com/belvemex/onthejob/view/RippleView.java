/*
 * Draws a translucent circle over the frame's children that grows from a chosen point until it
 * covers the whole view, then tells the listener. animateRipple stores the centre and runs a
 * ValueAnimator. Each animation frame writes the new radius and invalidates, and dispatchDraw
 * paints the circle only while rippling is true. The end callback clears that flag and redraws
 * once more, so the circle is gone before the listener runs.
 */
package com.belvemex.onthejob.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that draws a ripple over its content: a translucent circle grows from a point until it
 * covers the view, then the listener is told.
 */
public class RippleView extends FrameLayout {

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }

    /**
     * Length of one ripple in milliseconds, as handed to ValueAnimator.setDuration.
     */
    private static final int DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener listener;
    private boolean rippling = false;
    private float centerX, centerY, radius;

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Marks the frame as drawing content of its own, which here is the circle painted in
        // dispatchDraw.
        setWillNotDraw(false);
        paint.setColor(0x50000000);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the ripple at x, y (view coordinates).
     */
    public void animateRipple(float x, float y) {
        centerX = x;
        centerY = y;
        // The circle must reach the farthest corner from the centre: in a 200x100 view touched at
        // (50, 20), the far distances are 150 and 80, so maxRadius = hypot(150, 80) = 170.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, maxRadius);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only stored here; dispatchDraw reads it on the redraw that invalidate() asks
                // for.
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the final invalidate so that the last frame shows the children
                // without the circle.
                rippling = false;
                invalidate();
                if (listener != null) listener.onRippleComplete(RippleView.this);
            }
        });
        // Set before start() so the first animation frame already draws the circle.
        rippling = true;
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, which puts the circle on top of them.
        super.dispatchDraw(canvas);
        if (rippling) canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
