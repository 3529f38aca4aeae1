/*
 * Dashboard tile that, when tapped, fades itself out through the host dashboard and then starts
 * the preferences activity etbPrefs. The loaded flag makes sure the layout is inflated only once,
 * and initView registers the tile's animation with the dashboard at its end.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.prefs.etbPrefs;

public class etbDashSettings extends etbDashFrameLayout {

    private Context context;
    private etbDash dash;
    private boolean loaded = false;
    public etbDashSettings(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    /**
     * The inflation constructor leaves dash null and inflates no layout.
     */
    public etbDashSettings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_settings, this);
            view.findViewById(R.id.etbDashSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a dashboard there is no fade, and the preferences screen is not
                    // opened either, because the launch lives inside the Runnable.
                    if (dash != null) {
                        dash.fadeOut(etbDashSettings.this, new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(new Intent(context, etbPrefs.class));
                            }
                        });
                    }
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }

    @Override
    protected void onBindContent() {

    }
}
