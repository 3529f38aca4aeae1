/*
 * RecyclerView that, when setMaintainBottomPosition(true) is set, scrolls by the change in its
 * height whenever only the height changes, so the content at its bottom edge stays at the bottom
 * as the view grows or shrinks.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class EtbRecyclerView extends RecyclerView {
    boolean maintainBottomPosition = false;
    boolean animateLayoutChange = false;

    public EtbRecyclerView(Context context) {
        super(context);
    }

    public EtbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EtbRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaintainBottomPosition(boolean maintainBottomPosition) {
        this.maintainBottomPosition = maintainBottomPosition;
    }
    public void setAnimateLayoutChange(boolean animateLayoutChange) {
        this.animateLayoutChange = animateLayoutChange;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bottom adjustment runs before the superclass sees the new size, and the animate hook
        // runs only after it.
        if (maintainBottomPosition)
            keepBottomOnResize(w, h, oldw, oldh);
        super.onSizeChanged(w, h, oldw, oldh);
        if (animateLayoutChange)
            animateOnResize(w, h, oldw, oldh);
    }
    private void animateOnResize(int w, int h, int oldw, int oldh) {
    }

    /**
     * Skips width changes, no-op resizes and the first layout, when the old height is still 0.
     * Growing from 800 to 1000 scrolls by -200 at once; shrinking from 1000 to 800 scrolls by +200
     * after 30 ms, once the smaller size has been applied.
     */
    private void keepBottomOnResize(int w, int h, int oldw, int oldh) {
        final int oh = oldh;
        final int ow = oldw;

        // if the width changed, or the size didn't really change, or the dimensions are not initialized
        if (w != oldw || h == oldh || h <= 0 || oldh <= 0)
            return;

        if (h > oldh) { // if the view gets BIGGER
            scrollBy(0, oh - h);
            super.onSizeChanged(w, h, ow, oh);
        }
        else
        {
            super.onSizeChanged(w, h, ow, oh);
            // scroll after a short delay when the view gets SMALLER
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollBy(0, oh - h);
                }
            }, 30);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
