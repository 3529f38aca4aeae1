/*
 * Shows one CheckList either as free text in an EditText or as a reorderable checklist in a
 * RecyclerView, and converts the data between the two. setView parses serialized data into
 * checkListData and updateMode shows the matching pane. In checklist mode, showCheckList copies
 * the items into the working list items, and rebuildRows maps them into rows and rowIndexById,
 * which the adapter reads. Row callbacks for enter, backspace, check and delete change items, call
 * rebuildRows, then notify the adapter, so rows is stale between a change and the next rebuild.
 * getViewData writes the visible pane back into checkListData before serializing, and the static
 * helpers format encoded data for export.
 */
package com.belvemex.onthejob.view.checklistview.models;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemIndentInfo;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.StyleIds;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.schema.CheckListText.CheckItem;
import com.belvemex.onthejob.schema.CheckListText.CheckList;
import com.belvemex.onthejob.view.checklistview.drag.DragListener;
import com.belvemex.onthejob.view.checklistview.listeners.CheckListChangedListener;
import com.belvemex.onthejob.view.checklistview.listeners.CheckListListener;
import com.belvemex.onthejob.view.checklistview.widgets.EditTextMultiLineNoEnter;
import com.belvemex.onthejob.view.etbAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the CheckListListener of every bound CheckListItemView, so enter, backspace,
 * check and text-change events from rows all return to this class.
 */
public class CheckListView extends FrameLayout implements CheckListListener {

    static String TAG = "CheckListView";

    /**
     * Chooses the per-line prefix that buildText writes: NONE adds nothing, CODE adds one marker
     * character with no space, TEXT adds a bracket marker, and IMAGE adds a checkbox symbol and a
     * space, which toImageSpans can turn into drawables.
     */
    public enum ExportFormat { NONE, CODE, TEXT, IMAGE}

    // views
    private LayoutInflater inflater;
    private ViewGroup editTextContainer;
    private LinearLayout checkListContainer;
    private RecyclerView checkListRecycler;

    private View undoBarContainer;

    private Context context;

    // data
    private ArrayList<CheckItem> items = new ArrayList<>();
    /**
     * Whether the checked section is expanded. When false, rebuildRows adds only the header for
     * checked items. Saved and restored with the instance state.
     */
    private boolean showChecked = false;

    private CheckListAdapter checkListAdapter;
    private EditText editText;
    private etbAutoCompleteTextView autoCompleteEditText = null;

    private String linesSeparator = "\n";

    private TextWatcher textWatcher;

    private CheckListChangedListener checkListChangedListener;

    private boolean showDeleteIcon = true;
    private boolean keepChecked = true;

    private boolean showCheckMarks = true;
    private int moveCheckedToBottom = 1;

    private boolean dragEnabled = true;
    private boolean dragVibrationEnabled = true;
    private int dragVibrationDuration = 25;

    private boolean showHintItem = true;
    private String newEntryHint = "New list item";
    private boolean enableAutoFocus = true;

    private int editTextLayoutId;
    private int editTextStyleId;
    /**
     * Read from a styled attribute with a default of 1. setView also uses it as the mode for a
     * fresh list when the data does not parse.
     */
    private int mode; // 1: start in checklist mode

    private int editTextBackgroundId;
    private int checkListBackgroundId;

    // data
    private CheckList checkListData;

    /**
     * Item bound to the hint row (rowType 1). It is not in items until addNewItem appends it and
     * replaces it with a new CheckItem, so the hint row's id changes each time.
     */
    private CheckItem pendingNewItem = new CheckItem();

    // recycler view
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView.ItemAnimator itemAnimator;
    private RecyclerViewDragDropManager dragController;

    // row data
    public class ItemRow {
        public int viewType;
        public int rowType;
        public int itemIndex;

        public ItemRow(int vType, int rType, int idx) {
            viewType = vType;
            rowType = rType;
            itemIndex = idx;
        }
    }
    /**
     * rows is the adapter's data set. rowIndexById maps an item id, including the pending hint
     * item's id, to its row position. Both are valid only until items next changes and rebuildRows
     * runs.
     */
    private ArrayList<ItemRow> rows = new ArrayList<>();
    private HashMap<String, Integer> rowIndexById = new HashMap<>();

    private static TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public CheckListView(Context context) {
        super(context);
        init(context, null);
    }

