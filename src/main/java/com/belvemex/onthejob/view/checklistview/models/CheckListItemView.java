/*
 * A single check-list row that edits one CheckItem in place and reports each edit to its list.
 * bind() points the row at an item and fills the widgets with the binding flag set, so the check
 * box and text listeners ignore that fill. After that, every toggle or keystroke is written into
 * the item first, and then the CheckListListener and the CheckListChangedListener are notified. A
 * row bound as new shows only its hint until its first character, when it turns into a normal row
 * and asks the list to add another. updateControls works out which controls are visible from the
 * row's flags and the list's settings.
 */
package com.belvemex.onthejob.view.checklistview.models;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.schema.CheckListText.CheckItem;
import com.belvemex.onthejob.view.checklistview.listeners.CheckListChangedListener;
import com.belvemex.onthejob.view.checklistview.listeners.CheckListListener;
import com.belvemex.onthejob.view.checklistview.widgets.EditTextMultiLineNoEnter;

/**
 * One row of a CheckListView, built in code: drag handle, check box, the item's text and a delete
 * icon. The row for a new entry (the hint row) shows only the text with the list's hint.
 */
public class CheckListItemView extends LinearLayout {

    private final CheckListView checkListView;
    /**
     * The item being edited; the row writes into it directly. It stays null until the first
     * bind(), and both listeners do nothing while it is null.
     */
    private CheckItem data;
    /**
     * True for the hint row until its first character is typed.
     */
    private boolean isNewItem;
    private boolean showDeleteIcon;
    // Set while bind() fills the widgets, so their listeners don't report the fill as an edit.
    private boolean binding = false;

    private CheckListListener itemListener;
    private CheckListChangedListener changedListener;
    private View undoBarContainer;

    private final ImageView dragHandle;
    private final CheckBox checkBox;
    private final EditTextMultiLineNoEnter editText;
    private final ImageView deleteIcon;

    public CheckListItemView(CheckListView checkListView, Context context) {
        super(context);
        this.checkListView = checkListView;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Full width and as tall as its content, with RecyclerView params on the row itself.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = AppUtils.dpToPx(context, 4);

        dragHandle = new ImageView(context);
        dragHandle.setImageResource(R.drawable.ic_arrow_all_grey600_24dp);
        dragHandle.setPadding(pad, pad, pad, pad);
        // CheckListView finds the handle by this tag.
        dragHandle.setTag(context.getString(R.string.tag_draghandle));
        addView(dragHandle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        checkBox = new CheckBox(context);
        addView(checkBox, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText = new EditTextMultiLineNoEnter(context);
        editText.setBackgroundResource(0);
        editText.setPadding(pad, pad, pad, pad);
        // Zero width with weight 1 gives the text all the width left over by the handle, check box
        // and icon.
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        deleteIcon = new ImageView(context);
        deleteIcon.setImageResource(R.drawable.ic_clear_grey600_18dp);
        deleteIcon.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
        addView(deleteIcon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding || data == null) return;
                // The item is updated before anyone is notified, so listeners see the new state.
                data.checked = isChecked;
                if (itemListener != null) itemListener.onItemCheckChanged(CheckListItemView.this, isChecked);
                if (changedListener != null) changedListener.onChanged();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (binding || data == null) return;
                // The whole text replaces the item's text on every change, including in the hint
                // row.
                data.text = s.toString();
                // The first character typed into the hint row turns its pending item into a
                // real one; the list then adds a fresh hint row below.
                if (isNewItem && s.length() > 0) {
                    isNewItem = false;
                    // Shows the handle, check box and delete icon now that the row is no longer
                    // new.
                    updateControls();
                    if (itemListener != null) itemListener.onAddItemRequested(CheckListItemView.this);
                }
                // After onAddItemRequested, the same keystroke is still reported as an ordinary
                // text change.
                if (itemListener != null) itemListener.onItemTextChanged(CheckListItemView.this, s, start, before, count);
                if (changedListener != null) changedListener.onChanged();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter comes as a down and an up event; only the down one counts.
                if (itemListener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    itemListener.onItemEnterKey(CheckListItemView.this, actionId, event);
                }
                // Returning true on every path means the edit text's own handling of the action
                // key never runs.
                return true;
            }
        });

        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down counts. The list's answer decides the outcome: true consumes
                // the key, and false lets the edit text delete a character as usual.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && itemListener != null) {
                    return itemListener.onItemBackspace(CheckListItemView.this);
                }
                return false;
            }
        });

        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWithUndo();
            }
        });
    }

    public void bind(CheckItem item, boolean isNewItem, boolean showDeleteIcon) {
        // setText and setChecked fire the listeners at once, so the flag must be up before them
        // and cleared only after.
        binding = true;
        this.data = item;
        this.isNewItem = isNewItem;
        this.showDeleteIcon = showDeleteIcon;
        editText.setText(item.text);
        // Only the hint row shows the list's hint; every other row has it cleared.
        editText.setHint(isNewItem ? checkListView.getNewEntryHint() : null);
        checkBox.setChecked(item.checked);
        updateControls();
        binding = false;
    }

    private void updateControls() {
        // INVISIBLE rather than GONE keeps the space taken, so the text starts at the same place
        // in every row, hint row included.
        dragHandle.setVisibility(!isNewItem && checkListView.getDragEnabled() ? View.VISIBLE : View.INVISIBLE);
        // The check box is hidden in the hint row and whenever the list hides check marks.
        checkBox.setVisibility(isNewItem || !checkListView.getShowCheckMarks() ? View.INVISIBLE : View.VISIBLE);
        deleteIcon.setVisibility(!isNewItem && showDeleteIcon ? View.VISIBLE : View.INVISIBLE);
    }

    private void deleteWithUndo() {
        // The item is kept here, apart from the row, so the undo action can reach it after the
        // list has deleted the row.
        final CheckItem item = data;
        checkListView.deleteItem(this);
        // Without a container or an item, the delete still happens but no undo bar is offered.
        if (undoBarContainer != null && item != null) {
            Snackbar.make(undoBarContainer, "Item deleted", Snackbar.LENGTH_LONG)
                    .setAction("Undo", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo clears the item's deleted flag, then has the list rebuild its
                            // rows and report the change.
                            item.deleted = false;
                            checkListView.refreshRows(false);
                            checkListView.onListChanged();
                        }
                    }).show();
        }
    }

    public CheckItem getData() {
        return data;
    }

    public EditTextMultiLineNoEnter getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * The item's edit text has no suggestion list, so no dropdown is ever showing.
     */
    public boolean isDropdownShowing() {
        return false;
    }

    /**
     * Despite the name, this listener receives every row event, not only check changes.
     */
    public void setItemCheckedListener(CheckListListener listener) {
        this.itemListener = listener;
    }

    public void setCheckListChangedListener(CheckListChangedListener listener) {
        this.changedListener = listener;
    }

    public void setUndoBarContainerView(View container) {
        this.undoBarContainer = container;
    }
}
