package com.belvemex.onthejob.view;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter over a Cursor with stable ids from its "_id" column. While no cursor is set, or after
 * the cursor is invalidated, the list reports zero items.
 */
abstract public class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;
    private boolean dataValid;
    private int idColumn;
    /**
     * Follows the current cursor's data changes. It is moved from the old cursor to the new one on
     * every swap, so it only ever listens to one cursor.
     */
    private DataSetObserver changeObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerAdapter(Cursor cursor) {
        // Ids come from "_id", so rows keep their identity across requeries and RecyclerView can
        // animate changes.
        setHasStableIds(true);
        swapCursor(cursor);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // getItemCount returns 0 while the data is invalid, so a bind in that state means the
        // adapter and the list disagree.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindView(holder, position, cursor);
    }

    /**
     * The same Cursor instance is returned, now positioned at the row. Any later move, such as
     * another bind, repositions it, so read values right away.
     */
    public Cursor getItem(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // -1 stands for "no item" when the data is invalid or the row can't be reached.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Binds the data at the cursor's current row to the specified view holder.
     *
     * @param holder the view holder whose content is to be changed by the cursor values
     * @param position Index of the item to bind
     * @param cursor The cursor to get the values from, already moved to the position
     */
    protected abstract void bindView(VH holder, int position, Cursor cursor);


    /**
     * <p>Returns the cursor.</p>
     *
     * @return the cursor.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Changes the cursor used by this adapter. If the adapter currently has a cursor, this
     * method closes it.
     *
     * @param cursor The new cursor to be used by the adapter.
     * @see #swapCursor(android.database.Cursor)
     * @see Cursor#close()
     */
    public void changeCursor(Cursor cursor) {
        // A cursor passed in twice makes swapCursor return null, so the live cursor is never
        // closed here.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * <p>Swap in a new Cursor, returning the old Cursor.</p>
     * <p/>
     * <p>The returned old Cursor is <em>not</em> closed.</p>
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     *         If the given new Cursor is the same instance as the previously set
     *         Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the current cursor is a no-op. Returning null keeps changeCursor from
        // closing the cursor it still uses.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) {
                cursor.registerDataSetObserver(changeObserver);
            }
            // This throws if the new cursor has no "_id" column. By then the cursor field and its
            // observer are already switched to it.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

}
