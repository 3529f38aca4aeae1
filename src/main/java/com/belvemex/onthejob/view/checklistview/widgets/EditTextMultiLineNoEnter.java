/*
 * Edit text for check-list items whose text wraps onto as many lines as it needs while the input
 * type stays single-line. Because of that, the keyboard's Enter produces an editor action instead
 * of a line break. init sets the input type and then turns wrapping back on and lifts the line
 * limit. onCreateInputConnection adjusts the IME options each time a keyboard connects.
 */
package com.belvemex.onthejob.view.checklistview.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Edit text of one check-list item: the text wraps over several lines, but Enter inserts no line
 * break; the keyboard shows its action key instead, which the item reports as an Enter key.
 */
public class EditTextMultiLineNoEnter extends AppCompatEditText {

    public EditTextMultiLineNoEnter(Context context) {
        super(context);
        init();
    }

    public EditTextMultiLineNoEnter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextMultiLineNoEnter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A single-line input type keeps Enter out of the text; wrapping is switched back on after.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        setHorizontallyScrolling(false);
        // Integer.MAX_VALUE lifts the one-line limit that the single-line type set, so the view
        // grows with its text.
        setMaxLines(Integer.MAX_VALUE);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The super call fills outAttrs first, so the flag change has to come after it.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Wrapped text makes the keyboard offer a return key; ask for the action key instead.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
