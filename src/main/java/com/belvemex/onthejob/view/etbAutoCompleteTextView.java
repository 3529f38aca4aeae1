/*
 * Autocomplete field whose suggestions come from a raw SQL query against the app's database, run
 * as the user types. initialize() wires a SimpleCursorAdapter whose filter calls querySuggestions.
 * Its dropdown rows show either the column value or, for stored check lists, their plain text.
 * When a suggestion is picked, replaceText saves the current text first, and the click handler
 * then shows a Snackbar. That Snackbar's Undo puts the saved text back through setTextNoDropdown
 * and tells the OnUndoListener. Until initialize() has run there is no activity, and no
 * suggestions are ever queried.
 */
package com.belvemex.onthejob.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.schema.CheckListText.CheckList;

/**
 * Text field that suggests earlier texts from the database while typing. A picked suggestion
 * replaces the text; an undo bar then offers to bring the previous text back.
 */
public class etbAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Activity activity;
    private String column;
    private String selectSql;
    private String tailClause;
    private View undoBarParent;

    private OnUndoListener undoListener;
    private OnSuggestionClickListener suggestionListener;
    /**
     * The text from before the last picked suggestion, or null when there is nothing to undo;
     * undo() and resetUndo() clear it.
     */
    private CharSequence undoText = null;
    private Snackbar undoBar = null;
    // Set while setTextNoDropdown runs, so setting the text does not open the suggestions.
    private boolean noFilter = false;

    public etbAutoCompleteTextView(Context context) {
        super(context);
    }

    public etbAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public etbAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets up the suggestions: selectSql + " WHERE column LIKE ?" + tailClause, with the typed
     * text as the parameter; selectSql must return an _id column and the column. The undo bar is
     * shown over container (this view when null).
     */
    public void initialize(Activity activity, String column, String selectSql, String tailClause, ViewGroup container) {
        this.activity = activity;
        this.column = column;
        this.selectSql = selectSql;
        // A null tail becomes empty so the concatenated SQL gets no literal "null".
        this.tailClause = (tailClause == null ? "" : tailClause);
        this.undoBarParent = container;

        // The adapter starts with no cursor, so it is empty; flag 0 registers no content observer
        // on the cursors it receives later.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_dropdown_item_1line, null,
                new String[] { column }, new int[] { android.R.id.text1 }, 0);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // This text is what replaces the field on a pick: the raw column value. A stored
                // check list is therefore inserted encoded, even though the dropdown showed its
                // plain lines.
                return cursor.getString(cursor.getColumnIndexOrThrow(etbAutoCompleteTextView.this.column));
            }
        });
        // Stored check lists are shown as their plain lines.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                String text = cursor.getString(columnIndex);
                if (text != null && CheckList.isEncoded(text)) {
                    ((TextView) view).setText(CheckList.toPlainText(text));
                    return true;
                }
                // Returning false hands the column back to the adapter's default binding, which
                // shows the raw text.
                return false;
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return querySuggestions(constraint);
            }
        });
        setAdapter(adapter);

        // The internal click handler is set through super; callers' listeners go to the overload
        // below and are called from here.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showUndoBar();
                // replaceText has already put the picked suggestion into the field, so getText()
                // returns it.
                if (suggestionListener != null) suggestionListener.onSuggestionClick(getText().toString());
            }
        });
    }

    private Cursor querySuggestions(CharSequence constraint) {
        // An empty or null constraint, or a missing activity, gives a null cursor, meaning no
        // suggestions.
        if (activity == null || constraint == null || constraint.length() == 0) return null;
        String sql = selectSql + " WHERE " + column + " LIKE ?" + tailClause;
        // The typed text is bound as a parameter wrapped in %: typing pump binds %pump%, which
        // matches the text anywhere in the column.
        return JobQueries.getDatabase(activity).rawQuery(sql, new String[] { "%" + constraint + "%" });
    }

    public void setOnItemClickListener(OnSuggestionClickListener listener) {
        this.suggestionListener = listener;
    }

    public void setOnUndoListener(OnUndoListener listener) {
        this.undoListener = listener;
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The text before the suggestion is what undo brings back.
        undoText = new SpannableStringBuilder(getText());
        super.replaceText(text);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // While setTextNoDropdown runs, no query is made and no dropdown opens.
        if (!noFilter) super.performFiltering(text, keyCode);
    }

    public void setTextNoDropdown(CharSequence text) {
        noFilter = true;
        setText(text);
        noFilter = false;
        // Closes any dropdown that was already open before the text was set.
        dismissDropDown();
    }

    private void showUndoBar() {
        // An older bar is dismissed first, so only the latest pick is offered for undo.
        resetUndoBar();
        undoBar = Snackbar.make(undoBarParent != null ? undoBarParent : this, "Suggestion used", Snackbar.LENGTH_LONG);
        undoBar.setAction("Undo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        undoBar.show();
    }

    private void undo() {
        // A second tap, or a tap after resetUndo(), does nothing.
        if (undoText == null) return;
        CharSequence text = undoText;
        undoText = null;
        // Dropped without dismiss() because tapping a Snackbar action already closes it.
        undoBar = null;
        setTextNoDropdown(text);
        if (undoListener != null) undoListener.onUndo();
    }

    private void resetUndoBar() {
        if (undoBar != null) {
            undoBar.dismiss();
            undoBar = null;
        }
    }

    /**
     * Forgets the text an undo would bring back and hides the undo bar.
     */
    public void resetUndo() {
        undoText = null;
        resetUndoBar();
    }
}