    public CheckListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CheckListView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        init(context, attrs);
    }

    /**
     * Reads styled attributes, inflates the outer layout and the edit-text layout, wires
     * autocomplete listeners, and sets up the RecyclerView. checkListData gets a placeholder here
     * so mode queries work before setView is called.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleIds.Attrs.CheckList);

        editTextLayoutId = ta.getResourceId(3, R.layout.checklistview_edittext);
        editTextStyleId = ta.getResourceId(3, 0);
        mode = ta.getInt(1, 1);
        editTextBackgroundId = ta.getResourceId(2, 0);
        checkListBackgroundId = ta.getResourceId(0, 0);

        // TypedArray values are all read before recycle, because a recycled TypedArray must not be
        // used again.
        ta.recycle();

        checkListData = new CheckList();
        checkListData.checkListMode = (mode == 1);

        inflater.inflate(R.layout.checklistview, this);

        // EditText mode
        editTextContainer = (ViewGroup) findViewById(R.id.editTextContainer);
        inflater.inflate(editTextLayoutId, editTextContainer);

        // Takes the first EditText found depth-first inside the inflated edit-text layout.
        editText = findEditText(editTextContainer);
        // Undo and suggestion handling exist only when that EditText is an
        // etbAutoCompleteTextView. An undo while in checklist mode goes back to the text pane
        // through switchToEditMode, which leaves the EditText's current text as it is.
        if (editText instanceof etbAutoCompleteTextView) {
            autoCompleteEditText = (etbAutoCompleteTextView) editText;
            autoCompleteEditText.setOnUndoListener(new com.belvemex.onthejob.view.OnUndoListener() {
                @Override
                public void onUndo() {
                    if (checkListData.checkListMode) {
                        switchToEditMode();
                    }
                }
            });
            autoCompleteEditText.setOnItemClickListener(new com.belvemex.onthejob.view.OnSuggestionClickListener() {
                @Override
                public void onSuggestionClick(String suggestion) {
                    // Only encoded suggestions are acted on. Their plain text is set without
                    // opening the dropdown, then toggleMode turns that text into checklist rows,
                    // and the options menu is invalidated so the host can redraw it for the new
                    // mode.
                    if (CheckList.isEncoded(suggestion)) {
                        autoCompleteEditText.setTextNoDropdown(CheckList.toPlainText(suggestion));
                        toggleMode();
                        if (getContext() instanceof  Activity) {
                            ((Activity)getContext()).invalidateOptionsMenu();
                        }
                    }
                }
            });
        }

        editTextContainer.setBackgroundResource(editTextBackgroundId);
        editTextContainer.setVisibility(checkListData.checkListMode? View.GONE : View.VISIBLE);

        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }

        // CheckList Mode
        checkListRecycler = (RecyclerView) findViewById(R.id.checkListList);
        checkListRecycler.setLayoutManager(new LinearLayoutManager(context));
        checkListRecycler.setNestedScrollingEnabled(false);

        //drag controller
        dragController = new RecyclerViewDragDropManager();
        // Drags start on move rather than on touch, and the dragged row is drawn at 65% opacity
        // with a shadow. Because can-drop checks are on, CheckListAdapter.onCheckCanDrop limits
        // where a row may land.
        dragController.setInitiateOnTouch(false);
        dragController.setInitiateOnMove(true);
        dragController.setDraggingItemAlpha(0.65f);
        dragController.setCheckCanDropEnabled(true);
        dragController.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.abc_menu_dropdown_panel_holo_light));
        dragController.attachRecyclerView(checkListRecycler);

        // adapter
        checkListAdapter = new CheckListAdapter();
        // The recycler gets the wrapped adapter rather than checkListAdapter, so the drag manager
        // sits between RecyclerView and CheckListAdapter and forwards calls such as onMoveItem.
        wrappedAdapter = dragController.createWrappedAdapter(checkListAdapter);

        // Finally, setup adapter
        checkListRecycler.setAdapter(wrappedAdapter);

        // item animator to handle drag and drop
        itemAnimator = new DraggableItemAnimator();
        checkListRecycler.setItemAnimator(itemAnimator);

        checkListContainer = (LinearLayout) findViewById(R.id.checkListContainer);
        checkListContainer.setTag(R.id.tag_view_type, "checklistview_list");
        checkListContainer.setVisibility(checkListData.checkListMode ? View.VISIBLE : View.GONE);
        checkListContainer.setBackgroundResource(checkListBackgroundId);

        // The container's DragListener receives platform drag events. registerDragView adds more
        // label views to the same listener.
        dragListener = new DragListener(this);
        checkListContainer.setOnDragListener(dragListener);
    }

    private DragListener dragListener;
    public CheckListView registerDragView(View label) {
        dragListener.register(label);
        return this;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putString("savedInstanceData" + getId(), getViewData());
        bundle.putBoolean("mShowChecked", showChecked);

        // keep a copy in the hosting activity
        ((BaseActivity) context).putSavedData("bundle", bundle);
        bundle.putParcelable("superInstanceState", super.onSaveInstanceState());
        return bundle;
    }

    /**
     * Reads from the Bundle when the state is one. Otherwise it falls back to the copy kept by the
     * host activity, and only when that copy holds an entry for this view id. setView then
     * reparses the data and redraws whichever pane it selects.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Parcelable superState = state;
        String savedInstanceData = null;

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            superState = bundle.getParcelable("superInstanceState");
            savedInstanceData = bundle.getString("savedInstanceData" + getId());
            showChecked = bundle.getBoolean("mShowChecked");
        } else {
            // restore state of edit text
            Bundle bundle = (Bundle) ((BaseActivity) context).getSavedData("bundle");
            if (bundle != null && bundle.containsKey("savedInstanceData" + getId())) {
                savedInstanceData = bundle.getString("savedInstanceData" + getId());
                showChecked = bundle.getBoolean("mShowChecked");
            }
        }

        super.onRestoreInstanceState(superState);

        setView(savedInstanceData);
    }

    /**
     * onReset is an empty hook run first. When parse returns null, a fresh CheckList is built in
     * the mode taken from the attributes.
     */
    public void setView(String data) {
        onReset();

        checkListData = CheckList.parse(data);
        if (null == checkListData) {
            checkListData = new CheckList();
            checkListData.checkListMode = (mode == 1);
        }

        updateMode();
    }

    /**
     * Edits live in items or in the EditText, not in checkListData, so the visible pane is synced
     * into checkListData before serializing.
     */
    public String getViewData() {
        if (checkListData.checkListMode) {

            getCheckListData();
        } else{
            getEditTextData();
        }

        return checkListData.serialize();
    }

    private void updateMode() {
        if (checkListData.checkListMode) {
            showCheckList();
        } else {
            showEditTextMode();
        }
    }

    /**
     * In checklist mode, true when any non-deleted item has non-empty text. In text mode, true
     * when the text has any non-whitespace character.
     */
    public boolean hasContent() {
        if (isCheckListMode()) {
            return hasNonEmptyText();
        } else {
            return hasText();
        }
    }

    /**
     * Returns false outside checklist mode, whatever the stored data holds. hasUncheckedItems
     * works the same way.
     */
    public boolean hasCheckedItems() {
        if (isCheckListMode()) {
            for (CheckItem i : items) {
                if (i.checked && !i.deleted) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasUncheckedItems() {
        if (isCheckListMode()) {
            for (CheckItem i : items) {
                if (!i.checked && !i.deleted) {
                    return true;
                }
            }
        }

        return false;
    }

    public void checkAll() {
        setAllItemChecked(true);
    }

    public void uncheckAll() {
        setAllItemChecked(false);
    }

    /**
     * Deleted items keep their flag. The checked value is passed on as forceKeepChecked, and
     * onAllCheckedChanged uses it to pick the slide animation.
     */
    public void setAllItemChecked(boolean checked) {
        if (isCheckListMode()) {
            for (CheckItem i : items) {
                if (!i.deleted && i.checked != checked) {
                    i.checked = checked;
                }
            }
            onAllCheckedChanged(checked);
        }
    }

    public boolean isCheckListMode() {
        return checkListData.checkListMode;
    }

    public void showUndoBar(Activity activity, String dataTable, String touchcountColumn, String contentColumn) {
        showUndoBar(activity, dataTable, touchcountColumn, contentColumn, null);
    }

    /**
     * Only forwards the data source names and the container to the autocomplete view's initialize.
     * Does nothing when the editor is not an etbAutoCompleteTextView.
     */
    public void showUndoBar(Activity activity, String dataTable, String touchcountColumn, String contentColumn, ViewGroup container) {
        if (autoCompleteEditText != null) {
            autoCompleteEditText.initialize(activity, dataTable, touchcountColumn, contentColumn, container);
        }
    }

    /**
     * Walks checkList.items in its own iteration order and skips deleted items, and checked ones
     * too unless they are requested. A newline goes only between emitted lines, so there is no
     * trailing newline. Example: A unchecked, B checked, C deleted, with TEXT and checked
     * included, gives "[  ] A\n[x] B". Returns null for a null list and an empty string when
     * nothing passes the filters.
     */
    static private String buildText(CheckList checkList, boolean includeCheckedItems, ExportFormat includeMarkups) {
        if (null == checkList)
            return null;

        StringBuilder sb = new StringBuilder();
        for (CheckItem i : checkList.items.values()) {
            if (i.deleted) {
                continue;
            }

            if (!includeCheckedItems && i.checked) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append("\n");
            }

            if (includeMarkups == ExportFormat.CODE) {
                sb.append(i.checked? "\uFFF1" : "\uFFF0");
            } else if (includeMarkups == ExportFormat.TEXT) {
                sb.append(i.checked? "[x] " : "[  ] ");
            } else if (includeMarkups == ExportFormat.IMAGE) {
                sb.append(i.checked? "\u2611 " : "\u2610 ");
            }

            sb.append((null == i.text) ? "" : i.text);
        }

        return sb.toString();
    }

    /**
     * Strings that are not encoded come back unchanged, as does encoded input that fails to parse.
     * Text-mode lists are always returned as full plain text without markers, whatever the
     * arguments.
     */
    public static String formatData(String encoded, boolean includeCheckedItems, ExportFormat includeMarkups) {

        if (CheckList.isEncoded(encoded)) {
            CheckList checkList = CheckList.parse(encoded);
            if (null != checkList) {
                if (checkList.checkListMode) {
                    return buildText(checkList, includeCheckedItems, includeMarkups);
                } else {
                    return buildText(checkList, true, ExportFormat.NONE);
                }
            }
        }

        return encoded;
    }

    /**
     * Each CODE marker is replaced one character for one character with the IMAGE symbol, so
     * indices into text and stringBuilder stay aligned while the loop walks the original text.
     * Every IMAGE symbol, replaced or already present, then gets an ImageSpan over that one
     * character, using the application context and ALIGN_BOTTOM.
     */
    public static SpannableStringBuilder toImageSpans(CharSequence text) {
        if (null == text)
            return null;

        final char checkedChar = "\uFFF1".charAt(0);
        final char uncheckedChar = "\uFFF0".charAt(0);
        // Only the first character of each two-character literal is kept, so the trailing space is
        // never compared and stays as ordinary text.
        final char mdCheckedChar = "\u2611 ".charAt(0); // U+2611 U+0020
        final char mdUncheckedChar = "\u2610 ".charAt(0); // U+2610 U+0020

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        char mdc;
        for (int i = 0; i < text.length(); i++) {
            mdc = text.charAt(i);
            if (mdc == checkedChar) {
                stringBuilder.replace(i, i + 1, "" + mdCheckedChar);
                mdc = mdCheckedChar;
            } else if (mdc == uncheckedChar) {
                stringBuilder.replace(i, i + 1, "" + mdUncheckedChar);
                mdc = mdUncheckedChar;
            }

            if (mdc == mdCheckedChar || mdc == mdUncheckedChar) {
                int res = mdc == mdCheckedChar ? R.drawable.ic_checkbox_marked_outline_black_18dp : R.drawable.ic_checkbox_blank_outline_black_18dp;
                stringBuilder.setSpan(new ImageSpan(etbApplication.getAppContext(), res, 0), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return stringBuilder;
    }

    public String getLinesSeparator() {
        return linesSeparator;
    }

    public boolean getShowDeleteIcon() {
        return showDeleteIcon;
    }

    public boolean getKeepChecked() {
        return keepChecked;
    }

    public boolean getShowCheckMarks() {
        return showCheckMarks;
    }

    public int getMoveCheckedToBottom() {
        return moveCheckedToBottom;
    }

    public boolean getDragEnabled() {
        return dragEnabled;
    }

    public boolean getDragVibrationEnabled() {
        return dragVibrationEnabled;
    }

    public int getDragVibrationDuration() {
        return dragVibrationDuration;
    }

    public CheckListView setShowHintItem(boolean visible) {
        showHintItem = visible;
        return this;
    }

    public boolean getShowHintItem() {
        return showHintItem;
    }

    /**
     * Setting a hint also turns the hint row on.
     */
    public CheckListView setNewEntryHint(String text) {
        setShowHintItem(true);
        newEntryHint = text;
        return this;
    }

    public String getNewEntryHint() {
        return newEntryHint;
    }

    public CheckListView setUndoBarContainer(View undoContainer) {
        undoBarContainer = undoContainer;
        return this;
    }

    /**
     * The current pane is always synced into checkListData before the flag flips, so switching
     * there and back keeps the content. In checklist mode, focusFirstItem focuses the first
     * attached row view.
     */
    public void toggleMode() {
        if (checkListData.checkListMode) {
            getCheckListData();
            checkListData.checkListMode = false;
            showEditTextMode();
            editText.clearFocus();
        } else {
            getEditTextData();
            checkListData.checkListMode = true;
            showCheckList();
            focusFirstItem();
        }
    }

    /**
     * Depth-first, pre-order search. Returns the first EditText found, or null when there is none.
     */
    private EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText)view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clears the autocomplete view's undo state. Called on checklist edits, check changes and list
     * changes, and does nothing without an autocomplete view.
     */
    public void undo() {
        if (autoCompleteEditText != null) {
            autoCompleteEditText.resetUndo();
        }
    }

    private void showEditTextMode() {
        populateEditText();
        editTextContainer.setVisibility(VISIBLE);
        checkListContainer.setVisibility(GONE);
    }

    /**
     * Unlike showEditTextMode, this does not call populateEditText, so the EditText keeps its
     * previous text and checklist edits are not written into it.
     */
    private void switchToEditMode() {
        editTextContainer.setVisibility(VISIBLE);
        checkListContainer.setVisibility(GONE);
        checkListData.checkListMode = false;
        focusEditText();
    }

    /**
     * Joins item texts with newlines and records each item's start offset in item.position. Each
     * CheckItem object is then attached as a zero-length mark span at that offset. Example: "milk"
     * and "eggs" give "milk\neggs" with positions 0 and 5. getEditTextData later finds these spans
     * to reuse the same CheckItem objects, keeping their ids and flags. An empty list sets null
     * text.
     */
    private void populateEditText() {
        Spannable sps;

        StringBuilder sb = new StringBuilder();
        for (CheckItem i : checkListData.items.values()) {
            if (sb.length() > 0)
                sb.append("\n");

            i.position = sb.length();
            sb.append(null==i.text?"":i.text);
        }

        if (sb.length() > 0) {
            sps = new SpannableString(sb.toString());
            for (CheckItem i : checkListData.items.values()) {
                sps.setSpan(i, i.position, i.position, Spanned.SPAN_MARK_MARK);
            }
        } else {
            sps = null;
        }

        if (autoCompleteEditText != null) {
            autoCompleteEditText.setTextNoDropdown(sps);
        } else {
            editText.setText(sps);
        }
    }

    /**
     * Rebuilds checkListData.items from the text. Spans are indexed by start offset, and each line
     * reuses the CheckItem whose span begins exactly at that line's start, or gets a new
     * CheckItem, before its text is overwritten. Example: "milk\neggs" looks up offsets 0 and 5.
     * Items whose lines were removed drop out. String.split drops trailing empty strings, so
     * trailing newlines add no items. Empty text leaves the list empty.
     */
    private void getEditTextData() {
        checkListData.items.clear();

        Editable text = editText.getText();
        if (text.length() == 0) return;

        CheckItem[] mdis = text.getSpans(0, text.length(), CheckItem.class);

        SparseArray<CheckItem> pmdis = new SparseArray<>();
        for (CheckItem i : mdis) {
            // When two spans share a start offset, SparseArray keeps the one put last.
            pmdis.put(text.getSpanStart(i), i);
        }

        int lineStart = 0;
        CheckItem mdi;
        for (String line : text.toString().split(linesSeparator)) {
            mdi = pmdis.get(lineStart);
            if (null == mdi) {
                mdi = new CheckItem();
            }
            mdi.text = line;
            checkListData.addItem(mdi);

            lineStart += line.length() + linesSeparator.length();
        }
    }

    private boolean hasText() {
        return editText.getText().toString().trim().length() > 0;
    }

    private void focusEditText() {
        editText.requestFocus();
    }

    /**
     * items becomes the working copy that all checklist edits change, and getCheckListData copies
     * it back. Rows are rebuilt here, but the adapter is not notified.
     */
    public void showCheckList() {
        items = new ArrayList<>(checkListData.items.values());
        rebuildRows();
        checkListContainer.setVisibility(VISIBLE);
        checkListRecycler.setVisibility(VISIBLE);
        editTextContainer.setVisibility(GONE);
    }

    /**
     * Builds rows in this order: unchecked non-deleted items in items order, the hint row, then a
     * header if any checked non-deleted item exists, followed by checked rows only when
     * showChecked is true. Example: items [A unchecked, B checked, C unchecked] with showChecked
     * false give A, C, hint, header, and rowIndexById maps A to 0, C to 1 and the pending item to
     * 2. The hint row is added whatever showHintItem is.
     */
    private void rebuildRows() {
        // main list
        rows.clear();
        rowIndexById.clear();

        for (int i = 0; i < items.size(); i++) {
            CheckItem item = items.get(i);
            if (item.checked || item.deleted) continue;
            rows.add(new ItemRow(0, 0, i));
            rowIndexById.put(item.itemId, rows.size() - 1);
        }

        rows.add(new ItemRow(0, 1, -1));
        rowIndexById.put(pendingNewItem.itemId, rows.size() - 1);

        // checked items
        boolean hasCheckedItems = false;
        for (int i = 0; i < items.size(); i++) {
            CheckItem item = items.get(i);
            if (!item.checked || item.deleted) continue;
            if (!hasCheckedItems) {
                rows.add(new ItemRow(1, -1, -1));
                hasCheckedItems = true;
                // While collapsed, the loop stops right after adding the header, before any
                // checked row.
                if (!showChecked)
                    break;
            }
            rows.add(new ItemRow(0, 2, i));
            rowIndexById.put(item.itemId, rows.size() - 1);
        }
    }

    /**
     * Slides the container only while the checked section is collapsed, and sets the animation up
     * before the notify so its layout change is caught.
     */
    public void refreshRows(boolean animate) {
        rebuildRows();

        if (animate && !showChecked) {
            setupSlideAnimation(checkListRecycler, 1);
        }
        checkListAdapter.notifyDataSetChanged();
    }

    private CheckItem getItemAt(int row) {
        return items.get(getItemIndex(row));
    }

    private int getItemIndex(int row) {
        return rows.get(row).itemIndex;
    }

    public CheckListItemView findPreviousItemView(CheckListItemView startView) {
        return findAdjacentItemView(startView, -1);
    }

    /**
     * The start item must have a row, because unboxing a missing id from rowIndexById throws
     * NullPointerException. The search walks rows in direction dir, first trying to scroll a
     * position into view when no holder is bound. Positions still without a holder are skipped,
     * and so is the header, which is not a CheckListItemView, while the hint row can be returned.
     */
    private CheckListItemView findAdjacentItemView(CheckListItemView startView, int dir) {

        String itemId = startView.getData().itemId;

        int itemRowIdx = rowIndexById.get(itemId);
        if (itemRowIdx < 0) return null;

        for (int pos = itemRowIdx + dir; pos >= 0 && pos < rows.size(); pos = pos + dir) {

            RecyclerView.ViewHolder visibleVH = checkListRecycler.findViewHolderForAdapterPosition(pos);
            if (null == visibleVH) {
                checkListRecycler.scrollToPosition(pos);
                visibleVH = checkListRecycler.findViewHolderForAdapterPosition(pos);
            }

            if (null == visibleVH) continue;
            if (visibleVH.itemView instanceof CheckListItemView) {
                return (CheckListItemView) (visibleVH.itemView);
            }
        }

        return null;
    }

    /**
     * Each bind points the row's callbacks at this view and sets IME action NEXT on its editor.
     * The external change listener is set only when one exists.
     */
    private void bindItemView(CheckListItemView itemView, CheckItem info, boolean isNewItem) {
        itemView.bind(info, isNewItem, showDeleteIcon);

        // IMPORTANT: set listener to receive callbacks from item's internal widgets.
        itemView.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);

        itemView.setItemCheckedListener(this);
        itemView.setUndoBarContainerView(undoBarContainer);

        // set external listener,
        if (checkListChangedListener != null) {
            itemView.setCheckListChangedListener(checkListChangedListener);
        }
    }

    private boolean hasNonEmptyText() {
        for (CheckItem item : items) {
            if (!item.deleted && !TextUtils.isEmpty(item.text)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies items back into checkListData. Deleted items are kept, still flagged, only when they
     * are synced. The pending hint item is not in items, so it is never saved.
     */
    private void getCheckListData() {
        checkListData.items.clear();
        for (CheckItem item : items) {
            if (item.deleted && !item.synced) {
                continue; // skip deleted items that were never synced
            }
            checkListData.addItem(item);
        }
    }

    /**
     * Deleted items and the hint row are not counted.
     */
    public int getItemCount() {
        int count = 0;
        for (CheckItem item : items) {
            if (!item.deleted) {
                count++;
            }
        }

        return count;
    }

    public int getCheckedItemCount() {
        int count = 0;
        for (CheckItem item : items) {
            if (item.checked && !item.deleted) {
                count++;
            }
        }

        return count;
    }

    /**
     * Only considers children already attached to the recycler, in child order. The first
     * CheckListItemView can be the hint row when no unchecked items exist.
     */
    private void focusFirstItem() {
        for (int i = 0; i < checkListRecycler.getChildCount(); i++) {
            View child = checkListRecycler.getChildAt(i);
            if (child instanceof CheckListItemView) {
                EditText editText = ((CheckListItemView) child).getEditText();
                if (editText != null) {
                    editText.requestFocus();
                    return;
                }
            }
        }
    }

    /**
     * forceKeepChecked carries the new checked state. Collapsed after checking, or expanded after
     * unchecking left no checked items, the container slides with remove timing (type 1). Expanded
     * with exactly one checked item after checking, it slides with add timing (type 0). The
     * animation is set up before notifyDataSetChanged so its layout listeners catch the resulting
     * layout.
     */
    private void onAllCheckedChanged(boolean forceKeepChecked) {
        undo();
        rebuildRows();
        if ((!showChecked && forceKeepChecked)
                || (showChecked && !forceKeepChecked && getCheckedItemCount() == 0)) {
            setupSlideAnimation(checkListRecycler, 1);
        } else if (showChecked && forceKeepChecked && (getCheckedItemCount() == 1)) {
            setupSlideAnimation(checkListRecycler, 0);
        }
        checkListAdapter.notifyDataSetChanged();
    }

    /**
     * Appends the hint item to items and creates a new pending item, then notifies an insert at
     * the new hint row. Example: rows [A, hint] become [A, P, new hint], and position 2 is
     * reported inserted.
     */
    public void addNewItem(CheckListItemView itemView) {
        items.add(pendingNewItem);
        pendingNewItem = new CheckItem();
        onItemInserted(pendingNewItem.itemId);
    }

    /**
     * Splits or moves down on Enter. With no selection and the cursor strictly inside the text,
     * hasMiddleCursor is true. On the last row without such a cursor, focus goes to the next
     * focusable view below, and the keyboard is hidden when that view is not an EditText.
     */
    public void onEnterPressed(CheckListItemView itemView) {
        int position = checkListRecycler.getChildAdapterPosition(itemView);
        int itemIndex = getItemIndex(position);

        EditTextMultiLineNoEnter editText = itemView.getEditText();

        int itemEnd = editText.length();
        int hasSelection = 0;
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if (end != start)
            hasSelection = 1;

        // itemIndex is -1 when the hint row has focus.
        boolean hasMiddleCursor = (hasSelection == 0) && (start > 0) && (start < itemEnd);
        boolean hasNextItem = !((position == rows.size() - 1) && !hasMiddleCursor);

        if (!hasNextItem) {
            View nextView = checkListRecycler.focusSearch(itemView, View.FOCUS_DOWN);
            if (nextView != null) {
                if (!(nextView instanceof EditText)) {
                    AppUtils.hideKeyboard(context, itemView);
                }
                nextView.requestFocus();
            }
            return;
        }

        final int focusNextTo = position + 1;
        // Prefers the data bound to the visible next row and falls back to items when that row is
        // not bound.
        CheckItem nextData = checkListAdapter.getItemForRow(position + 1);

        boolean createNewData = (hasSelection != 0) || (hasMiddleCursor != false);

        // An empty current item, or an empty next item with no selection and no middle cursor,
        // only moves focus to the next row at offset 0.
        if (itemEnd == 0 || ((TextUtils.isEmpty(nextData.text) && !createNewData))) {
            focusItem(focusNextTo, 0);
            return;
        }

        String itemContent = editText.getText().toString();

        String leftText;
        String rightText;

        // With a selection, the text outside it stays and the selected text moves to the new item.
        // Otherwise the text is split at the cursor. Example: "milkeggs" with the cursor at 4
        // keeps "milk" and creates "eggs".
        if (hasSelection != 0) {
            leftText = itemContent.substring(0, start) + itemContent.substring(end, itemContent.length());
        } else {
            leftText = itemContent.substring(0, start);
        }

        if (hasSelection != 0) {
            rightText = itemContent.substring(start, end);
        } else {
            rightText = itemContent.substring(end, itemContent.length());
        }

        CheckItem newData = new CheckItem();
        // With the cursor at 0 and no selection, a blank item is inserted above and the current
        // text and focus are left as they are. Otherwise the new item goes after the current one,
        // and focus is posted so the inserted row is laid out first.
        if (leftText.length() == 0) {
            items.add(itemIndex, newData);
            onItemInserted(newData.itemId);
        } else {
            editText.setText(leftText);
            newData.text = rightText;
            items.add(itemIndex + 1, newData);
            onItemInserted(newData.itemId);
            postFocus(focusNextTo, 0);
        }
    }

    @Override
    public void onItemEnterKey(CheckListItemView itemView, int actionId, KeyEvent event) {
        onEnterPressed(itemView);
    }

    /**
     * Returns false, so the editor handles the key normally, unless the row is focused, its
     * dropdown is closed and the cursor sits at offset 0 with no selection.
     */
    public boolean onBackspacePressed(CheckListItemView itemView) {
        // Leave the key to the item while its dropdown is showing or the cursor is not at the start.
        EditTextMultiLineNoEnter editText = itemView.getEditText();
        if (itemView.isDropdownShowing()) return false;
        if (!editText.hasFocus()) return false;
        final int cursorStart = editText.getSelectionStart();
        final int cursorEnd = editText.getSelectionEnd();
        if (cursorStart != 0 || cursorEnd != 0) return false;

        int position = checkListRecycler.getChildAdapterPosition(itemView);

        String itemText = itemView.getText();
        CheckListItemView prevView = findPreviousItemView(itemView);
        EditTextMultiLineNoEnter prevEditText = prevView == null ? null : prevView.getEditText();

        boolean itemTextRemoved = false;
        // An empty previous row is deleted and the current row is kept. Otherwise the current text
        // is appended to the previous row.
        if (itemText.length() > 0 && prevView != null) {
            if (prevEditText.length() == 0) {
                deleteItem(prevView);
                return true;
            } else {
                prevEditText.append(itemText);
                itemTextRemoved = true;
            }
        }

        if (itemTextRemoved || itemText.length() == 0) {
            // When the last real item is emptied with no previous row and the hint row shown,
            // focus goes to the second attached child.
            if (getItemCount() == 1 && prevView == null && showHintItem && checkListRecycler.getChildCount() > 1) {
                View child = checkListRecycler.getChildAt(1);
                if (child instanceof CheckListItemView) {
                    ((CheckListItemView) child).getEditText().requestFocus();
                    AppUtils.showKeyboard(child);
                }
            } else if (prevView != null) {
                // Places the cursor at the join point. Example: previous "milk" plus current
                // "eggs" becomes "milkeggs" with the cursor at 4.
                int focusPosition = prevEditText.length();
                if (itemTextRemoved) {
                    focusPosition -= itemText.length();
                }
                focusEditTextAt(prevView, focusPosition);
            } else {
                if (!itemTextRemoved) {
                    checkListRecycler.focusSearch(itemView, FOCUS_UP);
                }
            }

            // The current row goes only when its text was moved up or it was empty. A non-empty
            // first row returns false.
            deleteItem(itemView);

            return true;
        }

        return false;
    }

    /**
     * The item animator is detached while notifying and restored in a post on the next message, so
     * the insert is not animated. Nothing is notified when the id has no row, for example a
     * checked item while the section is collapsed.
     */
    private void onItemInserted(String itemId) {
        rebuildRows();
        Integer position = rowIndexById.get(itemId);
        if (null != position) {
            checkListRecycler.setItemAnimator(null); // turn off the item animator while inserting
            checkListAdapter.notifyItemInserted(position);
            post(new Runnable() {
                @Override
                public void run() {
                    checkListRecycler.setItemAnimator(itemAnimator);
                }
            });
        }
    }

    /**
     * The row position is read before rebuildRows drops the row. The item stays in items, flagged
     * deleted, so getCheckListData can keep it when it is synced. The removal is not animated, and
     * the external listener is told afterwards.
     */
    public void deleteItem(CheckListItemView itemView) {
        CheckItem info = itemView.getData();
        Integer position = rowIndexById.get(info.itemId);
        info.deleted = true;
        rebuildRows();

        if (null != position) {
            checkListRecycler.setItemAnimator(null); // turn off the item animator while removing
            checkListAdapter.notifyItemRemoved(position);
            post(new Runnable() {
                @Override
                public void run() {
                    checkListRecycler.setItemAnimator(itemAnimator);
                }
            });
        }

        onListChanged();
    }

    /**
     * Defers focusing to a later message, after pending adapter changes have had a chance to lay
     * out.
     */
    private void postFocus(final int position, final int cursorPosition) {
        post(new Runnable() {
            @Override
            public void run() {
                focusItem(position, cursorPosition);
            }
        });
    }

    /**
     * Tries to scroll an offscreen row into view. The row must be an item or hint row, because the
     * holder's view is cast to CheckListItemView.
     */
    private void focusItem(int position, int cursorPosition) {
        RecyclerView.ViewHolder vh = checkListRecycler.findViewHolderForAdapterPosition(position);
        if (vh == null) {
            // item is offscreen. Scroll it into view
            checkListRecycler.scrollToPosition(position);
            vh = checkListRecycler.findViewHolderForAdapterPosition(position);
        }
        if (vh != null) {
            focusEditTextAt((CheckListItemView) vh.itemView, cursorPosition);
        }
    }

    /**
     * The selection is set only when pos lies between 0 and the text length and the text is not
     * empty. The keyboard is shown in every case.
     */
    private void focusEditTextAt(CheckListItemView view, int pos) {
        EditText editText = view.getEditText();
        editText.requestFocus();
        if (pos >= 0 && editText.length() > 0 && pos <= editText.length()) {
            editText.setSelection(pos);
        }
        AppUtils.showKeyboard(editText);
    }

    @Override
    public void onItemCheckChanged(CheckListItemView itemView, boolean forceKeepChecked) {
        onAllCheckedChanged(forceKeepChecked);
    }

    @Override
    public void onAddItemRequested(CheckListItemView v) {
        addNewItem(v);
    }

    @Override
    public boolean onItemBackspace(CheckListItemView itemView) {
        return onBackspacePressed(itemView);
    }

    @Override
    public void onListChanged() {
        undo();
        if (null != checkListChangedListener) {
            checkListChangedListener.onChanged();
        }
    }

    @Override
    public void onItemTextChanged(CheckListItemView v, CharSequence text, int start, int before, int count) {
        undo();
    }

    /**
     * Empty hook that setView calls before parsing.
     */
    public void onReset() {

    }

    /**
     * Only when dispatch reported the event handled are drag start and end also passed to this
     * view's own onDragEvent.
     */
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        boolean result = super.dispatchDragEvent(event);

        if (result) {
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED
                    || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                onDragEvent(event);
            }
        }

        return result;
    }

    /**
     * Animates height changes of wrap_content ancestors. Type 0 uses the add duration with no
     * delay. Type 1 uses the remove duration and waits the remove duration plus 58 ms, so for a
     * 150 ms remove the resize starts at 208 ms. Does nothing when the recycler has no item
     * animator.
     */
    private void setupSlideAnimation(RecyclerView root, int type) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RecyclerView.ItemAnimator animator = root.getItemAnimator();
            if (animator == null) return;

            long duration = (type == 0 ? animator.getAddDuration() : animator.getRemoveDuration());
            long delay = (type == 0 ? 0 : animator.getRemoveDuration() + 58);
            ViewGroup view = root;

            // Each wrap_content ancestor gets a layout listener and the walk moves to its parent.
            // The first other ancestor gets a temporary CHANGING LayoutTransition, unless it is
            // the RecyclerView, and the walk stops there.
            while (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();

                if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {

                    final ViewGroup target = view;
                    final long animDuration = duration;
                    final long animDelay = delay;

                    @SuppressLint("NewApi")
                    final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            // ObjectAnimator drives these by property name through setLeft,
                            // setTop, setRight and setBottom, going from the old bounds to the new
                            // ones.
                            PropertyValuesHolder h1 = PropertyValuesHolder.ofInt("left", oldLeft, left);
                            PropertyValuesHolder h2 = PropertyValuesHolder.ofInt("top", oldTop, top);
                            PropertyValuesHolder h3 = PropertyValuesHolder.ofInt("right", oldRight, right);
                            PropertyValuesHolder h4 = PropertyValuesHolder.ofInt("bottom", oldBottom, bottom);

                            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, h1, h2, h3, h4);
                            animator.setDuration(animDuration);
                            animator.setStartDelay(animDelay);
                            animator.setInterpolator(CheckListView.interpolator);

                            final View.OnLayoutChangeListener listener = this;

                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) { }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Most easily, the listener should be removed here;
                                    // however, if onAnimationCancel was invoked,
                                    // onAnimationEnd will be as well.
                                    target.removeOnLayoutChangeListener(listener);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    // When onAnimationCancel is invoked, remove the listener.
                                    target.removeOnLayoutChangeListener(listener);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) { }
                            });

                            // Set the View to it's old position at first
                            v.setLeft(oldLeft);
                            // The bounds are reset to the old values before starting, so the view
                            // does not first jump to its new size.
                            v.setTop(oldTop);
                            v.setRight(oldRight);
                            v.setBottom(oldBottom);

                            animator.start();
                        }
                    };

                    view.addOnLayoutChangeListener(listener);

                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        view = (ViewGroup)parent;
                    } else {
                        break;
                    }

                    continue;
                }

                if (!(view instanceof RecyclerView) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    LayoutTransition transition = new LayoutTransition();
                    transition.enableTransitionType(LayoutTransition.CHANGING);
                    transition.setDuration(duration);
                    transition.setStartDelay(LayoutTransition.CHANGING, delay);
                    transition.setInterpolator(LayoutTransition.CHANGING, interpolator);

                    final LayoutTransition previousTransition = view.getLayoutTransition();
                    final ViewGroup target = view;

                    transition.addTransitionListener(new LayoutTransition.TransitionListener() {
                        @Override
                        public void startTransition(LayoutTransition lt, ViewGroup container, View child, int transitionType) { }

                        @Override
                        public void endTransition(LayoutTransition lt, ViewGroup container, View child, int transitionType) {
                            // After its first transition ends, the container gets back whatever
                            // LayoutTransition it had before.
                            target.setLayoutTransition(previousTransition);
                        }
                    });

                    view.setLayoutTransition(transition);
                }

                break;
            }
        }
    }

    /**
     * Adapter over rows. Stable ids let RecyclerView match views to rows across
     * notifyDataSetChanged.
     */
    public class CheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements DraggableItemAdapter<RecyclerView.ViewHolder> {
        public CheckListAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {return rows.size(); }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).viewType;
        }

        public int getRowType(int position) {
            return rows.get(position).rowType;
        }

        /**
         * Item rows use the hash of their item id and the hint row uses the pending item's hash,
         * so the hint row's id changes after addNewItem. The header always uses Long.MAX_VALUE.
         */
        @Override
        public long getItemId(int position) {

            switch (getItemViewType(position)) {
                case 0 :{
                    int rowType = getRowType(position);
                    switch (rowType) {
                        case 0:
                        case 2: return getItemAt(position).itemId.hashCode();
                        case 1: return pendingNewItem.itemId.hashCode();
                        case 3: return Long.MAX_VALUE - getItemAt(position).itemId.hashCode();
                        default: return Long.MAX_VALUE;
                    }
                }
                case 1 : return Long.MAX_VALUE;
                default: return RecyclerView.NO_ID;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Item rows are built in code and the header is inflated. Other view types return
            // null.
            switch (viewType) {
                case 0: {
                    CheckListItemView itemView = new CheckListItemView(CheckListView.this, context);
                    return new ItemHolder(itemView);
                }
                case 1: {
                    View itemView = inflater.inflate(R.layout.checklistview_checked_header, parent, false);
                    return new HeaderHolder(itemView);
                }
            }

            return null;
        }

        public class ItemHolder extends AbstractDraggableItemViewHolder {
            public View dragHandle;
            public ItemHolder(CheckListItemView itemView) {
                super(itemView);
                // The drag handle is found by its tag string. onCheckCanStartDrag depends on it
                // for hit testing.
                dragHandle = itemView.findViewWithTag(context.getString(R.string.tag_draghandle));
            }
        }

        public class HeaderHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener{
            public TextView titleView;
            public HeaderHolder(View itemView) {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.text);
                itemView.setOnClickListener(this);
            }

            /**
             * Flips showChecked and updates the arrows at once. The slide is set up before
             * rebuilding and notifying, collapsing with type 1 and expanding with type 0, so the
             * layout listeners catch the change.
             */
            @Override
            public void onClick(View v) {
                showChecked = !showChecked;
                updateHeader(v);

                int animationType = !showChecked ? 1 : 0;
                setupSlideAnimation(checkListRecycler, animationType);

                rebuildRows();
                checkListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0: {
                    // Every non-hint item row binds its own CheckItem. The hint row binds
                    // pendingNewItem with isNewItem set.
                    if (getRowType(position) != 1) {
                        CheckListItemView itemView = (CheckListItemView)holder.itemView;
                        bindItemView(itemView, getItemAt(position), false);

                        final ItemHolder vh = (ItemHolder) holder;
                        // Set the temporary onTouchListener.
                        vh.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                MotionEventCompat.getActionMasked(event);

                                return false;
                            }
                        });
                    } else {
                        CheckListItemView itemView = (CheckListItemView)holder.itemView;
                        bindItemView(itemView, pendingNewItem, true);
                    }

                    break;
                }
                case 1: {
                    HeaderHolder headerHolder = (HeaderHolder)holder;

                    int checkedItemCount = getCheckedItemCount();
                    // Counts checked, non-deleted items, using the singular only for exactly one,
                    // for example "1 Checked item" and "3 Checked items".
                    headerHolder.titleView.setText(checkedItemCount + " Checked item" + (checkedItemCount == 1 ? "" : "s"));
                    updateHeader(headerHolder.itemView);

                    break;
                }
            }
        }

        private void updateHeader(View headerView) {
            headerView.findViewById(R.id.expand_less).setVisibility(showChecked ? View.VISIBLE : View.GONE);
            headerView.findViewById(R.id.expand_more).setVisibility(!showChecked ? View.VISIBLE : View.GONE);
        }

        /**
         * Returns the data of the bound view when the row is visible, otherwise the item from
         * items through rows.
         */
        private CheckItem getItemForRow(int row) {
            RecyclerView.ViewHolder visibleVH = checkListRecycler.findViewHolderForAdapterPosition(row);
            if (null == visibleVH) {
                return getItemAt(row);
            }

            CheckListItemView visibleView = (CheckListItemView)visibleVH.itemView;
            return visibleView.getData();
        }

        @Override
        public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {

            // Only item rows can be dragged. The hint row and the header return false.
            switch (getRowType(position)) {
                case 2:
                case 3:
                case 0: break;
                default: return false;
            }

            final View itemView = holder.itemView;

            final View dragHandle = ((ItemHolder) holder).dragHandle;
            final int handleWidth = dragHandle.getWidth();
            final int handleHeight = dragHandle.getHeight();
            // Handle bounds are shifted by the row's rounded translation. Example: a handle at
            // left 0 and 48 px wide with no translation starts drags for x from 0 to 47.
            final int handleLeft = dragHandle.getLeft() + (int) (itemView.getTranslationX() + 0.5f);
            final int handleTop = dragHandle.getTop() + (int) (itemView.getTranslationY() + 0.5f);

            return (x >= handleLeft) && (x < handleLeft + handleWidth) &&
                    (y >= handleTop) && (y < handleTop + handleHeight);

        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Moves within items by the itemIndex of both rows, then rebuilds. Example: with items
            // [A, B(checked), C], moving row 0 (index 0) to row 1 (index 2) removes A to give [B,
            // C] and inserts it at 2 to give [B, C, A], so the unchecked rows read C, A.
            CheckItem item = items.remove(rows.get(fromPosition).itemIndex);
            items.add(rows.get(toPosition).itemIndex, item);
            rebuildRows();
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // A drop is allowed only between rows with the same view type and row type, so
            // unchecked and checked items each reorder only among themselves.
            return getItemViewType(draggingPosition) != getItemViewType(dropPosition) ? false : getRowType(draggingPosition) == getRowType(dropPosition);
        }

        @Override
        public void onItemDragStarted(int position) {
            // A full refresh at drag start and drag end rebinds every row, including the header
            // count.
            notifyDataSetChanged();
        }

        public void onIndentItem(int fromPosition, int toPosition) { }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        public ItemIndentInfo onGetItemIndentInfo(RecyclerView.ViewHolder holder, int position) {
            return null;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
            return null;
        }
    }
}
