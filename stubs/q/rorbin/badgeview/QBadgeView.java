/*
 * Stand-in for q.rorbin.badgeview.QBadgeView of the BadgeView library (q.rorbin:badgeview), which
 * Maven Central does not serve. Own code with only the members the app calls: a view that draws
 * a number in a filled pill over the corner of its target.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * As in the library, bindTarget puts a container in the target's place holding the target
 * (child 0) and this badge (child 1), both the target's size. The target keeps its layout params,
 * which the container shares.
 */
public class QBadgeView extends View implements Badge {
    /**
     * Each setter stores its value, converting dp or sp by the display density where asked, and
     * invalidates the view; onDraw then sizes the pill from the font's ascent and descent plus
     * twice the padding, at least as wide as it is high, and places it with Gravity.apply inside
     * the view's own bounds, moved in by the offset on both axes.
     */
    private final float density;
    private final float scaledDensity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private int backgroundColor = 0xFFE84E40;
    private int gravity = Gravity.END | Gravity.TOP;
    private float padding;
    private float offset;

    public QBadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        padding = 5 * density;
        offset = density;
        paint.setTextSize(11 * scaledDensity);
    }

    public Badge bindTarget(View targetView) {
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(targetView);
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            parent.removeView(targetView);
            Container container = new Container(getContext());
            parent.addView(container, index, params);
            container.addView(targetView);
            container.addView(this);
        }
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        number = badgeNumber;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? padding * density : padding;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        paint.setTextSize(isSpValue ? size * scaledDensity : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offset, boolean isDpValue) {
        this.offset = isDpValue ? offset * density : offset;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) return;
        String text = number < 0 ? "" : number > 99 ? "99+" : String.valueOf(number);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float height = number < 0 ? padding * 2 : fm.descent - fm.ascent + padding * 2;
        float width = Math.max(height, paint.measureText(text) + padding * 2);
        Rect bounds = new Rect();
        Gravity.apply(gravity, (int) width, (int) height, new Rect(0, 0, getWidth(), getHeight()),
            (int) offset, (int) offset, bounds, getLayoutDirection());
        RectF pill = new RectF(bounds);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(pill, height / 2, height / 2, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, pill.centerX(), pill.centerY() - (fm.ascent + fm.descent) / 2, paint);
    }

    /** Sized by the target; lays both children over each other at its top left. */
    private static class Container extends ViewGroup {
        Container(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View targetView = getChildAt(0);
            targetView.measure(widthMeasureSpec, heightMeasureSpec);
            int w = targetView.getMeasuredWidth();
            int h = targetView.getMeasuredHeight();
            if (getChildCount() > 1) getChildAt(1).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }
}
