package com.belvemex.onthejob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

/**
 * RecyclerView whose section headers stay pinned at the top: while a section's header has
 * scrolled away, a copy of it (the shadow) is shown over the list, and the next header pushes it
 * up. The adapter (also when wrapped, e.g. by the drag-and-drop manager) is a PinnedSectionAdapter
 * that tells the header rows apart. The shadow lives in an overlay added to the parent, which
 * must be a FrameLayout; the list registers itself as tag R.id.pinned_section_recycler_view of
 * its root view.
 */
public class PinnedSectionRecyclerView extends RecyclerView {

    /** getHeaderType: a header that is pinned while its rows are on screen. */
    public static final int HEADER_PINNED = 0;
    /** getHeaderType: a header (or footer) that is not pinned and ends the section before it. */
    public static final int HEADER_PLAIN = 1;
    /** getHeaderType: a plain row of the current section. */
    public static final int ROW = 2;

    /**
     * Adapter of a PinnedSectionRecyclerView; VH is the adapter's own holder type.
     */
    public static abstract class PinnedSectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** HEADER_PINNED, HEADER_PLAIN or ROW for the row at position. */
        public abstract int getHeaderType(int position);
    }

    private FrameLayout shadowContainer;
    private RecyclerView.ViewHolder shadowHolder;
    private int shadowPosition = NO_POSITION;
    private boolean shadowDirty = true;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() { shadowDirty = true; }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) { shadowDirty = true; }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) { shadowDirty = true; }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) { shadowDirty = true; }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) { shadowDirty = true; }
    };

    private final Runnable shadowUpdater = new Runnable() {
        @Override
        public void run() {
            updateShadow();
        }
    };

    public PinnedSectionRecyclerView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (isComputingLayout()) postShadowUpdate();
                else updateShadow();
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(dataObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver);
        shadowHolder = null;
        shadowPosition = NO_POSITION;
        shadowDirty = true;
        if (shadowContainer != null) shadowContainer.removeAllViews();
        postShadowUpdate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getRootView().setTag(R.id.pinned_section_recycler_view, this);
        // The overlay is added after the attach pass, not while the parent is dispatching it.
        post(new Runnable() {
            @Override
            public void run() {
                ensureShadowContainer();
                updateShadow();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        View root = getRootView();
        if (root.getTag(R.id.pinned_section_recycler_view) == this)
            root.setTag(R.id.pinned_section_recycler_view, null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        postShadowUpdate();
    }

    public boolean isShadowVisible() {
        return shadowContainer != null && shadowContainer.getVisibility() == VISIBLE && shadowHolder != null;
    }

    /**
     * The pinned copy of the current section's header, or null.
     */
    public View getShadowedView() {
        return shadowHolder == null ? null : shadowHolder.itemView;
    }

    private void postShadowUpdate() {
        removeCallbacks(shadowUpdater);
        post(shadowUpdater);
    }

    private void ensureShadowContainer() {
        if (shadowContainer != null || !(getParent() instanceof FrameLayout)) return;
        FrameLayout parent = (FrameLayout) getParent();
        shadowContainer = new FrameLayout(getContext());
        TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        shadowContainer.setBackgroundColor(a.getColor(0, Color.WHITE));
        a.recycle();
        ViewCompat.setElevation(shadowContainer, AppUtils.dpToPx(getContext(), 4));
        // Touches on the copy must not reach the rows underneath.
        shadowContainer.setClickable(true);
        shadowContainer.setVisibility(GONE);
        parent.addView(shadowContainer, parent.indexOfChild(this) + 1,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private PinnedSectionAdapter<?> findPinnedAdapter() {
        Adapter adapter = getAdapter();
        if (adapter == null) return null;
        if (adapter instanceof PinnedSectionAdapter) return (PinnedSectionAdapter<?>) adapter;
        return WrapperAdapterUtils.findWrappedAdapter(adapter, PinnedSectionAdapter.class);
    }

    private void updateShadow() {
        if (shadowContainer == null) return;
        PinnedSectionAdapter<?> adapter = findPinnedAdapter();
        LayoutManager lm = getLayoutManager();
        int first = (lm instanceof LinearLayoutManager) ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition() : NO_POSITION;
        int pinned = NO_POSITION;
        if (adapter != null && first != NO_POSITION && first < adapter.getItemCount()) {
            // The section of the top row is the one of the nearest header above it.
            for (int p = first; p >= 0; p--) {
                int type = adapter.getHeaderType(p);
                if (type == ROW) continue;
                if (type == HEADER_PINNED) pinned = p;
                break;
            }
        }
        // A header still fully on screen needs no copy.
        if (pinned != NO_POSITION && pinned == first) {
            View top = lm.findViewByPosition(first);
            if (top != null && top.getTop() >= 0) pinned = NO_POSITION;
        }
        if (pinned == NO_POSITION) {
            shadowContainer.setVisibility(GONE);
            return;
        }
        if (shadowHolder == null || pinned != shadowPosition || shadowDirty) bindShadow(adapter, pinned);

        // The next header pushes the copy up as it reaches it.
        int offset = 0;
        int shadowHeight = shadowContainer.getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int pos = getChildAdapterPosition(child);
            if (pos != NO_POSITION && pos > pinned && pos < adapter.getItemCount() && adapter.getHeaderType(pos) != ROW) {
                if (child.getTop() < shadowHeight) offset = child.getTop() - shadowHeight;
                break;
            }
        }
        shadowContainer.setTranslationY(getTop() + offset);
        shadowContainer.setVisibility(VISIBLE);
    }

    private void bindShadow(PinnedSectionAdapter<?> adapter, int position) {
        int viewType = adapter.getItemViewType(position);
        if (shadowHolder == null || shadowHolder.getItemViewType() != viewType) {
            shadowHolder = adapter.createViewHolder(this, viewType);
            shadowContainer.removeAllViews();
            shadowContainer.addView(shadowHolder.itemView);
        }
        adapter.bindViewHolder(shadowHolder, position);
        shadowPosition = position;
        shadowDirty = false;
    }
}
