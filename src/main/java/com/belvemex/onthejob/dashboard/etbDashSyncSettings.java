/*
 * Dashboard tile that, when tapped, fades itself out through the host dashboard and then opens the
 * sync status screen etbSyncStatus directly, without the first-upload check that etbDashSyncLog
 * makes. Its layout is inflated only once, and its animation is registered with the dashboard at
 * the end of initView.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.sync.etbSyncStatus;

public class etbDashSyncSettings extends etbDashFrameLayout {

    private Context context;
    private etbDash dash;
    private boolean loaded = false;
    public etbDashSyncSettings(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    /**
     * The inflation constructor leaves dash null and inflates no layout.
     */
    public etbDashSyncSettings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_sync_settings, this);
            view.findViewById(R.id.etbDashSyncSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity launch is passed to fadeOut as a Runnable, so with dash null
                    // nothing opens.
                    if (dash != null) {
                        dash.fadeOut(etbDashSyncSettings.this, new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(new Intent(context, etbSyncStatus.class));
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
