/*
 * Keeps its own scroll listener installed at all times and forwards both callbacks to any listener
 * a caller sets. Scroll events enable the nearest SwipeRefreshLayout ancestor only while the list
 * is at its top. On API 11 to 15 it also lowers getChildCount by one for the single call following
 * smoothScrollBy.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

public class etbListView extends ListView
{
    private static final Boolean debug = false;
    /**
     * Set by smoothScrollBy and cleared by the next getChildCount call, so only one call is
     * adjusted.
     */
    private boolean childCountFixPending = false;
    SwipeRefreshLayout mSwipeRefreshLayout = null;
    AbsListView.OnScrollListener userScrollListener;

    public etbListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        installScrollListener();
    }

    public etbListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        installScrollListener();
    }

    private final AbsListView.OnScrollListener internalScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null)
                userScrollListener.onScrollStateChanged(view, scrollState);
        }
        @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (userScrollListener != null)
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            if (mSwipeRefreshLayout != null) {
                // Direction -1 asks whether the list can still scroll up; pull-to-refresh is
                // enabled only when it cannot, so a swipe down mid-list scrolls instead of
                // refreshing.
                boolean listViewAtTop = !ViewCompat.canScrollVertically(etbListView.this, -1);
                if (debug)
                    Log.e("OnScrollListener", "listViewAtTop: " + listViewAtTop);
                mSwipeRefreshLayout.setEnabled(listViewAtTop);
            }
        }
    };

    private void installScrollListener() {
        setOnScrollListener(internalScrollListener);
    }

    // After smoothScrollBy() on API 11-15, the next call reports one child fewer
    // than the underlying count.
    @Override
    public int getChildCount() {
        if (childCountFixPending) {
            if (debug)
                Log.d("etbListView", "Getting fixed value for getChildCount()");
            childCountFixPending = false;
            // Math.max keeps the result at zero for an empty list instead of -1.
            return Math.max(0, super.getChildCount() - 1);
        }
        else
            return super.getChildCount();
    }

    // Flags the next getChildCount() call for adjustment on API 11-15.
    @Override public void smoothScrollBy(int distance, int duration) {
        if ((Build.VERSION.SDK_INT >= 11) && (Build.VERSION.SDK_INT <= 15)) {
            childCountFixPending = true;
        }
        super.smoothScrollBy(distance, duration);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // With a SwipeRefreshLayout as the direct parent the field stays null, since detaching
        // cleared it, so scrolling never toggles that layout.
        if (getParent() instanceof SwipeRefreshLayout)
            return;

        mSwipeRefreshLayout = null;
        View me = this;
        // Walks up only through View parents and keeps the first SwipeRefreshLayout found, or null
        // when there is none.
        for (ViewParent p = me.getParent(); p != null && p instanceof View; p = p.getParent()) {
            if (p instanceof SwipeRefreshLayout) {
                mSwipeRefreshLayout = (SwipeRefreshLayout)p;
                break;
            }
            else {
                me = (View)p;
            }
        }
        if (debug)
            Log.e("setAdapter", "mSwipeRefreshLayout: " + mSwipeRefreshLayout);
    }

    @Override protected void onDetachedFromWindow() {
        // Dropping the reference stops scroll events from toggling a layout this list is no longer
        // under.
        mSwipeRefreshLayout = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void setOnScrollListener(OnScrollListener scrollListener)
    {
        // Only the internal listener is installed on the list, and a caller's listener gets both
        // onScroll and onScrollStateChanged forwarded.
        if (scrollListener == internalScrollListener)
            super.setOnScrollListener(scrollListener);
        else
            userScrollListener = scrollListener;
    }
}
