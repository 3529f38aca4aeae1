/*
 * Static helpers for links in text views. One re-runs Linkify on an EditText each time its text
 * changes. Another maps a touch event to the URLSpan under it, and a third reads that span's
 * visible text. The last shows a dialog whose first choice opens or calls the link.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LinkUtils {

    public static void linkifyOnTyping(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {  // Done every time the char in editText changes
                // Linkify runs only when a nonzero auto-link mask is set, and it re-scans the
                // whole editable on every change.
                if (editText.getAutoLinkMask() != 0) { // no auto link mask set
                    Linkify.addLinks(s, editText.getAutoLinkMask());
                }
            }
        });
    }

    public static URLSpan getUrlSpanAt(MotionEvent event, TextView textView) {
        if (!(textView.getText() instanceof Spannable)) return null;

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Touch coordinates are moved into layout space by removing the padding and adding the
        // scroll. For example, a touch x of 120 with 20px left padding and no scroll gives 100.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        Spannable buffer = (Spannable) textView.getText();
        // A zero-width range returns the spans covering that character offset, and the first one
        // found is used.
        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
        if (link.length != 0) {
            return link[0];
        }

        return null;
    }

    public static String getUrlText(URLSpan urlSpan, TextView textView) {
        if (urlSpan == null || !(textView.getText() instanceof Spannable)) return null;
        Spannable buffer = (Spannable) textView.getText();
        int start = buffer.getSpanStart(urlSpan);
        int end = buffer.getSpanEnd(urlSpan);
        CharSequence linkText = buffer.subSequence(start, end);
        return linkText.toString();
    }

    public static void showLinkDialog(Context context, final View view, final URLSpan span, String title) {
        // URLs starting with "tel" label the first action as "Call", and all other URLs use
        // "Open".
        final String[] items = new String[]{span.getURL().startsWith("tel") ? "Call" : "Open", "Edit"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) { // 0 = opening link
                    // Choosing index 0 delegates to the span's own click handling on the given
                    // view.
                    case 0: span.onClick(view);
                    default:
                }
            }
        });
        builder.show();
    }
}
