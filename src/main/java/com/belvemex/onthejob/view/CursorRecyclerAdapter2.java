package com.belvemex.onthejob.view;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Expandable adapter over a tree of cursors with a fixed number of levels: level 0 rows come from
 * the cursor given, the rows under a group of level L from getChildCursor(L, cursor at the group's
 * row). The rows of the last level are plain rows, the others groups; the rows of every expanded
 * group are shown in one flat list. A tap on a group row goes to EtbExpandableRecyclerView, which
 * expands or collapses it through setGroupExpanded.
 */
public abstract class CursorRecyclerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One shown row. groupPosition is its level; type is 2 for a group row and 0 for a plain row;
     * key is the path of ids from level 0 down to it, e.g. "/12/7".
     */
    public static class ExpandableItem {
        public long id;
        public int groupPosition;
        public int type;
        public String key;
        public boolean expanded;
        public boolean hasChildren;
        public boolean empty;
        public boolean last;
        Cursor cursor;
        int row;
    }

    // Kept by EtbExpandableRecyclerView across recreation: the state expandAll set, the levels
    // and the groups (by key) turned to the other state since.
    boolean expandFlag = false;
    HashSet<Integer> expandedIds = new HashSet<>();
    HashSet<String> expandedKeys = new HashSet<>();

    private final int levels;
    private Cursor cursor;
    private final ArrayList<Cursor> childCursors = new ArrayList<>();
    private final ArrayList<ExpandableItem> items = new ArrayList<>();
    private int touchX;

    // A requery of the level 0 cursor rebuilds the rows.
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    private final View.OnTouchListener groupTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchX = (int) event.getX();
            return false;
        }
    };

    private final View.OnClickListener groupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EtbExpandableRecyclerView list = (EtbExpandableRecyclerView) v.getParent();
            list.onGroupItemClick(v, list.getChildAdapterPosition(v), touchX);
        }
    };

    public CursorRecyclerAdapter2(Cursor cursor, int levels) {
        this.levels = levels;
        swapCursor(cursor);
    }

    /** Binds the row of the given level at the cursor's current position. */
    protected abstract void bindCursorItem(RecyclerView.ViewHolder holder, int level, Cursor cursor);

    /** The view type of the row of the given level at the cursor's current position. */
    protected abstract int getItemViewType(int level, Cursor cursor);

    /** The rows under the group of the given level at the cursor's current position. */
    protected abstract Cursor getChildCursor(int level, Cursor cursor);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ExpandableItem item = items.get(position);
        item.cursor.moveToPosition(item.row);
        return getItemViewType(item.groupPosition, item.cursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpandableItem item = items.get(position);
        item.cursor.moveToPosition(item.row);
        bindCursorItem(holder, item.groupPosition, item.cursor);
        if (item.type == 2) {
            holder.itemView.setOnTouchListener(groupTouch);
            holder.itemView.setOnClickListener(groupClick);
        }
    }

    public ExpandableItem getExpandableItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public long getItemIdAt(int position) {
        return items.get(position).id;
    }

    public boolean isExpandable() {
        return levels > 1;
    }

    public void expandAll(boolean expand) {
        expandFlag = expand;
        expandedIds.clear();
        expandedKeys.clear();
        rebuild();
    }

    /**
     * A tap near the row's right edge (wholeLevel) turns every group of its level, any other tap
     * this group alone.
     */
    public void setGroupExpanded(int groupPosition, String key, long id, boolean expanded, boolean wholeLevel) {
        if (isExpanded(groupPosition, key) != expanded) {
            if (wholeLevel) flip(expandedIds, groupPosition); else flip(expandedKeys, key);
        }
        rebuild();
    }

    /** Sets a new level 0 cursor and returns the old one, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        if (old != null) old.unregisterDataSetObserver(observer);
        cursor = newCursor;
        if (cursor != null) cursor.registerDataSetObserver(observer);
        rebuild();
        return old;
    }

    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null && old != newCursor) old.close();
    }

    /** Closes every cursor; the list is empty afterwards. */
    public void close() {
        Cursor old = swapCursor(null);
        if (old != null) old.close();
    }

    private boolean isExpanded(int level, String key) {
        return expandFlag ^ expandedIds.contains(level) ^ expandedKeys.contains(key);
    }

    private static <T> void flip(Set<T> set, T value) {
        if (!set.remove(value)) set.add(value);
    }

    private void rebuild() {
        for (Cursor c : childCursors) {
            if (c != null) c.close();
        }
        childCursors.clear();
        items.clear();
        addRows(cursor, 0, "");
        notifyDataSetChanged();
    }

    private void addRows(Cursor c, int level, String parentKey) {
        if (c == null || c.isClosed()) return;
        int count = c.getCount();
        for (int row = 0; row < count; row++) {
            c.moveToPosition(row);
            ExpandableItem item = new ExpandableItem();
            item.cursor = c;
            item.row = row;
            item.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            item.groupPosition = level;
            item.key = parentKey + "/" + item.id;
            item.last = row == count - 1;
            item.hasChildren = level < levels - 1;
            item.type = item.hasChildren ? 2 : 0;
            item.expanded = item.hasChildren && isExpanded(level, item.key);
            items.add(item);
            if (item.expanded) {
                Cursor children = getChildCursor(level, c);
                childCursors.add(children);
                item.empty = children == null || children.getCount() == 0;
                addRows(children, level + 1, item.key);
            }
        }
    }
}
