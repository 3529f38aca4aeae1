/*
 * Reports the width and height offered by its parent to a listener on every measure pass, then
 * measures normally.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class etbFrameLayout extends FrameLayout
{
    protected MeasureListener measureListener;
    public interface MeasureListener
    {
        public void onMeasured(View thisView, int width, int height);
    }

    public etbFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public etbFrameLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The listener sees only the size part of each spec, whatever its mode, and runs before
        // the children are measured.
        if (measureListener != null)
            measureListener.onMeasured(this, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnMeasureListener(MeasureListener listener)
    {
        this.measureListener = listener;
    }

}
