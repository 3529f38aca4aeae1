/*
 * A single callback without arguments that a row fires after any edit to its item, so the holder
 * learns only that something changed.
 */
package com.belvemex.onthejob.view.checklistview.listeners;

/**
 * Told whenever the items of a CheckListView change (text, check state, added or deleted rows).
 */
public interface CheckListChangedListener {
    void onChanged();
}
