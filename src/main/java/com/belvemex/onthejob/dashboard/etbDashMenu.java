/*
 * Dashboard tile that inflates its layout once, starts its animation through the host dashboard,
 * and sends taps on its menu view to onMenuClick.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;

public class etbDashMenu extends etbDashFrameLayout {

    private etbDash dash;
    Context context;
    boolean loaded = false;

    public etbDashMenu(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    /**
     * The inflation constructor leaves dash null and inflates no layout.
     */
    public etbDashMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindContent() {

    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_menu, this);
            view.findViewById(R.id.etbDashMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick();
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }

    /**
     * Empty here. initView routes every click through this method, so a subclass can override it
     * to act on taps.
     */
    protected void onMenuClick() {

    }
}
