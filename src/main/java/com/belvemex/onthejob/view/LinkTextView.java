/*
 * Read-only text view that makes URL spans clickable: a press on a link highlights it, and the
 * release fires the link's own click action.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LinkTextView extends EllipsizingTextView {
    private URLSpan pressedSpan = null;

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Receive touches. If they hit a link span, record that span so we can
    //   respond to the link click.  Otherwise let the event pass through
    //   to the super's handler which will handle text selection, etc.
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events handled here as part of a link press are consumed; only the rest go to the
        // superclass.
        boolean result = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = LinkUtils.getUrlSpanAt(event, this);
                if (pressedSpan != null) {
                    // Selecting the span's range highlights the link while it is held; the cast
                    // requires the text to be spannable.
                    Spannable buffer = (Spannable) this.getText();
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                    result = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pressedSpan != null) {
                    // The click fires on release wherever the finger ends up, since moves between
                    // down and up do not clear the span.
                    pressedSpan.onClick(this);
                    pressedSpan = null;
                    result = true;
                }
                break;

            default:
                // Moves during a link press are consumed and kept from the superclass.
                if (pressedSpan != null)
                    result = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (pressedSpan != null) {
                    pressedSpan = null;
                    result = true;
                }
                break;
        }
        if (!result)
            result = super.onTouchEvent(event);

        return result;
    }
}
