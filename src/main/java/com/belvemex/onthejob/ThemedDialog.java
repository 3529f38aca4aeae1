/*
 * Dialog with a caller-chosen theme whose setContentView, on API 21 and later, pads the content's
 * parent (full padding at the sides, a third at top and bottom) and gives the content the
 * dropdown-panel background, as BaseActivity does for its dialog style.
 */
package com.belvemex.onthejob;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

public class ThemedDialog extends Dialog {
    private Context context;
    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // check for lollipop dialog style
        if (Build.VERSION.SDK_INT >= 21) {
            View decor = getWindow().findViewById(android.R.id.content);
            int pad = context.getResources().getDimensionPixelSize(R.dimen.etbDialogPadding);
            View parent = (View)decor.getParent();
            parent.setPadding(pad, pad/3, pad, pad / 3);
            decor.setBackgroundResource(R.drawable.abc_menu_dropdown_panel_holo_light);
        }
    }
}
