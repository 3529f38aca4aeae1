/*
 * Dashboard tile that inflates its layout once and registers its animation with the host
 * dashboard. It attaches a click listener whose body is empty, so taps have no effect.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;

public class etbDashMe extends etbDashFrameLayout {

    private etbDash dash;
    Context context;
    boolean loaded = false;

    public etbDashMe(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    /**
     * The inflation constructor leaves dash null and inflates no layout.
     */
    public etbDashMe(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindContent() {

    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_me, this);
            view.findViewById(R.id.etbDashMe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }
}
