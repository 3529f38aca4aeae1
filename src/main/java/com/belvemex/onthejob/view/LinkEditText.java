/*
 * Editable text field that turns typed text into links and, when a tap starts on a link, shows a
 * link dialog on release.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LinkEditText extends AppCompatEditText
{
    private URLSpan pressedSpan = null;
    private String pressedUrl;
    private boolean initialized = false;

    public LinkEditText(Context context) {
        super(context);
        registerLinkHelper();
    }

    public LinkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerLinkHelper();
    }

    public LinkEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerLinkHelper();
    }

    private void registerLinkHelper() {
        // Guarded so the typing link helper is attached only once per instance.
        if (!initialized) {
            initialized = true;
            LinkUtils.linkifyOnTyping(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event still goes to the superclass afterwards, so cursor placement and editing
        // work as usual even on a link.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = LinkUtils.getUrlSpanAt(event, this);
                pressedUrl = LinkUtils.getUrlText(pressedSpan, this);
                break;

            case MotionEvent.ACTION_UP:
                // Only a press that began on a link opens the dialog; the span is cleared
                // afterwards so a later tap on plain text does nothing.
                if (pressedSpan != null) {
                    LinkUtils.showLinkDialog(getContext(), this, pressedSpan, pressedUrl);
                    pressedSpan = null;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                pressedSpan = null;
                break;
        }
        return super.onTouchEvent(event);
    }
}
