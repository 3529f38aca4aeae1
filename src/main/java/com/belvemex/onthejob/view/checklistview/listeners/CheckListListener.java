/*
 * Callbacks through which a row hands user actions to its list: check toggles, typing, Enter and
 * Backspace, the hint row's first character, and whole-list changes.
 */
package com.belvemex.onthejob.view.checklistview.listeners;

import android.view.KeyEvent;

import com.belvemex.onthejob.view.checklistview.models.CheckListItemView;

/**
 * What a CheckListItemView reports to the CheckListView that holds it.
 */
public interface CheckListListener {
    void onItemCheckChanged(CheckListItemView itemView, boolean checked);
    /** The hint row got its first text, so its pending item becomes a real one. */
    void onAddItemRequested(CheckListItemView itemView);
    /** Backspace at the start of the item; returns true when the list handled it. */
    boolean onItemBackspace(CheckListItemView itemView);
    /**
     * actionId and event come straight from the edit text's editor action; the row passes event as
     * null when the action has no key event behind it.
     */
    void onItemEnterKey(CheckListItemView itemView, int actionId, KeyEvent event);
    void onItemTextChanged(CheckListItemView itemView, CharSequence text, int start, int before, int count);
    void onListChanged();
}
