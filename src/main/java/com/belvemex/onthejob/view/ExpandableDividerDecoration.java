/*
 * Draws dividers and tree-state indicators for an expandable list on a RecyclerView, using item
 * flags from a CursorRecyclerAdapter2. getItemOffsets reserves room below each child for its
 * divider, plus an extra list-end margin after the last item. onDraw paints into that room and
 * then draws a state drawable over each child's indicator column. Styles are read once, on the
 * first offset or draw call, from the theme and from the attributes the EtbExpandableRecyclerView
 * parent holds. The parent must be an EtbExpandableRecyclerView, because style loading, margin
 * lookup and indicator resolution all cast it to that type.
 */
package com.belvemex.onthejob.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ViewUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.StyleIds;

public class ExpandableDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] STATE_EXPANDED_SET = { android.R.attr.state_expanded };
    private static final int[] STATE_EMPTY_SET = { android.R.attr.state_empty };
    private static final int[] STATE_EXPANDED_EMPTY_SET = { android.R.attr.state_expanded, android.R.attr.state_empty };
    /**
     * Indexed by a two-bit value built in getStateDrawable: bit 1 means expanded and bit 2 means
     * leaf, so index 3 carries both states.
     */
    private static final int[][] STATE_SETS = {
            EMPTY_STATE_SET,
            STATE_EXPANDED_SET,
            STATE_EMPTY_SET,
            STATE_EXPANDED_EMPTY_SET
    };
    private static final int[] STATE_LAST_SET = {
            android.R.attr.state_last
    };



    /**
     * Scratch rectangles reused on every draw pass so that no Rect is allocated per frame.
     */
    private final Rect childBounds = new Rect();
    private final Rect indicatorBounds = new Rect();

    private boolean loaded;
    private Drawable dividerDrawable;
    private Drawable lastDividerDrawable;

    private Drawable indicatorDrawable;
    private Drawable lastIndicatorDrawable;
    private boolean indicatorWidthsResolved;
    private boolean indicatorPaddingsResolved;

    private int indicatorLeft;
    private int indicatorRight;
    private int explicitLeft;
    private int explicitRight;

    private int dividerStart;
    private int dividerEnd;
    private int explicitStart;
    private int explicitEnd;

    private Drawable stateIndicator;
    private Drawable stateDivider;
    private Context context;
    private CursorRecyclerAdapter2 adapter;

    /**
     * Caches the adapter in a field, which drawIndicators later reads directly. The call returns
     * null when the RecyclerView has no adapter yet.
     */
    private CursorRecyclerAdapter2 resolveAdapter(RecyclerView parent) {
        return adapter = (CursorRecyclerAdapter2) parent.getAdapter();
    }

    /**
     * A non-null last-item drawable takes precedence over the theme's list divider.
     */
    private Drawable getDivider() {
        return lastDividerDrawable != null ? lastDividerDrawable : dividerDrawable;
    }

    private Drawable getIndicator() {
        return lastIndicatorDrawable != null ? lastIndicatorDrawable : indicatorDrawable;
    }

    public ExpandableDividerDecoration(Context context){
        this(context, 0);
    }

    public ExpandableDividerDecoration(Context context, int toto) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Without an adapter no item flags are available, so no offset is reserved.
        if (resolveAdapter(parent) == null) {
            return;
        }

        loadStyle(context, parent);

        // Reserve room below each item for its divider
        Drawable divider = getDivider();
        if (resolveAdapter(parent).isExpandable())
            divider = getItemDivider(parent, parent.getChildAdapterPosition(view));

        // The last item gets the parent's list-end margin on top of its divider height.
        // drawDividers subtracts the same margin again, so the divider still sits directly under
        // the item.
        if (isLastItem(view, parent, state))
            outRect.set(0, 0, 0, divider.getIntrinsicHeight() + ((EtbExpandableRecyclerView)parent).getListEndMargin());
        else
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    private boolean isLastItem(View view, RecyclerView parent, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        int position = parent.getChildAdapterPosition(view);
        // Checking itemCount first means an empty list never matches position 0 minus one, even if
        // the view has no adapter position.
        return itemCount > 0 && position == itemCount - 1;
    }

    /**
     * Items of type 1, and items that have children and are expanded and not empty, use the
     * indicator drawable. loadStyle sets that drawable to the same list divider, so its height
     * matches the height reserved in getItemOffsets.
     */
    private Drawable getItemDivider(RecyclerView parent, int itemPosition) {
        Drawable divider = getDivider();
        if (resolveAdapter(parent).isExpandable()) {
            CursorRecyclerAdapter2.ExpandableItem item = resolveAdapter(parent).getExpandableItem(itemPosition);
            if (item != null && (item.type == 1 || item.hasChildren && item.expanded && !item.empty))
                divider = getIndicator();
        }

        return divider;
    }

    /**
     * Method from RecyclerView.ItemDecoration
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Drawing is skipped while the item animator runs, because children then move away from
        // the slots that were measured.
        if (parent.getLayoutManager() == null || resolveAdapter(parent) == null || state.getItemCount() <= 0 || parent.getChildCount() <= 0 || parent.getItemAnimator() != null && parent.getItemAnimator().isRunning())
            return;
        loadStyle(context, parent);
        drawDividers(canvas, parent, state);
        drawIndicators(canvas, parent, state);
    }

    @SuppressLint("NewApi")
    private void drawDividers(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        canvas.save();
        final int left;
        final int right;
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            // With clip-to-padding enabled, dividers span only the padded area and are clipped to
            // it.
            canvas.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        final int itemCount = state.getItemCount();
        // Positions are counted up from the first child, so visible children must appear in
        // consecutive adapter order.
        int position = 0;
        if (childCount > 0)
            position = parent.getChildAdapterPosition(parent.getChildAt(0));
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, childBounds);
            // Adding the translation keeps the divider attached to a child that is being moved.
            int bottom = childBounds.bottom + Math.round(ViewCompat.getTranslationY(child));
            // For example, with a bounds bottom of 500, an end margin of 80 and a 2px divider, the
            // divider is drawn from 418 to 420.
            if (itemCount > 0 && position == itemCount - 1) // remove bottom expandableList margin
                bottom -= ((EtbExpandableRecyclerView)parent).getListEndMargin();
            Drawable dv = getItemDivider(parent, position);
            int top = bottom - dv.getIntrinsicHeight();
            dv.setBounds(left, top, right, bottom);
            dv.draw(canvas);
            ++position;
        }

        // Restore Canvas.
        canvas.restore();
    }

    protected void drawIndicators(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!(resolveAdapter(parent).isExpandable() )) return;

        // Check if we have an indicator to draw
        if (stateDivider == null && stateIndicator == null) {
            // Nothing to draw
            return;
        }

        EtbExpandableRecyclerView parentGroup = (EtbExpandableRecyclerView) parent;
        // A resolve request from the parent enables both recompute steps. The flags stay set
        // afterwards, so later passes recompute as well.
        if (parentGroup.getShouldResolveIndicators()) {
            indicatorPaddingsResolved = true;
            indicatorWidthsResolved = true;
        }

        computeIndicatorLeft(parent);
        computeIndicatorOffsets(parent);

        parentGroup.resetShouldResolveIndicators();

        int paddingLeft = parent.getPaddingLeft();
        int paddingTop = parent.getPaddingTop();
        int paddingRight = parent.getPaddingRight();
        int paddingBottom = parent.getPaddingBottom();

        // OR-ing the paddings gives 0 only when all four are 0, so the clip is applied only to an
        // unpadded parent that clips to padding.
        boolean translateCanvas = parentGroup.getClipToPadding()
                && (paddingLeft | paddingTop | paddingRight | paddingBottom) == 0;

        int saveCount = 0;
        if (translateCanvas) {
            saveCount = canvas.save();

            int scrollX = parent.getScrollX();
            int scrollY = parent.getScrollY();

            int width = parent.getLeft();
            int height = parent.getTop();

            // The clip is in scrolled coordinates. width and height hold the parent's left and
            // top, so right minus left is the parent's width.
            canvas.clipRect(scrollX + paddingLeft, scrollY + paddingTop,
                    scrollX + parent.getRight() - width - paddingRight,
                    scrollY + parent.getBottom() - height - paddingBottom);
        }

        final int parentBottom = parent.getBottom();

        // The starting value matches no item type, so the first visible child always computes
        // bounds. After that, bounds are recomputed only when the type changes from one child to
        // the next.
        int lastType = -4;

        final int count = parent.getChildCount();
        final Rect bounds = indicatorBounds;
        int position = 0;
        if (count > 0)
            position = parent.getChildAdapterPosition(parent.getChildAt(0));
        for (int i = 0; i < count; i++, position++) {
            final View child = parent.getChildAt(i);

            final int childTop = child.getTop();
            final int childBottom = child.getBottom();
            // Children lying wholly above the top or below the parent's bottom are skipped, but
            // the position counter still advances.
            if (childBottom < 0 || childTop > parentBottom)
                continue;

            CursorRecyclerAdapter2.ExpandableItem item = adapter.getExpandableItem(position);
            if (item == null) continue;

            if (item.type != lastType) {

                if (item.type == 1) {
                    // For type 1, a divider start or end of -1 falls back to the indicator column
                    // edge.
                    bounds.left = (dividerStart == -1 ? indicatorLeft : dividerStart);
                    bounds.right = dividerEnd == -1 ? indicatorRight : dividerEnd;
                }
                else {
                    bounds.left = indicatorLeft;
                    bounds.right = indicatorRight;
                }

                // In RTL the column is mirrored across the width. For example, with a width of
                // 1000, left 10 and right 50 become 950 and 990, and both are then shifted by the
                // right padding.
                if (ViewUtils.isLayoutRtl(parent)) {
                    int width = parent.getWidth();
                    int left = bounds.left;
                    bounds.left = width - bounds.right;
                    bounds.right = width - left;

                    bounds.left -= paddingRight;
                    bounds.right -= paddingRight;
                } else {
                    bounds.left += paddingLeft;
                    bounds.right += paddingLeft;
                }

                lastType = item.type;
            }
            // A zero-width column draws nothing.
            if (bounds.left != bounds.right) {
                if (((LinearLayoutManager)parent.getLayoutManager()).getStackFromEnd()) {
                    bounds.top = childTop;
                    bounds.bottom = childBottom;
                } else {
                    bounds.top = childTop;
                    bounds.bottom = childBottom;
                }

                Drawable stateDrawable = getStateDrawable(item);
                if (stateDrawable != null) {
                    stateDrawable.setBounds(bounds);
                    stateDrawable.draw(canvas);
                }
            }
        }

        if (translateCanvas) {
            canvas.restoreToCount(saveCount);
        }

    }
    /**
     * Type 2 items get the indicator. For example, an expanded item with content is not a leaf,
     * giving index 1 (expanded), while a collapsed item is a leaf, giving index 2 (empty). Other
     * types get the divider drawable, which is flagged last for the final item.
     */
    private Drawable getStateDrawable(CursorRecyclerAdapter2.ExpandableItem item) {
        Drawable stateDrawable;
        if (item.type == 2) {
            stateDrawable = stateIndicator;
            if (stateDrawable != null && stateDrawable.isStateful()) {
                boolean leaf = item.empty || !item.expanded;
                boolean expanded = item.expanded;
                int stateSetIndex = (leaf ? 2 : 0) | (expanded ? 1 : 0); // create a combined integer
                stateDrawable.setState(STATE_SETS[stateSetIndex]);
            }
        } else {
            stateDrawable = stateDivider;
            if (stateDrawable != null && stateDrawable.isStateful()) {
                stateDrawable.setState(item.last ? STATE_LAST_SET : EMPTY_STATE_SET);
            }
        }
        return stateDrawable;
    }

    /**
     * The result is true when the target SDK is below 17 or the configured direction is not RTL.
     * loadStyle uses it to decide whether the explicit values come from attributes.
     */
    private boolean isLegacyLayout() {
        return context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !isRtl();
    }

    private boolean isRtl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && context.getResources().getConfiguration().getLayoutDirection() == View
                .LAYOUT_DIRECTION_RTL;
    }

    /**
     * An explicit value takes effect only when it is zero or more. The WRAP_CONTENT default is -2,
     * so an unset attribute leaves the loaded edge unchanged. In RTL, left and right swap roles.
     */
    private void computeIndicatorLeft(View view) {
        if (!indicatorWidthsResolved) return;

        if (ViewUtils.isLayoutRtl(view)) {
            if (explicitLeft >= 0) {
                indicatorRight = explicitLeft;
            }
            if (explicitRight >= 0) {
                indicatorLeft = explicitRight;
            }
        } else {
            if (explicitLeft >= 0) {
                indicatorLeft = explicitLeft;
            }
            if (explicitRight >= 0) {
                indicatorRight = explicitRight;
            }
        }

        // A zero right edge means no width was given, so the indicator's intrinsic width from the
        // left edge is used.
        if (indicatorRight == 0 && stateIndicator != null) {
            indicatorRight = indicatorLeft + stateIndicator.getIntrinsicWidth();
        }
    }

    /**
     * Unlike the indicator edges, -1 is accepted here. An unset explicit offset therefore resets
     * the divider edge to -1, and drawIndicators then falls back to the indicator column.
     */
    private void computeIndicatorOffsets(View view) {
        if (!indicatorPaddingsResolved) return;

        if (ViewUtils.isLayoutRtl(view)) {
            if (explicitStart >= -1) {
                dividerEnd = explicitStart;
            }
            if (explicitEnd >= -1) {
                dividerStart = explicitEnd;
            }
        } else {
            if (explicitStart >= -1) {
                dividerStart = explicitStart;
            }
            if (explicitEnd >= -1) {
                dividerEnd = explicitEnd;
            }
        }
    }
    /**
     * Loads the divider and indicator styles once, from the context theme and the
     * attributes of the parent view.
     *
     * @param context   Context used to resolve the styles
     * @param parent    Parent EtbExpandableRecyclerView
     */
    private void loadStyle(Context context, RecyclerView parent) {
        // The flag is set only after a successful load, so a failed load is retried on the next
        // call.
        if (loaded) return; // prevent to be called often as the dimensions are always the same
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        dividerDrawable = a.getDrawable(0);
        a.recycle();

        AttributeSet attrs = ((EtbExpandableRecyclerView)parent).getAttrs();

        // Check if the parent layout has these styles defined

            TypedArray typedArray = null;
            try {
                typedArray = context.obtainStyledAttributes(attrs, StyleIds.Attrs.EtbExpandableListView, R.attr.etbExpandableListViewStyle, 0);
                stateIndicator = typedArray.getDrawable(6);
                stateDivider = typedArray.getDrawable(1);
                indicatorLeft = typedArray.getDimensionPixelSize(8, 0);
                indicatorRight = typedArray.getDimensionPixelSize(9, 0);
                if (indicatorRight == 0 && stateIndicator != null){
                    indicatorRight = indicatorLeft + stateIndicator.getIntrinsicWidth();
                }

                // -1 marks an unset divider edge, as tested in drawIndicators.
                dividerStart = typedArray.getDimensionPixelSize(3, -1);
                dividerEnd = typedArray.getDimensionPixelSize(4, -1);

                indicatorDrawable = dividerDrawable; // Just set the 2 drawable to the same values

                // The explicit values are read only for RTL layouts on API 17+ targets. Otherwise
                // they take the values loaded above.
                if (!isLegacyLayout()) {
                    explicitLeft = typedArray.getDimensionPixelSize(10, ViewGroup.LayoutParams.WRAP_CONTENT);
                    explicitRight = typedArray.getDimensionPixelSize(7, ViewGroup.LayoutParams.WRAP_CONTENT);

                    explicitStart = typedArray.getDimensionPixelSize(5, -1);
                    explicitEnd = typedArray.getDimensionPixelSize(2, -1);
                } else {
                    explicitLeft = indicatorLeft;
                    explicitRight = indicatorRight;
                    explicitStart = dividerStart;
                    explicitEnd = dividerEnd;
                }
            }  catch (Exception e) {
                String TAG = "EtbTreeRecyclerDecorati";
                Log.e(TAG, "Failed to load styleable", e);
                // Failures are logged and then rethrown unchecked, which stops the draw or layout
                // pass.
                throw new RuntimeException(e);
            }
            // The array is recycled only after a successful read, because the catch block always
            // throws.
            typedArray.recycle();

        loaded = true;
    }
}
